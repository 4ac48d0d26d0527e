/*
 * Holds the settings of one aggregate dimension as fourteen attribute objects: thirteen string
 * attributes and one boolean. Each attribute is built from a static descriptor shared by every
 * instance, together with this node's location, and getChildren hands all fourteen on in a fixed
 * order. Most string attributes are read and written through getter and setter pairs, while the
 * last three are returned as the attribute objects themselves. visit dispatches to the visitor's
 * acceptAggregateDimension.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * An aggregate dimension
 * 
 */
public class AggregateDimensionIr extends BaseIr {
    /**
     * The descriptors are static, so every dimension shares the same names and defaults. Each
     * string descriptor defaults to the empty string, and TYPE is the only one marked required.
     */
    private final static Desc<String> NAME                  = new Desc<String>("dimension-name", "");
    private final static Desc<String> TYPE                  = new Desc<String>("dimension-type", "").required();
    private final static Desc<String> VALUE                 = new Desc<String>("dimension-value", "");
    private final static Desc<String> OFFSET                = new Desc<String>("dimension-offset", "");
    private final static Desc<String> ADVANCE               = new Desc<String>("dimension-advance", "");
    private final static Desc<String> EMIT                  = new Desc<String>("dimension-emit", "");
    private final static Desc<String> PARTIAL               = new Desc<String>("dimension-partial", "");
    private final static Desc<String> SIZE                  = new Desc<String>("dimension-size", "");
    /**
     * The five predicate descriptors are marked with expr(); the other string descriptors are not.
     */
    private final static Desc<String> OPEN_PRED             = new Desc<String>("dimension-open-predicate", "").expr();
    private final static Desc<String> CLOSE_PRED            = new Desc<String>("dimension-close-predicate", "").expr();
    private final static Desc<String> EMIT_PRED             = new Desc<String>("dimension-emit-predicate", "").expr();
    private final static Desc<String> CLOSE_ALL_WINDOWS_EXPR= new Desc<String>("dimension-close-all-predicate", "").expr();
    private final static Desc<String> EMIT_ALL_WINDOWS_EXPR = new Desc<String>("dimension-emit-all-predicate", "").expr();
    /**
     * The only boolean descriptor, defaulting to false.
     */
    private final static Desc<Boolean> EMIT_CLOSE_FIRST    = new Desc<Boolean>("dimension-emit-close-first", false);
    
    
    /**
     * The fields are final: each attribute object is created once in the constructor, and later
     * changes go through its set methods.
     */
    private final AttrString name;
    private final AttrString type;
    private final AttrString value;
    private final AttrString advance;
    private final AttrString offset;
    private final AttrString emit;
    private final AttrString partialWin;
    private final AttrString size;
    private final AttrString openPred;
    private final AttrString closePred;
    private final AttrString emitPred;
    private final AttrString closeAllWindowsExpr;
    private final AttrString emitAllWindowsExpr;
    private final AttrBool emitCloseFirst;
 
    
    /**
     * Every final attribute must be assigned here or the class does not compile; all fourteen are
     * given the node's own location.
     */
    public AggregateDimensionIr(LocatedItem loc) {
        super(loc);
        name = new AttrString(NAME, loc);
        type = new AttrString(TYPE, loc);
        value = new AttrString(VALUE, loc);
        offset = new AttrString(OFFSET, loc);
        advance = new AttrString(ADVANCE, loc);
        emit = new AttrString(EMIT, loc);
        partialWin = new AttrString(PARTIAL, loc);
        size = new AttrString(SIZE, loc);
        openPred = new AttrString(OPEN_PRED, loc);
        closePred = new AttrString(CLOSE_PRED, loc);
        emitPred = new AttrString(EMIT_PRED, loc);
        closeAllWindowsExpr = new AttrString(CLOSE_ALL_WINDOWS_EXPR, loc);
        emitAllWindowsExpr = new AttrString(EMIT_ALL_WINDOWS_EXPR, loc);
        emitCloseFirst = new AttrBool(EMIT_CLOSE_FIRST, loc);
    }

