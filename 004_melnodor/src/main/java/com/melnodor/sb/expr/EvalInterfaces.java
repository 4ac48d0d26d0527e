/*
 * Provides abstract runtime expression bases, one for each result type, that generated code
 * extends by implementing eval over a DataClassBase input. Each base reports its Java result class
 * through getResultClass, and its eval returns the matching primitive or object type, so primitive
 * results need no boxing. The int, long, double, string, tuple and boolean bases also fix how a
 * result is stored: setValue evaluates it and writes it into an output tuple field with the typed
 * setter. Every base offers a static setValue for writing a value that has already been computed.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Function;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.List;

/**
 * Typed runtime expression bases, one per result type, with helpers that store
 * a result into a tuple field.
 */
public class EvalInterfaces {

    /**
     * Base for expressions that yield a primitive int.
     */
    public static abstract class IntEval extends RuntimeExpr.RuntimeExprBase {

        @Override
        public Class<?> getResultClass() {
            return int.class;
        }

        /**
         * Computes the result from the input record; an EvalException here propagates out of
         * setValue before the output field is touched.
         */
        public abstract int eval(DataClassBase input) throws EvalException;

        /**
         * Final, so subclasses supply only eval; the value goes to field idx through setInt, which
         * may throw TupleException for that field.
         */
        @Override
        public final void setValue(int idx, DataClassBase input, Tuple output) throws EvalException, TupleException {
            output.setInt(idx, eval(input));
        }

        /**
         * Writes an int the caller already has, without evaluating anything.
         */
        public static final void setValue(int idx, int i, Tuple output) throws EvalException, TupleException {
            output.setInt(idx, i);
        }
    }

    /**
     * Same pattern as IntEval for long results, stored with setLong.
     */
    public static abstract class LongEval extends RuntimeExpr.RuntimeExprBase {

        @Override
        public Class<?> getResultClass() {
            return long.class;
        }

        public abstract long eval(DataClassBase input) throws EvalException;

        @Override
        public final void setValue(int idx, DataClassBase input, Tuple output) throws EvalException, TupleException {
            output.setLong(idx, eval(input));
        }

        public static final void setValue(int idx, long i, Tuple output) throws EvalException, TupleException {
            output.setLong(idx, i);
        }
    }

    /**
     * Same pattern for double results, stored with setDouble.
     */
    public static abstract class DoubleEval extends RuntimeExpr.RuntimeExprBase {

        @Override
        public Class<?> getResultClass() {
            return double.class;
        }

        public abstract double eval(DataClassBase input) throws EvalException;

        @Override
        public final void setValue(int idx, DataClassBase input, Tuple output) throws EvalException, TupleException {
            output.setDouble(idx, eval(input));
        }

        public static final void setValue(int idx, double i, Tuple output) throws EvalException, TupleException {
            output.setDouble(idx, i);
        }
    }

    /**
     * Same pattern for String results, stored with setString.
     */
    public static abstract class StringEval extends RuntimeExpr.RuntimeExprBase {

        @Override
        public Class<?> getResultClass() {
            return String.class;
        }

        public abstract String eval(DataClassBase input) throws EvalException;

        @Override
        public final void setValue(int idx, DataClassBase input, Tuple output) throws EvalException, TupleException {
            output.setString(idx, eval(input));
        }

        public static final void setValue(int idx, String i, Tuple output) throws EvalException, TupleException {
            output.setString(idx, i);
        }
    }

    /**
     * Same pattern for nested tuple results, stored with setTuple.
     */
    public static abstract class TupleEval extends RuntimeExpr.RuntimeExprBase {

        @Override
        public Class<?> getResultClass() {
            return Tuple.class;
        }

        public abstract Tuple eval(DataClassBase input) throws EvalException;

        @Override
        public final void setValue(int idx, DataClassBase input, Tuple output) throws EvalException, TupleException {
            output.setTuple(idx, eval(input));
        }

        public static final void setValue(int idx, Tuple i, Tuple output) throws EvalException, TupleException {
            output.setTuple(idx, i);
        }
    }

    /**
     * Same pattern for boolean results, stored with setBoolean.
     */
    public static abstract class BooleanEval extends RuntimeExpr.RuntimeExprBase {

        @Override
        public Class<?> getResultClass() {
            return boolean.class;
        }

        public abstract boolean eval(DataClassBase input) throws EvalException;

        @Override
        public final void setValue(int idx, DataClassBase input, Tuple output) throws EvalException, TupleException {
            output.setBoolean(idx, eval(input));
        }

        public static final void setValue(int idx, boolean i, Tuple output) throws EvalException, TupleException {
            output.setBoolean(idx, i);
        }
    }

    /**
     * Returns a raw List; for this type only the static helper writes a value, through setList.
     */
    public static abstract class ListEval extends RuntimeExpr.RuntimeExprBase {

        @Override
        public Class<?> getResultClass() {
            return List.class;
        }

        public abstract List eval(DataClassBase input) throws EvalException;

        public static final void setValue(int idx, List i, Tuple output) throws EvalException, TupleException {
            output.setList(idx, i);
        }
    }

    /**
     * Timestamp results; only the static helper writes a value, through setTimestamp.
     */
    public static abstract class TimestampEval extends RuntimeExpr.RuntimeExprBase {

        @Override
        public Class<?> getResultClass() {
            return Timestamp.class;
        }

        public abstract Timestamp eval(DataClassBase input) throws EvalException;

        public static final void setValue(int idx, Timestamp i, Tuple output) throws EvalException, TupleException {
            output.setTimestamp(idx, i);
        }
    }

    /**
     * Function results; only the static helper writes a value, through setFunction.
     */
    public static abstract class FunctionEval extends RuntimeExpr.RuntimeExprBase {

        @Override
        public Class<?> getResultClass() {
            return Function.class;
        }

        public abstract Function eval(DataClassBase input) throws EvalException;

        public static final void setValue(int idx, Function i, Tuple output) throws EvalException, TupleException {
            output.setFunction(idx, i);
        }
    }

    /**
     * Blob results come back as a ByteArrayView and are stored with setBlobBuffer by the static
     * helper.
     */
    public static abstract class BlobEval extends RuntimeExpr.RuntimeExprBase {

        @Override
        public Class<?> getResultClass() {
            return ByteArrayView.class;
        }

        public abstract ByteArrayView eval(DataClassBase input) throws EvalException;

        public static final void setValue(int idx, ByteArrayView i, Tuple output) throws EvalException, TupleException {
            output.setBlobBuffer(idx, i);
        }
    }
}
