package com.melnodor.sb.invasive;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByReference;
import com.melnodor.sb.codegen.CG;

import java.lang.reflect.Modifier;

/**
 * Code generator for an invasive doubly linked list of user-defined elements.
 * 
 * The link fields are added to the element class itself.
 * When managed, links are stored as object reference strings.
 */
public class InvLinkedList {

	private final CG.Type elementType;
	/**
	 * elementType is the declared type of every link field (String when managed).
	 * actualElementType is always the element class.
	 */
	private final CG.Type actualElementType;

	private final CG.FieldDecl next;
	private final CG.FieldDecl prev;
	private final CG.FieldDecl first;
	private final CG.FieldDecl last;
	
	private final boolean isManaged;
	
	/**
	 * Create invasive linked list based on a class decl.
	 * The next and previous link fields are added to the element class.
	 * @param name the prefix to use for the linked list fields
	 * @param element where to extend
	 * @param firstLastModifiers how the front and end of the list should be declared
	 * @param managed whether elements are managed objects
	 */
	public InvLinkedList(String name, CG.ClassDecl element, int firstLastModifiers, boolean managed) {
		this.isManaged = managed;
		// Managed elements are linked by reference strings instead of direct object fields.
		this.elementType = managed ? CG.Type.STRING : element.type;
		this.actualElementType = element.type;
		
		this.next = new CG.FieldDecl(elementType, name + "Next", Modifier.PUBLIC);
		element.add(next);
		this.prev = new CG.FieldDecl(elementType, name + "Previous", Modifier.PUBLIC);
		element.add(prev);
		
		this.first = new CG.FieldDecl(elementType, name + "First", firstLastModifiers);
		this.last = new CG.FieldDecl(elementType, name + "Last", firstLastModifiers);
		
		// ByReference is applied only to heap lists; managed links are already strings.
		if (! managed) {
			this.first.addAnnotation(ByReference.class);
			this.last.addAnnotation(ByReference.class);
		}
	}
	
	/**
	 * @return decls that need to be added to the place where the internal lists
	 * will be allocated.
	 */
	public CG.FieldDecl[] getState() {
		return new CG.FieldDecl[]{ first, last };
	}

	// Getters

	// This class tells the user how to make state CG by returning FieldDecls.
	// Everything else returns CG.Expressions -- don't just add more getters for
	// FieldDecls here -- that won't work for managed because you have to use
	// toObject().

	public CG.Expr isEmpty(CG.Expr obj) { return first.ref(obj).isNull(); }
	public CG.Expr getFirst(CG.Expr obj) {
		final CG.VarDecl entryRef = first.ref(obj);
		return isManaged ? toObject(entryRef) : entryRef;
	}
	public CG.Expr getLast(CG.Expr obj) {
		final CG.VarDecl entryRef = last.ref(obj);
		return isManaged ? toObject(entryRef) : entryRef;
	}
	public CG.Expr hasPrevious(CG.Expr entry) { return prev.ref(entry).isNotNull(); }
	public CG.Expr previous(CG.Expr entry) {
		final CG.VarDecl entryRef = prev.ref(entry);
		return isManaged ? toObject(entryRef) : entryRef;
	}
	public CG.Expr hasNext(CG.Expr entry) { return next.ref(entry).isNotNull(); }
	public CG.Expr next(CG.Expr entry) {
		final CG.VarDecl entryRef = next.ref(entry);
		return isManaged ? toObject(entryRef) : entryRef;
	}
		
	// Modifiers
	
	public CG.Stmt addLast(CG.Expr obj, CG.Expr element) {
		CG.Block block = getBlock("InvLinkedList.addLast");
		CG.If i = new CG.If();
		block.add(i);
		CG.StmtContainer empty = i.addCondition(isEmpty(obj));
		empty.add(first.assign(obj, toReference(element)));
		empty.add(last.assign(obj, toReference(element)));
		empty.add(next.assign(element, CG.Null));
		empty.add(prev.assign(element, CG.Null));
		CG.StmtContainer notEmpty = i.elseBlock;
		notEmpty.add(next.assign(element, CG.Null));
		// last.ref is already in link form, so it is stored without toReference.
		notEmpty.add(prev.assign(element, last.ref(obj)));
		// Must run before last is reassigned, because it goes through the old tail.
		notEmpty.add(next.assign(toObject(last.ref(obj)), toReference(element)));
		notEmpty.add(last.assign(obj, toReference(element)));
		return block;
	}

	public CG.Stmt removeFirst(CG.Expr obj) {
		CG.Block block = getBlock("InvLinkedList.removeFirst");
		// The emitted code assumes a non-empty list: oldFirst is dereferenced unconditionally.
		final CG.VarDecl oldFirst = new CG.VarDecl(actualElementType, "oldFirst", toObject(first.ref(obj)));
		block.add(oldFirst);
		final CG.VarDecl newFirst = new CG.VarDecl(actualElementType, "newFirst", toObject(next.ref(oldFirst)));
		block.add(newFirst);

		block.add(this.first.assign(obj, toReference(newFirst)));
		
		CG.If i = new CG.If();
		block.add(i);
		// When the removed entry was the only one, last must be cleared too, or it would still
		// point at that entry.
		i.addCondition(new CG.Op.Equal(newFirst, CG.Null)).add(last.assign(obj, CG.Null));
		i.elseBlock.add(prev.assign(newFirst, CG.Null));
		return block;
	}

