/*
 * Sets up ANTLR parser input that reads tokens from a StreamSQL lexer through a token buffer and
 * keeps the lexer's file name.
 */
package com.melnodor.sb.runtime;

import antlr.ParserSharedInputState;
import antlr.TokenBuffer;

import com.melnodor.sb.streamsql.gen.StreamSQLLexer;

public class StreamSQLParserSharedInputState extends ParserSharedInputState {
    public StreamSQLParserSharedInputState(StreamSQLLexer lexer) {
        this.input = new TokenBuffer(lexer);
        this.filename = lexer.getFilename();
    } 
}
