/*
 * Represents named non-class content that is bundled with compiled output. Each subclass supplies
 * getContentStream from its own source: a String, a byte array or a file. addToCompilationUnit
 * registers the object with a CompilationUnit as aux content. The type flag records whether the
 * content is plain data or source compiled to non-class output, and every two-argument constructor
 * defaults it to NOT_COMPILED.
 */
package com.melnodor.sb.classloader;

import com.melnodor.sb.codegen.CompilationUnit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Auxiliary data for the compiled application stuff (javascript, eclipse module icons, etc).
 */
public abstract class AuxData implements CompilationUnit.Compilable {
    private final String name;
    private final AuxType typ;

    public static enum AuxType {
        NOT_COMPILED,   //non executable content
        COMPILED        //source compiles to non standard class output (eg, javascript)
    }

    public AuxData(String name, AuxType typ) {
        this.name = name;
        this.typ = typ;
    }

    /**
     * Each call returns a new stream that the caller owns and should close.
     */
    public abstract InputStream getContentStream() throws IOException;

    @Override
    public String getName() {
        return name;
    }

    public AuxType getType() {
        return typ;
    }

    /**
     * Data that's already a string (or easily converted to a string).
     */
    public static class StringAux extends AuxData {
        private final String contents;

        public StringAux(String name, String contents, AuxType typ) {
            super(name, typ);
            this.contents = contents;
        }

        public StringAux(String name, String contents) {
            this(name, contents, AuxType.NOT_COMPILED);
        }

        @Override
        public InputStream getContentStream() {
            try {
                // Encodes as UTF-8 on every call. Every Java platform must support UTF-8, so the
                // catch is not expected to run.
                return new ByteArrayInputStream(contents.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Unable to convert to bytes", e);
            }
        }
    }

    /**
     * Data that's been converted to bytes somehow.
     */
    public static class ByteAux extends AuxData {
        private final byte[] contents;

        public ByteAux(String name, byte[] contents, AuxType typ) {
            super(name, typ);
            this.contents = contents;
        }

        public ByteAux(String name, byte[] contents) {
            this(name, contents, AuxType.NOT_COMPILED);
        }

        @Override
        public InputStream getContentStream() {
            // Reads the held array directly without copying it, so later changes to that array
            // show through in new streams.
            return new ByteArrayInputStream(contents);
        }
    }

    /**
     * Data that's loaded directly from a file.
     */
    public static class FileAux extends AuxData {
        private final File file;

        public FileAux(String name, File file, AuxType typ) {
            super(name, typ);
            this.file = file;
        }

        public FileAux(String name, File contents) {
            this(name, contents, AuxType.NOT_COMPILED);
        }

        @Override
        public InputStream getContentStream() throws IOException {
            // Opens the file anew on each call. A missing or unreadable file surfaces as
            // FileNotFoundException, which is an IOException.
            return new FileInputStream(file);
        }
    }
    
    @Override
    public void addToCompilationUnit(CompilationUnit compUnit) {
        compUnit.addAuxContent(this);
    }
}
