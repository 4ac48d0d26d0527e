/*
 * Builds an MD5 fingerprint of an application by visiting its items and feeding tags, names and
 * types into one shared Md5Helper; getHashString reads it once visiting is done. Each structure
 * writes its own tag, such as "__S" or "__CDT", before its contents. Schemas and data types are
 * walked recursively. Subclasses reuse the same digest through the protected md5 field and
 * constructor.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Md5Helper;
import com.melnodor.sb.util.Md5HelperDebug;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Warning;

public class SemanticHashInterfaceVisitor extends NoopAppItemVisitor<RuntimeException, Object> {
    protected final Md5Helper md5;

    public SemanticHashInterfaceVisitor() {
        this(Msg.debug() ? new Md5HelperDebug() : new Md5Helper());
    }

    protected SemanticHashInterfaceVisitor(Md5Helper md5) { this.md5 = md5; }
    
    public String getHashString() { return md5.toHexString();
    }

    @Override
    public void visitApp(App app, Object ignore) throws RuntimeException {
        // Items are hashed in the order app.items yields them, so that order is part of the
        // result; the HYGIENIC flag and each warning's location follow.
        for (Item i : app.items.values()) { i.visit(this, null); }
        md5.update(app.getAnnotations().contains(App.AppAnnotation.HYGIENIC));

        // Warning locations are part of the hash as well.
        for (Warning warning : app.getWarnings()) {
            md5.update(warning.getLocation().toString());
        }
    }

    @Override
    public void visitConstant(ConstantItem item, Object ignore) {
        if (shouldPortableItemBeInHash(item)) {
            md5.update("__C");
            md5.update(item.getName());
            md5.update(item.getExpr().getType().toStringExternal());
        }
    }

    @Override
    public void visitNamedSchema(NamedSchemaItem item, Object ignore) {
        if (shouldPortableItemBeInHash(item)) {
            md5.update("__NS");
            md5.update(item.getName());
            visitSchema(item.getSchema());
        }
    }

    @Override
    public void visitTableSchema(TableSchemaItem item, Object ignore) {
        if (shouldPortableItemBeInHash(item)) {
            md5.update("__NTS");
            md5.update(item.getName());
            visitPrivateTableSchema(item.getTableSchema());
        }
    }

    /**
     * An item that is not imported always counts, and an imported one only once it is used, so an
     * unused import leaves the hash unchanged.
     */
    private boolean shouldPortableItemBeInHash(PortableItem item) {
        return !item.isImported() || item.isUsed();
    }
    
    @Override
    public void visitStream(Stream item, Object ignore) throws RuntimeException {
        md5.update("__St");
        // Only input and output streams add their names, so renaming an internal stream leaves the
        // hash unchanged while its schema and scope still count.
        if (item.isInputStream() || item.isOutputStream()) {
            md5.update(item.getName());
        }
        if (null != item.getSchema()) { visitSchema(item.getSchema()); }
        if (null != item.getScope()) {
            md5.update(item.getScope().toString());
        }
    }

    public void visitSchema(Schema schema) {
        md5.update("__S");
        for (Schema.Field f : schema.getFields()) { visitSchemaField(f); }
    }

    private void visitSchemaField(Schema.Field field) {
        md5.update("__SF");
        md5.update(field.getName());
        visitCompleteDataType(field.getCompleteDataType());
    }

    private void visitCompleteDataType(CompleteDataType completeDataType) {
        md5.update("__CDT");
        DataType dataType = completeDataType.getDataType();
        md5.update(dataType.toString());

        // Composite types recurse: a list of tuples writes __CDT and LIST, then __CDT and TUPLE
        // and the tuple's schema; any other type adds only its tag and name.
        switch (dataType) {
            case LIST:
                visitCompleteDataType(completeDataType.getElementType());
                break;
            case TUPLE:
                visitSchema(completeDataType.getSchema());
                break;
            case CAPTURE:
                md5.update(completeDataType.getName());
                break;
            case FUNCTION:
                visitCompleteDataType(completeDataType.getReturnType());
                visitSchema(completeDataType.getArgumentSchema());
                break;
            default:
        }
    }

    protected void visitPrivateTableSchema(TableSchema tableSchema) {
        md5.update("__PTS");
        // A null table schema adds only the __PTS tag.
        if (null != tableSchema) {
            visitSchema(tableSchema.getSchema());
            for (TableIndex secondaryIndex : tableSchema.getIndexes()) {
                visitIndex(secondaryIndex);
            }
        }
    }

    protected void visitIndex(TableIndex index) {
        md5.update("__TI");
        visitSchema(index.getKeySchema());
        md5.update(index.getType().getDisplayString());
        md5.update(index.isVisible());
    }
}
