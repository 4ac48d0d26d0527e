/*
 * Declares one callback per kind of application item, each receiving the item and a caller-chosen
 * context. Items dispatch to the matching method from their own visit method, as
 * AppMaterializedWindow does with visitMaterializedWindow, so one implementation handles every
 * kind in one class. The type parameter E lets an implementation declare the checked exception its
 * callbacks throw, or an unchecked type when none is needed.
 */
package com.melnodor.sb.runtime;

/**
 * Classes implementing this interface are expected to perform appropriate action
 * or accumulation for an application's items.
 *
 * @param <E>
 *            the exception that is thrown upon invalid usage, if any
 * @param <VisitContext>
 *            context object for the visitor
 *
 */
public interface AppItemVisitor<E extends Exception, VisitContext> {
    void visitApp(App app, VisitContext context) throws E;
    void visitOperatorDynamicVariable(OperatorDynamicVariable dynamicVar, VisitContext context) throws E;
    void visitModuleDynamicVariable(ModuleDynamicVariable dynamicVar, VisitContext context) throws E;
    void visitOperator(Operator operator, VisitContext context) throws E;
    /**
     * Shares the AppQueryTable parameter type with visitConcreteTable; which one is called depends
     * on the visiting item's own visit method.
     */
    void visitQueryTable(AppQueryTable queryTable, VisitContext context) throws E;
	void visitImportTable(ImportQueryTable table, VisitContext context) throws E;
    void visitConcreteTable(AppQueryTable concreteTable, VisitContext context) throws E;
    void visitMaterializedWindow(AppMaterializedWindow materializedWindow, VisitContext context) throws E;
    void visitJDBC(AppJDBCTable jdbc, VisitContext context) throws E;
    void visitModuleReference(ModuleReference moduleReference, VisitContext context) throws E;
    void visitLockSet(LockSet lockSet, VisitContext context) throws E;
    void visitStream(Stream stream, VisitContext context) throws E;
    void visitNamedSchema(NamedSchemaItem namedSchema, VisitContext context) throws E;
    void visitNamedIndex(NamedIndexItem namedIndex, VisitContext context) throws E;
    void visitConstant(ConstantItem constant, VisitContext context) throws E;
    void visitWindow(Window window, VisitContext context) throws E;
    void visitUnnamedSchema(SchemaItem unnamedSchema, VisitContext context) throws E;
    void visitTableSchema(TableSchemaItem tableSchema, VisitContext context) throws E;
    void visitImplements(ImplementsItem implementsItem, VisitContext context) throws E;
}
