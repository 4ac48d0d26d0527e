/*
 * Every visit method passes the item on to a more general one and finally to an empty
 * visitDefault, so a subclass overrides only the level it cares about. visitApp is the exception:
 * it neither delegates nor does anything.
 */
package com.melnodor.sb.runtime;

/**
 * Convenience class that implements AppItemVisitor with methods
 * that delegate to more general visit methods, ending in
 * visitDefault, which does nothing.
 *
 * @param <E> Exception type that can be thrown by visitXXX methods.
 * @param <VisitContext> Type of context that can be passed to visitXXX methods.
 */
public class NoopAppItemVisitor<E extends Exception, VisitContext> implements
		AppItemVisitor<E, VisitContext>
{

	@Override
	public void visitConstant(ConstantItem item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);
	}

	@Override
	public void visitJDBC(AppJDBCTable item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);
	}

	@Override
	public void visitLockSet(LockSet item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);
	}

	@Override
    public void visitMaterializedWindow(AppMaterializedWindow item, VisitContext visitContext) throws E
	{
		// Materialized windows are treated as relations, so overriding visitRelation covers them
		// along with query tables.
		visitRelation(item, visitContext);
	}

	@Override
    public void visitModuleDynamicVariable(ModuleDynamicVariable item, VisitContext visitContext)
			throws E
	{
		// Both kinds of dynamic variable route through visitDynamicVariable.
		visitDynamicVariable(item, visitContext);
	}

	@Override
    public void visitModuleReference(ModuleReference item, VisitContext visitContext)
			throws E
	{
		visitDefault(item, visitContext);
	}

	@Override
    public void visitNamedIndex(NamedIndexItem item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);
	}

	@Override
    public void visitNamedSchema(NamedSchemaItem item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);
	}

	@Override
    public void visitOperator(Operator item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);
	}

	@Override
    public void visitOperatorDynamicVariable(OperatorDynamicVariable item,
			VisitContext visitContext) throws E
	{
		visitDynamicVariable(item, visitContext);
	}

	/**
	 * Not part of the interface; a shared hook for module and operator dynamic variables.
	 */
	public void visitDynamicVariable(DynamicVariable item,
			VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);
	}

	@Override
    public void visitQueryTable(AppQueryTable item, VisitContext visitContext) throws E
	{
		visitRelation(item, visitContext);
	}

	@Override
    public void visitStream(Stream item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);
	}

	/**
	 * Shared hook for materialized windows and query tables, including import and concrete tables
	 * that reach it through visitQueryTable.
	 */
	public void visitRelation(Relation item, VisitContext visitContext)
			throws E
	{
		visitDefault(item, visitContext);
	}
	
	@Override
    public void visitUnnamedSchema(SchemaItem item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);
	}

	@Override
    public void visitWindow(Window item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);		
	}

	/**
	 * End of every chain except visitApp; overriding it handles all items that no more specific
	 * override catches.
	 */
	public void visitDefault(Item item, VisitContext visitContext) throws E
	{
	}
	@Override
	public void visitTableSchema(TableSchemaItem item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);	
	}
	@Override
    public void visitImplements(ImplementsItem item, VisitContext visitContext) throws E
	{
		visitDefault(item, visitContext);	
	}

	/**
	 * Does not fall through to visitDefault, so a visitDefault override never sees the App itself.
	 */
	@Override
	public void visitApp(App item, VisitContext visitContext) throws E
	{
	}

	@Override
	public void visitImportTable(ImportQueryTable item, VisitContext visitContext) throws E
	{
		// Import and concrete tables chain through query table, then relation, then default.
		visitQueryTable(item, visitContext);	
	}

	@Override
	public void visitConcreteTable(AppQueryTable item, VisitContext visitContext) throws E
	{
		visitQueryTable(item, visitContext);	
	}

}
