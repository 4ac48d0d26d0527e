package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.SchemaProvider;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used by Operators to reflectively describe Operator parameters.
 *
 * The SBPropertyDescriptor extends PropertyDescriptor, which is part of the standard
 * java.beans package, and adds StreamBase-specific attributes of a parameter.
 *
 * For each descriptor, the associated Setter object takes the values given for the parameter
 * and calls the Java bean setter method for that parameter property.
 *
 * This bean implementation adds more functionality.  In particular,
 * <ul>
 *  <li> SBPropertyDescriptors can be {@link #isRequired() required} or optional </li>
 *  <li> SBPropertyDescriptors can be marked as {@link #isExpression() expressions}. </li>
 * </ul>
 */

public class SBPropertyDescriptor extends PropertyDescriptor
{
    /** Value of {@link #getExpressionInputPort} for non-expression ports. */
    public static final int NOT_AN_EXPRESSION = -1;

    /** true by default */
    private boolean _required = true;

    /**
     * Only a flag. Nothing in this class changes how a deprecated property is parsed or set.
     */
    private boolean _deprecated = false;

    /**
     * The index of the input Schema that this property can use
     * in Expressions.
     *
     * If not an expression, this is {@link #NOT_AN_EXPRESSION}.
     */
    protected int _expressionInputPort = NOT_AN_EXPRESSION;

    /**
     * Any hints on how to generate added value to UI like the property sheet
     *
     */
    private UIHints _uiHints = UIHints.create();

    /**
     * @param propertyName	The name of the property of the PropertyDescriptor.
     * @param beanClass The bean class of the PropertyDescriptor
     */
    public SBPropertyDescriptor(String propertyName, Class<?> beanClass)
        throws IntrospectionException
    {
        super(propertyName, beanClass);
    }

    /**
     * @param propertyName	The name of the property of the PropertyDescriptor.
     * @param beanClass The bean class of the PropertyDescriptor
     * @param readMethodName  The name of the read method
     * @param writeMethodName The name of the write method
     */
    public SBPropertyDescriptor(String propertyName,
                                Class<?> beanClass,
                                String readMethodName,
                                String writeMethodName)
        throws IntrospectionException
    {
        super(propertyName, beanClass, readMethodName, writeMethodName);
    }

    /**
     * Convenience method to create a copy of the pd for a new class.
     * @throws IntrospectionException if the SBPropertyDescriptor is not correct
     * ("set"+property or "get"+property are not valid, for example).
     */
    public SBPropertyDescriptor(PropertyDescriptor pd, Class<?> beanClass)
        throws IntrospectionException
    {
        // Only the method names carry over. They are looked up again on beanClass, so methods with
        // those names must exist there or IntrospectionException is thrown. A read or write method
        // missing in pd is passed on as null.
        this(pd.getName(), beanClass,
             pd.getReadMethod() == null ? null : pd.getReadMethod().getName(),
             pd.getWriteMethod() == null ? null : pd.getWriteMethod().getName());
    }

    /**
     * Call this method in the constructor chain to make this properety optional
     */
    public SBPropertyDescriptor optional()
    {
    	// Required is the default, so without this call a missing parameter fails typechecking.
    	_required = false;
    	return this;
    }

    /** Mark the property as deprecated. */
    public SBPropertyDescriptor deprecated() {
        _deprecated = true;
        return this;
    }

    /**
     * @return <code>true</code> if this property is an expression.
     *
     * @see #getExpressionInputPort()
     */
    public boolean isExpression()
    {
        // Any index other than -1 counts as an expression, including other negative values.
        return _expressionInputPort != NOT_AN_EXPRESSION;
    }

    /**
     * @return The index of the input schema
     * that can be used in Expressions if {@link #isExpression} is true.
     * Otherwise, return {@link #NOT_AN_EXPRESSION}.
     */
    public int getExpressionInputPort()
    {
        return _expressionInputPort;
    }

    /** Set a user-friendly name for this parameter, as it will appear in the UI. */
    public SBPropertyDescriptor displayName(final String name) {
        setDisplayName(name);
        return this;
    }

    /** Set the description that will appear in the UI. */
    public SBPropertyDescriptor description(final String desc) {
        setShortDescription(desc);
        return this;
    }

    /** Set this SBPropertyDescriptor to be a string masked on the UI. */
    public SBPropertyDescriptor mask() {
        // This writes into the current UIHints object. A later setUIHints call replaces that
        // object and drops the setting.
        setMaskStringDisplay(true);
        return this;
    }

    public SBPropertyDescriptor multiline(final int numlines) {
        // Like mask(), this is lost if setUIHints is called afterwards.
        setMultiLine(numlines);
        return this;
    }

    /**
     * Returns true if the property is marked as deprecated.
     */
    public boolean isDeprecated()
    {
    	return _deprecated;
    }

    public void setDeprecated(boolean deprecated)
    {
    	_deprecated = deprecated;
    }

    /**
     * Returns true if the property is required - false if optional.
     */
    public boolean isRequired()
    {
    	return _required;
    }

    public void setRequired(boolean required)
    {
    	_required = required;
    }

    /**
     * This method should generally be used in a constructor chain.
     *
     * @param uiHints The uiHints to use for this parameter.
     */
    public SBPropertyDescriptor  setUIHints(final UIHints uiHints)
    {
        // Keeps _uiHints non-null. getMaskDisplay and getMultiLine dereference it without a check.
        if (uiHints == null) {
            throw new NullPointerException();
        }
        // This replaces the whole hint object, so earlier mask() or multiline() calls are lost.
        // Call it first in a chain.
        _uiHints = uiHints;
        return this;
    }

    public UIHints getUIHints() {
        return _uiHints;
    }

    /**
     * Whether string values of this field should be masked on the UI, for example with stars
     * instead of characters.
     *
     * @param maskStringDisplay
     */
    public void setMaskStringDisplay(boolean maskStringDisplay) {
        _uiHints.setMaskStringDisplay(maskStringDisplay);
    }

    /** @return Whether string values of this field should be masked on the UI, for example with stars instead of characters */
    public boolean getMaskDisplay()
    {
        return _uiHints.maskStringDisplay;
    }

    /**
     * Define the number of lines this property should have on the UI
     * @param numLines
     */
    public void setMultiLine(int numLines)
    {
        _uiHints.setNumLines(numLines);
    }

    /** @return the number of lines this property should have on the UI */
    public int getMultiLine()
    {
        return _uiHints.numLines;
    }

    /**
     * Sets the value of the bean's property for this SBPropertyDescriptor, unless it is an expression.
     *
     * The values corresponding to this property descriptor are taken from the parameter map and
     * passed to the bean's write method via reflection.
     *
     * Note that the used entries are removed from the parameter map.  This provides a way to
     * check whether arguments were present that were not used.
     *
     * @param bean This is the Object on which to set the value.
     * @param params A map of the parameter names and their values.
     * @param schemaProvider Used to resolve schemas.
     * @throws TypecheckException if the value is missing or cannot be converted or set.
     */
    public void setValue(Object bean, Map<String, List<Object>> params, SchemaProvider schemaProvider) throws TypecheckException
    {
        // Expression parameters are neither set nor removed from params here, so they remain in
        // the map after this call.
        if (!isExpression())
            getSetter().set(this, bean, params, schemaProvider);
    }

    /** @return The string value of this property. */
    public String getValue(final Operator bean) throws TypecheckException
    {
        // The setter is resolved by property type first, so an unmapped type throws before the
        // bean is read.
        return getSetter().getValue(this, bean.getParameters());
    }

    /** @return The string values of this property. */
    public String[] getValues(final Operator bean) throws TypecheckException
    {
        return getSetter().getValues(this, bean.getParameters());
    }

    static protected abstract class Setter
    {
        public void set(final SBPropertyDescriptor pd, final Object bean, final Map<String, List<Object>> params, final SchemaProvider schemaProvider) throws TypecheckException
        {
            final Object[] args = getArgs(pd, params, schemaProvider);
            // Null means the bean keeps its current value. Either an optional parameter was
            // absent, or a numeric, boolean or timestamp value was empty.
            if (args == null)
                return;

            try
            {
                // Any failure in the write method, including a wrong argument type, is rethrown as
                // TypecheckException.
                pd.getWriteMethod().invoke(bean, args);
            }
            catch (Exception e)
            {
                throw new TypecheckException("Exception calling setter method for parameter \"" + pd.getName() + "\""
                                             + " with value \"" + Arrays.deepToString(args) + "\" at method " + pd.getWriteMethod(), e);
            }
        }

        protected abstract Object[] getArgs(final SBPropertyDescriptor pd, final Map<String, List<Object>> params, final SchemaProvider schemaProvider) throws TypecheckException;

        public String getValue(final SBPropertyDescriptor pd, final Parameterizable bean) throws TypecheckException
        {
            try
            {
                // A null property value throws inside the try block, so it also surfaces as
                // TypecheckException.
                return pd.getReadMethod().invoke(bean).toString();
            }
            catch (Exception e)
            {
                throw new TypecheckException("Exception getting the value of the \"" + pd.getName() + "\" property", e);
            }
        }

        public String[] getValues(final SBPropertyDescriptor pd, final Parameterizable bean) throws TypecheckException
        {
            return new String[] { getValue(pd, bean) };
        }

        protected String getSingleValue(final SBPropertyDescriptor pd, final Map<String, List<Object>> params) throws TypecheckException
        {
            // This removes the entry from params, so a second lookup for the same descriptor finds
            // nothing.
            final List<Object> vals = pd.getParamValues(params);
            if (vals == null && pd.isRequired())
                throw new TypecheckException("Required parameter \"" + pd.getName() + "\" has not been specified");

            if (vals == null)
                return null;
            // An empty list is neither null nor one value, so it ends in the count error below,
            // reporting 0 values.
            if (vals.size() == 1)
                return (String) vals.get(0);

            throw new TypecheckException("Parameter \"" + pd.getName() + "\" is a scalar type \"" + pd.getPropertyType() + "\", but " + vals.size() + "\" values were specified");
        }
    }

    static protected abstract class SingleValueSetter extends Setter
    {
        @Override
        protected Object[] getArgs(final SBPropertyDescriptor pd, final Map<String, List<Object>> params, final SchemaProvider schemaProvider) throws TypecheckException
        {
            final String val = getSingleValue(pd, params);

            // An empty string is not null, so it still reaches parseArgs. Each subclass decides
            // whether empty means unset.
            return val == null ? null : parseArgs(pd, val, schemaProvider);
        }

        protected abstract Object[] parseArgs(final SBPropertyDescriptor pd, final String string, final SchemaProvider schemaProvider) throws TypecheckException;
    }

    static private class IntegerSetter extends SingleValueSetter
    {
        @Override
        protected Object[] parseArgs(final SBPropertyDescriptor pd, final String val, final SchemaProvider schemaProvider) throws TypecheckException
        {
            try
            {
                // Empty means unset: the setter is skipped and the bean keeps its field's value,
                // even for a required parameter.
                if (Util.isEmpty(val))
                    return null;
                return new Object[] { new Integer(val) };
            }
            catch (Exception e)
            {
                throw new TypecheckException("Exception converting parameter \"" + pd.getName() + "\"" + " with value \"" + val + "\" to an integer");
            }
        }
    }

    static private class DoubleSetter extends SingleValueSetter
    {
        @Override
        protected Object[] parseArgs(final SBPropertyDescriptor pd, final String val, final SchemaProvider schemaProvider) throws TypecheckException
        {
            try
            {
                if (Util.isEmpty(val))
                    return null;
                // Double.valueOf accepts forms like "1e3" and trims surrounding whitespace, so "
                // 2.5 " gives 2.5.
                return new Object[] { Double.valueOf(val) };
            }
            catch (Exception e)
            {
                throw new TypecheckException("Exception converting parameter \"" + pd.getName() + "\"" + " with value \"" + val + "\" to a double");
            }
        }
    }

    static private class LongSetter extends SingleValueSetter
    {
        @Override
        protected Object[] parseArgs(final SBPropertyDescriptor pd, final String val, final SchemaProvider schemaProvider) throws TypecheckException
        {
            try
            {
                if (Util.isEmpty(val))
                    return null;
                return new Object[] { new Long(Util.stripTrailingL(val)) };
            }
            catch (Exception e)
            {
                throw new TypecheckException("Exception converting parameter \"" + pd.getName() + "\"" + " with value \"" + val + "\" to a long");
            }
        }
    }

    static private class BooleanSetter extends SingleValueSetter
    {
        @Override
        protected Object[] parseArgs(final SBPropertyDescriptor pd, final String val, final SchemaProvider schemaProvider) throws TypecheckException
        {
            try
            {
                if (Util.isEmpty(val))
                    return null;
                // Boolean.valueOf never throws. Anything other than "true", in any letter case,
                // gives false; for example "yes" gives false.
                return new Object[] { Boolean.valueOf(val) };
            }
            catch (Exception e)
            {
                throw new TypecheckException("Exception converting parameter \"" + pd.getName() + "\"" + " with value \"" + val + "\" to a boolean");
            }
        }
    }

    static private class StringSetter extends SingleValueSetter
    {
        @Override
        protected Object[] parseArgs(final SBPropertyDescriptor pd, final String val, final SchemaProvider schemaProvider) throws TypecheckException
        {
            // There is no empty check here, so an empty string is passed to the setter unchanged.
            return new Object[] { val };
        }
    }

    static private class TimestampSetter extends SingleValueSetter
    {
        @Override
        protected Object[] parseArgs(final SBPropertyDescriptor pd, final String val, final SchemaProvider schemaProvider) throws TypecheckException
        {
            try
            {
                if (Util.isEmpty(val))
                    return null;
                return new Object[] { Timestamp.fromString(val) };
            }
            catch (Exception e)
            {
                throw new TypecheckException("Exception converting parameter \"" + pd.getName() + "\"" + " with value \"" + val + "\""
                                             + " to a timestamp");
            }
        }
    }

    /**
     * A StringArraySetter passes all values given for its parameter as a String array.
     */
    static private class StringArraySetter extends Setter
    {
        @Override
        protected Object[] getArgs(final SBPropertyDescriptor pd, final Map<String, List<Object>> params, final SchemaProvider schemaProvider) throws TypecheckException
        {
            final List<Object> vals = pd.getParamValues(params);

            if (vals == null && pd.isRequired())
                throw new TypecheckException("Required parameter \"" + pd.getName() + "\" has not been specified");

            // All values go in as one String[] argument, wrapped so that invoke does not spread
            // them over several parameters. An empty list gives a zero-length array, not null.
            return vals == null ? null : new Object[] { vals.toArray(new String[vals.size()]) };
        }

        @Override
        public String getValue(final SBPropertyDescriptor pd, final Parameterizable bean) throws TypecheckException
        {
            throw new TypecheckException("called scalar getValue on StringArray property " + pd.getName());
        }

        @Override
        public String[] getValues(final SBPropertyDescriptor pd, final Parameterizable bean) throws TypecheckException
        {
            try
            {
                return (String[]) pd.getReadMethod().invoke(bean);
            }
            catch (Exception e)
            {
                throw new TypecheckException("Exception getting the value of the \"" + pd.getName() + "\" parameter", e);
            }
        }
    }

    /**
     * A StringArrayArraySetter turns the map entries given for its parameter
     * into pairs of key followed by value.
     */
    static private class StringArrayArraySetter extends Setter
    {
        @Override
        protected Object[] getArgs(final SBPropertyDescriptor pd, final Map<String, List<Object>> params, final SchemaProvider schemaProvider) throws TypecheckException
        {
            final List<Object> entries = pd.getParamValues(params);

            if (entries == null)
                if (pd.isRequired())
                    throw new TypecheckException("Required parameter \"" + pd.getName() + "\" has not been specified");
                else
                    return null;

            // One row per entry, in list order, key first and value second. For example, entries
            // a=1 and b=2 give {{"a","1"},{"b","2"}}. Each element must be a Map.Entry of Strings.
            final String[][] finalResult = new String[entries.size()][2];
            int i = 0;
            for (final Object entry : entries)
            {
                @SuppressWarnings("unchecked")
                final Map.Entry<String, String> resultEntry = (Map.Entry<String, String>) entry;
                finalResult[i][0] = resultEntry.getKey();
                finalResult[i][1] = resultEntry.getValue();
                i++;
            }

            return new Object[] { finalResult };
        }

        @Override
        public String getValue(final SBPropertyDescriptor pd, final Parameterizable bean) throws TypecheckException
        {
            throw new TypecheckException("called scalar getValue on StringArrayArray property " + pd.getName());
        }
    }

    /** Setter for Map parameters; the map entries keep their given order. */
    static private class MapSetter extends Setter
    {
        @Override
        protected Object[] getArgs(final SBPropertyDescriptor pd, final Map<String, List<Object>> params, final SchemaProvider schemaProvider) throws TypecheckException
        {
            final List<Object> mapEntries = pd.getParamValues(params);
            if (mapEntries == null)
                if (pd.isRequired())
                    throw new TypecheckException("Required parameter \"" + pd.getName() + "\" has not been specified");
                else
                    return null;

            // LinkedHashMap keeps list order. A repeated key keeps its first position but takes
            // the last value.
            final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            for (final Object obj : mapEntries)
            {
                final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) obj;
                map.put((String) entry.getKey(), (String) entry.getValue());
            }
            return new Object[] { map };
        }

        @Override
        public String getValue(final SBPropertyDescriptor pd, final Parameterizable bean) throws TypecheckException
        {
            throw new TypecheckException("called scalar getValue on Map<String,String> property " + pd.getName());
        }
    }

    static private class SchemaSetter extends SingleValueSetter
    {
        @Override
        protected Object[] parseArgs(final SBPropertyDescriptor pd, final String val, final SchemaProvider schemaProvider) throws TypecheckException
        {
            // Unlike the numeric setters, an empty value is an error here even for an optional
            // parameter.
            if (Util.isEmpty(val))
                throw new TypecheckException("Unable to convert parameter \"" + pd.getName() + "\" to a schema.  The parameter is empty.");

            Schema res;

            // A leading '<' marks an inline schema definition. Anything else is looked up as a
            // schema name.
            if (val.charAt(0) == '<') // actual schema definition
            {
                try
                {
                    // The schema is parsed with the platform's native byte order.
                    res = SchemaUtil.createSchema(val, ByteOrder.nativeOrder(), schemaProvider);
                }
                catch (final Exception e)
                {
                    throw new TypecheckException("Exception converting parameter \"" + pd.getName()
                                                 + "\" with value \"" + val + "\" to a schema", e);
                }
            }
            else
            // simple named reference
            {
                // This branch dereferences schemaProvider directly, so named references need a
                // non-null provider.
                res = schemaProvider.getNamedSchema(val);
                if (res == null)
                    throw new TypecheckException(MessageFormat.format("Exception converting parameter \"{0}\": Could not find named schema: \"{1}\"", pd.getName(), val));
            }

            assert(res != null);  // Shouldn't be possible to set a null schema
            return new Object[] { res };
        }
    }

    private List<Object> getParamValues(final Map<String, List<Object>> params)
    {
        // Lookup order is exact name, then first letter lowered, then first letter raised. The
        // first hit is removed and returned, and other spellings stay in params. For example,
        // "MaxSize" tries "MaxSize", "maxSize", then "MaxSize" again.
        List<Object> vals = params.remove(getName()); // exact name

        if (vals == null)
            vals = params.remove(lcaseName()); // first letter lower case

        if (vals == null)
            vals = params.remove(ucaseName()); // first letter upper case

        return vals;
    }

    private String lcaseName()
    {
        // Math.min keeps an empty name from throwing; it maps to "". The same holds for ucaseName.
        return getName().substring(0, Math.min(getName().length(), 1)).toLowerCase() + getName().substring(Math.min(getName().length(), 1));
    }

    private String ucaseName()
    {
        return getName().substring(0, Math.min(getName().length(), 1)).toUpperCase() +  getName().substring(Math.min(getName().length(), 1));
    }

    /**
     * The setters hold no state, so one instance per type is shared by every descriptor. Keys
     * match the property type exactly: Integer.TYPE is primitive int only, so a property of type
     * Integer finds no setter.
     */
    private static final Map<Class<?>, Setter> SETTER_MAP = new HashMap<Class<?>, Setter>() {
        {
            put(Integer.TYPE, new IntegerSetter());
            put(Double.TYPE, new DoubleSetter());
            put(Long.TYPE, new LongSetter());
            put(Boolean.TYPE, new BooleanSetter());
            put(String.class, new StringSetter());
            put(String[].class, new StringArraySetter());
            put(String[][].class, new StringArrayArraySetter());
            put(Schema.class, new SchemaSetter());
            put(Timestamp.class, new TimestampSetter());
            try {
                // The key is the Map interface itself, so a property declared as HashMap or
                // LinkedHashMap is not matched.
                put(Class.forName("java.util.Map"), new MapSetter());
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    protected Setter getSetter() throws TypecheckException
    {
        // This method is protected, so subclasses can supply setters for types not in SETTER_MAP.
        final Setter s = SETTER_MAP.get(getPropertyType());
        if (s != null)
            return s;

        throw new TypecheckException(Msg.format("{0}: Unknown parameter type {1}", getName(), getPropertyType()));
    }
}
