/*
 * Describes an extension point as a reference node with three extra XML attributes: an
 * externally-defined flag that defaults to false and is not serialized at that default, an
 * extension point id and a canvas icon. The name-and-file constructor also sets the multiplicity
 * type to INTERFACE. Its input port list is a subclass whose new ports start with BROADCAST
 * dispatch, so each port created through that list has that setting until something changes it.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Intermediate representation of an extension point.
 * 
 */
@ElementDescriptor(name = "extension-point")
public class ExtensionPointIr extends BaseReferenceIr {
	private static final Desc<Boolean> EXTERNALLY_DEFINED = new Desc<Boolean>(
			"externally-defined", false).xmlAttr().noSerializeDefault();
	private static final Desc<String> EXTENSION_POINT = new Desc<String>(
			"extension-point-id").xmlAttr();
	private static final Desc<String> CANVAS_ICON = new Desc<String>(
			"canvas-icon").xmlAttr();

	private final AttrBool isExternallyDefined;

	private final AttrString extensionPoint;

	private final AttrString canvasIcon;

	public ExtensionPointIr(LocatedItem location) {
		super(location);
		isExternallyDefined = new AttrBool(EXTERNALLY_DEFINED, location);
		extensionPoint = new AttrString(EXTENSION_POINT, location);
		canvasIcon = new AttrString(CANVAS_ICON, location);
	}

	public ExtensionPointIr(LocatedItem location, String name, String file) {
		// Delegates first so the three attribute fields exist before name, file and multiplicity
		// are set.
		this(location);
		name().set(name);
		file().set(file);
		multiplicity().multiplicityType().set(
				MultiplicityIr.MultiplicityType.INTERFACE);
	}

	@Override
	protected BaseOperatorOrRefIr.InputPortsListIr createInputPortsList(LocatedItem location) {
		return new ExtensionPointInputPortsListIr(location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptExtensionPoint(this);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		// Children are the inherited ones followed by the flag, the extension point id and the
		// canvas icon, in that order.
		return childrenWithSuper(super.getChildren(), isExternallyDefined,
				extensionPoint, canvasIcon);
	}

	public AttrBool isExternallyDefined() {
		return isExternallyDefined;
	}

	public AttrString extensionPoint() {
		return extensionPoint;
	}

	public AttrString canvasIcon() {
		return canvasIcon;
	}

	public static class ExtensionPointInputPortsListIr extends BaseOperatorOrRefIr.InputPortsListIr {
		public ExtensionPointInputPortsListIr(LocatedItem location) {
			super(location);
		}

		@Override
		protected InputPortIr newPort() {
			// Keeps the parent's port set-up and changes only the dispatch type.
			InputPortIr ret = super.newPort();
			ret.dispatch().set(ModuleDispatchDescriptor.DispatchType.BROADCAST);
			return ret;
		}
	}
}
