/*
 * Turns a StreamSQL window clause into a Window held by the application, or looks up an existing
 * window by name. The first constructor registers a new window through App.addWindow, then checks
 * the size and advance text as intervals that suit the window type. Any StreamBaseException raised
 * there is rethrown as an SSQLException located at the expression being handled. The second
 * constructor only looks up a named window. Every later setter writes straight through to that
 * Window object, and modifyApp adds nothing beyond the superclass.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.MessageFormat;
import java.util.Optional;

/**
 * Handles the creation of a window, or a reference to an existing one.
 *
 */
public class SSQLCreateWindow extends SSQLStatement {
    /**
     * The window this statement stands for: newly added to the app, or found by name in the
     * reference constructor.
     */
    final private Window spec;
    /**
     * The name written in the statement, whether it defines the window or refers to another one.
     */
    private final LocatedString windowReferenceString;
    /**
     * Creates a window object.
     * @throws ExprException
     */
    public SSQLCreateWindow(App app, LocatedString name, Loc<WindowTypes> type, SBExpr size, SBExpr advance, Boolean partial)
        throws SSQLException, ExprException {

        // Tracks which expression an error should point at: size while the window is added and its
        // size checked, then advance. Errors from addWindow are therefore reported at the size
        // expression.
        LocatedItem currItem = size;
        try {
            // Verify that the size and advance are the right type based on our window type.
            LocatedString sizeValue = size == null ? null : new LocatedString(size.getStringRep(), size);

            // An advance whose text is the word null, in any case, is treated as if no advance
            // were given, so it is neither stored nor checked.
            String advanceStr = advance==null ? null : advance.getStringRep();
            LocatedString advanceValue = advanceStr!=null && !advanceStr.equalsIgnoreCase("null") ? new LocatedString(advanceStr, advance) : null;

            ExprContext intervalCtxt = app.newExprContext();

            // The window must be added before the checks below, because checkIntervalValue reads
            // the window type from spec.
            spec = app.addWindow(name, type, sizeValue, advanceValue);
            checkIntervalValue(sizeValue, intervalCtxt);
            currItem = advance;
            checkIntervalValue(advanceValue, intervalCtxt);
            if (partial != null) {
                spec.setPartial(partial);
            }
        } catch (StreamBaseException e) {
            throw new SSQLException(e, currItem);
        }
        // The statement covers the whole span from the name through the advance, so later errors
        // mark the full clause.
        setLocation(Location.superSet(name, type, size, advance));
        this.windowReferenceString = name;
    }

    /**
     * Reference form: binds to a window already defined in the app and fails with a located error
     * if the name is unknown.
     */
    public SSQLCreateWindow(App app, LocatedString otherWindow) throws SSQLException {
        this.windowReferenceString = otherWindow;
        spec = app.getWindow(otherWindow);
        if (spec == null) {
            throw new SSQLException(MessageFormat.format("Could not find window {0}", otherWindow),
                    otherWindow);
        }
        setLocation(otherWindow.getLocation());
    }

    /**
     * Validates by building an IntervalExpr that is then discarded, so its construction serves
     * only to raise errors. Tuple windows need an INT interval, time windows a TIMESTAMP interval,
     * and value windows are not checked.
     */
    private void checkIntervalValue(LocatedString value, ExprContext ctxt)
        throws ExprException, EvalException, TypecheckException {
        if (value == null) {
            return; // nothing to check
        }
        switch (getType().getValue()) {
        case TUPLE:
            new IntervalExpr(ctxt, value, Optional.empty(), CType.INT);
            break;
        case TIME:
            new IntervalExpr(ctxt, value, Optional.empty(), CType.TIMESTAMP);
            break;
        case VALUE:
            break;
        default:
            // Reached only for a WindowTypes value other than the three handled above.
            throw new TypecheckException(getType(), Msg.format("Unknown window type: \"{0}\"",
                String.valueOf(getType())));
        }
    }

    public void setValidAlways(boolean validAlways) { spec.setValidAlways(validAlways); }

    public void setOffset(SBExpr offset) throws ExprException, TypecheckException {
        spec.setOffset(new LocatedString(offset.getStringRep(), offset));
    }
    public LocatedString getWindowName(){ return windowReferenceString; }
    public void setTimeout(LocatedString timeout) throws TypecheckException, ExprException {
        spec.setTimeout(timeout);
    }

    public void setEmitInterval(SBExpr period) {
        spec.setEmitInterval(period);
    }

    /**
     * Each is...Set method reports only whether the window's value is non-null.
     */
    public boolean isEmitIntervalSet() {
        return spec.getEmitInterval() != null;
    }

    public void setEmitPredicate(SBExpr pred) {
        spec.setEmitPredicate(pred);
    }

    public boolean isEmitPredicateSet() {
        return spec.getEmitPredicate() != null;
    }

    public void setOpen(SBExpr open) { spec.setOpen(open); }
    public boolean isOpenSet() { return spec.getOpen() != null; }

    public void setClose(SBExpr close) { spec.setClose(close); }
    public boolean isCloseSet() { return spec.getClose() != null; }

    public void setByValueField(LocatedString field) { spec.setByValueField(field); }

    public void addPartitionAttribute(LocatedString attr) {
        spec.addPartitionAttribute(attr);
    }

    /*
     * Overrides Statement
     */
    @Override
    public SSQLStatement setLocationFrom(AST t) {
        // Copies the new location onto the window too, so window errors point at this statement.
        super.setLocationFrom(t);
        spec.setLocation(getLocation());
        return this;
    }

    /*
     * Overrides Statement
     */
    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        // The window was already added to the app in the constructor, so nothing more is added
        // here.
        super.modifyApp(app);
    }

    public Loc<WindowTypes> getType() {
        return spec.getType();
    }

    public Window getWindow() { return spec; }
}