	/**
	 * p and n are raw link values, so they are copied into first, last and neighbour links without
	 * conversion. The removed element's own links are left unchanged.
	 */
	public CG.Stmt remove(CG.Expr obj, CG.Expr element) {
		CG.Block block = getBlock("InvLinkedList.remove");
		final CG.Expr p = prev.ref(element);
		final CG.Expr n = next.ref(element);

		// Handle first and last cases
		CG.If ifFirst = new CG.If();
		block.add(ifFirst);
		CG.StmtContainer isFirst = ifFirst.addCondition(p.isNull());
		isFirst.add(first.assign(obj, n));
		// The predecessor's link must be converted back to an object before its next field can be
		// set.
		ifFirst.elseBlock.add(next.assign(toObject(p), n));

		CG.If ifLast = new CG.If();
		block.add(ifLast);
		CG.StmtContainer isLast = ifLast.addCondition(n.isNull());
		isLast.add(last.assign(obj, p));
		ifLast.elseBlock.add(prev.assign(toObject(n), p));

		return block;
	}

	public CG.Stmt addAfter(CG.Expr obj, CG.Expr position, CG.Expr element) {
		CG.Block block = getBlock("InvLinkedList.addAfter");
		// Handle last case
		CG.If ifLast = new CG.If();
		block.add(ifLast);
		CG.StmtContainer isLast = ifLast.addCondition(next.ref(position).isNull());
		isLast.add(last.assign(obj, toReference(element)));
		// Must be emitted before next of position is overwritten below, since it reads the old
		// successor.
		ifLast.elseBlock.add(prev.assign(toObject(next.ref(position)), toReference(element)));
		// Code is the same for all cases
		block.add(next.assign(element, next.ref(position)));
		block.add(prev.assign(element, toReference(position)));
		block.add(next.assign(position, toReference(element)));
		return block;
	}

	public CG.Stmt addBefore(CG.Expr obj, CG.Expr position, CG.Expr element) {
		CG.Block block = getBlock("InvLinkedList.addBefore");
		// Handle first case
		CG.If ifFirst = new CG.If();
		block.add(ifFirst);
		CG.StmtContainer isFirst = ifFirst.addCondition(prev.ref(position).isNull());
		isFirst.add(first.assign(obj, toReference(element)));
		// Must read the old predecessor before prev of position is overwritten below.
		ifFirst.elseBlock.add(next.assign(toObject(prev.ref(position)), toReference(element)));
		// Code is the same for all cases
		block.add(prev.assign(element, prev.ref(position)));
		block.add(next.assign(element, toReference(position)));
		block.add(prev.assign(position, toReference(element)));
		return block;
	}

	public CG.Expr stringExpr(CG.Expr obj, CG.StmtContainer block) {
		block.add(new CG.Comment("InvLinkedList.stringExpr"));
		CG.VarDecl buffer = new CG.VarDecl(StringBuilder.class, null, new CG.New(StringBuilder.class));
		block.add(buffer);
		block.add(buffer.call("append", CG.literal("[")));
		// This local is named first and shadows the field. From here on, first is the boolean
		// separator flag, not the list head.
		CG.VarDecl first = new CG.VarDecl(CG.Type.BOOLEAN, null, CG.literal(true));
		block.add(first);
		// getFirst and next convert managed references, so i is always an element object.
		CG.VarDecl i = actualElementType.VarDecl(null, getFirst(obj));
		block.add(i);
		CG.While w = new CG.While(i.isNotNull());
		block.add(w);
		CG.If ifNotFirst = new CG.If();
		w.add(ifNotFirst);
		CG.StmtContainer notFirst = ifNotFirst.addCondition(CG.Op.NOT(first));
		notFirst.add(buffer.call("append", CG.literal(", ")));
		ifNotFirst.elseBlock.add(first.assign(CG.literal(false)));
		w.add(buffer.call("append", i));
		w.add(i.assign(next(i)));
		block.add(buffer.call("append", CG.literal("]")));
		return buffer.call("toString");
	}

	@Override
	public String toString() {
		return "InvLinkedList [elementType=" + elementType + ", actualElementType=" + actualElementType + ", next="
				+ next + ", prev=" + prev + ", first=" + first + ", last=" + last + ", isManaged=" + isManaged + "]";
	}

	private CG.Block getBlock(String comment) {
		CG.Block block = new CG.Block();
		block.add(new CG.Comment((isManaged ? "Managed " : "Heap ") + comment));
		return block;
	}

	private CG.Expr toObject(CG.Expr reference) {
		return isManaged ?
				new CG.Cast(actualElementType, 
					new CG.StaticMethodCall(ManagedObject.class, "referenceToObject", 
							new CG.ClassLiteralRef(actualElementType), reference)) :
				reference;
	}
		
	private CG.Expr toReference(CG.Expr element) {
		final CG.Expr value;
		if (isManaged) {
			// A null element stays a null link. Otherwise the element's toString supplies its
			// reference string, which referenceToObject in toObject turns back into the element.
			value = new CG.Op.Ternary(new CG.Op.Equal(element, new CG.Null()), CG.Null, new CG.MethodCall(element, "toString"));
		} else {
			value = element;
		}
		return value;
	}


}
