package com.melnodor.sb.adapter.common.wombat;

/**
 * Implementations are cast to Operator and to InputAdapter or OutputAdapter when they get a shared
 * object, so they must extend one of those. Output adapters with a non-null getAdapterToLinkWith
 * are matched against input adapters by getName.
 */
public interface ISharableAdapter {
	/**
	 * Retrieve the user-assigned name
	 * @return
	 */
	public String getName();
	/**
	 * Retrieves the fully-qualified name of the adatper. That is, the name of the container that originally created it, e.g. the
	 * adater "x" using the Wombat transport, declared in the node container "MyNode" canonically would have a fully-qualified name
	 * of MyNode.x
	 * @return
	 */
	public String getFullyQualifiedName();
	/**
	 * Retrieves the name of the container that the adapter is declared in. 
	 * @return
	 */
	public String getContainerName();
	/**
	 * Retrieves the name of the adapter (by name only) to match with. For example the input adapter with FullyQualifiedName x.Foo, but
	 * specifying in its properties that it should bind to the output adapter named "MyOutAdapter" would return "MyOutAdapter". If
	 * the adapter is not indicating that he wants to bind to another adapter by name, then this should return null.
	 * @return
	 */
	public String getAdapterToLinkWith();

}
