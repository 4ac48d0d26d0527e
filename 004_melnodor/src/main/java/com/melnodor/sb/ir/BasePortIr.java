package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An abstract subclass of BaseStreamPortIr to provide a Ir membervariable 
 * for the 1 Based port number. Another subclass as required here
 * at the moment as the SAX parsing code requires the BaseStreamPortIr to
 * be subclassed by an instantiable class so that it can set the field. 
 *
 */
abstract public class BasePortIr extends BaseStreamPortIr {
	
	// TODO: To replace this with AttrIntPosition ptr...
	private static final Desc<Integer> PORT1BASED = new Desc<Integer>("port").xmlAttr();
	/**
	 * The 1-based port number, stored as the "port" XML attribute. New list members get size() +
	 * 1.
	 */
	private final AttrInt port1Based;

	public BasePortIr(LocatedItem location) {
		super(location);
		this.port1Based = new AttrInt(PORT1BASED, location);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		// Added after the stream-port members, so it takes part in equality, ordering and set.
		return childrenWithSuper(super.getChildren(), port1Based);
	}
	
	public AttrInt port1Based() {
		return port1Based;
	}
}
