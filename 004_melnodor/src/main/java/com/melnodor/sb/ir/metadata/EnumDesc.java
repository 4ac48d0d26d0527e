package com.melnodor.sb.ir.metadata;

/**
 * Attribute metadata for enums.
 */
public class EnumDesc<T extends Enum> extends Desc<T> {
    /**
     * Kept separately from the default value so that an attribute created without a default still
     * knows its enum type.
     */
    private final Class<T> clazz;

    /**
     * Factory to create metadata for an enum-valued attribute.
     * @param name Attribute name.
     * @param clazz Enum class.
     * @return Enum metadata.
     */
    public static <E extends Enum> EnumDesc<E> create(String name, Class<E> clazz) {
        return new EnumDesc<E>(name, clazz);
    }

    /**
     * Factory to create metadata for an enum-valued attribute with a default.
     * @param name Attribute name.
     * @param defaultValue Default attribute value.
     * @return Enum metadata.
     */
    public static <E extends Enum> EnumDesc<E> create(String name, E defaultValue) {
        // getDeclaringClass() gives the enum type even for a constant that has its own body, where
        // getClass() would give an anonymous subclass. A null default throws NullPointerException
        // here.
        return new EnumDesc<E>(name, defaultValue.getDeclaringClass(), defaultValue);
    }

    private EnumDesc(String name, Class<T> clazz) {
        super(name);
        this.clazz = clazz;
    }

    private EnumDesc(String name, Class<T> clazz, T defaultVal) {
        super(name, defaultVal);
        this.clazz = clazz;
    }

    @Override
    public EnumDesc<T> xmlAttr() {
        // These overrides only narrow the return type, so chained calls keep an EnumDesc.
        super.xmlAttr();
        return this;
    }

    @Override
    public EnumDesc<T> required() {
        super.required();
        return this;
    }

    @Override
    public EnumDesc<T> required(String resourceString) {
        super.required(resourceString);
        return this;
    }

    @Override
    public EnumDesc<T> altNames(String... altNames) {
        super.altNames(altNames);
        return this;
    }

    @Override
    public EnumDesc<T> noSerializeDefault() {
        // The cast assumes the superclass returns this same object.
        return (EnumDesc<T>)super.noSerializeDefault();
    }

    /**
     * Provides a reference to the class object for the specified Enum type.
     * @return Class object.
     */
    public Class<T> getEnumClass() {
        return clazz;
    }
}
