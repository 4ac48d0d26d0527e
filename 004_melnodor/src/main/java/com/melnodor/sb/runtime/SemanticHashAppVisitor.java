/*
 * Adds the items only an application has to the interface hash: implemented interfaces, unnamed
 * schemas and query tables, each with its own tag.
 */
package com.melnodor.sb.runtime;

class SemanticHashAppVisitor extends SemanticHashInterfaceVisitor {
    public SemanticHashAppVisitor() {
        super();
    }

    @Override
    public void visitImplements(ImplementsItem item, Object ignore) throws RuntimeException {
        // A new interface visitor sharing this md5 hashes the implemented interface, so its items
        // go into the same digest.
        md5.update("__I");
        item.getInterfaceApp().visit( new SemanticHashInterfaceVisitor(md5), ignore);
    }

    @Override
    public void visitUnnamedSchema(SchemaItem item, Object ignore) throws RuntimeException {
        md5.update("__US");
        visitSchema(item.getSchema());
    }

    @Override
    public void visitQueryTable(AppQueryTable item, Object ignore) throws RuntimeException {
        md5.update("__QT");
        visitPrivateTableSchema(item.getTableSchema());
        md5.update(item.isImported());
        md5.update(item.isExported());
    }
}
