/*
 * Converts parser output and plain strings into LocatedString values and Location objects. AST
 * nodes yield locations through their LineAST tree locations, optionally refined against a parent
 * location, and tokens yield TextLocations spanning their text. Collections of LocatedString are
 * unwrapped to plain strings, and lists of strings are wrapped with one shared location.
 */
package com.melnodor.sb.util;

import antlr.Token;
import antlr.collections.AST;

import com.melnodor.sb.expr.LineAST;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LocUtil {
    
    /**
     * A null AST gives null rather than a string located at Location.NOWHERE.
     */
    public static LocatedString wrap(Location parentLoc, AST ast) {
        return (ast == null ? null : new LocatedString(ast.getText(), fromAST(parentLoc, ast)));
    }
    
    /**
     * Only the text is forced to a valid identifier; the location still points at the original AST
     * node.
     */
    public static LocatedString wrapValidIdentifier(Location parentLoc, AST ast) {
        if (ast == null) {
            return null;
        }
        String s = Util.forceValidIdentifier(ast.getText());
        return new LocatedString(s, fromAST(parentLoc, ast));
    }
    
    public static LocatedString wrap(AST ast) {
        return wrap(null, ast);
    }
    
    public static String unwrap(LocatedString s) {
        return LocatedString.unwrap(s);
    }
    
    public static List<String> mapUnwrap(List<LocatedString> lst) {
        List<String> ret = new ArrayList<String>();
        for(LocatedString loc : lst) {
            ret.add(unwrap(loc));
        }
        return ret;
    }
    
    /**
     * Keeps the iteration order of the input map; if two keys unwrap to the same string, the later
     * entry's value wins.
     */
    public static <T> LinkedHashMap<String, T> mapUnwrap(LinkedHashMap<LocatedString, T> nameMap) {
        final LinkedHashMap<String, T> map = new LinkedHashMap<String, T>(nameMap.size());
        for (Map.Entry<LocatedString, T> entry : nameMap.entrySet()) {
            map.put(LocatedString.unwrap(entry.getKey()), entry.getValue());
        }
        return map;
    }

    /**
     * Returns a sorted TreeSet, so input order is lost and keys that unwrap to equal strings
     * collapse into one.
     */
    public static Set<String> mapUnwrap(Set<LocatedString> set) {
        Set<String> ret = new TreeSet<String>();
        for (LocatedString s : set) {
            ret.add(LocatedString.unwrap(s));
        }
        return ret;
    }
    
    public static List<LocatedString> mapWrap(List<String> lst, LocatedItem location) {
        ArrayList<LocatedString> ret = new ArrayList<LocatedString>(lst.size());
        for (String value : lst) {
            ret.add(LocatedString.wrap(value, location));
        }
        return ret;
    }
    
    public static LocatedString wrap(String str) {
        return LocatedString.wrap(str);
    }

    public static LocatedString wrap(Path path) {
        return LocatedString.wrap(path);
    }
    
    public static LocatedString wrap(String str, Location l) {
        return LocatedString.wrap(str, l);
    }

    /**
     * A null or non-LineAST node has no location of its own, so the parent is used, or
     * Location.NOWHERE when there is none.
     */
    public static Location fromAST(Location parent, AST root) {
        if (root == null) {
            return parent == null ? Location.NOWHERE : parent;
        }
        if (!(root instanceof LineAST)) {
            return parent == null ? Location.NOWHERE : parent;
        }
        TextLocation location = ((LineAST)root).getTreeLocation();
        if (location == null) {
            // A LineAST node must carry a tree location; one without is treated as an internal
            // error.
            throw new RuntimeException(Msg.format("Encountered AST node without location: {0}", root)); //NON-NLS-1
        }
        if (parent != null) {
            // The node's location is refined against the parent's.
            return parent.refineLocation(location);
        } else {
            return location;
        }
    }
    
    public static Location fromCharSequence(CharSequence seq) {
        if (seq instanceof LocatedItem) {
            return ((LocatedItem) seq).getLocation();
        } else {
            return Location.NOWHERE;
        }
    }
    
    public static Location fromAST(AST root) {
        return fromAST(null, root);
    }
    
    public static TextLocation locationFromToken(Token tok) {
        TextLocation loc = null;
        assert tok != null;
        if (tok.getText().length() > 1) {
            loc = new TextLocation(tok.getFilename(), tok.getLine(), tok.getColumn(), 
                    tok.getLine(), tok.getColumn() + tok.getText().length());
        } else {
            loc = new TextLocation(tok.getFilename(), tok.getLine(), tok.getColumn());
        }
        return loc;
    }
    
    /**
     * Returns the location of the first item that has one neither null nor Location.NOWHERE,
     * skipping null items; NOWHERE if none qualifies.
     */
    public static Location coalesce(LocatedItem... items) {
        for (LocatedItem item : items) {
            if (item != null) {
                Location l = item.getLocation();
                if (l != null) {
                    if (l != Location.NOWHERE) {
                        return l;
                    }
                }
            }
        }
        return Location.NOWHERE;        
    }
}
