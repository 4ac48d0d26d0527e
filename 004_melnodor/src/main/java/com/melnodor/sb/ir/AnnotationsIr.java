/*
 * Keeps the list of annotation nodes for an application and reports that list as its only child
 * when the tree is walked. New entries can be built from App.AppAnnotation constants through add.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * The annotations element of an application: application annotations and the warnings and
 * errors it suppresses.
 */
@ElementDescriptor(name = "annotations")
public class AnnotationsIr extends BaseIr {
	/**
	 * The list descriptor is shared by every instance; only the list itself is created per
	 * instance.
	 */
	private static final ListDesc<AnnotationIr> ANNOTATIONS = ListDesc.create(AnnotationIr.class);

	private final ListIrObjs<AnnotationIr> annotations;

	public AnnotationsIr(LocatedItem location) {
		super(location);
		annotations = new ListIrObjs<AnnotationIr>(ANNOTATIONS, location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptAnnotations(this);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		return children(annotations);
	}

	public ListIrObjs<AnnotationIr> annotations() {
		return annotations;
	}

	/**
	 * Adds an application annotation, named by the lower-cased enum constant.
	 */
	public void add(App.AppAnnotation annotation) {
		AnnotationIr ir = new AnnotationIr(location);
		// The key is the enum constant's name in lower case, and the new node shares this
		// element's location.
		ir.name().set(annotation.name().toLowerCase());
		annotations.add(ir);
	}

	public boolean isEmpty() {
		return annotations.isEmpty();
	}
}
