/*
 * Renders an application as Graphviz DOT text, with nodes for streams, operators, module
 * references, dynamic variables and tables, one note node that gathers the static details, and
 * colored edges for data flow. appToDot drives a fresh instance through visitApp, which makes two
 * passes over the items. In the first pass this visitor writes nodes into buffer and summary lines
 * into stat; in the second, the inner ConnectionVisitor writes edges into the same buffer. Both
 * passes get node ids from makeNodeName, so each edge names the same ids as the nodes it joins.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;

public class DotAppItemVisitor implements AppItemVisitor<RuntimeException, Object>
{

    /**
     * Holds the whole DOT graph text; appToDot returns it once visitApp has closed the graph.
     */
    private final StringBuffer buffer = new StringBuffer();
    /**
     * Gathers one line per non-graph item, each ended by the two-character sequence backslash-n,
     * which DOT reads as a line break inside a label; the result becomes the label of the single
     * note node.
     */
    private final StringBuffer stat = new StringBuffer();
    private static final String SHAPE_NOTE = "note";
    private static final String SHAPE_BOX = "box";
    private static final String SHAPE_DIAMOND = "diamond";
    private static final String SHAPE_ELLIPSE = "ellipse";
    private static final String SHAPE_BOX3D = "box3d";

    /**
     * Private so instances come only from appToDot, which uses each one once because both buffers
     * only ever grow.
     */
    private DotAppItemVisitor()
    {
    }

    private void addNode(Item it, String shape, String label)
    {
        // Only this overload escapes quotes in the label; the string overload inserts its label as
        // given.
        addNode(makeNodeName(it), shape, Util.escapeQuotes(label).toString());
    }

    private void addNode(String nodeName, String shape, String label)
    {
        buffer.append(MessageFormat.format("\t{0} [label=\"{1}\" shape={2}];\n", nodeName, label, shape));
    }

    private String makeNodeName(Item it)
    {
        // The hex hash code keeps ids apart when two items share a name; for example, an item
        // whose hashCode is 255 gets the suffix "__ff". Edges call this too, so an item gets the
        // same id on both passes.
        return AppGenUtil.mangle(it.getName()) + "__" + Integer.toHexString(it.hashCode());
    }
    
    private String getShapeForBox(Box b)
    {
        return b.isParallel() ? SHAPE_BOX3D : SHAPE_BOX;
    }

    @Override
    public void visitConstant(ConstantItem item, Object o)
    {
        // The expression text is quote-escaped here because stat reaches the note node through the
        // overload that does no escaping.
        stat.append("Constant: ").append(item.getName()).append(" = ").
                append(Util.escapeQuotes(item.getExpr().getStringRep()).toString()).
                append("\\n");
    }

    @Override
    public void visitImplements(ImplementsItem item, Object o)
    {
        stat.append("Implements: ").append(item.getFileName()).append("\\n");
    }

    @Override
    public void visitJDBC(AppJDBCTable item, Object o)
    {
        addNode(item, SHAPE_DIAMOND, "JDBC\n" + item.getName());
    }

    @Override
    public void visitLockSet(LockSet item, Object o)
    {
        addNode(item, SHAPE_DIAMOND, "Lock Set\n" + item.getName());
    }

    @Override
    public void visitMaterializedWindow(AppMaterializedWindow item, Object o)
    {
        addNode(item, SHAPE_DIAMOND, "Mat Win\n" + item.getName());
    }

    @Override
    public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object o)
    {
        addNode(item, SHAPE_BOX, MessageFormat.format("Dynamic Varaible \n {0} \n {1}",
                item.getName(), item.getInitialExpr().getStringRep()));
    }

    @Override
    public void visitModuleReference(ModuleReference item, Object o)
    {
        addNode(item, getShapeForBox(item), MessageFormat.format("Module Reference \n {0} \\n {1}", item.getName(), item.getFileName()));
    }

    @Override
    public void visitNamedIndex(NamedIndexItem item, Object o)
    {
        stat.append("Named index: ").append(item.getName()).append("\\n");
    }

    @Override
    public void visitNamedSchema(NamedSchemaItem item, Object o)
    {
        stat.append("Named schema: ").append(item.getName()).
                append(": ").append(item.getSchema().toHumanString()).
                append("\\n");
    }

    @Override
    public void visitOperator(Operator item, Object o)
    {
        addNode(item, getShapeForBox(item), "Operator \n" + item.getName());
    }

    @Override
    public void visitOperatorDynamicVariable(OperatorDynamicVariable item, Object o)
    {
        addNode(item, SHAPE_BOX, MessageFormat.format("Operator Dynamic Varaible \n {0} \n {1}",
                item.getName(), item.getInitialExpr().getStringRep()));
    }

    @Override
    public void visitQueryTable(AppQueryTable item, Object o)
    {
        addNode(item, SHAPE_DIAMOND, "Table\n" + item.getName());
    }
    
    @Override
    public void visitStream(Stream item, Object o)
    {
        // A stream without a schema still gets a node, with an empty second line in its label.
        String schema = item.getSchema() != null ? item.getSchema().toHumanString() : "";
        addNode(item, SHAPE_ELLIPSE, item.getName() + "\n" + schema);
    }

    @Override
    public void visitTableSchema(TableSchemaItem item, Object o)
    {
        stat.append("Table schema: ").append(item.getName()).
                append(": ").append(item.getTableSchema().getSchema().toHumanString()).
                append("\\n");
    }

    @Override
    public void visitUnnamedSchema(SchemaItem item, Object o)
    {
        stat.append("Schema: ").append(item.getName()).
                append(": ").append(item.getSchema().toHumanString()).
                append("\\n");
    }

    @Override
    public void visitWindow(Window item, Object o)
    {
        stat.append("Named window: ").append(item.getName()).append("\\n");
    }

    @Override
    public void visitApp(App app, Object visitContext)
    {
        buffer.append("digraph g {\n");
        stat.append("Static information \\n");
        if (app.getModuleReferenceName() != null)
            stat.append("Module reference: " + app.getModuleReferenceName() + "\\n");
        // First pass writes nodes and stat lines; the note node is added only after it, so stat is
        // complete by then.
        for (Item it : app.items())
            it.visit(this, null);
        addNode("meta", SHAPE_NOTE, stat.toString());
        // Second pass runs after every node is written and adds edges only.
        ConnectionVisitor conns = new ConnectionVisitor();
        for (Item it : app.items())
            it.visit(conns, null);
        buffer.append("}");
    }

    private void addEdge(Item src, Item dest, String color)
    {
        buffer.append(MessageFormat.format("\t{0} -> {1} [color={2}];\n", makeNodeName(src), makeNodeName(dest), color));
    }

    /**
     * Edge pass: it overrides only the visits for operators, module references and module dynamic
     * variables, and addEdge is private to the outer class, so only those items add edges.
     */
    private class ConnectionVisitor extends NoopAppItemVisitor<RuntimeException, Object>
    {

        @Override
        public void visitOperator(Operator item, Object o)
        {
            addStreams(item);
            // Each data item the operator uses gets an orange edge pointing into the operator.
            for (Data d : item.getDatas())
                addEdge(d, item, "orange");
        }

        @Override
        public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object o)
        {
            // Each stream that can set the variable gets a blue edge pointing into it.
            for (Stream s : item.getSetterStreams())
                addEdge(s, item, "blue");
        }

        @Override
        public void visitModuleReference(ModuleReference item, Object o)
        {
            addStreams(item);
        }

        private void addStreams(Box item)
        {
            // Inputs point into the box in blue and the box points out to its outputs in green, so
            // the arrows follow the data.
            for (Stream s : item.getInputStreams())
                addEdge(s, item, "blue");
            for (Stream s : item.getOutputStreams())
                addEdge(item, s, "green");
        }
    };

    public static String appToDot(App app)
    {
        DotAppItemVisitor dotVis = new DotAppItemVisitor();
        dotVis.visitApp(app, null);
        return dotVis.buffer.toString();
    }

    @Override
    public void visitImportTable(ImportQueryTable item, Object visitContext)
    {
        // Import and concrete tables are drawn the same as any query table, as a diamond labeled
        // Table.
        visitQueryTable(item, visitContext);
    }

    @Override
    public void visitConcreteTable(AppQueryTable item, Object visitContext)
    {
        visitQueryTable(item, visitContext);
    }
}
