/*
 * Builds or looks up a Window specification for a StreamSQL window clause, and forwards each later
 * window option to it. The first constructor registers a new window with the App from a type, size
 * and advance. It then checks that the size and advance parse as intervals that fit the window
 * type. The second constructor looks up an existing window by name and fails if none is found.
 * Both constructors set the statement location and the name that getWindowName returns. The
 * setters for offset, timeout, emit, open/close and partition write straight into the shared
 * Window object, so every holder of that window sees the change.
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

public class SSQLCreateWindow extends SSQLStatement {
    private final Window spec;
    private final LocatedString windowReferenceString;

    /**
     * Create a window of the given type and size and optional advance.
     * 
     * @param app
     * @param name
     * @param type
     * @param size
     * @param advance
     * @throws SSQLException
     * @throws ExprException
     */
    public SSQLCreateWindow(final App app, final LocatedString name, final Loc<WindowTypes> type,
                            final SBExpr size, final SBExpr advance, final Boolean partial)
            throws SSQLException, ExprException {
        // currItem follows whichever expression is being handled, so a wrapped error points at the
        // size or at the advance.
        LocatedItem currItem = size;
        try {
            LocatedString sizeValue =
                    size == null ? null : new LocatedString(size.getStringRep(), size);

            // An advance written as the literal null, in any letter case, is treated as no advance
            // at all.
            String advanceStr = advance == null ? null : advance.getStringRep();
            LocatedString advanceValue =
                    (advanceStr == null || advanceStr.equalsIgnoreCase("null")) ? null
                            : new LocatedString(advanceStr, advance);

            ExprContext intervalCtxt = app.newExprContext();
            // spec must be assigned before the interval checks, because checkIntervalValue reads
            // the window type through getType, which reads spec.
            spec = app.addWindow(name, type, sizeValue, advanceValue);

            checkIntervalValue(sizeValue, intervalCtxt);
            // From here on, errors are reported at the advance; errors from addWindow or from the
            // size check keep the size location.
            currItem = advance;
            checkIntervalValue(advanceValue, intervalCtxt);

            // When partial is null, the window keeps whatever partial setting it already has.
            if (partial != null)
                spec.setPartial(partial);
        } catch (final StreamBaseException ex) {
            // Every StreamBaseException raised above is rewrapped with the location of the
            // expression being handled at the time.
            throw new SSQLException(ex, currItem);
        }

        // The statement location spans the name, type, size and advance together.
        setLocation(Location.superSet(name, type, size, advance));
        windowReferenceString = name;
    }

    /**
     * Reference a window from another stream
     * 
     * @param app
     * @param otherWindow
     * @throws SSQLException
     */
    public SSQLCreateWindow(final App app, final LocatedString otherWindow) throws SSQLException {
        windowReferenceString = otherWindow;
        spec = app.getWindow(otherWindow);
        // A null result from the lookup means no window has that name.
        if (spec == null) {
            throw new SSQLException(MessageFormat.format("Could not find window {0}", otherWindow),
                    otherWindow);
        }
        setLocation(otherWindow.getLocation());
    }

    /**
     * Validates a size or advance string by building an IntervalExpr only for its checks and
     * discarding it. TIME windows parse the value against TIMESTAMP and TUPLE windows against INT,
     * while VALUE windows skip the check. A null value returns at once, so an absent advance
     * passes.
     */
    private void checkIntervalValue(final LocatedString value, final ExprContext ctxt)
            throws ExprException, EvalException, TypecheckException {
        if (value == null)
            return;

        final Loc<WindowTypes> loc = getType();
        switch (loc.getValue()) {
        case TIME:
            new IntervalExpr(ctxt, value, Optional.empty(), CType.TIMESTAMP);
            break;
        case TUPLE:
            new IntervalExpr(ctxt, value, Optional.empty(), CType.INT);
            break;
        case VALUE:
            break;
        default:
            throw new TypecheckException(getType(), Msg.format("Unknown window type: \"{0}\"",
                                                               String.valueOf(getType())));
        }
    }

    public void setValidAlways(final boolean validAlways) {
        spec.setValidAlways(validAlways);
    }

    /**
     * Sets the window offset.
     * 
     * @param offset
     * @throws ExprException
     * @throws TypecheckException
     */
    public void setOffset(final SBExpr offset) throws ExprException, TypecheckException {
        // The offset is stored as the expression's string form, carrying the expression's
        // location.
        spec.setOffset(new LocatedString(offset.getStringRep(), offset));
    }

    public LocatedString getWindowName() {
        return windowReferenceString;
    }

    public void setTimeout(final LocatedString timeout) throws TypecheckException, ExprException {
        spec.setTimeout(timeout);
    }

    public void setEmitInterval(final SBExpr period) {
        spec.setEmitInterval(period);
    }

    /**
     * Each is...Set method reports whether an option was given by testing the window's stored
     * value for null.
     */
    public boolean isEmitIntervalSet() {
        return spec.getEmitInterval() != null;
    }

    public void setEmitPredicate(final SBExpr pred) {
        spec.setEmitPredicate(pred);
    }

    public boolean isEmitPredicateSet() {
        return spec.getEmitPredicate() != null;
    }

    public void setOpen(final SBExpr open) {
        spec.setOpen(open);
    }

    public boolean isOpenSet() {
        return spec.getOpen() != null;
    }

    public void setClose(final SBExpr close) {
        spec.setClose(close);
    }

    public boolean isCloseSet() {
        return spec.getClose() != null;
    }

    public void setByValueField(final LocatedString field) {
        spec.setByValueField(field);
    }

    public void addPartitionAttribute(final LocatedString attr) {
        spec.addPartitionAttribute(attr);
    }

    @Override
    public SSQLStatement setLocationFrom(final AST root) {
        super.setLocationFrom(root);
        // Copies the statement location onto the window, so errors raised on the window point at
        // the same source span.
        spec.setLocation(getLocation());
        return this;
    }

    @Override
    public void modifyApp(final SSQLApplication app) throws StreamBaseException {
        // Adds nothing beyond the superclass; the window itself was registered with the App in the
        // constructor.
        super.modifyApp(app);
    }

    public Loc<WindowTypes> getType() {
        return spec.getType();
    }

    public Window getWindow() {
        return spec;
    }
}
