/*
 * Static helpers that generated expression code calls directly: UTF-8 conversion between strings,
 * byte arrays and blob views, string-to-primitive casts, thin math and random wrappers, boxing
 * overloads, and lookups of environment variables, system properties and configuration parameters.
 * The casts trim whitespace and turn parse failures into EvalException. The typed configuration
 * getters go through get_conf_param and then those casts, so a default is written out with
 * String.valueOf and parsed back like any stored value. No instance exists, and the two random
 * generators are static fields shared by every caller.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Helpers generated code calls: conversions from strings, math functions of the expression
 * language, boxing of primitive values, random numbers, and reads of the server configuration.
 */
public final class EvalUtil {
    /**
     * Shared by randomInt and gaussianRandom; SECURE_RANDOM below is used only by secureRandom.
     */
    private static final Random RANDOM = new Random();
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private EvalUtil() {
    }

    // ---- strings and bytes (UTF-8) ----

    public static byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static ByteArrayView stringToByteArrayView(String s) {
        return ByteArrayView.makeView(stringToBytes(s));
    }

    public static String bytesToString(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /** The blob of a string's bytes. */
    public static ByteArrayView toBlob(String s) {
        return stringToByteArrayView(s);
    }

    // ---- casts from strings ----

    public static boolean castToBool(String s) throws EvalException {
        // The input is trimmed and compared ignoring case, so " TRUE " gives true. Anything else,
        // such as "1" or "yes", throws, and the message quotes the untrimmed input.
        String v = s.trim();
        if (v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equalsIgnoreCase("false")) {
            return false;
        }
        throw new EvalException(Msg.format("Cannot convert \"{0}\" to a bool", s));
    }

    public static int castToInt(String s) throws EvalException {
        try {
            // "  42 " gives 42. "42.0" throws, and so does "3000000000", which lies outside the
            // int range. The NumberFormatException is not chained into the EvalException.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new EvalException(Msg.format("Cannot convert \"{0}\" to an int", s));
        }
    }

    public static long castToLong(String s) throws EvalException {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new EvalException(Msg.format("Cannot convert \"{0}\" to a long", s));
        }
    }

    public static double castToDouble(String s) throws EvalException {
        try {
            // Double.parseDouble also accepts "NaN", "Infinity" and exponent forms, so "1e3" gives
            // 1000.0.
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new EvalException(Msg.format("Cannot convert \"{0}\" to a double", s));
        }
    }

    // ---- math ----

    public static boolean isNotNaN(double d) {
        return !Double.isNaN(d);
    }

    public static double log10(double d) {
        return Math.log10(d);
    }

    /** -1, 0 or 1. */
    public static int sign(double d) {
        // Math.signum returns NaN for NaN, and the cast turns that into 0. Negative zero also
        // yields 0.
        return (int) Math.signum(d);
    }

    public static double sqr(double d) {
        return d * d;
    }

    public static double cbrt(double d) {
        return Math.cbrt(d);
    }

    public static int randomInt(int bound) {
        // The result lies in [0, bound). Random.nextInt throws IllegalArgumentException when bound
        // is 0 or negative.
        return RANDOM.nextInt(bound);
    }

    public static double secureRandom() {
        return SECURE_RANDOM.nextDouble();
    }

    public static double gaussianRandom(double mean, double stddev) {
        // Scales and shifts a standard normal draw: with mean 10 and stddev 2, a draw of 1.5 gives
        // 13.0.
        return mean + RANDOM.nextGaussian() * stddev;
    }

    // ---- the error() function ----

    /** Raises an error with the message; never returns. */
    public static boolean error(String message) throws EvalException {
        // The boolean return type lets a call stand where an expression needs a value, but control
        // never reaches a return.
        throw new EvalException(message);
    }

    // ---- boxing ----

    public static Object wrap(boolean v) { return Boolean.valueOf(v); }
    public static Object wrap(int v) { return Integer.valueOf(v); }
    public static Object wrap(long v) { return Long.valueOf(v); }
    public static Object wrap(double v) { return Double.valueOf(v); }
    /**
     * Primitive arguments bind to the overloads above, so only reference values reach this one,
     * and they come back unchanged.
     */
    public static Object wrap(Object v) { return v; }

    // ---- environment ----

    public static String systemEnv(String name) {
        return System.getenv(name);
    }

    public static String systemEnv(String name, String defaultValue) {
        String v = System.getenv(name);
        // Only a missing variable (null) is replaced by the default; a variable set to an empty
        // value is returned as it is.
        return v == null ? defaultValue : v;
    }

    public static String systemProperty(String name) {
        return System.getProperty(name);
    }

    public static String systemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    /** A parameter of the server configuration file, or the default if it has none. */
    public static String get_conf_param(SBDConf conf, String defaultValue, String[] path) throws EvalException {
        try {
            // With no configuration the default is returned without any lookup. Lookup failures
            // are rewrapped as EvalException so that expression code sees one exception type.
            return conf == null ? defaultValue : conf.getParameter(defaultValue, path);
        } catch (StreamBaseException e) {
            throw new EvalException(e);
        }
    }

    public static boolean get_boolean_conf_param(SBDConf conf, boolean defaultValue, String[] path) throws EvalException {
        // With default true and no stored parameter, "true" is round-tripped back to true. A
        // stored value such as "yes" makes castToBool throw.
        return castToBool(get_conf_param(conf, String.valueOf(defaultValue), path));
    }

    public static int get_int_conf_param(SBDConf conf, int defaultValue, String[] path) throws EvalException {
        // A stored value beyond the int range, e.g. "3000000000", throws here even though
        // get_long_conf_param would accept it.
        return castToInt(get_conf_param(conf, String.valueOf(defaultValue), path));
    }

    public static long get_long_conf_param(SBDConf conf, long defaultValue, String[] path) throws EvalException {
        return castToLong(get_conf_param(conf, String.valueOf(defaultValue), path));
    }

    public static double get_double_conf_param(SBDConf conf, double defaultValue, String[] path) throws EvalException {
        return castToDouble(get_conf_param(conf, String.valueOf(defaultValue), path));
    }

    // ---- operators ----

    /** Runs and removes the queued runnables, including those queued while it runs. */
    public static void runAll(List<?> queue) {
        // Always removes index 0, so entries run in FIFO order. Runnables appended while one runs
        // are picked up by the same loop. An element that is not a Runnable is removed and then
        // fails the cast with ClassCastException.
        while (!queue.isEmpty()) {
            ((Runnable) queue.remove(0)).run();
        }
    }

    /**
     * Makes the fields of a tuple usable in expressions bound in the context, as name.field and
     * as field.
     */
    public static void injectVariables(ExprContext ctxt, String name, Tuple t) throws ExprException {
        // One literal is made per field, in schema field order and typed by CUtil.toCType, so the
        // values list lines up position by position with the schema passed alongside it.
        Schema schema = t.getSchema();
        List<CExpr> values = new ArrayList<CExpr>(schema.getFieldCount());
        for (Schema.Field f : schema.getFields()) {
            values.add(CValue.literal(Location.NOWHERE, t.getField(f), CUtil.toCType(f)));
        }
        ctxt.addVariables(name, schema, values);
    }
}
