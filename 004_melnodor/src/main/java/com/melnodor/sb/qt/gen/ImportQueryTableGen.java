/*
 * Generates tables imported from another source. Instead of declaring a table class, it emits a
 * constructor call to a runtime implementation class chosen with setImplClass. That call receives
 * the table's own path, its hidden and visible schemas, the enclosing object, and an expression
 * for the source table path. The three nested subclasses differ only in how they build that last
 * argument: as a child of this object's path, as a name looked up on the parent after an override,
 * or as a literal path. setImplClass must be called before generate.
 */
package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.codegen.CG.literal;
import static com.melnodor.sb.codegen.CG.literalPath;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.util.LocatedString;

public abstract class ImportQueryTableGen extends QueryTableGen
{
    /**
     * Kept with its ImportQueryTable type so that subclasses can read its table source.
     */
    protected ImportQueryTable table;
    private Class<? extends RuntimeTable> implClass;
    protected final App app;

    public Class<? extends RuntimeTable> getImplClass()
    {
        return implClass;
    }

    public void setImplClass(
        Class<? extends RuntimeTable> implClass)
    {
        this.implClass = implClass;
    }

    public ImportQueryTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app)
    {
        super(itemGenCtxt, table, RuntimeTable.class);
        this.table = table;
        this.app = app;
    }

    @Override
    public void generate()
    {
        // Checked only when assertions are enabled. Otherwise a missing implClass reaches
        // createNewTableExpr and is passed to New as null.
        assert implClass != null;
        super.generate();
    }

    @Override
    public void addTableClassDeclaration()
    {}

    @Override
    protected Expr createNewTableExpr()
    {
        // The call has no receiver, so getPathUnchecked resolves against the generated class,
        // using the table's own name.
        Expr tablePath = new MethodCall("getPathUnchecked", literal(table.getName()));
        Expr hiddenSchema = literal(table.getHiddenSchema());
        Expr visibleSchema = literal(table.getVisibleSchema());
        // The argument order must match the implClass constructor: table path, hidden schema,
        // visible schema, owner, then source path.
        return new New(implClass, tablePath, hiddenSchema, visibleSchema, new This(),
            getSourceTablePath());
    }

    /**
     * Get an expression yielding the path to the source table that we should be proxying.  The value of
     * this method will be passed as the last value to the constructor of {@link #getImplClass()}.
     */
    abstract Expr getSourceTablePath();

    public static class SubmoduleTableGen extends ImportQueryTableGen
    {
        public SubmoduleTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app)
        {
            super(itemGenCtxt, table, app);
        }

        @Override
        Expr getSourceTablePath()
        {
            TableSourceDefinition source = table.getTableSource();
            // Resolves the source path relative to this object's own path by appending it as a
            // child.
            return new This().call("getPath").call("child", literalPath(source.getPath()));
        }
    }
    
    public static class InputTableGen extends ImportQueryTableGen
    {
        public InputTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app)
        {
            super(itemGenCtxt, table, app);
        }
        
        @Override
        Expr getSourceTablePath()
        {
            TableSourceDefinition source = table.getTableSource();
            // Only the first component of the source path is used. It is mapped through the
            // module's table override to the name the table has outside, and that name is looked
            // up on the parent.
            LocatedString name = LocatedString.wrap(source.getPath().getFirstComponent());
            String outerName = app.getModuleParseContext().getTableOverride(name).getName();
            return new MethodCall("getParent").call("getPathUnchecked", literal(outerName));
        }
    }
    
    public static class ConnectionTableGen extends ImportQueryTableGen
    {
        public ConnectionTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app)
        {
            super(itemGenCtxt, table, app);
        }
        
        @Override
        Expr getSourceTablePath()
        {
            // Uses the source path as an absolute literal, with no lookup relative to this object
            // or its parent.
            return literalPath(table.getTableSource().getPath());
        }
    }
}
