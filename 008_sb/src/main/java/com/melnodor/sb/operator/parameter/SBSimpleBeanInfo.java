/*
 * Builds SBPropertyDescriptors for properties that many operators share: the capture transform
 * strategy, a charset name and a flag for the platform default charset. It also checks a charset
 * choice at typecheck time. Subclasses supply their descriptors through
 * getPropertyDescriptorsChecked. The charset descriptors pair with checkCharsetProps, which
 * receives the two property values.
 */
package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/**
 * This class extends {@link java.beans.SimpleBeanInfo}; it returns {@link SBPropertyDescriptor}s and defines
 * some convenience properties such as the operator's {@link CaptureTransformStrategy} as well as charset options.
 */
public abstract class SBSimpleBeanInfo extends SimpleBeanInfo implements SBBeanInfo
{
    /**
     * This method returns an array of {@link SBPropertyDescriptor}'s that go along with this SimpleBeanInfo.
     *
     * @see com.melnodor.sb.operator.parameter.SBBeanInfo#getPropertyDescriptorsChecked()
     */
    public abstract SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException;

    // Make sure no one overrides this directly!
    @Override
    public final PropertyDescriptor[] getPropertyDescriptors()
    {
        // Under java.beans, a null result here means the Introspector falls back to its own
        // analysis of the bean class instead of using these descriptors.
        return null;
    }

    // Shared descriptor for the capture transform strategy.

    public static final String CAPTURE_STRATEGY_DESC_NAME = "CaptureStrategy";

    public SBPropertyDescriptor createCaptureTransformStrategyDescriptor() throws IntrospectionException
    {
        return new JavaEnumPropertyDescriptor<CaptureTransformStrategy>(CAPTURE_STRATEGY_DESC_NAME,
                 Operator.class, CaptureTransformStrategy.class,
                 new CaptureTransformStrategy[]
                 {
                     CaptureTransformStrategy.FLATTEN,
                     CaptureTransformStrategy.NEST
                 })
        		.optional()
                .displayName("Capture Transform Strategy")
                .description("The strategy to use when transforming capture fields for this operator");
    }

    // Charset helper.
    public static final String[] CHARSET_PROPOSALS = { "UTF-8", "US-ASCII", "ISO-8859-1", "UTF-16BE", "UTF-16LE", "UTF-16" };

    /**
     * SBPropertyDescriptor matches parameters by exact name or with the first letter's case
     * flipped, so both "UseDefaultCharset" and "useDefaultCharset" reach this property.
     */
    public static final String USE_DEFAULT_CHARSET_PROPERTY_NAME = "UseDefaultCharset";

    public static final String CHARSET_PROPERTY_NAME = "Charset";

    public static final String CHARSET_DISPLAY_NAME = "Character Set";

    public SBPropertyDescriptor createCharsetPropertyDesc(final UIHints hint, final String desc, final Class<?> clazz) throws IntrospectionException
    {
        return createCharsetPropertyDesc(hint, desc, clazz, true);
    }

    public SBPropertyDescriptor createCharsetPropertyDesc(final UIHints hint, final String desc, final Class<?> clazz, final boolean indent) throws IntrospectionException
    {
        // With indent true the label becomes "    Character Set" with four leading spaces; the
        // three-argument overload always passes true.
        final String displayName = indent ? "    " + CHARSET_DISPLAY_NAME  : CHARSET_DISPLAY_NAME;
        // java.beans resolves the accessors from the name, so clazz needs getCharset and
        // setCharset methods or this throws IntrospectionException.
        final SBPropertyDescriptor charsetProp = new SBPropertyDescriptor(CHARSET_PROPERTY_NAME, clazz)
            						.optional()
                                    .displayName(displayName)
                                    .description(desc);

        // A null hint keeps the default UIHints that the descriptor created for itself.
        if (hint != null)
            charsetProp.setUIHints(hint);

        // This runs after any hint swap, so it overwrites the proposals of a caller-supplied
        // UIHints object, including one shared with other descriptors.
        charsetProp.getUIHints().setProposals(CHARSET_PROPOSALS);

        return charsetProp;
    }

    public SBPropertyDescriptor createUseDefaultCharsetPropertyDesc(final UIHints hint, final Class<?> clazz) throws IntrospectionException
    {
        final SBPropertyDescriptor charsetProp = new SBPropertyDescriptor(USE_DEFAULT_CHARSET_PROPERTY_NAME, clazz)
            .optional()
            .displayName("Use Default Charset")
            .description("Check this to use Java platform default charset. Otherwise, specify Character Set property value");

        if (hint != null)
            charsetProp.setUIHints(hint);

        return charsetProp;
    }

    public static void checkCharsetProps(final Operator operator, final boolean useDefault, final String charset) throws Operator.PropertyTypecheckException
    {
        // When the default is used, charset is never examined, even if it is empty or invalid.
        if (useDefault)
            return;

        if (Util.isEmpty(charset))
        {
            // The exception is an inner-class instance bound to operator and names the Charset
            // property as the source of the error.
            throw operator.new PropertyTypecheckException(CHARSET_PROPERTY_NAME, CHARSET_DISPLAY_NAME + " must be specified when not using the default charset");
        }

        if (!isValidCharset(charset))
            throw operator.new PropertyTypecheckException(CHARSET_PROPERTY_NAME, "Charset [" + charset + "] is invalid or unsupported");
    }

    public static boolean isValidCharset(final String charset)
    {
        try {
            // A well-formed but unknown name returns false; a malformed name throws
            // IllegalCharsetNameException, which is caught below, so both cases produce the same
            // "invalid or unsupported" error in checkCharsetProps.
            return Charset.isSupported(charset);
        }
        catch (final IllegalCharsetNameException ex) {
            return false;
        }
    }
}
