/*
 * Records type metadata as two attributes: a kind, which is UNDEFINED, INTERFACE or MODULE, and a
 * fully qualified name. The package-private setters wrap each value with the inherited location
 * before storing it. The public accessors hand out the attribute objects themselves, and
 * getChildren lists both for traversal.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

@ElementDescriptor(name = "type-metadata")
public class TypeMetaDataIr extends BaseIr {

    public static enum Type {
        UNDEFINED,
        INTERFACE,
        MODULE
    }

    /**
     * The kind defaults to UNDEFINED and the name defaults to an empty string, so an untouched
     * object reports those values.
     */
    private static final EnumDesc<Type> _TYPE = EnumDesc.create("type", Type.UNDEFINED).noSerializeDefault();
    private static final Desc<String> _FULLY_QUALIFIED_NAME = new Desc<String>("fully-qualified-name", "");

    private AttrEnum<Type> m_type;
    private AttrString m_fullyQualifiedName; 
    
    public TypeMetaDataIr(LocatedItem parent) {
        super(parent);
        m_type = new AttrEnum<TypeMetaDataIr.Type>(_TYPE, parent);
        m_fullyQualifiedName = new AttrString(_FULLY_QUALIFIED_NAME, parent);
    }
    
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTypeMetaData(this);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return children(
                m_type,
                m_fullyQualifiedName);
    }

    /**
     * Has an empty body, so calling it changes nothing.
     */
    void sort() {
    }
    
    /**
     * The stored value carries the inherited location rather than being set bare.
     */
    void setType(Type type) {
        m_type.set(Loc.wrap(type, location));
    }
    
    void setFullyQualifiedName(String fullyQualifiedName) {
        m_fullyQualifiedName.set(Loc.wrap(fullyQualifiedName, location));
    }
    
    public AttrEnum<Type> type() {
        return m_type;
    }
     
    public AttrString fullyQualifiedName() {
        return m_fullyQualifiedName;
    }
}