	/**
	 * Double dispatch: the visitor's acceptAggregateDimension receives this node, so the visitor
	 * decides how a dimension is handled.
	 */
	@Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
	    visitor.acceptAggregateDimension(this);
    }

	@Override
    public List<? extends IrObj> getChildren() {
	    // Lists every attribute in the constructor's order, with offset before advance. A new
	    // attribute must be added here as well as in the constructor to appear among the children.
	    return children(name, type, value, offset, advance, emit, partialWin,
	            size, openPred, closePred, emitPred, closeAllWindowsExpr,
	            emitAllWindowsExpr, emitCloseFirst);
    }
	
    /**
     * Getters return the attribute's located value through getLocated.
     */
    public LocatedString getName() {
        return name.getLocated();
    }
    public void setName(LocatedString name) {
        // The raw Loc cast sends the value to the attribute's set overload that takes a Loc rather
        // than the String one; an argument that is not a Loc fails with ClassCastException.
        this.name.set((Loc) name);
    }
    public void setName(String name) {
        this.name.set(name);
    }

    public LocatedString getType() {
        return type.getLocated();
    }
    public void setType(LocatedString type) {
        // Uses the same Loc cast as setName, and every located setter below follows this pattern.
        this.type.set((Loc) type);
    }
    public void setType(String type) {
        this.type.set(type);
    }

    public LocatedString getValue() {
        return value.getLocated();
    }
    public void setValue(LocatedString value) {
        this.value.set((Loc) value);
    }
    public void setValue(String value) {
        this.value.set(value);
    }

    public LocatedString getAdvance() {
        return advance.getLocated();
    }
    public void setAdvance(LocatedString advance) {
        this.advance.set((Loc) advance);
    }
    public void setAdvance(String advance) {
        this.advance.set(advance);
    }

    public LocatedString getOffset() {
        return offset.getLocated();
    }
    public void setOffset(LocatedString offset) {
        this.offset.set((Loc) offset);
    }
    public void setOffset(String offset) {
        this.offset.set(offset);
    }

    public LocatedString getEmit() {
        return emit.getLocated();
    }
    public void setEmit(LocatedString emit) {
        this.emit.set((Loc) emit);
    }
    public void setEmit(String emit) {
        this.emit.set(emit);
    }

    public LocatedString getPartialWin() {
        return partialWin.getLocated();
    }
    public void setPartialWin(LocatedString partialWin) {
        this.partialWin.set((Loc) partialWin);
    }
    public void setPartialWin(String partialWin) {
        this.partialWin.set(partialWin);
    }

    public LocatedString getSize() {
        return size.getLocated();
    }
    public void setSize(LocatedString size) {
        this.size.set((Loc) size);
    }
    public void setSize(String size) {
        this.size.set(size);
    }

    public LocatedString getOpenPred() {
        return openPred.getLocated();
    }
    public void setOpenPred(LocatedString openPred) {
        this.openPred.set((Loc) openPred);
    }
    public void setOpenPred(String openPred) {
        this.openPred.set(openPred);
    }

    public LocatedString getClosePred() {
        return closePred.getLocated();
    }
    public void setClosePred(LocatedString closePred) {
        this.closePred.set((Loc) closePred);
    }
    public void setClosePred(String closePred) {
        this.closePred.set(closePred);
    }

    public LocatedString getEmitPred() {
        return emitPred.getLocated();
    }
    public void setEmitPred(LocatedString emitPred) {
        this.emitPred.set((Loc) emitPred);
    }
    public void setEmitPred(String emitPred) {
        this.emitPred.set(emitPred);
    }
    
	/**
	 * The last three attributes have no getter and setter pair. Instead, these methods return the
	 * live attribute object, so callers read or change it directly.
	 */
	public AttrString closeAllWindowsExpr() {
		return closeAllWindowsExpr;
	}

	public AttrString emitAllWindowsExpr() {
		return emitAllWindowsExpr;
	}
	/**
	 * Returns the boolean attribute itself, whose descriptor defaults to false.
	 */
	public AttrBool emitCloseFirst() {
		return emitCloseFirst;
	}
}
