package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.util.LocUtil;

/**
 * A descriptor of a parse file and location, extracted from an AST.
 *
 * @see com.melnodor.sb.expr.ParseDescriptor
 */
public class ASTParseDescriptor extends ParseDescriptor {
    /**
     * The location is taken from the given AST node.
     */
    public ASTParseDescriptor(String what, AST ast) {
        super(what, LocUtil.fromAST(ast));
    }
}
