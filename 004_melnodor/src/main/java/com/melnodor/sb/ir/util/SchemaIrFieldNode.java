/*
 * Holds one named field in a mutable tree, with an optional data type and an ordered list of child
 * nodes that getChild searches by name.
 */
package com.melnodor.sb.ir.util;

import com.melnodor.sb.DataType;

import java.util.ArrayList;

/**
 * A node in a tree of schema fields
 */
public class SchemaIrFieldNode {

    private String name;
    private DataType type;
    private ArrayList<SchemaIrFieldNode> children;

    /**
     * Leaves the type null until setType supplies it.
     */
    public SchemaIrFieldNode(String name) {
        this(name, null);
    }

    public SchemaIrFieldNode(String name, DataType type) {
        this.name = name;
        this.type = type;
        children = new ArrayList<SchemaIrFieldNode>();
    }

    public String name() {
        return name;
    }

    public DataType dataType() {
        return type;
    }

    public ArrayList<SchemaIrFieldNode> getChildren() {
        return children;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public void addChild(SchemaIrFieldNode child) {
        children.add(child);
    }

    /**
     * Scans the children in order and returns the first one with an equal name, or null if none
     * matches; a null name throws.
     */
    public SchemaIrFieldNode getChild(String name) {
        for (SchemaIrFieldNode node : children) {
            if (name.equals(node.name()))
                return node;
        }
        return null;
    }
}
