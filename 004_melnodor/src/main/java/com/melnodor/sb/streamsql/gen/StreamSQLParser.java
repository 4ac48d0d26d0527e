/*
 * Parses a token stream of a stream-query language into an antlr AST by recursive descent with two
 * tokens of lookahead, reading types through LA and LT and consuming them with match. application
 * loops over statement until end of input. statement dispatches to import, create, declare, using,
 * apply, implements, stream-into, table-modify and variable-update rules, which descend through
 * stream, select, window and schema rules to an expression ladder: or, and, infix identifier,
 * not-equal, equality, relational, additive, multiplicative, unary, primary. Trees are built with
 * astFactory: addASTChild grows a flat sibling list, makeASTRoot lifts a node over everything
 * built so far, and make assembles explicit root-and-children shapes in which null entries leave
 * no slot. Syntactic predicates raise inputState.guessing while they trial-match and then rewind,
 * and the tree rewrites, token retyping and SSQLException checks inside the rules are wrapped in
 * guessing==0 tests.
 */
package com.melnodor.sb.streamsql.gen;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.SemanticException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.expr.LineAST;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Util;

/**
 * Each rule method leaves its subtree in returnAST, and the caller attaches it with addASTChild.
 * Integer literals are token types from StreamSQLParserTokenTypes.
 *
 * Rules share the returnAST field: each one clears it on entry and leaves its finished tree there,
 * so a caller must read it straight after the sub-rule returns and before calling another.
 *
 * Each rule method leaves its tree in the inherited returnAST field, which the next rule call
 * overwrites, so callers must read or attach it immediately after each call. Branches are chosen
 * on one token of lookahead, and any token outside a rule's listed cases raises
 * NoViableAltException.
 *
 * Recursive-descent parser over token types. Each rule clears returnAST, builds its subtree in a
 * local ASTPair, and leaves the result in returnAST for the caller to read right after the call. A
 * token that does not fit any alternative raises NoViableAltException at the current token.
 */
@SuppressWarnings("nls")
public class StreamSQLParser extends LLkParser       implements StreamSQLParserTokenTypes
 {

    /**
     * Reads the whole input. statement is called while LA(1) is in _tokenSet_0, and the first
     * token outside that set ends the loop; match(Token.EOF_TYPE) then fails unless the input is
     * exhausted, so a stray token is reported rather than skipped. No root node is made: with two
     * statements the result is the first statement's node list, then the second statement's nodes,
     * then an EOF node, all chained as siblings.
     */
    public final void application() throws RecognitionException, TokenStreamException,SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST application_AST = null;
        
        {
            for (;;) {
                if ((_tokenSet_0.member(LA(1)))) {
                    statement();
                    astFactory.addASTChild(currentAST, returnAST);
                }
                else {
                    break;
                }
                
            }
        }
        AST eof_AST = null;
        // The EOF node is made from LT(1) before match advances, because after match LT(1) would
        // no longer be that token.
        eof_AST = astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, eof_AST);
        match(Token.EOF_TYPE);
        application_AST = (AST)currentAST.root;
        returnAST = application_AST;
    }

    /**
     * Parses one statement followed by its SEMICOLON (26); token numbers are indexes into
     * _tokenNames. The first token picks the rule: 102 import, 85 create, 87 declare, 144 using,
     * 81 apply, 101 implements, and the stream-expression starters go to into_statement. The
     * result is flat: the sub-rule's tree, then any error-into nodes, then the semicolon node, all
     * as siblings with no statement root.
     */
    public final void statement() throws RecognitionException, TokenStreamException,SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST statement_AST = null;
        
        try {      // for error handling
            switch (LA(1)) {
            case 102:
            {
                import_statement();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            }
            case 85:
            {
                create_statement();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            }
            case 87:
            {
                declare_variable();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            }
            case 144:
            {
                using_statement();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            }
            // select, vjoin, IDENTIFIER, gather, lock, merge, bsort and unlock each begin a stream
            // expression, and into_statement then insists on an output destination after it.
            case 132:
            case 150:
            case 18:
            case 97:
            case 109:
            case 113:
            case 83:
            case 142:
            {
                into_statement();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            }
            case 81:
            {
                apply_statement();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            }
            case 101:
            {
                implements_statement();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            }
            // update (143) and the table-modify keywords reach the default arm because telling
            // them apart needs the second token or a trial match.
            default:
                boolean synPredMatched6 = false;
                // update IDENTIFIER from starts a variable update, while update IDENTIFIER using
                // starts a table update, so the first two tokens agree. The predicate marks the
                // input, trial-matches the three tokens with guessing raised, records whether they
                // matched, and rewinds so the chosen rule starts at the update token again.
                if (((LA(1)==143) && (LA(2)==18))) {
                    int _m6 = mark();
                    synPredMatched6 = true;
                    inputState.guessing++;
                    try {
                        {
                            match(143);
                            match(18);
                            match(96);
                        }
                    }
                    catch (RecognitionException pe) {
                        synPredMatched6 = false;
                    }
                    rewind(_m6);
inputState.guessing--;
                }
                if ( synPredMatched6 ) {
                    update_variable();
                    astFactory.addASTChild(currentAST, returnAST);
                }
                else if ((_tokenSet_1.member(LA(1))) && ((LA(2)==18 || LA(2)==96 || LA(2)==106))) {
                    // Anything in _tokenSet_1 whose second token is IDENTIFIER, from (96) or into
                    // (106) is taken as a table-modify statement, for example insert into, delete
                    // from or truncate T.
                    table_modify_statement();
                    astFactory.addASTChild(currentAST, returnAST);
                }
                else {
                    throw new NoViableAltException(LT(1), getFilename());
                }
            }
            {
                // After the body an optional error (92) clause may precede the semicolon; any
                // other token raises NoViableAltException at that token, which is how a missing
                // semicolon surfaces.
                switch ( LA(1)) {
                case 92:
                {
                    error_into();
                    astFactory.addASTChild(currentAST, returnAST);
                    break;
                }
                case 26:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(LT(1), getFilename());
                }
                }
            }
            // The semicolon becomes the last sibling of the statement's list.
            AST terminator_AST = null;
            terminator_AST = astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, terminator_AST);
            match(26);
            statement_AST = (AST)currentAST.root;
        }
        catch (NoViableAltException ex) {
            // Only NoViableAltException is intercepted here; other RecognitionExceptions and
            // SSQLException from sub-rules pass through unchanged.
            if (0 == inputState.guessing)    // don't attempt recovery if just guessing
            {
                // A failing token with text keeps the original exception. When the token is absent
                // or has no text, a RecognitionException saying the file ended in the middle of a
                // statement is thrown instead, reusing the exception's file name, line and column.
                if (ex.token != null && ex.token.getText() != null) {
                    throw ex;
                }
                else {
                    throw new RecognitionException("File ended in the middle of a statement",ex.fileName, ex.line, ex.column);
                }
            }
            else {
                // During a trial match the exception is rethrown untouched, so the enclosing
                // predicate's catch can record the failure.
                throw ex;
            }
        }
        returnAST = statement_AST;
    }

    /**
     * Entry rule for a standalone type: one field_type, then end of input, with an EOF node
     * appended as the final sibling; list(int) gives list, LPAREN, int, RPAREN, EOF.
     */
    public final void toplevel_field_type() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST toplevel_field_type_AST = null;
        
        field_type();
        astFactory.addASTChild(currentAST, returnAST);
        AST eof_AST = null;
        eof_AST = astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, eof_AST);
        match(Token.EOF_TYPE);
        toplevel_field_type_AST = (AST)currentAST.root;
        returnAST = toplevel_field_type_AST;
    }

    /**
     * Parses a field type into a flat sibling list that keeps its punctuation nodes. There are
     * three shapes: AT (22) followed by an identifier; an IDENTIFIER with an optional
     * parenthesised argument that is either a nested type or an INTEGER (45); or an inline
     * schema_def beginning with LPAREN (24) or extends (59). The last two may be followed by token
     * 52 and another field_type. Nested types recurse but still yield one flat list:
     * list(list(int)) gives list, LPAREN, list, LPAREN, int, RPAREN, RPAREN.
     */
    private final void field_type() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST field_type_AST = null;
        AST type_AST = null;
        
        switch (LA(1)) {
        case 22:
        {
            AST prefix_AST = null;
            prefix_AST = astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, prefix_AST);
            match(22);
            identifier();
            astFactory.addASTChild(currentAST, returnAST);
            break;
        }
        case 18:
        {
            identifier();
            type_AST = (AST)returnAST;
            astFactory.addASTChild(currentAST, returnAST);
            {
                // With no argument, the next token must be one that can follow a type: EOF, COMMA,
                // RPAREN, 52, LCURLY, default (88) or primary (124). Anything else fails here
                // rather than in the caller.
                switch ( LA(1)) {
                case 24:
                {
                    {
                        AST open_AST = null;
                        open_AST = astFactory.create(LT(1));
                        astFactory.addASTChild(currentAST, open_AST);
                        match(24);
                        {
                            switch ( LA(1)) {
                            case 18:
                            case 22:
                            case 24:
                            case 59:
                            {
                                field_type();
                                astFactory.addASTChild(currentAST, returnAST);
                                break;
                            }
                            // An INTEGER argument, as in string(10), is stored as a node where a
                            // nested type would otherwise be.
                            case 45:
                            {
                                AST inner_AST = null;
                                inner_AST = astFactory.create(LT(1));
                                astFactory.addASTChild(currentAST, inner_AST);
                                match(45);
                                break;
                            }
                            default:
                            {
                                throw new NoViableAltException(LT(1), getFilename());
                            }
                            }
                        }
                        AST close_AST = null;
                        close_AST = astFactory.create(LT(1));
                        astFactory.addASTChild(currentAST, close_AST);
                        match(25);
                    }
                    break;
                }
                case 1:
                case 21:
                case 25:
                case 52:
                case 56:
                case 88:
                case 124:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(LT(1), getFilename());
                }
                }
            }
            {
                // Token 52 chains a further type after this one. The recursive call applies the
                // same follow-set checks to the remainder.
                switch ( LA(1)) {
                case 52:
                {
                    {
                        AST sep_AST = null;
                        sep_AST = astFactory.create(LT(1));
                        astFactory.addASTChild(currentAST, sep_AST);
                        match(52);
                        field_type();
                        astFactory.addASTChild(currentAST, returnAST);
                    }
                    break;
                }
                case 1:
                case 21:
                case 25:
                case 56:
                case 88:
                case 124:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(LT(1), getFilename());
                }
                }
            }
            break;
        }
        // Inline schema: schema_def returns its SCHEMA-rooted subtree, after which the same
        // 52-chaining is allowed.
        case 24:
        case 59:
        {
            schema_def();
            astFactory.addASTChild(currentAST, returnAST);
            {
                switch ( LA(1)) {
                case 52:
                {
                    {
                        AST sep_AST = null;
                        sep_AST = astFactory.create(LT(1));
                        astFactory.addASTChild(currentAST, sep_AST);
                        match(52);
                        field_type();
                        astFactory.addASTChild(currentAST, returnAST);
                    }
                    break;
                }
                case 1:
                case 21:
                case 25:
                case 56:
                case 88:
                case 124:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(LT(1), getFilename());
                }
                }
            }
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        field_type_AST = (AST)currentAST.root;
        returnAST = field_type_AST;
    }

    /**
     * Parses either one complete statement or nothing. At end of input (type 1) no token is
     * consumed. Instead a single node of type EOF with text EOF is made, so outside a trial the
     * caller receives a node rather than null; while guessing the result there is null.
     */
    public final void just_module_parameters() throws RecognitionException, TokenStreamException, SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST just_module_parameters_AST = null;
        
        // The case list repeats the tokens statement can start with, so a token outside it fails
        // here before statement is entered.
        switch (LA(1)) {
        case 89:
        case 101:
        case 102:
        case 105:
        case 129:
        case 139:
        case 81:
        case 132:
        case 150:
        case 18:
        case 97:
        case 109:
        case 113:
        case 83:
        case 142:
        case 87:
        case 144:
        case 85:
        case 143:
        {
            statement();
            astFactory.addASTChild(currentAST, returnAST);
            just_module_parameters_AST = (AST)currentAST.root;
            break;
        }
        case 1:
        {
            if ( inputState.guessing==0 ) {
                just_module_parameters_AST = (AST)currentAST.root;
                
                // make with a one-element array returns that element as a root with no children.
                just_module_parameters_AST = (AST)astFactory.make( (new ASTArray(1)).add(astFactory.create(EOF,"EOF")));
                currentAST.root = just_module_parameters_AST;
                currentAST.child = just_module_parameters_AST!=null &&just_module_parameters_AST.getFirstChild()!=null ?
                        just_module_parameters_AST.getFirstChild() : just_module_parameters_AST;
                currentAST.advanceChildToEnd();
            }
            just_module_parameters_AST = (AST)currentAST.root;
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        returnAST = just_module_parameters_AST;
    }

    /**
     * Parses update NAME from ( SELECT ) as a flat list that keeps the update, from and both
     * parenthesis tokens as nodes. statement calls this only after its predicate has matched the
     * first three tokens.
     */
    public final void update_variable() throws RecognitionException, TokenStreamException, SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST update_variable_AST = null;
        
        AST var_AST = null;
        var_AST = astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, var_AST);
        match(143);
        identifier();
        astFactory.addASTChild(currentAST, returnAST);
        AST assign_AST = null;
        assign_AST = astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, assign_AST);
        match(96);
        AST open_AST = null;
        open_AST = astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, open_AST);
        match(24);
        select_coreexpression();
        astFactory.addASTChild(currentAST, returnAST);
        AST close_AST = null;
        close_AST = astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, close_AST);
        match(25);
        update_variable_AST = (AST)currentAST.root;
        returnAST = update_variable_AST;
    }

    /**
     * Parses create ITEM with optional stream plumbing. create (85) is the root and the creation
     * item its child. When ARROW (151) or into (106) follows, ARROW consumer steps are absorbed
     * first, each makeASTRoot lifting ARROW over everything built so far. The chain must then end
     * with into NAME or with ARROW create, so a semicolon straight after a consumer chain is
     * rejected. For create input stream S => select * into T, the tree is INTO(ARROW(CREATE(...),
     * SELECT(TARGET_LIST(*))), T).
     */
    public final void create_statement() throws RecognitionException, TokenStreamException,SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST create_statement_AST = null;
        AST item_AST = null;
        
        AST create_AST = null;
        create_AST = astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, create_AST);
        match(85);
        creation_item();
        item_AST = (AST)returnAST;
        astFactory.addASTChild(currentAST, returnAST);
        {
            switch ( LA(1)) {
            case 26:
            case 92:
            {
                break;
            }
            case 106:
            case 151:
            {
                {
                    _loop105:
                    do {
                        // ARROW counts as a consumer step only when apply (81) or select (132)
                        // follows it; ARROW followed by create is left for the final arm below.
                        if ((LA(1)==151) && (LA(2)==81||LA(2)==132)) {
                            {
                                AST consumer_AST = null;
                                consumer_AST = astFactory.create(LT(1));
                                astFactory.makeASTRoot(currentAST, consumer_AST);
                                match(151);
                                stream_consumer();
                                astFactory.addASTChild(currentAST, returnAST);
                            }
                        }
                        else {
                            break _loop105;
                        }
                        
                    } while (true);
                }
                {
                    switch ( LA(1)) {
                    case 106:
                    {
                        {
                            AST name_AST = null;
                            name_AST = astFactory.create(LT(1));
                            astFactory.makeASTRoot(currentAST, name_AST);
                            match(106);
                            name();
                            astFactory.addASTChild(currentAST, returnAST);
                            {
                                // Each other_where adds a where ... into NAME branch as a further
                                // child of the INTO root.
                                for (;;) {
                                    if ((LA(1)==145)) {
                                        other_where();
                                        astFactory.addASTChild(currentAST, returnAST);
                                    }
                                    else {
                                        break;
                                    }
                                    
                                }
                            }
                        }
                        create_statement_AST = (AST)currentAST.root;
                        
                        returnAST = create_statement_AST;
                        break;
                    }
                    case 151:
                    {
                        {
                            AST consumer_AST = null;
                            consumer_AST = astFactory.create(LT(1));
                            astFactory.makeASTRoot(currentAST, consumer_AST);
                            match(151);
                            create_stream_consumer();
                            astFactory.addASTChild(currentAST, returnAST);
                        }
                        create_statement_AST = (AST)currentAST.root;
                        
                        returnAST = create_statement_AST;
                        break;
                    }
                    default:
                    {
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                    }
                }
                break;
            }
            default:
            {
                throw new NoViableAltException(LT(1), getFilename());
            }
            }
        }
        create_statement_AST = (AST)currentAST.root;
        returnAST = create_statement_AST;
    }

    /**
     * Parses using IDENTIFIER as a flat two-node list with no root.
     */
    public final void using_statement() throws RecognitionException, TokenStreamException, SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST using_statement_AST = null;
        
        AST using_AST = null;
        using_AST = astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, using_AST);
        match(144);
        identifier();
        astFactory.addASTChild(currentAST, returnAST);
        using_statement_AST = (AST)currentAST.root;
        returnAST = using_statement_AST;
    }

    /**
     * Parses declare NAME TYPE default EXPR with an optional update from ( SELECT ) suffix.
     * declare (87) is the root. The name, the type nodes, the default (88) node, the expression
     * and any suffix nodes are its children in source order. The suffix is recognised by update
     * (143) alone, since the only other tokens allowed after the default expression are the
     * semicolon and error.
     */
    public final void declare_variable() throws RecognitionException, TokenStreamException, SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST declare_variable_AST = null;
        
        AST declare_AST = null;
        declare_AST = astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, declare_AST);
        match(87);
        field_declaration();
        astFactory.addASTChild(currentAST, returnAST);
        AST into_AST = null;
        into_AST = astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, into_AST);
        match(88);
        unnamed_expr();
        astFactory.addASTChild(currentAST, returnAST);
        {
            switch ( LA(1)) {
            case 143:
            {
                {
                    AST var_AST = null;
                    var_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, var_AST);
                    match(143);
                    AST assign_AST = null;
                    assign_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, assign_AST);
                    match(96);
                    AST open_AST = null;
                    open_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, open_AST);
                    match(24);
                    select_coreexpression();
                    astFactory.addASTChild(currentAST, returnAST);
                    AST close_AST = null;
                    close_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, close_AST);
                    match(25);
                }
                break;
            }
            case 26:
            case 92:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(LT(1), getFilename());
            }
            }
        }
        declare_variable_AST = (AST)currentAST.root;
        returnAST = declare_variable_AST;
    }

    /**
     * Parses a stream expression followed by its destination. into NAME lifts INTO over the
     * expression and may take extra where ... into NAME branches; ARROW create lifts ARROW over
     * it. A semicolon in place of a destination is consumed first, so its line and column are
     * available for the message naming INTO or =>. For S => select a into T the tree is
     * INTO(ARROW(S, SELECT(...)), T).
     */
    public final void into_statement() throws RecognitionException, TokenStreamException, SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST into_statement_AST = null;
        Token  semi = null;
        AST semi_AST = null;
        
        stream_expression();
        astFactory.addASTChild(currentAST, returnAST);
        {
            switch ( LA(1)) {
            case 106:
            {
                {
                    AST name_AST = null;
                    name_AST = astFactory.create(LT(1));
                    astFactory.makeASTRoot(currentAST, name_AST);
                    match(106);
                    name();
                    astFactory.addASTChild(currentAST, returnAST);
                    {
                        for (;;) {
                            if ((LA(1)==145)) {
                                other_where();
                                astFactory.addASTChild(currentAST, returnAST);
                            }
                            else {
                                break;
                            }
                            
                        }
                    }
                }
                break;
            }
            case 151:
            {
                {
                    AST consumer_AST = null;
                    consumer_AST = astFactory.create(LT(1));
                    astFactory.makeASTRoot(currentAST, consumer_AST);
                    match(151);
                    create_stream_consumer();
                    astFactory.addASTChild(currentAST, returnAST);
                }
                break;
            }
            case 26:
            {
                semi = LT(1);
                semi_AST = astFactory.create(semi);
                astFactory.addASTChild(currentAST, semi_AST);
                match(26);
                // While guessing no exception is thrown here; the semicolon has already been
                // consumed by then.
                if ( inputState.guessing==0 ) {
                    
                    throw new RecognitionException("Statement ended before output destination was specified, expected INTO or =>",getFilename(),semi.getLine(), semi.getColumn());
                    
                }
                break;
            }
            default:
            {
                throw new NoViableAltException(LT(1), getFilename());
            }
            }
        }
        into_statement_AST = (AST)currentAST.root;
        returnAST = into_statement_AST;
    }

    /**
     * Sets the lookahead depth k, installs _tokenNames as the display names for token types, and
     * creates the node factory from the type-to-class map, which buildTokenTypeASTClassMap leaves
     * null.
     */
    protected StreamSQLParser(TokenBuffer tokenBuf, int k) {
        super(tokenBuf,k);
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }

    /**
     * The public constructors fix k at 2, matching the LA(2) and LT(2)-style tests the rules make.
     */
    public StreamSQLParser(TokenBuffer tokenBuf) {
        this(tokenBuf,2);
    }

    protected StreamSQLParser(TokenStream lexer, int k) {
        super(lexer,k);
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }

    public StreamSQLParser(TokenStream lexer) {
        this(lexer,2);
    }

    /**
     * Variant for parsers sharing one ParserSharedInputState; lookahead is again fixed at 2.
     */
    public StreamSQLParser(ParserSharedInputState state) {
        super(state,2);
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }

/**
 * Parses apply [parallel ...] [using ...] followed by one of three forms, chosen by the spelling
 * of the next IDENTIFIER compared without case: module, java or jdbc. apply (81) is the root, and
 * each recognised part becomes its child in source order. These keywords are plain IDENTIFIER
 * tokens, so the choice rests on getText and on the second token: module needs an IDENTIFIER or
 * STRING_LITERAL after it, java needs a STRING_LITERAL, and jdbc needs an IDENTIFIER.
 */
public final void apply_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_statement_AST = null;
		Token  apply = null;
		AST apply_AST = null;
		AST parallel_AST = null;
		AST using_AST = null;
		
		apply = LT(1);
		apply_AST = (AST)astFactory.create(apply)
;
		astFactory.makeASTRoot(currentAST, apply_AST);
		match(81);
		{
		switch ( LA(1)) {
		case 120:
		{
			parallel_clause();
			// parallel_AST is held by name because the jdbc form re-roots the tree and places this
			// subtree explicitly.
			parallel_AST = returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 18:
		case 144:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 144:
		{
			apply_using_clause();
			using_AST = returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 18:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// module form: the keyword node, a module_reference, an optional as alias, then
		// parameters, an instances clause or an id clause, then optional from and into bindings.
		// For apply module M as m (params) from a EQ1 x into y EQ1 z, the parts appear in that
		// order as children of apply.
		if ((LA(1)==18) && (LA(2)==18||LA(2)==47) && (LT(1).getText().equalsIgnoreCase("module"))) {
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			module_reference();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 20:
			{
				AST tmp47_AST = null;
				tmp47_AST = (AST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp47_AST);
				match(20);
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 18:
			case 24:
			case 26:
			case 92:
			case 96:
			case 106:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			// LPAREN starts a parameter list. An IDENTIFIER here can only begin the instances or
			// id clause; the two are told apart by their text and by whether a STRING_LITERAL
			// follows, and any other IDENTIFIER fails.
			switch ( LA(1)) {
			case 24:
			{
				apply_parameters();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			case 96:
			case 106:
			{
				break;
			}
			default:
				// instances must be followed by a module reference, an IDENTIFIER or
				// STRING_LITERAL, which is what the second-token test checks.
				if ((LA(1)==18) && (LA(2)==18||LA(2)==47) && (LT(1).getText().equalsIgnoreCase("instances"))) {
					instances_clause();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else if ((LA(1)==18) && (LA(2)==47) && (LT(1).getText().equalsIgnoreCase("id"))) {
					extension_point_id_clause();
					astFactory.addASTChild(currentAST, returnAST);
				}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 96:
			{
				apply_from_bindings();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			case 106:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 106:
			{
				apply_into_bindings();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
		}
		else if ((LA(1)==18) && (LA(2)==47) && (LT(1).getText().equalsIgnoreCase("java"))) {
			// java form: the keyword node and a STRING_LITERAL, an optional as IDENTIFIER,
			// optional parameters, and then the simple from and into identifier lists rather than
			// bindings.
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			AST tmp51_AST = null;
			tmp51_AST = (AST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp51_AST);
			match(47);
			{
			switch ( LA(1)) {
			case 20:
			{
				AST tmp52_AST = null;
				tmp52_AST = (AST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp52_AST);
				match(20);
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 24:
			case 26:
			case 92:
			case 96:
			case 106:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 24:
			{
				apply_parameters();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			case 96:
			case 106:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 96:
			{
				apply_from_list();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			case 106:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 106:
			{
				apply_into_list();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
		}
		else if ((LA(1)==18) && (LA(2)==18) && (LT(1).getText().equalsIgnoreCase("jdbc"))) {
			// jdbc form: the keyword is consumed without a node. Outside a trial, the tree so far
			// is then re-rooted under a new APPLY_JDBC (152) node whose children begin with the
			// apply node and the parallel subtree. The identifier, STRING_LITERAL, optional
			// schema, optional select target list and from/into lists that follow are added as
			// further children.
			match(18);
			if ( inputState.guessing==0 ) {
				apply_statement_AST = currentAST.root;
				apply_statement_AST = 
				(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(152,"APPLY_JDBC")).add(apply_AST).add(parallel_AST));
				currentAST.root = apply_statement_AST;
				currentAST.child = (apply_statement_AST!=null &&apply_statement_AST.getFirstChild()!=null) ?
				  apply_statement_AST.getFirstChild() : apply_statement_AST;
				currentAST.advanceChildToEnd();
			}
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			AST tmp54_AST = null;
			tmp54_AST = (AST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp54_AST);
			match(47);
			{
			switch ( LA(1)) {
			case 18:
			case 24:
			case 59:
			{
				schema();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			case 96:
			case 106:
			// select (132) introduces a target_list; both the select node and the TARGET_LIST
			// subtree are kept.
			case 132:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 132:
			{
				AST tmp55_AST = null;
				tmp55_AST = (AST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp55_AST);
				match(132);
				target_list();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			case 96:
			case 106:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 96:
			{
				apply_from_list();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			case 106:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 106:
			{
				apply_into_list();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
		}
		else {
			// Any other word after apply and its options raises NoViableAltException at that
			// token.
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		apply_statement_AST = currentAST.root;
		returnAST = apply_statement_AST;
	}

	/**
	 * Parses an insert, delete, replace, update or truncate statement with an optional returning
	 * (130) clause. returning is lifted over the statement with the target list as its second
	 * child, and into or ARROW is then lifted over that. insert into T select ... returning a into
	 * S becomes INTO(RETURNING(INSERT(...), TARGET_LIST(a)), S). Without returning, only the
	 * semicolon or error may follow.
	 */
	public final void table_modify_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST table_modify_statement_AST = null;
		
		basic_table_modify_statement();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 130:
		{
			AST tmp70_AST = null;
			tmp70_AST = (AST)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp70_AST);
			match(130);
			target_list();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 106:
			{
				AST tmp74_AST = null;
				tmp74_AST = (AST)astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp74_AST);
				match(106);
				name();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 151:
			{
				AST tmp76_AST = null;
				tmp76_AST = (AST)astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp76_AST);
				match(151);
				create_stream_consumer();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 26:
		case 92:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		table_modify_statement_AST = currentAST.root;
		returnAST = table_modify_statement_AST;
	}

	/**
	 * Parses import in two shapes: import * from MODULE with an optional as and a star pattern (*,
	 * *SUFFIX, PREFIX* or a plain name), or import NAME from MODULE with an optional as NAME.
	 * import (102) is the root, and every part becomes a child node, including TIMES (17), from
	 * and as. In star patterns the * node is retyped to STAR (8), a name before it to PREFIX (11)
	 * and a name after it to SUFFIX (12), so as p* yields PREFIX p, STAR.
	 */
	public final void import_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST import_statement_AST = null;
		AST i_AST = null;
		
		i_AST = (AST)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, i_AST);
		match(102);
		{
		switch ( LA(1)) {
		case 17:
		{
			AST tmp133_AST = null;
			tmp133_AST = (AST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp133_AST);
			match(17);
			AST tmp134_AST = null;
			tmp134_AST = (AST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp134_AST);
			match(96);
			module_reference();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 20:
			{
				AST tmp136_AST = null;
				tmp136_AST = (AST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp136_AST);
				match(20);
				{
				// syntactic predicates: trial-match the alternative, then rewind the input
				boolean synPredMatched163 = false;
				// This predicate only trial-matches a lone TIMES, which the LA(1) test already
				// guarantees, so a leading * always takes the star-with-optional-suffix branch.
				if ((LA(1)==17)) {
					int _m163 = mark();
					synPredMatched163 = true;
					inputState.guessing++;
					try {
						{
						match(17);
						}
					}
					catch (RecognitionException pe) {
						synPredMatched163 = false;
					}
					rewind(_m163);
inputState.guessing--;
				}
				if ( synPredMatched163 ) {
					star();
					astFactory.addASTChild(currentAST, returnAST);
					{
					switch ( LA(1)) {
					case 18:
					{
						suffix();
						astFactory.addASTChild(currentAST, returnAST);
						break;
					}
					case 26:
					case 92:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
				}
				else {
					boolean synPredMatched166 = false;
					// A name immediately followed by TIMES is a prefix pattern; the trial consumes
					// both tokens before rewinding.
					if (((LA(1)==18) && (LA(2)==17))) {
						int _m166 = mark();
						synPredMatched166 = true;
						inputState.guessing++;
						try {
							{
							match(18);
							match(17);
							}
						}
						catch (RecognitionException pe) {
							synPredMatched166 = false;
						}
						rewind(_m166);
inputState.guessing--;
					}
					if ( synPredMatched166 ) {
						prefix();
						astFactory.addASTChild(currentAST, returnAST);
						star();
						astFactory.addASTChild(currentAST, returnAST);
						{
						switch ( LA(1)) {
						case 18:
						{
							suffix();
							astFactory.addASTChild(currentAST, returnAST);
							break;
						}
						case 26:
						case 92:
						{
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						}
					}
					else {
						boolean synPredMatched168 = false;
						// A name followed by the semicolon or error is a plain alias; any other
						// pairing after as fails.
						if (((LA(1)==18) && (LA(2)==26||LA(2)==92))) {
							int _m168 = mark();
							synPredMatched168 = true;
							inputState.guessing++;
							try {
								{
								match(18);
								}
							}
							catch (RecognitionException pe) {
								synPredMatched168 = false;
							}
							rewind(_m168);
inputState.guessing--;
						}
						if ( synPredMatched168 ) {
							identifier();
							astFactory.addASTChild(currentAST, returnAST);
						}
						else {
							throw new NoViableAltException(LT(1), getFilename());
						}
					}
				}
				}
				break;
			}
			case 26:
			case 92:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 18:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			AST tmp139_AST = null;
			tmp139_AST = (AST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp139_AST);
			match(96);
			module_reference();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 20:
			{
				AST tmp141_AST = null;
				tmp141_AST = (AST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp141_AST);
				match(20);
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 26:
			case 92:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		import_statement_AST = currentAST.root;
		returnAST = import_statement_AST;
	}

	/**
	 * Parses implements MODULE, with implements (101) as root and the module reference as its only
	 * child.
	 */
	public final void implements_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST implements_statement_AST = null;
		AST i_AST = null;
		
		i_AST = (AST)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, i_AST);
		match(101);
		module_reference();
		astFactory.addASTChild(currentAST, returnAST);
		implements_statement_AST = currentAST.root;
		returnAST = implements_statement_AST;
	}

	/**
	 * Parses error into NAME as three plain siblings. statement adds them after the statement
	 * body, so they become siblings of the body rather than its children.
	 */
	public final void error_into() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST error_into_AST = null;
		AST tmp155_AST = null;
		tmp155_AST = (AST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp155_AST);
		match(92);
		AST tmp156_AST = null;
		tmp156_AST = (AST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp156_AST);
		match(106);
		name();
		astFactory.addASTChild(currentAST, returnAST);
		error_into_AST = currentAST.root;
		returnAST = error_into_AST;
	}

	/**
	 * A module is named by either an IDENTIFIER or a STRING_LITERAL (47); the single node is
	 * returned.
	 */
	public final void module_reference() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST module_reference_AST = null;
		
		switch ( LA(1)) {
		case 18:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			module_reference_AST = currentAST.root;
			break;
		}
		case 47:
		{
			AST tmp157_AST = null;
			tmp157_AST = (AST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp157_AST);
			match(47);
			module_reference_AST = currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = module_reference_AST;
	}

	/**
	 * Matches one IDENTIFIER (18) and returns it as a single node. Outside a trial, a name written
	 * with a leading # has the # removed, the rest is passed through Util.unquote, and the result
	 * replaces the node's text, so #foo becomes whatever Util.unquote returns for foo.
	 */
	public final void identifier() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST identifier_AST = null;
		Token  id = null;
		AST id_AST = null;
		
		id = LT(1);
		id_AST = (AST)astFactory.create(id)
;
		astFactory.addASTChild(currentAST, id_AST);
		match(18);
		if ( inputState.guessing==0 ) {
			identifier_AST = currentAST.root;
			
			if (id_AST.getText().startsWith("#")) {		
			    id_AST.setText(Util.unquote(id_AST.getText().substring(1)));
			}
			
			identifier_AST = id_AST;
			
			currentAST.root = identifier_AST;
			currentAST.child = (identifier_AST!=null &&identifier_AST.getFirstChild()!=null) ?
			  identifier_AST.getFirstChild() : identifier_AST;
			currentAST.advanceChildToEnd();
		}
		identifier_AST = currentAST.root;
		returnAST = identifier_AST;
	}

	/**
	 * Matches TIMES (17) and, outside a trial, retypes its node to STAR (8), so later stages see
	 * STAR rather than TIMES.
	 */
	public final void star() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST star_AST = null;
		AST star_in_AST = null;
		
		star_in_AST = (AST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, star_in_AST);
		match(17);
		if ( inputState.guessing==0 ) {
			star_AST = currentAST.root;
			
			star_AST.setType(8);
		}
		star_AST = currentAST.root;
		returnAST = star_AST;
	}

	/**
	 * Matches an IDENTIFIER and retypes its node to SUFFIX (12); it is used for a name written
	 * after a star.
	 */
	public final void suffix() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST suffix_AST = null;
		AST suffix_in_AST = null;
		
		suffix_in_AST = (AST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, suffix_in_AST);
		match(18);
		if ( inputState.guessing==0 ) {
			suffix_AST = currentAST.root;
			
			suffix_AST.setType(12);
		}
		suffix_AST = currentAST.root;
		returnAST = suffix_AST;
	}

	/**
	 * Same as suffix, but retypes the node to PREFIX (11) for a name written before a star.
	 */
	public final void prefix() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST prefix_AST = null;
		AST prefix_in_AST = null;
		
		prefix_in_AST = (AST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, prefix_in_AST);
		match(18);
		if ( inputState.guessing==0 ) {
			prefix_AST = currentAST.root;
			
			prefix_AST.setType(11);
		}
		prefix_AST = currentAST.root;
		returnAST = prefix_AST;
	}

	/**
	 * Parses with output predicate EXPR. with (147) and output (119) are consumed without nodes.
	 * The predicate (126) node is created but attached only by the final make, which returns
	 * PREDICATE with the expression as its single child. While guessing nothing is assembled, so
	 * returnAST is null.
	 */
	public final void output_stream_predicate() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST output_stream_predicate_AST = null;
		Token p = null;
		AST p_AST = null;
		AST expr_AST = null;
		
		match(147);
		match(119);
		p = LT(1);
		p_AST = (AST)astFactory.create(p)
;
		match(126);
		unnamed_expr();
		expr_AST = returnAST;
		if ( inputState.guessing==0 ) {
			output_stream_predicate_AST = currentAST.root;
			output_stream_predicate_AST = (AST)astFactory.make( (new ASTArray(2)).add(p_AST).add(expr_AST));
			currentAST.root = output_stream_predicate_AST;
			currentAST.child = (output_stream_predicate_AST!=null &&output_stream_predicate_AST.getFirstChild()!=null) ?
			  output_stream_predicate_AST.getFirstChild() : output_stream_predicate_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = output_stream_predicate_AST;
	}

	/**
	 * An expression with no alias; it enters the precedence ladder at logical_or_expr.
	 */
	public final void unnamed_expr() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unnamed_expr_AST = null;
		
		logical_or_expr();
		astFactory.addASTChild(currentAST, returnAST);
		unnamed_expr_AST = currentAST.root;
		returnAST = unnamed_expr_AST;
	}

	/**
	 * Parses the create that follows ARROW. create (85) is the root. The tail is either an output
	 * stream, optionally marked private (127) or public (128), written output stream NAME with
	 * optional with output predicate and with parameters clauses, or stream NAME alone. Keyword
	 * tokens become child nodes in source order.
	 */
	public final void create_stream_consumer() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST create_stream_consumer_AST = null;
		AST create_AST = null;
		AST option1_AST = null;
		AST option2_AST = null;
		AST stream_AST = null;
		AST name_kw_AST = null;
		AST apply_kw_AST = null;
		AST param_kw_AST = null;
		AST alias_kw_AST = null;
		
		create_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, create_AST);
		match(85);
		
			switch ( LA(1)) {
			case 119:
			case 127:
			case 128:
			{
				switch ( LA(1)) {
				case 119:
				{
					break;
				}
				case 127:
				{
					option1_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, option1_AST);
					match(127);
					break;
				}
				case 128:
				{
					option2_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, option2_AST);
					match(128);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				// Whatever the visibility, output (119), stream (136) and the name follow, each
				// kept as a node.
				stream_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, stream_AST);
				match(119);
				name_kw_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, name_kw_AST);
				match(136);
				name();
				astFactory.addASTChild(currentAST, returnAST);
				{
				// Both optional clauses start with with (147), so the second token decides: output
				// means a predicate. Otherwise the current token must be the semicolon, error or
				// with, and the next one must be in _tokenSet_2, or the rule fails.
				if ((LA(1)==147) && (LA(2)==119)) {
					output_stream_predicate();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else if (!(LA(1)==26 || LA(1)==92 || LA(1)==147) || !_tokenSet_2.member(LA(2))) {
					throw new NoViableAltException(LT(1), getFilename());
				}
				
				}
				{
					switch ( LA(1)) {
					case 26:
					case 92:
					{
						break;
					}
					// with parameters (121) is followed by a parenthesised parameter list whose
					// LPAREN-rooted subtree becomes a child.
					case 147:
					{
						apply_kw_AST = astFactory.create(LT(1));
						astFactory.addASTChild(currentAST, apply_kw_AST);
						match(147);
						param_kw_AST = astFactory.create(LT(1));
						astFactory.addASTChild(currentAST, param_kw_AST);
						match(121);
						apply_parameters();
						astFactory.addASTChild(currentAST, returnAST);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
				}
				break;
			}
			// stream NAME alone declares a named stream with no further clauses.
			case 136:
			{
				alias_kw_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, alias_kw_AST);
				match(136);
				name();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		
		create_stream_consumer_AST = (AST)currentAST.root;
		returnAST = create_stream_consumer_AST;
	}

	/**
	 * Returns the identifier node unchanged as the name.
	 */
	public final void name() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST name_AST = null;
		
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		name_AST = (AST)currentAST.root;
		returnAST = name_AST;
	}

	/**
	 * Parses a parenthesised, comma-separated list of KEY EQ1 VALUE parameters. LPAREN becomes the
	 * root with each parameter as a child; commas and RPAREN are consumed without nodes. At least
	 * one parameter is required, so an empty pair of parentheses fails. With two parameters the
	 * tree is LPAREN(EQ1(key1, value1), EQ1(key2, value2)).
	 */
	public final void apply_parameters() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_parameters_AST = null;
		AST open_AST = null;
		
		open_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, open_AST);
		match(24);
		apply_parameter();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop228:
		do {
			if ((LA(1)==21)) {
				match(21);
				apply_parameter();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop228;
			}
			
		} while (true);
		}
		match(25);
		apply_parameters_AST = (AST)currentAST.root;
		returnAST = apply_parameters_AST;
	}

	/**
	 * Parses what follows create by its first token. Stream and table declarations go to
	 * io_creation_item, function (54) to function_creation, error to create_error_item and window
	 * (146) to create_window. The rest are handled inline: constant NAME EXPR, index NAME on TABLE
	 * [using IDENTIFIER] (FIELDS), lockset NAME SCHEMA, metronome NAME (FIELD, EXPR) [with
	 * parameters (...)], parameters (...), and schema NAME SCHEMA. The results are flat lists that
	 * create_statement hangs under its create root.
	 */
	public final void creation_item() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST creation_item_AST = null;
		AST item_kw_AST = null;
		AST key_kw_AST = null;
		AST apply_kw2_AST = null;
		AST param_kw2_AST = null;
		AST dot_kw_AST = null;
		AST on_kw_AST = null;
		AST table_kw_AST = null;
		AST schema_kw_AST = null;
		AST schema_kw2_AST = null;
		AST params_kw_AST = null;
		AST table_AST = null;
		AST method_AST = null;
		AST field_AST = null;
		
		switch ( LA(1)) {
		case 18:
		case 104:
		case 112:
		case 119:
		case 127:
		case 128:
		case 136:
		case 137:
		{
			io_creation_item();
			astFactory.addASTChild(currentAST, returnAST);
			creation_item_AST = (AST)currentAST.root;
			break;
		}
		case 54:
		{
			function_creation();
			astFactory.addASTChild(currentAST, returnAST);
			creation_item_AST = (AST)currentAST.root;
			break;
		}
		case 86:
		{
			// constant keeps its keyword node, then the name, then an expression with optional as
			// aliases.
			item_kw_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, item_kw_AST);
			match(86);
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			as_expr();
			astFactory.addASTChild(currentAST, returnAST);
			creation_item_AST = (AST)currentAST.root;
			break;
		}
		case 92:
		{
			create_error_item();
			astFactory.addASTChild(currentAST, returnAST);
			creation_item_AST = (AST)currentAST.root;
			break;
		}
		case 103:
		{
			// index: the parentheses are consumed without nodes, so the field names follow the
			// table name, or the using clause, directly.
			table_kw_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, table_kw_AST);
			match(103);
			name();
			astFactory.addASTChild(currentAST, returnAST);
			on_kw_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, on_kw_AST);
			match(116);
			name();
			table_AST = (AST)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 24:
			{
				break;
			}
			case 144:
			{
				dot_kw_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, dot_kw_AST);
				match(144);
				identifier();
				method_AST = (AST)returnAST;
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(24);
			field_list();
			astFactory.addASTChild(currentAST, returnAST);
			match(25);
			creation_item_AST = (AST)currentAST.root;
			break;
		}
		case 110:
		{
			schema_kw_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, schema_kw_AST);
			match(110);
			name();
			astFactory.addASTChild(currentAST, returnAST);
			schema();
			astFactory.addASTChild(currentAST, returnAST);
			creation_item_AST = (AST)currentAST.root;
			break;
		}
		case 114:
		{
			// metronome: the parentheses and comma are dropped, leaving the name, field and
			// expression as consecutive siblings. The optional with parameters clause is
			// recognised by with (147) alone.
			key_kw_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, key_kw_AST);
			match(114);
			name();
			astFactory.addASTChild(currentAST, returnAST);
			match(24);
			name();
			field_AST = (AST)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			match(21);
			unnamed_expr();
			astFactory.addASTChild(currentAST, returnAST);
			match(25);
			{
			switch ( LA(1)) {
			case 26:
			case 92:
			case 106:
			case 151:
			{
				break;
			}
			case 147:
			{
				apply_kw2_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, apply_kw2_AST);
				match(147);
				param_kw2_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, param_kw2_AST);
				match(121);
				apply_parameters();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			creation_item_AST = (AST)currentAST.root;
			break;
		}
		case 121:
		{
			params_kw_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, params_kw_AST);
			match(121);
			params_def();
			astFactory.addASTChild(currentAST, returnAST);
			creation_item_AST = (AST)currentAST.root;
			break;
		}
		case 131:
		{
			schema_kw2_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, schema_kw2_AST);
			match(131);
			name();
			astFactory.addASTChild(currentAST, returnAST);
			schema();
			astFactory.addASTChild(currentAST, returnAST);
			creation_item_AST = (AST)currentAST.root;
			break;
		}
		case 146:
		{
			create_window();
			astFactory.addASTChild(currentAST, returnAST);
			creation_item_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = creation_item_AST;
	}

	/**
	 * Parses one step of an ARROW chain: apply [parallel] STRING_LITERAL with apply as root, or
	 * select TARGETS [where EXPR] with select as root. The tokens in the follow cases, RPAREN,
	 * SEMICOLON, into and ARROW, are where a select step may end.
	 */
	public final void stream_consumer() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST stream_consumer_AST = null;
		AST star_AST = null;
		AST opt_AST = null;
		AST star2_AST = null;
		AST select_AST = null;
		AST tl_AST = null;
		AST w_AST = null;
		
		switch ( LA(1)) {
		case 81:
		{
			star_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, star_AST);
			match(81);
			{
			switch ( LA(1)) {
			case 47:
			{
				break;
			}
			case 120:
			{
				opt_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, opt_AST);
				match(120);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			star2_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, star2_AST);
			match(47);
			stream_consumer_AST = (AST)currentAST.root;
			break;
		}
		case 132:
		{
			select_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, select_AST);
			match(132);
			target_list();
			tl_AST = (AST)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 25:
			case 26:
			case 106:
			case 151:
			{
				break;
			}
			case 145:
			{
				where_clause();
				w_AST = (AST)returnAST;
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			stream_consumer_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = stream_consumer_AST;
	}

	/**
	 * Parses where EXPR into NAME. The WHERE subtree is built first and into is then lifted over
	 * it, giving INTO(WHERE(expr), name).
	 */
	public final void other_where() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST other_where_AST = null;
		AST name_kw_AST = null;
		
		where_clause();
		astFactory.addASTChild(currentAST, returnAST);
		name_kw_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, name_kw_AST);
		match(106);
		name();
		astFactory.addASTChild(currentAST, returnAST);
		other_where_AST = (AST)currentAST.root;
		returnAST = other_where_AST;
	}

	/**
	 * A field is a name followed by its type nodes, all as siblings; schema_def and
	 * column_declaration take this list as is.
	 */
	public final void field_declaration() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST field_declaration_AST = null;
		AST name_AST = null;
		
		identifier();
		name_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		field_type();
		astFactory.addASTChild(currentAST, returnAST);
		field_declaration_AST = (AST)currentAST.root;
		returnAST = field_declaration_AST;
	}

	/**
	 * Parses a select core into a tree whose shape depends on its sources. The select token,
	 * targets, sources and clauses are parsed into locals rather than the ASTPair and assembled at
	 * the end with make. Sources are one or two win_source_decl joined by a comma or by [outer]
	 * join, or a pattern clause. The clauses follow in a fixed order (foreach, where, group by,
	 * having, order by, limit), each optional and some allowed only for certain source shapes.
	 */
	public final void select_coreexpression() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST select_coreexpression_AST = null;
		Token  sel = null;
		AST sel_AST = null;
		AST tl_AST = null;
		AST source_AST = null;
		Token  outer = null;
		AST outer_AST = null;
		AST source2_AST = null;
		AST pattern_AST = null;
		AST foreach_AST = null;
		AST where_AST = null;
		AST groupby_AST = null;
		AST having_AST = null;
		AST orderBy_AST = null;
		AST limit_AST = null;
		
		// Set once a second source is parsed; together they decide which clauses may follow and
		// which tree is built.
		boolean haveSource2 = false;
		boolean isTupleJoin = false;
		
		
		// sel is created unattached; its final type is chosen during assembly.
		sel = LT(1);
		sel_AST = astFactory.create(sel);
		match(132);
		target_list();
		tl_AST = (AST)returnAST;
		// from (96) is required in every shape, including a pattern; the target list is read
		// before it.
		match(96);
		{
		switch ( LA(1)) {
		case 18:
		case 24:
		{
			win_source_decl();
			source_AST = (AST)returnAST;
			{
			switch ( LA(1)) {
			case 21:
			case 107:
			case 118:
			{
				{
				// A comma join and a join keyword produce the same tree; only outer (118) is
				// recorded, in outer_AST.
				switch ( LA(1)) {
				case 21:
				{
					match(21);
					break;
				}
				case 107:
				case 118:
				{
					{
					switch ( LA(1)) {
					case 107:
					{
						break;
					}
					case 118:
					{
						// outer_AST is kept unattached and enters the tree only through the make
						// calls at the end.
						outer = LT(1);
						outer_AST = astFactory.create(outer);
						match(118);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					match(107);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				win_source_decl();
				source2_AST = (AST)returnAST;
				if ( inputState.guessing==0 ) {
					
					haveSource2 = true;
					// a tuple join needs both sources to be tuple join declarations
					isTupleJoin = source_AST.getType() == 166 && source2_AST.getType() == 166;
					
				}
				break;
			}
			case 25:
			case 26:
			case 92:
			case 95:
			case 98:
			case 99:
			case 106:
			case 108:
			case 116:
			case 117:
			case 130:
			case 141:
			case 145:
			case 147:
			case 151:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 123:
		{
			// The pattern alternative replaces the sources, so haveSource2 stays false and a
			// following group by is still parsed, only to be rejected during assembly.
			pattern_clause();
			pattern_AST = (AST)returnAST;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 25:
		case 26:
		case 92:
		case 98:
		case 99:
		case 106:
		case 108:
		case 116:
		case 117:
		case 130:
		case 141:
		case 145:
		case 147:
		case 151:
		{
			break;
		}
		// foreach_AST enters the tree only in the single-source branch of the assembly below.
		case 95:
		{
			foreach_clause();
			foreach_AST = (AST)returnAST;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 25:
		case 26:
		case 92:
		case 98:
		case 99:
		case 106:
		case 108:
		case 116:
		case 117:
		case 130:
		case 141:
		case 147:
		case 151:
		{
			break;
		}
		case 145:
		{
			where_clause();
			where_AST = (AST)returnAST;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// group by is parsed unless both sources carry window declarations. When the clause is not
		// taken, the current token must be in _tokenSet_3 or NoViableAltException is raised.
		if ((LA(1)==98) && (!(isTupleJoin))) {
			groupby_clause();
			groupby_AST = (AST)returnAST;
		}
		else if (!_tokenSet_3.member(LA(1))) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		{
		// having is entered only with a single source; with a second source, or a tuple join, the
		// clause is skipped and the token must instead fit _tokenSet_4.
		if ((LA(1)==99) && (!(haveSource2)) && (!(isTupleJoin))) {
			having_clause();
			having_AST = (AST)returnAST;
		}
		else if (!(_tokenSet_4.member(LA(1)))) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		{
		// order by here, and limit below, are entered only for two-source joins that are not tuple
		// joins; a single-source select never takes them.
		if ((LA(1)==117) && (haveSource2) && (!(isTupleJoin))) {
			order_by_clause();
			orderBy_AST = (AST)returnAST;
		}
		else if (!(_tokenSet_5.member(LA(1)))) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		{
		if ((LA(1)==108) && (haveSource2) && (!(isTupleJoin))) {
			limit_clause();
			limit_AST = (AST)returnAST;
		}
		else if (!(_tokenSet_6.member(LA(1)))) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		// Assembly, skipped while guessing. With two sources the select node is retyped to
		// SELECT_WITH_TUPLE_JOIN (164) when both sources are window-declared, otherwise to
		// SELECT_WITH_TABLE (163), and outer, when present, becomes its first child. Because make
		// skips null entries, absent clauses leave no placeholder: select a from S, T where x
		// gives SELECT_WITH_TABLE(SOURCE, SOURCE, TARGET_LIST, WHERE).
		if ( inputState.guessing==0 ) {
			select_coreexpression_AST = (AST)currentAST.root;
			
			if (haveSource2) {
			sel_AST.setType(isTupleJoin ? 164 : 163);
			
			
			if (outer==null)
			{
			    if (groupby_AST==null)
			    	select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(7)).add(sel_AST).add(source_AST).add(source2_AST).add(tl_AST).add(where_AST).add(orderBy_AST).add(limit_AST));
			    else
			    	select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(8)).add(sel_AST).add(source_AST).add(source2_AST).add(groupby_AST).add(tl_AST).add(where_AST).add(orderBy_AST).add(limit_AST));
			}
			else	// outer join
			{
				if (isTupleJoin) {
	                // OUTER is refused for tuple joins, reported at the outer token.
	                throw new NoViableAltException( outer, "OUTER tuple based joins not supported");
				}
				else {
				    if (groupby_AST==null)
				    	select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(8)).add(sel_AST).add(outer_AST).add(source_AST).add(source2_AST).add(tl_AST).add(where_AST).add(orderBy_AST).add(limit_AST));
				    else
				    	select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(9)).add(sel_AST).add(outer_AST).add(source_AST).add(source2_AST).add(groupby_AST).add(tl_AST).add(where_AST).add(orderBy_AST).add(limit_AST));
				}
			}
			}
			else if (pattern_AST!=null) {
			// A pattern select keeps only the pattern, target list and where clause, under a node
			// retyped to SELECT_WITH_PATTERN (162); a group by here is an SSQLException located at
			// the group node.
			if (groupby_AST!=null)
			    throw new SSQLException("GROUP BY clause is not supported for patterns", groupby_AST);
			
			sel_AST.setType(162);
			select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(4)).add(sel_AST).add(pattern_AST).add(tl_AST).add(where_AST));
			}
			else if (foreach_AST != null) {
			// A foreach select keeps the plain select type and places foreach after any group by
			// and before the targets.
			if (groupby_AST==null)
			    select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(6)).add(sel_AST).add(source_AST).add(foreach_AST).add(tl_AST).add(where_AST).add(having_AST));
			else
			    select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(7)).add(sel_AST).add(source_AST).add(groupby_AST).add(foreach_AST).add(tl_AST).add(where_AST).add(having_AST));
			}
			else {
			// Plain single-source select. For select a from S group by a having h, the children
			// are SOURCE, group, TARGET_LIST and having; where is simply absent when not written.
			select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(6)).add(sel_AST).add(source_AST).add(groupby_AST).add(tl_AST).add(where_AST).add(having_AST));
			}
			currentAST.root = select_coreexpression_AST;
			currentAST.child = select_coreexpression_AST!=null &&select_coreexpression_AST.getFirstChild()!=null ?
			select_coreexpression_AST.getFirstChild() : select_coreexpression_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = select_coreexpression_AST;
	}

	/**
	 * Parses a stream or table declaration after create. An optional private or public and an
	 * optional input (104) or output (119) come first, all kept as nodes. The input and output
	 * tokens are remembered because later clauses depend on them. Then one of: [name] materialized
	 * window NAME as SOURCE; [name] table with a name and optional definition, or table schema
	 * NAME DEFINITION; or stream NAME [SCHEMA] with optional predicate, parameters and as clauses.
	 */
	public final void io_creation_item() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST io_creation_item_AST = null;
		Token  input = null;
		AST input_AST = null;
		Token  output = null;
		AST output_AST = null;
		Token  tab = null;
		AST tab_AST = null;
		AST tablSchemaName_AST = null;
		AST tablSchema_AST = null;
		
		{
		switch ( LA(1)) {
		case 18:
		case 104:
		case 112:
		case 119:
		case 136:
		case 137:
		{
			break;
		}
		case 127:
		{
			AST tmp21_AST = null;
			tmp21_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp21_AST);
			match(127);
			break;
		}
		case 128:
		{
			AST tmp22_AST = null;
			tmp22_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp22_AST);
			match(128);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		{
		// input and output stay null unless written, and they gate the with clauses of the stream
		// form below.
		switch ( LA(1)) {
		case 18:
		case 112:
		case 136:
		case 137:
		{
			break;
		}
		case 104:
		{
			input = LT(1);
			input_AST = astFactory.create(input);
			astFactory.addASTChild(currentAST, input_AST);
			match(104);
			break;
		}
		case 119:
		{
			output = LT(1);
			output_AST = astFactory.create(output);
			astFactory.addASTChild(currentAST, output_AST);
			match(119);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		{
		switch ( LA(1)) {
		case 18:
		case 112:
		case 137:
		{
			{
			switch ( LA(1)) {
			case 18:
			{
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 112:
			case 137:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 112:
			{
				AST tmp23_AST = null;
				tmp23_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp23_AST);
				match(112);
				AST tmp24_AST = null;
				tmp24_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp24_AST);
				match(146);
				name();
				astFactory.addASTChild(currentAST, returnAST);
				AST tmp25_AST = null;
				tmp25_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp25_AST);
				// A materialized window requires as (20) followed by a windowed source, which is
				// kept as the last sibling.
				match(20);
				win_source_decl();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 137:
			{
				tab = LT(1);
				tab_AST = astFactory.create(tab);
				astFactory.addASTChild(currentAST, tab_AST);
				match(137);
				{
				switch ( LA(1)) {
				case 18:
				{
					name();
					astFactory.addASTChild(currentAST, returnAST);
					{
					switch ( LA(1)) {
					case 18:
					case 24:
					case 59:
					{
						table_definition();
						astFactory.addASTChild(currentAST, returnAST);
						break;
					}
					case 26:
					case 92:
					case 106:
					case 147:
					case 151:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					break;
				}
				// table schema NAME DEFINITION: the schema keyword is dropped, and outside a trial
				// the table node is retyped to TABLE_SCHEMA (172), distinguishing it from the
				// table NAME form.
				case 131:
				{
					match(131);
					identifier();
					tablSchemaName_AST = (AST)returnAST;
					astFactory.addASTChild(currentAST, returnAST);
					table_definition();
					tablSchema_AST = (AST)returnAST;
					astFactory.addASTChild(currentAST, returnAST);
					if ( inputState.guessing==0 ) {
						tab_AST.setType(172);
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				switch ( LA(1)) {
				case 26:
				case 92:
				case 106:
				case 151:
				{
					break;
				}
				// A table may take with parameters (...) whether or not input or output was
				// written.
				case 147:
				{
					AST tmp29_AST = null;
					tmp29_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp29_AST);
					match(147);
					AST tmp30_AST = null;
					tmp30_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp30_AST);
					match(121);
					apply_parameters();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 136:
		{
			AST tmp31_AST = null;
			tmp31_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp31_AST);
			match(136);
			name();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 18:
			case 24:
			case 59:
			{
				schema();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 20:
			case 26:
			case 92:
			case 106:
			case 147:
			case 151:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			// with output predicate is taken only when the stream was declared with output.
			// Otherwise the current token must be in _tokenSet_7 and the next in _tokenSet_2, or
			// the rule fails.
			if ((LA(1)==147) && (LA(2)==119) && (output != null)) {
				output_stream_predicate();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else if ((_tokenSet_7.member(LA(1))) && (_tokenSet_2.member(LA(2)))) {
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
			}
			{
			// with parameters on a stream requires input or output. In create stream S with
			// parameters (...), with falls to the _tokenSet_8 check instead.
			if ((LA(1)==147) && (input != null || output != null)) {
				{
				AST tmp34_AST = null;
				tmp34_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp34_AST);
				match(147);
				AST tmp35_AST = null;
				tmp35_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp35_AST);
				match(121);
				apply_parameters();
				astFactory.addASTChild(currentAST, returnAST);
				}
			}
			else if ((_tokenSet_8.member(LA(1)))) {
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
			}
			{
			// as defines the stream's contents, either by a stream expression or by a table-modify
			// expression with returning, chosen by the first token after as.
			switch ( LA(1)) {
			case 20:
			{
				AST tmp33_AST = null;
				tmp33_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp33_AST);
				match(20);
				{
				switch ( LA(1)) {
				case 18:
				case 83:
				case 97:
				case 109:
				case 113:
				case 132:
				case 142:
				case 150:
				{
					basic_stream_expression();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case 89:
				case 105:
				case 129:
				case 139:
				case 143:
				{
					table_modify_expression();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				break;
			}
			case 26:
			case 92:
			case 106:
			case 151:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		io_creation_item_AST = (AST)currentAST.root;
		returnAST = io_creation_item_AST;
	}

	/**
	 * Parses error input stream NAME or error output stream NAME, chosen by the second token, as a
	 * flat list of four nodes.
	 */
	public final void create_error_item() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST create_error_item_AST = null;
		
		if ((LA(1)==92) && (LA(2)==104)) {
			AST tmp39_AST = null;
			tmp39_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp39_AST);
			match(92);
			AST tmp40_AST = null;
			tmp40_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp40_AST);
			match(104);
			AST tmp41_AST = null;
			tmp41_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp41_AST);
			match(136);
			name();
			astFactory.addASTChild(currentAST, returnAST);
			create_error_item_AST = (AST)currentAST.root;
		}
		else if ((LA(1)==92) && (LA(2)==119)) {
			AST tmp42_AST = null;
			tmp42_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp42_AST);
			match(92);
			AST tmp43_AST = null;
			tmp43_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp43_AST);
			match(119);
			AST tmp44_AST = null;
			tmp44_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp44_AST);
			match(136);
			name();
			astFactory.addASTChild(currentAST, returnAST);
			create_error_item_AST = (AST)currentAST.root;
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		returnAST = create_error_item_AST;
	}

	/**
	 * Parses window NAME ( DECL ): the window keyword and name are kept, the parentheses are
	 * dropped, and the declaration's nodes follow as siblings.
	 */
	public final void create_window() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST create_window_AST = null;
		
		AST tmp45_AST = null;
		tmp45_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp45_AST);
		match(146);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		match(24);
		window_decl();
		astFactory.addASTChild(currentAST, returnAST);
		match(25);
		create_window_AST = (AST)currentAST.root;
		returnAST = create_window_AST;
	}

	/**
	 * A schema is either a reference by IDENTIFIER or an inline schema_def beginning with LPAREN
	 * or extends.
	 */
	public final void schema() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST schema_AST = null;
		
		switch ( LA(1)) {
		case 18:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			schema_AST = (AST)currentAST.root;
			break;
		}
		case 24:
		case 59:
		{
			schema_def();
			astFactory.addASTChild(currentAST, returnAST);
			schema_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = schema_AST;
	}

	/**
	 * Comma-separated identifiers, with the commas dropped. The loop continues only when a comma
	 * is followed by an IDENTIFIER, so a comma before anything else is left for the caller: in a,
	 * b, size 3 the list stops after b.
	 */
	public final void field_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST field_list_AST = null;
		
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop195:
		do {
			if ((LA(1)==21) && (LA(2)==18)) {
				match(21);
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop195;
			}
			
		} while (true);
		}
		field_list_AST = (AST)currentAST.root;
		returnAST = field_list_AST;
	}

	/**
	 * Parses a parenthesised list of parameter definitions. The parentheses and commas are
	 * dropped, each entry arrives as a PARAM_DEF subtree, and an empty list is accepted.
	 */
	public final void params_def() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST params_def_AST = null;
		
		match(24);
		{
		switch ( LA(1)) {
		case 18:
		{
			param_def();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop266:
			do {
				if ((LA(1)==21)) {
					match(21);
					param_def();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop266;
				}
				
			} while (true);
			}
			break;
		}
		case 25:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(25);
		params_def_AST = (AST)currentAST.root;
		returnAST = params_def_AST;
	}

	/**
	 * An expression with any number of as aliases, each lifting as over the tree so far, so x as a
	 * as b gives AS(AS(x, a), b). qualified_name allows dotted aliases.
	 */
	public final void as_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST as_expr_AST = null;
		AST as_AST = null;
		
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop172:
		do {
			if ((LA(1)==20)) {
				as_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, as_AST);
				match(20);
				qualified_name();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop172;
			}
			
		} while (true);
		}
		as_expr_AST = (AST)currentAST.root;
		returnAST = as_expr_AST;
	}

	/**
	 * Parses an inline function. function (54) is the root, followed by an optional AT cacheable
	 * marker kept as two nodes. The signature is an IDENTIFIER followed by an inline schema or
	 * another IDENTIFIER, or a schema alone. Then come an optional 52 field_type, LCURLY, an
	 * optional body and RCURLY, with both braces kept as nodes.
	 */
	public final void function_creation() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST function_creation_AST = null;
		AST function_AST = null;
		
		function_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, function_AST);
		match(54);
		{
		switch ( LA(1)) {
		case 18:
		case 24:
		case 59:
		{
			break;
		}
		case 22:
		{
			AST tmp53_AST = null;
			tmp53_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp53_AST);
			match(22);
			AST tmp54_AST = null;
			tmp54_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp54_AST);
			match(55);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 18:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 24:
			case 59:
			{
				schema_def();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 18:
			{
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 24:
		case 59:
		{
			schema_def();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 52:
		{
			AST tmp56_AST = null;
			tmp56_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp56_AST);
			match(52);
			field_type();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 56:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		AST tmp57_AST = null;
		tmp57_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp57_AST);
		match(56);
		{
		// An empty body between the braces is allowed; any token that can start an expression, or
		// AT for a define form, starts body_expr.
		switch ( LA(1)) {
		case 4:
		case 17:
		case 18:
		case 22:
		case 24:
		case 39:
		case 42:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case 58:
		{
			body_expr();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 57:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		AST tmp58_AST = null;
		tmp58_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp58_AST);
		match(57);
		function_creation_AST = (AST)currentAST.root;
		returnAST = function_creation_AST;
	}

	/**
	 * Parses one stream expression by its first token: IDENTIFIER or select go to
	 * select_expression, and merge, lock, unlock, vjoin, bsort and gather have their own rules. An
	 * optional with heartbeat on FIELD every EXPR [slack EXPR] tail may follow. with is dropped
	 * and heartbeat (100) is lifted over the expression, so S with heartbeat on t every 5 gives
	 * heartbeat(S, on, t, every, 5).
	 */
	public final void basic_stream_expression() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST basic_stream_expression_AST = null;
		
		switch ( LA(1)) {
		case 18:
		case 132:
		{
			select_expression();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 113:
		{
			merge_expression();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 109:
		{
			lock_expression();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 142:
		{
			unlock_expression();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 150:
		{
			vjoin_expression();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 83:
		{
			bsort_expression();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 97:
		{
			gather_expression();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		{
		switch ( LA(1)) {
		case 25:
		case 26:
		case 92:
		case 106:
		case 151:
		{
			break;
		}
		case 147:
		{
			match(147);
			{
			AST tmp62_AST = null;
			tmp62_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp62_AST);
			match(100);
			AST tmp63_AST = null;
			tmp63_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp63_AST);
			match(116);
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			AST tmp65_AST = null;
			tmp65_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp65_AST);
			match(93);
			unnamed_expr();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 135:
			{
				AST tmp66_AST = null;
				tmp66_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp66_AST);
				match(135);
				unnamed_expr();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 25:
			case 26:
			case 92:
			case 106:
			case 151:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		basic_stream_expression_AST = (AST)currentAST.root;
		returnAST = basic_stream_expression_AST;
	}

	/**
	 * A table-modify statement used as a stream. Here the returning clause is mandatory, and
	 * returning is lifted over the statement with the target list as its second child.
	 */
	public final void table_modify_expression() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST table_modify_expression_AST = null;
		
		basic_table_modify_statement();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp70_AST = null;
		tmp70_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp70_AST);
		match(130);
		target_list();
		astFactory.addASTChild(currentAST, returnAST);
		table_modify_expression_AST = (AST)currentAST.root;
		returnAST = table_modify_expression_AST;
	}

	/**
	 * Parses a table body in one of two shapes. The predicate trial-parses schema; if that
	 * succeeds, the schema is kept and followed by any number of primary or secondary key
	 * constraints. Otherwise a parenthesised list of column declarations and constraints is
	 * wrapped in TABLE_DEFINITION (153), with parentheses and commas dropped. Both shapes can
	 * start with LPAREN: (a int, b int) passes as a schema, while (a int primary key) or (a int,
	 * primary key (a)) fails the trial and takes the second shape.
	 */
	public final void table_definition() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST table_definition_AST = null;
		
		{
		// syntactic predicate: trial parse of schema() without building the tree
		boolean synPredMatched223 = false;
		if (((LA(1)==18||LA(1)==24||LA(1)==59) && (_tokenSet_9.member(LA(2))))) {
			int _m223 = mark();
			synPredMatched223 = true;
			inputState.guessing++;
			try {
				{
				schema();
				}
			}
			catch (RecognitionException pe) {
				synPredMatched223 = false;
			}
			rewind(_m223);
			inputState.guessing--;
		}
		if ( synPredMatched223 ) {
			schema();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop225:
			do {
				if ((LA(1)==124||LA(1)==125)) {
					table_constraint();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop225;
				}
				
			} while (true);
			}
		}
		else if ((LA(1)==24) && (LA(2)==18||LA(2)==124||LA(2)==125)) {
			match(24);
			table_definition_entry();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop227:
			do {
				if ((LA(1)==21)) {
					match(21);
					table_definition_entry();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop227;
				}
				
			} while (true);
			}
			match(25);
			if ( inputState.guessing==0 ) {
				table_definition_AST = (AST)currentAST.root;
				table_definition_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(153,"TABLE_DEFINITION")).add(table_definition_AST));
				currentAST.root = table_definition_AST;
				currentAST.child = (table_definition_AST!=null &&table_definition_AST.getFirstChild()!=null) ?
					table_definition_AST.getFirstChild() : table_definition_AST;
				currentAST.advanceChildToEnd();
			}
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		table_definition_AST = (AST)currentAST.root;
		returnAST = table_definition_AST;
	}

	/**
	 * Parses a select source: a stream name or parenthesised stream expression, an optional
	 * bracketed window list, and an optional alias with or without as. Outside a trial it builds
	 * SOURCE (165) with children alias, AS and source. With windows it builds
	 * SOURCE_WITH_WINDOW_DECL (166) with alias, AS, source, a generated window-name IDENTIFIER and
	 * the window declarations. A missing alias leaves no slot, so AS then becomes the first child.
	 */
	public final void win_source_decl() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST win_source_decl_AST = null;
		AST source_AST = null;
		AST window_decl_AST = null;
		AST asID_AST = null;
		
		boolean hasWindow=false, hasWindowDecl=false;
		
		
		stream_or_subquery_no_alias();
		source_AST = returnAST;
		{
		switch ( LA(1)) {
		case 42:
		{
			match(42);
			window_decls();
			window_decl_AST = returnAST;
			match(43);
			// hasWindowDecl selects the windowed tree shape during assembly.
			if ( inputState.guessing==0 ) {
				hasWindowDecl=true;
			}
			break;
		}
		case 18:
		case 20:
		case 21:
		case 25:
		case 26:
		case 92:
		case 95:
		case 98:
		case 99:
		case 106:
		case 107:
		case 108:
		case 116:
		case 117:
		case 118:
		case 130:
		case 141:
		case 145:
		case 147:
		case 151:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 20:
		case 18:
		{
			{
			switch ( LA(1)) {
			case 20:
			{
				match(20);
				break;
			}
			case 18:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// The alias may be written with or without as; only the identifier is kept.
			identifier();
			asID_AST = returnAST;
			break;
		}
		case 21:
		case 25:
		case 26:
		case 92:
		case 95:
		case 98:
		case 99:
		case 106:
		case 107:
		case 108:
		case 116:
		case 117:
		case 118:
		case 130:
		case 141:
		case 145:
		case 147:
		case 151:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			win_source_decl_AST = currentAST.root;
			
					if (hasWindowDecl) {
					  // The generated name comes from SSQLApplication.genNameBase with the
					  // declarations' location, and the name node takes that location too.
					  // window_decl_AST must be a LineAST or the cast fails.
					  String generatedWindowName = SSQLApplication.genNameBase("window", LocUtil.fromAST(window_decl_AST));
					  LineAST windowNameNode = (LineAST)astFactory.make( (new ASTArray(1)).add(astFactory.create(18,generatedWindowName)));
					  windowNameNode.setLocation(((LineAST)window_decl_AST).getLocation());
					  win_source_decl_AST = astFactory.make( (new ASTArray(6)).add(astFactory.create(166,"source_with_window_decl")).add(asID_AST).add(astFactory.create(20,"AS")).add(source_AST).add(windowNameNode).add(window_decl_AST));
					} else {
					  win_source_decl_AST = astFactory.make( (new ASTArray(4)).add(astFactory.create(165,"SOURCE")).add(asID_AST).add(astFactory.create(20,"AS")).add(source_AST));
					}
				
			currentAST.root = win_source_decl_AST;
			currentAST.child = win_source_decl_AST!=null &&win_source_decl_AST.getFirstChild()!=null ?
				win_source_decl_AST.getFirstChild() : win_source_decl_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = win_source_decl_AST;
	}

	/**
	 * Parses one window declaration into a flat list. The optional parts come in a fixed order.
	 * First size EXPR [advance EXPR]. Then one of: time or a field name; tuples; on FIELD; or
	 * predicate with one or more open, close or emit clauses. Each of the first three may take a
	 * partial clause. Then partition by FIELDS, valid (on EXPR | every EXPR | always), offset EXPR
	 * and timeout PERIOD. Every keyword written stays as a node.
	 */
	public final void window_decl() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST window_decl_AST = null;
		Token  sz = null;
		AST sz_AST = null;
		AST id_AST = null;
		Token  time = null;
		AST time_AST = null;
		
		// Flags for the final check, which requires size, valid, predicate or a field name.
		boolean valid=false;
		boolean sized=false;
		boolean predicate=false;
		
		
		{
		switch ( LA(1)) {
		case 134:
		{
			sz = LT(1);
			sz_AST = astFactory.create(sz);
			astFactory.addASTChild(currentAST, sz_AST);
			// size EXPR with an optional advance (79) EXPR; sized feeds both checks below.
			match(134);
			unnamed_expr();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 18:
			case 21:
			case 25:
			case 43:
			case 115:
			case 116:
			case 122:
			case 126:
			case 138:
			case 140:
			case 149:
			case 168:
			{
				break;
			}
			case 79:
			{
				{
				AST tmp22_AST = null;
				tmp22_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp22_AST);
				match(79);
				}
				unnamed_expr();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			if ( inputState.guessing==0 ) {
				sized = true;
			}
			break;
		}
		case 18:
		case 21:
		case 25:
		case 43:
		case 115:
		case 116:
		case 122:
		case 126:
		case 138:
		case 140:
		case 149:
		case 168:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 18:
		case 116:
		case 126:
		case 140:
		case 168:
		{
			{
			switch ( LA(1)) {
			case 18:
			case 168:
			{
				{
				// An IDENTIFIER spelled time in any case is retyped to TIME (168) on the token
				// itself, so the switch below sees 168 and matches it as TIME. The retype is
				// skipped while guessing, so during a trial time is parsed as an ordinary
				// identifier.
				if ( inputState.guessing==0 ) {
					
						if (LT(1).getText().equalsIgnoreCase("time"))
							LT(1).setType(168);
					
				}
				{
				switch ( LA(1)) {
				case 18:
				{
					identifier();
					id_AST = returnAST;
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case 168:
				{
					time = LT(1);
					time_AST = astFactory.create(time);
					astFactory.addASTChild(currentAST, time_AST);
					match(168);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				switch ( LA(1)) {
				case 18:
				case 161:
				{
					partial_decl();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case 21:
				case 25:
				case 43:
				case 115:
				case 122:
				case 138:
				case 149:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				// A bare field name is rejected when size was given: size 10 foo is an
				// SSQLException at foo, while size 10 time, or foo with no size, pass this check.
				if ( inputState.guessing==0 ) {
					
						if (time_AST != null)
							assert(time_AST.getText().equalsIgnoreCase("time"));
						else if (id_AST != null) { 
							if (sz_AST != null)
								throw new SSQLException("Specify TIME, TUPLES, or ON field in windows", LocUtil.fromAST(id_AST));
						}
						else
							throw new RuntimeException("This should not be reachable: item is not id or time.");
					
				}
				}
				break;
			}
			// tuples (140) takes no operand and sets no flag, so the declaration still needs size,
			// valid or predicate to pass the final check.
			case 140:
			{
				{
				AST tmp23_AST = null;
				tmp23_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp23_AST);
				match(140);
				}
				{
				switch ( LA(1)) {
				case 18:
				case 161:
				{
					partial_decl();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case 21:
				case 25:
				case 43:
				case 115:
				case 122:
				case 138:
				case 149:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				break;
			}
			// on FIELD reads the field through field_value rather than the identifier branch, so
			// id_AST stays null and the size check above does not apply.
			case 116:
			{
				{
				AST tmp24_AST = null;
				tmp24_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp24_AST);
				match(116);
				}
				field_value();
				astFactory.addASTChild(currentAST, returnAST);
				{
				switch ( LA(1)) {
				case 18:
				case 161:
				{
					partial_decl();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case 21:
				case 25:
				case 43:
				case 115:
				case 122:
				case 138:
				case 149:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				break;
			}
			case 126:
			{
				{
				AST tmp25_AST = null;
				tmp25_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp25_AST);
				match(126);
				}
				if ( inputState.guessing==0 ) {
					predicate=true;
				}
				{
				// predicate needs at least one open, close or emit clause. _cnt46 counts them, and
				// zero raises NoViableAltException.
				int _cnt46=0;
				_loop46:
				do {
					if ((_tokenSet_10.member(LA(1)))) {
						open_close_emit();
						astFactory.addASTChild(currentAST, returnAST);
					}
					else {
						if ( _cnt46>=1 ) { break _loop46; } else {throw new NoViableAltException(LT(1), getFilename());}
					}
					
					_cnt46++;
				} while (true);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 21:
		case 25:
		case 43:
		case 115:
		case 122:
		case 138:
		case 149:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 122:
		{
			{
			AST tmp27_AST = null;
			tmp27_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp27_AST);
			match(122);
			}
			// partition by: the by (84) token is dropped, leaving partition followed by the field
			// names.
			match(84);
			field_list();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 21:
		case 25:
		case 43:
		case 115:
		case 138:
		case 149:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		// valid sets the valid flag in all three forms: on with an aliased expression, every with
		// an expression, or always (80).
		case 149:
		{
			{
			AST tmp29_AST = null;
			tmp29_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp29_AST);
			match(149);
			}
			{
			switch ( LA(1)) {
			case 116:
			{
				{
				AST tmp30_AST = null;
				tmp30_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp30_AST);
				match(116);
				}
				as_expr();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 93:
			{
				{
				AST tmp31_AST = null;
				tmp31_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp31_AST);
				match(93);
				}
				unnamed_expr();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 80:
			{
				{
				AST tmp32_AST = null;
				tmp32_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp32_AST);
				match(80);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			if ( inputState.guessing==0 ) {
				valid = true;
			}
			break;
		}
		case 21:
		case 25:
		case 43:
		case 115:
		case 138:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 115:
		{
			{
			AST tmp33_AST = null;
			tmp33_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp33_AST);
			match(115);
			}
			unnamed_expr();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 21:
		case 25:
		case 43:
		case 138:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		// timeout takes a bare number through time_period.
		case 138:
		{
			{
			AST tmp34_AST = null;
			tmp34_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp34_AST);
			match(138);
			}
			time_period();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 21:
		case 25:
		case 43:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// Final rule: size, valid, predicate or a field name must be present. [tuples] or [on x]
		// alone is an SSQLException, reported at the token after the declaration.
		if ( inputState.guessing==0 ) {
			
				if ( !sized && !valid && !predicate && id_AST == null)
					throw new SSQLException("Specify PREDICATE with CLOSE value, SIZE, or VALID field in windows", LocUtil.fromAST(astFactory.create(LT(1))));
			
		}
		window_decl_AST = currentAST.root;
		returnAST = window_decl_AST;
	}

	/**
	 * Parses OPEN, CLOSE or EMIT followed by on EXPR. Outside a trial, the current IDENTIFIER is
	 * retyped by its text, ignoring case, to OPEN (169), CLOSE (170) or EMIT (171), and any other
	 * word fails the fits check with a SemanticException. While guessing the retype is skipped and
	 * the word is matched as an IDENTIFIER. For close on x, the list is CLOSE, on, x.
	 */
	public final void open_close_emit() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST open_close_emit_AST = null;
		
		boolean fits = true;
		
		
		if ( inputState.guessing==0 ) {
			
					String openCloseEmit = LT(1).getText();
					if (openCloseEmit.equalsIgnoreCase("open")) {
						LT(1).setType(169);
					} else if (openCloseEmit.equalsIgnoreCase("close")) {
						LT(1).setType(170);
					} else if (openCloseEmit.equalsIgnoreCase("emit")) {
						LT(1).setType(171);
					} else {
						fits = false;
					}
				
		}
		if (!( fits )) throw new SemanticException("fits");
		{
		switch ( LA(1)) {
		case 18:
		{
			AST tmp35_AST = null;
			tmp35_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp35_AST);
			match(18);
			break;
		}
		case 169:
		{
			AST tmp36_AST = null;
			tmp36_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp36_AST);
			match(169);
			break;
		}
		case 170:
		{
			AST tmp37_AST = null;
			tmp37_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp37_AST);
			match(170);
			break;
		}
		case 171:
		{
			AST tmp38_AST = null;
			tmp38_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp38_AST);
			match(171);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		AST tmp39_AST = null;
		tmp39_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp39_AST);
		match(116);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		open_close_emit_AST = currentAST.root;
		returnAST = open_close_emit_AST;
	}

	/**
	 * Parses the optional partial marker after a window part. An IDENTIFIER spelled partial is
	 * retyped to PARTIAL (161) and may be followed by true or false. Any other IDENTIFIER is
	 * consumed and then rejected with an SSQLException listing the accepted words. Both the retype
	 * and the check are skipped while guessing.
	 */
	public final void partial_decl() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST partial_decl_AST = null;
		AST id2_AST = null;
		
		if ( inputState.guessing==0 ) {
			
					if (LT(1).getText().equalsIgnoreCase("partial"))
						LT(1).setType(161);
				
		}
		{
		switch ( LA(1)) {
		case 18:
		{
			identifier();
			id2_AST = returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 161:
		{
			{
			AST tmp40_AST = null;
			tmp40_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp40_AST);
			match(161);
			}
			{
			switch ( LA(1)) {
			case 48:
			{
				{
				AST tmp41_AST = null;
				tmp41_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp41_AST);
				match(48);
				}
				break;
			}
			case 21:
			case 25:
			case 43:
			case 115:
			case 122:
			case 138:
			case 149:
			{
				break;
			}
			case 49:
			{
				{
				AST tmp42_AST = null;
				tmp42_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp42_AST);
				match(49);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			
					if (id2_AST != null)
						throw new SSQLException("expected PARTIAL, PARTITION, VALID, OFFSET or TIMEOUT", LocUtil.fromAST(id2_AST));
				
		}
		partial_decl_AST = currentAST.root;
		returnAST = partial_decl_AST;
	}

	/**
	 * Returns the identifier node as the field reference.
	 */
	public final void field_value() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST field_value_AST = null;
		AST field_AST = null;
		
		identifier();
		field_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		field_value_AST = currentAST.root;
		returnAST = field_value_AST;
	}

	/**
	 * A time period is a bare number (DOUBLE, INTEGER or LONG) with no unit token.
	 */
	public final void time_period() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST time_period_AST = null;
		
		number();
		astFactory.addASTChild(currentAST, returnAST);
		time_period_AST = currentAST.root;
		returnAST = time_period_AST;
	}

	/**
	 * One or more window_decl separated by commas; here the commas stay as sibling nodes between
	 * the declarations' nodes.
	 */
	public final void window_decls() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST window_decls_AST = null;
		
		window_decl();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop43:
		do {
			if ((LA(1)==21)) {
				AST tmp44_AST = null;
				tmp44_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp44_AST);
				match(21);
				window_decl();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop43;
			}
			
		} while (true);
		}
		window_decls_AST = currentAST.root;
		returnAST = window_decls_AST;
	}

	/**
	 * Matches one numeric literal: DOUBLE (4), INTEGER (45) or LONG (46).
	 */
	public final void number() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST number_AST = null;
		
		switch ( LA(1)) {
		case 4:
		{
			AST tmp45_AST = null;
			tmp45_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp45_AST);
			match(4);
			number_AST = currentAST.root;
			break;
		}
		case 45:
		{
			AST tmp46_AST = null;
			tmp46_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp46_AST);
			match(45);
			number_AST = currentAST.root;
			break;
		}
		case 46:
		{
			AST tmp47_AST = null;
			tmp47_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp47_AST);
			match(46);
			number_AST = currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = number_AST;
	}

	/**
	 * Matches a single INTEGER literal.
	 */
	public final void int_value() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST int_value_AST = null;
		Token  integer = null;
		AST integer_AST = null;
		
		integer = LT(1);
		integer_AST = astFactory.create(integer);
		astFactory.addASTChild(currentAST, integer_AST);
		match(45);
		int_value_AST = currentAST.root;
		returnAST = int_value_AST;
	}

	/**
	 * Parses NAME [default VALUE] and, outside a trial, wraps it in PARAM_DEF (160): x default 5
	 * gives PARAM_DEF(x, default(5)).
	 */
	public final void param_def() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST param_def_AST = null;
		
		param_def_field();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 21:
		case 25:
		{
			break;
		}
		case 88:
		{
			param_def_defval();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			param_def_AST = currentAST.root;
			param_def_AST = astFactory.make( (new ASTArray(2)).add(astFactory.create(160,"PARAM_DEF")).add(param_def_AST));
			currentAST.root = param_def_AST;
			currentAST.child = param_def_AST!=null &&param_def_AST.getFirstChild()!=null ?
				param_def_AST.getFirstChild() : param_def_AST;
			currentAST.advanceChildToEnd();
		}
		param_def_AST = currentAST.root;
		returnAST = param_def_AST;
	}

	/**
	 * A one-element make returns the identifier node itself with its children cleared, so the
	 * result is the name alone.
	 */
	public final void param_def_field() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST param_def_field_AST = null;
		AST id_AST = null;
		
		identifier();
		id_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		if ( inputState.guessing==0 ) {
			param_def_field_AST = currentAST.root;
			param_def_field_AST = astFactory.make( (new ASTArray(1)).add(id_AST));
			currentAST.root = param_def_field_AST;
			currentAST.child = param_def_field_AST!=null &&param_def_field_AST.getFirstChild()!=null ?
				param_def_field_AST.getFirstChild() : param_def_field_AST;
			currentAST.advanceChildToEnd();
		}
		param_def_field_AST = currentAST.root;
		returnAST = param_def_field_AST;
	}

	/**
	 * default (88) becomes the root with the scalar value as its child.
	 */
	public final void param_def_defval() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST param_def_defval_AST = null;
		AST defvalAST = null;
		
		defvalAST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, defvalAST);
		match(88);
		scalar_parameter_value();
		astFactory.addASTChild(currentAST, returnAST);
		param_def_defval_AST = currentAST.root;
		returnAST = param_def_defval_AST;
	}

	/**
	 * Parameter values are literals only: DOUBLE, INTEGER, LONG, STRING_LITERAL, true or false.
	 * null and general expressions are not accepted.
	 */
	public final void scalar_parameter_value() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST scalar_parameter_value_AST = null;
		
		switch ( LA(1)) {
		case 4:
		{
			AST tmp126_AST = null;
			tmp126_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp126_AST);
			match(4);
			scalar_parameter_value_AST = (AST)currentAST.root;
			break;
		}
		case 45:
		{
			AST tmp127_AST = null;
			tmp127_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp127_AST);
			match(45);
			scalar_parameter_value_AST = (AST)currentAST.root;
			break;
		}
		case 46:
		{
			AST tmp128_AST = null;
			tmp128_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp128_AST);
			match(46);
			scalar_parameter_value_AST = (AST)currentAST.root;
			break;
		}
		case 47:
		{
			AST tmp129_AST = null;
			tmp129_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp129_AST);
			match(47);
			scalar_parameter_value_AST = (AST)currentAST.root;
			break;
		}
		case 48:
		{
			AST tmp130_AST = null;
			tmp130_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp130_AST);
			match(48);
			scalar_parameter_value_AST = (AST)currentAST.root;
			break;
		}
		case 49:
		{
			AST tmp131_AST = null;
			tmp131_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp131_AST);
			match(49);
			scalar_parameter_value_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = scalar_parameter_value_AST;
	}

	/**
	 * Parses (primary | secondary) key (EXPR, ...) [using TYPE]. The primary or secondary and key
	 * tokens are kept as nodes, the parentheses and commas are dropped, and the optional using
	 * clause becomes a using-rooted subtree. For primary key (a, b) the list is primary, key, a,
	 * b.
	 */
	public final void table_constraint() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST table_constraint_AST = null;
		
		{
		switch ( LA(1)) {
		case 124:
		{
			AST tmp150_AST = null;
			tmp150_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp150_AST);
			match(124);
			break;
		}
		case 125:
		{
			AST tmp151_AST = null;
			tmp151_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp151_AST);
			match(125);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		AST tmp152_AST = null;
		tmp152_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp152_AST);
		match(111);
		match(24);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop448:
		do {
			if ((LA(1)==21)) {
				match(21);
				unnamed_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop448;
			}
			
		} while (true);
		}
		match(25);
		{
		switch ( LA(1)) {
		case 144:
		{
			using_key_type();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 21:
		case 25:
		case 26:
		case 92:
		case 106:
		case 124:
		case 125:
		case 147:
		case 151:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		table_constraint_AST = (AST)currentAST.root;
		returnAST = table_constraint_AST;
	}

	/**
	 * A table entry starting with an IDENTIFIER is a column; one starting with primary or
	 * secondary is a table constraint.
	 */
	public final void table_definition_entry() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST table_definition_entry_AST = null;
		
		switch ( LA(1)) {
		case 18:
		{
			column_declaration();
			astFactory.addASTChild(currentAST, returnAST);
			table_definition_entry_AST = (AST)currentAST.root;
			break;
		}
		case 124:
		case 125:
		{
			table_constraint();
			astFactory.addASTChild(currentAST, returnAST);
			table_definition_entry_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = table_definition_entry_AST;
	}

	/**
	 * Declares a column: a field declaration followed by its column constraints.
	 */
	public final void column_declaration() throws RecognitionException, TokenStreamException, SSQLException {
		
		// The only constraints accepted after the type start with primary (124). Outside a trial,
		// the field and constraint nodes are wrapped in COLUMN (154), so a int primary key gives
		// COLUMN(a, int, primary(key)).
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST column_declaration_AST = null;
		
		field_declaration();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop423:
		do {
			if ((LA(1)==124)) {
				column_constraint();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop423;
			}
			
		} while (true);
		}
		if ( inputState.guessing==0 ) {
			column_declaration_AST = (AST)currentAST.root;
			column_declaration_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(154,"COLUMN")).add(column_declaration_AST));
			currentAST.root = column_declaration_AST;
			currentAST.child = column_declaration_AST!=null &&column_declaration_AST.getFirstChild()!=null ?
				column_declaration_AST.getFirstChild() : column_declaration_AST;
			currentAST.advanceChildToEnd();
		}
		column_declaration_AST = (AST)currentAST.root;
		returnAST = column_declaration_AST;
	}

	/**
	 * Parses primary key [using TYPE], with primary (124) as root and key and the optional using
	 * subtree as children.
	 */
	public final void column_constraint() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST column_constraint_AST = null;
		
		AST tmp153_AST = null;
		tmp153_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp153_AST);
		match(124);
		AST tmp154_AST = null;
		tmp154_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp154_AST);
		match(111);
		{
		switch ( LA(1)) {
		case 144:
		{
			using_key_type();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 21:
		case 25:
		case 124:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		column_constraint_AST = (AST)currentAST.root;
		returnAST = column_constraint_AST;
	}

	/**
	 * Parses using TYPE, with using (144) as root and the identifier as child.
	 */
	public final void using_key_type() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST using_key_type_AST = null;
		
		AST tmp155_AST = null;
		tmp155_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp155_AST);
		match(144);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		using_key_type_AST = (AST)currentAST.root;
		returnAST = using_key_type_AST;
	}

	/**
	 * A stream expression followed by any number of ARROW consumer steps. Each step lifts ARROW
	 * over everything before it, so S => select a => apply 'f' gives ARROW(ARROW(S, select(...)),
	 * apply(...)). An ARROW not followed by apply or select is left for the caller.
	 */
	public final void stream_expression() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST stream_expression_AST = null;
		
		basic_stream_expression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop536:
		do {
			if ((LA(1)==151) && (LA(2)==81||LA(2)==132)) {
				AST tmp156_AST = null;
				tmp156_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp156_AST);
				match(151);
				stream_consumer();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop536;
			}
			
		} while (true);
		}
		stream_expression_AST = (AST)currentAST.root;
		returnAST = stream_expression_AST;
	}

	/**
	 * Parses parallel [[NAME]] [COUNT [by EXPR]]. parallel (120) is the root; the optional
	 * bracketed-name subtree, INTEGER, by (84) node and expression are its children.
	 */
	public final void parallel_clause() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST parallel_clause_AST = null;
		
		AST tmp157_AST = null;
		tmp157_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp157_AST);
		match(120);
		{
		switch ( LA(1)) {
		case 42:
		{
			parallel_name();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 18:
		case 45:
		case 144:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 18:
		case 144:
		{
			parallel_clause_AST = (AST)currentAST.root;
			break;
		}
		case 45:
		{
			AST tmp158_AST = null;
			tmp158_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp158_AST);
			match(45);
			{
			switch ( LA(1)) {
			case 18:
			case 144:
			{
				parallel_clause_AST = (AST)currentAST.root;
				break;
			}
			case 84:
			{
				AST tmp159_AST = null;
				tmp159_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp159_AST);
				match(84);
				unnamed_expr();
				astFactory.addASTChild(currentAST, returnAST);
				parallel_clause_AST = (AST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		parallel_clause_AST = (AST)currentAST.root;
		returnAST = parallel_clause_AST;
	}

	/**
	 * Parses using NAME [COUNT] after apply: using is the root, with the identifier and an
	 * optional INTEGER as children.
	 */
	public final void apply_using_clause() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_using_clause_AST = null;
		
		AST tmp160_AST = null;
		tmp160_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp160_AST);
		match(144);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 18:
		{
			break;
		}
		case 45:
		{
			AST tmp161_AST = null;
			tmp161_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp161_AST);
			match(45);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		apply_using_clause_AST = (AST)currentAST.root;
		returnAST = apply_using_clause_AST;
	}

	/**
	 * Parses instances M as N [params], M as N [params], and so on. The instances word becomes an
	 * INSTANCES node, and the module references, as nodes, names, parameter subtrees and
	 * separating commas all follow as siblings.
	 */
	public final void instances_clause() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST instances_clause_AST = null;
		
		instances();
		astFactory.addASTChild(currentAST, returnAST);
		module_reference();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp162_AST = null;
		tmp162_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp162_AST);
		match(20);
		{
		switch ( LA(1)) {
		case 18:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 47:
		{
			AST tmp163_AST = null;
			tmp163_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp163_AST);
			match(47);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 21:
		case 26:
		case 92:
		case 96:
		case 106:
		{
			break;
		}
		case 24:
		{
			apply_parameters();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		_loop306:
		do {
			if ((LA(1)==21)) {
				AST tmp164_AST = null;
				tmp164_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp164_AST);
				match(21);
				module_reference();
				astFactory.addASTChild(currentAST, returnAST);
				AST tmp165_AST = null;
				tmp165_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp165_AST);
				match(20);
				{
				switch ( LA(1)) {
				case 18:
				{
					identifier();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case 47:
				{
					AST tmp166_AST = null;
					tmp166_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp166_AST);
					match(47);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				switch ( LA(1)) {
				case 21:
				case 26:
				case 92:
				case 96:
				case 106:
				{
					break;
				}
				case 24:
				{
					apply_parameters();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
			}
			else {
				break _loop306;
			}
			
		} while (true);
		}
		instances_clause_AST = (AST)currentAST.root;
		returnAST = instances_clause_AST;
	}

	/**
	 * Parses id STRING: id() checks the word and yields an ID node, followed by the STRING_LITERAL
	 * node.
	 */
	public final void extension_point_id_clause() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST extension_point_id_clause_AST = null;
		
		id();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp167_AST = null;
		tmp167_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp167_AST);
		match(47);
		extension_point_id_clause_AST = (AST)currentAST.root;
		returnAST = extension_point_id_clause_AST;
	}

	/**
	 * Parses the from bindings of apply module, with from (96) as root. A single IDENTIFIER
	 * followed by the semicolon, error or into is a plain source. Otherwise each binding is NAME
	 * EQ1 NAME [using NAME [on EXPR]], with bindings separated by commas kept as nodes. The second
	 * token tells the two forms apart.
	 */
	public final void apply_from_bindings() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_from_bindings_AST = null;
		
		AST tmp168_AST = null;
		tmp168_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp168_AST);
		match(96);
		{
		if ((LA(1)==18) && (LA(2)==26||LA(2)==92||LA(2)==106)) {
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
		}
		else if ((LA(1)==18) && (LA(2)==31)) {
			full_apply_from_binding();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop307:
			do {
				if ((LA(1)==21)) {
					AST tmp169_AST = null;
					tmp169_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp169_AST);
					match(21);
					full_apply_from_binding();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop307;
				}
				
			} while (true);
			}
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		apply_from_bindings_AST = (AST)currentAST.root;
		returnAST = apply_from_bindings_AST;
	}

	/**
	 * The into bindings mirror the from bindings: into is the root, followed by a single
	 * IDENTIFIER or by NAME EQ1 NAME pairs separated by commas kept as nodes.
	 */
	public final void apply_into_bindings() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_into_bindings_AST = null;
		
		AST tmp170_AST = null;
		tmp170_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp170_AST);
		match(106);
		{
		if ((LA(1)==18) && (LA(2)==26||LA(2)==92)) {
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
		}
		else if ((LA(1)==18) && (LA(2)==31)) {
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			AST tmp171_AST = null;
			tmp171_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp171_AST);
			match(31);
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop311:
			do {
				if ((LA(1)==21)) {
					AST tmp172_AST = null;
					tmp172_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp172_AST);
					match(21);
					identifier();
					astFactory.addASTChild(currentAST, returnAST);
					AST tmp173_AST = null;
					tmp173_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp173_AST);
					match(31);
					identifier();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop311;
				}
				
			} while (true);
			}
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		apply_into_bindings_AST = (AST)currentAST.root;
		returnAST = apply_into_bindings_AST;
	}

	/**
	 * Parses from NAME, NAME, ... for the java and jdbc apply forms; the commas stay as nodes.
	 */
	public final void apply_from_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_from_list_AST = null;
		
		AST tmp174_AST = null;
		tmp174_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp174_AST);
		match(96);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop315:
		do {
			if ((LA(1)==21)) {
				AST tmp175_AST = null;
				tmp175_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp175_AST);
				match(21);
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop315;
			}
			
		} while (true);
		}
		apply_from_list_AST = (AST)currentAST.root;
		returnAST = apply_from_list_AST;
	}

	/**
	 * Parses into NAME, NAME, ... for the java and jdbc apply forms; the commas stay as nodes.
	 */
	public final void apply_into_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_into_list_AST = null;
		
		AST tmp176_AST = null;
		tmp176_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp176_AST);
		match(106);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop319:
		do {
			if ((LA(1)==21)) {
				AST tmp177_AST = null;
				tmp177_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp177_AST);
				match(21);
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop319;
			}
			
		} while (true);
		}
		apply_into_list_AST = (AST)currentAST.root;
		returnAST = apply_into_list_AST;
	}

	/**
	 * Parses comma-separated target entries, commas dropped, and outside a trial wraps them in
	 * TARGET_LIST (159): select a, b as c gives TARGET_LIST(a, AS(b, c)).
	 */
	public final void target_list() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST target_list_AST = null;
		
		target_list_entry();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop428:
		do {
			if ((LA(1)==21)) {
				match(21);
				target_list_entry();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop428;
			}
			
		} while (true);
		}
		if ( inputState.guessing==0 ) {
			target_list_AST = (AST)currentAST.root;
			target_list_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(159,"TARGET_LIST")).add(target_list_AST));
			currentAST.root = target_list_AST;
			currentAST.child = target_list_AST!=null &&target_list_AST.getFirstChild()!=null ?
				target_list_AST.getFirstChild() : target_list_AST;
			currentAST.advanceChildToEnd();
		}
		target_list_AST = (AST)currentAST.root;
		returnAST = target_list_AST;
	}

	/**
	 * Requires the next word to be instances in any case, then consumes it and, outside a trial,
	 * returns a new INSTANCES (157) node in its place. The text check also runs while guessing, so
	 * it can fail a trial parse.
	 */
	public final void instances() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST instances_AST = null;
		
		AST inst_AST = null;
		
		if ( !(LT(1).getText().equalsIgnoreCase("instances")) )
		  throw new SemanticException("LT(1).getText().equalsIgnoreCase(\"instances\")");
		identifier();
		inst_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		if ( inputState.guessing==0 ) {
			instances_AST = (AST)currentAST.root;
			instances_AST = (AST)astFactory.create(157,"instances");
			currentAST.root = instances_AST;
			currentAST.child = instances_AST!=null &&instances_AST.getFirstChild()!=null ?
				instances_AST.getFirstChild() : instances_AST;
			currentAST.advanceChildToEnd();
		}
		instances_AST = (AST)currentAST.root;
		returnAST = instances_AST;
	}

	/**
	 * Like instances: requires the word id, consumes it, and returns a new ID (158) node in its
	 * place.
	 */
	public final void id() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST id_AST = null;
		
		AST id_tok_AST = null;
		
		if ( !(LT(1).getText().equalsIgnoreCase("id")) )
		  throw new SemanticException("LT(1).getText().equalsIgnoreCase(\"id\")");
		identifier();
		id_tok_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		if ( inputState.guessing==0 ) {
			id_AST = (AST)currentAST.root;
			id_AST = (AST)astFactory.create(158,"id");
			currentAST.root = id_AST;
			currentAST.child = id_AST!=null &&id_AST.getFirstChild()!=null ?
				id_AST.getFirstChild() : id_AST;
			currentAST.advanceChildToEnd();
		}
		id_AST = (AST)currentAST.root;
		returnAST = id_AST;
	}

	/**
	 * Parses [ NAME ] with LBRACKET (42) as root and the identifier as child; RBRACKET is dropped.
	 */
	public final void parallel_name() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST parallel_name_AST = null;
		
		AST tmp178_AST = null;
		tmp178_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp178_AST);
		match(42);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		match(43);
		parallel_name_AST = (AST)currentAST.root;
		returnAST = parallel_name_AST;
	}

	/**
	 * One binding: NAME EQ1 NAME, optionally followed by using NAME and then on EXPR, all as
	 * siblings, with the EQ1, using and on tokens kept.
	 */
	public final void full_apply_from_binding() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST full_apply_from_binding_AST = null;
		
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp180_AST = null;
		tmp180_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp180_AST);
		match(31);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 144:
		{
			AST tmp181_AST = null;
			tmp181_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp181_AST);
			match(144);
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 21:
			case 26:
			case 92:
			case 106:
			{
				break;
			}
			case 116:
			{
				AST tmp182_AST = null;
				tmp182_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp182_AST);
				match(116);
				unnamed_expr();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 21:
		case 26:
		case 92:
		case 106:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		full_apply_from_binding_AST = (AST)currentAST.root;
		returnAST = full_apply_from_binding_AST;
	}

	/**
	 * A parameter value is either a scalar literal or a schema, given as an IDENTIFIER reference
	 * or an inline definition.
	 */
	public final void parameter_value() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST parameter_value_AST = null;

		switch ( LA(1) ) {
		case 4:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		{
			scalar_parameter_value();
			astFactory.addASTChild(currentAST, returnAST);
			parameter_value_AST = currentAST.root;
			break;
		}
		case 18:
		case 24:
		case 59:
		{
			schema();
			astFactory.addASTChild(currentAST, returnAST);
			parameter_value_AST = currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = parameter_value_AST;
	}

	/**
	 * Parses KEY EQ1 VALUE, where the key is an IDENTIFIER, a STRING_LITERAL or the schema keyword
	 * (131). EQ1 (31) becomes the root over key and value.
	 */
	public final void apply_parameter() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_parameter_AST = null;
		
		switch ( LA(1) ) {
		case 18:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 47:
		{
			AST tmp22_AST = null;
			tmp22_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp22_AST);
			match(47);
			break;
		}
		case 131:
		{
			AST tmp23_AST = null;
			tmp23_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp23_AST);
			match(131);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		AST tmp24_AST = null;
		tmp24_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp24_AST);
		match(31);
		parameter_value();
		astFactory.addASTChild(currentAST, returnAST);
		apply_parameter_AST = currentAST.root;
		returnAST = apply_parameter_AST;
	}

	/**
	 * Parses where EXPR with where (145) as root and the expression as its child.
	 */
	public final void where_clause() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST where_clause_AST = null;
		AST where_AST = null;
		
		where_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, where_AST);
		match(145);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		where_clause_AST = currentAST.root;
		returnAST = where_clause_AST;
	}

	/**
	 * Parses a source with an optional alias, written with or without as, into SOURCE (165, text
	 * source) with children alias, AS and stream. Because make skips the null alias, an unaliased
	 * source starts with AS: S x gives SOURCE(x, AS, S), and S alone gives SOURCE(AS, S).
	 */
	public final void stream_or_subquery() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST stream_or_subquery_AST = null;
		AST strm_AST = null;
		AST streamAlias_AST = null;
		
		stream_or_subquery_no_alias();
		strm_AST = (AST)returnAST;
		{
		switch ( LA(1) ) {
		case 18:
		case 20:
		{
			{
			switch ( LA(1) ) {
			case 18:
			{
				break;
			}
			case 20:
			{
				match(20);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			identifier();
			streamAlias_AST = (AST)returnAST;
			break;
		}
		case 21:
		case 25:
		case 26:
		case 92:
		case 106:
		case 130:
		case 133:
		case 144:
		case 145:
		case 147:
		case 151:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			stream_or_subquery_AST = (AST)currentAST.root;
			stream_or_subquery_AST = (AST)astFactory.make( (new ASTArray(4)).add(astFactory.create(165,"source")).add(streamAlias_AST).add(astFactory.create(20,"AS")).add(strm_AST));
			currentAST.root = stream_or_subquery_AST;
			currentAST.child = stream_or_subquery_AST!=null &&stream_or_subquery_AST.getFirstChild()!=null ?
				stream_or_subquery_AST.getFirstChild() : stream_or_subquery_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = stream_or_subquery_AST;
	}

	/**
	 * A stream is either a single IDENTIFIER or a parenthesised stream expression. The parentheses
	 * are dropped, so a subquery arrives as its own tree.
	 */
	public final void stream_or_subquery_no_alias() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST stream_or_subquery_no_alias_AST = null;
		AST id_AST = null;
		
		switch ( LA(1) ) {
		case 18:
		{
			identifier();
			id_AST = (AST)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				stream_or_subquery_no_alias_AST = (AST)currentAST.root;
				stream_or_subquery_no_alias_AST = id_AST;
				currentAST.root = stream_or_subquery_no_alias_AST;
				currentAST.child = stream_or_subquery_no_alias_AST!=null &&stream_or_subquery_no_alias_AST.getFirstChild()!=null ?
					stream_or_subquery_no_alias_AST.getFirstChild() : stream_or_subquery_no_alias_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		case 24:
		{
			match(24);
			stream_expression();
			astFactory.addASTChild(currentAST, returnAST);
			match(25);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		stream_or_subquery_no_alias_AST = (AST)currentAST.root;
		returnAST = stream_or_subquery_no_alias_AST;
	}

	/**
	 * Left-associative union: each union (141) is lifted over the tree so far, so A union B union
	 * C gives union(union(A, B), C).
	 */
	public final void select_expression() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST select_expression_AST = null;
		
		union_stream();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop110:
		do {
			if ((LA(1)==141)) {
				AST tmp32_AST = null;
				tmp32_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp32_AST);
				match(141);
				union_stream();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop110;
			}
			
		} while (true);
		}
		select_expression_AST = currentAST.root;
		returnAST = select_expression_AST;
	}

	/**
	 * Parses merge S1, S2, ... using FIELD [group by ...]. merge is the root; the sources are
	 * children with the commas dropped, followed by the using node, the field name and the
	 * optional group subtree.
	 */
	public final void merge_expression() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST merge_expression_AST = null;
		AST merge_AST = null;
		
		merge_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, merge_AST);
		match(113);
		stream_or_subquery_no_alias();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop123:
		do {
			if ((LA(1)==21)) {
				match(21);
				stream_or_subquery_no_alias();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop123;
			}
			
		} while (true);
		}
		{
		AST tmp33_AST = null;
		tmp33_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp33_AST);
		match(144);
		}
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1) ) {
		case 25:
		case 26:
		case 92:
		case 106:
		case 147:
		case 151:
		{
			break;
		}
		case 98:
		{
			groupby_clause();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		merge_expression_AST = currentAST.root;
		returnAST = merge_expression_AST;
	}

	/**
	 * Parses lock LOCKSET on FIELDS from SOURCE. The parts are collected into locals and built as
	 * LOCK(lockset, source, fields...), so the tree order differs from the text and the source
	 * precedes the field expressions. The on and from keywords leave no nodes.
	 */
	public final void lock_expression() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST lock_expression_AST = null;
		Token  lock = null;
		AST lock_AST = null;
		AST lockset_AST = null;
		AST fields_AST = null;
		AST stream_AST = null;
		
		lock = LT(1);
		lock_AST = astFactory.create(lock);
		match(109);
		identifier();
		lockset_AST = (AST)returnAST;
		AST tmp34_AST = null;
		tmp34_AST = astFactory.create(LT(1));
		match(116);
		expression_list();
		fields_AST = (AST)returnAST;
		match(96);
		stream_or_subquery();
		stream_AST = (AST)returnAST;
		if ( inputState.guessing==0 ) {
			lock_expression_AST = (AST)currentAST.root;
			lock_expression_AST = (AST)astFactory.make( (new ASTArray(4)).add(lock_AST).add(lockset_AST).add(stream_AST).add(fields_AST));
			currentAST.root = lock_expression_AST;
			currentAST.child = lock_expression_AST!=null &&lock_expression_AST.getFirstChild()!=null ?
				lock_expression_AST.getFirstChild() : lock_expression_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = lock_expression_AST;
	}

	/**
	 * unlock has the same syntax and tree shape as lock, rooted at the unlock token.
	 */
	public final void unlock_expression() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unlock_expression_AST = null;
		Token  unlock = null;
		AST unlock_AST = null;
		AST lockset_AST = null;
		AST fields_AST = null;
		AST stream_AST = null;
		
		unlock = LT(1);
		unlock_AST = astFactory.create(unlock);
		match(142);
		identifier();
		lockset_AST = (AST)returnAST;
		AST tmp35_AST = null;
		tmp35_AST = astFactory.create(LT(1));
		match(116);
		expression_list();
		fields_AST = (AST)returnAST;
		match(96);
		stream_or_subquery();
		stream_AST = (AST)returnAST;
		if ( inputState.guessing==0 ) {
			unlock_expression_AST = (AST)currentAST.root;
			unlock_expression_AST = (AST)astFactory.make( (new ASTArray(4)).add(unlock_AST).add(lockset_AST).add(stream_AST).add(fields_AST));
			currentAST.root = unlock_expression_AST;
			currentAST.child = unlock_expression_AST!=null &&unlock_expression_AST.getFirstChild()!=null ?
				unlock_expression_AST.getFirstChild() : unlock_expression_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = unlock_expression_AST;
	}

	/**
	 * Parses vjoin TARGETS from LEFT, RIGHT where L between R1 MINUS LOW and R2 PLUS HIGH [and
	 * EXPR] [timeout PERIOD]. All punctuation is dropped, and make builds vjoin(left, right, L,
	 * R1, LOW, R2, HIGH, TARGET_LIST, and, EXPR, period). Null entries are skipped, so without the
	 * and clause the period follows the target list directly, and positions after TARGET_LIST
	 * vary.
	 */
	public final void vjoin_expression() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST vjoin_expression_AST = null;
		Token  vjoin = null;
		AST vjoin_AST = null;
		AST tl_AST = null;
		AST streaml_AST = null;
		AST streamr_AST = null;
		AST leftField_AST = null;
		AST rightField1_AST = null;
		AST lowInt_AST = null;
		AST rightField2_AST = null;
		AST highInt_AST = null;
		Token  vand = null;
		AST vand_AST = null;
		AST pred_AST = null;
		AST to_AST = null;
		
		vjoin = LT(1);
		vjoin_AST = astFactory.create(vjoin);
		match(150);
		target_list();
		tl_AST = (AST)returnAST;
		match(96);
		stream_or_subquery();
		streaml_AST = (AST)returnAST;
		match(21);
		stream_or_subquery();
		streamr_AST = (AST)returnAST;
		match(145);
		field_value();
		leftField_AST = (AST)returnAST;
		match(37);
		field_value();
		rightField1_AST = (AST)returnAST;
		match(39);
		number();
		lowInt_AST = (AST)returnAST;
		match(28);
		field_value();
		rightField2_AST = (AST)returnAST;
		match(38);
		number();
		highInt_AST = (AST)returnAST;
		{
		switch ( LA(1) ) {
		case 25:
		case 26:
		case 92:
		case 106:
		case 138:
		case 147:
		case 151:
		{
			break;
		}
		case 28:
		{
			vand = LT(1);
			vand_AST = astFactory.create(vand);
			match(28);
			unnamed_expr();
			pred_AST = (AST)returnAST;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1) ) {
		case 25:
		case 26:
		case 92:
		case 106:
		case 147:
		case 151:
		{
			break;
		}
		case 138:
		{
			match(138);
			time_period();
			to_AST = (AST)returnAST;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			vjoin_expression_AST = (AST)currentAST.root;
			vjoin_expression_AST = (AST)astFactory.make( (new ASTArray(12)).add(vjoin_AST).add(streaml_AST).add(streamr_AST).add(leftField_AST).add(rightField1_AST).add(lowInt_AST).add(rightField2_AST).add(highInt_AST).add(tl_AST).add(vand_AST).add(pred_AST).add(to_AST));
			currentAST.root = vjoin_expression_AST;
			currentAST.child = vjoin_expression_AST!=null &&vjoin_expression_AST.getFirstChild()!=null ?
				vjoin_expression_AST.getFirstChild() : vjoin_expression_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = vjoin_expression_AST;
	}

	/**
	 * Parses bsort SOURCE on EXPR size N [tuples] [group by ...]. bsort is the root with the
	 * source, expression and number as children; on and size are dropped, and tuples and the group
	 * subtree are kept when present.
	 */
	public final void bsort_expression() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST bsort_expression_AST = null;
		Token  bsort = null;
		AST bsort_AST = null;
		AST streamName_AST = null;
		AST size_AST = null;
		
		bsort = LT(1);
		bsort_AST = astFactory.create(bsort);
		astFactory.makeASTRoot(currentAST, bsort_AST);
		match(83);
		stream_or_subquery_no_alias();
		streamName_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		match(116);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		match(134);
		number();
		size_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1) ) {
		case 25:
		case 26:
		case 92:
		case 98:
		case 106:
		case 147:
		case 151:
		{
			break;
		}
		case 140:
		{
			AST tmp38_AST = null;
			tmp38_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp38_AST);
			match(140);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1) ) {
		case 25:
		case 26:
		case 92:
		case 106:
		case 147:
		case 151:
		{
			break;
		}
		case 98:
		{
			groupby_clause();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		bsort_expression_AST = currentAST.root;
		returnAST = bsort_expression_AST;
	}

	/**
	 * Parses gather [TARGETS] from S1, S2, ... using FIELD [group by ...] [timeout N on FIELD] and
	 * builds gather(timeout, from, targets, using, group). The timeout subtree comes first
	 * although it is written last, and absent parts leave no slot.
	 */
	public final void gather_expression() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST gather_expression_AST = null;
		Token  gather = null;
		AST gather_AST = null;
		AST target_AST = null;
		AST from_AST = null;
		AST using_AST = null;
		AST group_AST = null;
		AST timeout_AST = null;
		
		// The target list is optional: from (96) straight after gather skips it.
		gather = LT(1);
		gather_AST = astFactory.create(gather);
		match(97);
		{
		switch ( LA(1) ) {
		case 4:
		case 17:
		case 18:
		case 22:
		case 24:
		case 39:
		case 42:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case 58:
		case 87:
		case 94:
		case 129:
		case 133:
		{
			target_list();
			target_AST = (AST)returnAST;
			break;
		}
		case 96:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		gather_from_clause();
		from_AST = (AST)returnAST;
		gather_using_clause();
		using_AST = (AST)returnAST;
		{
		switch ( LA(1) ) {
		case 25:
		case 26:
		case 92:
		case 106:
		case 138:
		case 147:
		case 151:
		{
			break;
		}
		case 98:
		{
			groupby_clause();
			group_AST = (AST)returnAST;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1) ) {
		case 25:
		case 26:
		case 92:
		case 106:
		case 147:
		case 151:
		{
			break;
		}
		case 138:
		{
			timeout_on_field_clause();
			timeout_AST = (AST)returnAST;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			gather_expression_AST = (AST)currentAST.root;
			gather_expression_AST = (AST)astFactory.make( (new ASTArray(6)).add(gather_AST).add(timeout_AST).add(from_AST).add(target_AST).add(using_AST).add(group_AST));
			currentAST.root = gather_expression_AST;
			currentAST.child = gather_expression_AST!=null &&gather_expression_AST.getFirstChild()!=null ?
				gather_expression_AST.getFirstChild() : gather_expression_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = gather_expression_AST;
	}

	/**
	 * Parses group by EXPRS: group (98) is the root, by is dropped, and the expressions with
	 * optional aliases are its children.
	 */
	public final void groupby_clause() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST groupby_clause_AST = null;
		AST groupby_AST = null;
		
		groupby_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, groupby_AST);
		match(98);
		match(84);
		expr_list();
		astFactory.addASTChild(currentAST, returnAST);
		groupby_clause_AST = currentAST.root;
		returnAST = groupby_clause_AST;
	}

	/**
	 * A union operand is either a stream name or a select core.
	 */
	public final void union_stream() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST union_stream_AST = null;
		
		switch ( LA(1) ) {
		case 18:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 132:
		{
			select_coreexpression();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		union_stream_AST = currentAST.root;
		returnAST = union_stream_AST;
	}

	/**
	 * Comma-separated expressions, each with optional as aliases; the commas are dropped and the
	 * results are siblings.
	 */
	public final void expression_list() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expression_list_AST = null;
		
		as_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop190:
		do {
			if ((LA(1)==21)) {
				match(21);
				as_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop190;
			}
			
		} while (true);
		}
		expression_list_AST = (AST)currentAST.root;
		returnAST = expression_list_AST;
	}

	/**
	 * Parses from S1, S2, ... for gather. At least two sources are required, because the loop must
	 * take one comma-separated repeat before it may stop: gather from A using f fails at using.
	 */
	public final void gather_from_clause() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST gather_from_clause_AST = null;
		AST from_AST = null;
		
		from_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, from_AST);
		match(96);
		stream_or_subquery();
		astFactory.addASTChild(currentAST, returnAST);
		{
		int _cnt125=0;
		_loop125:
		do {
			if ((LA(1)==21)) {
				match(21);
				stream_or_subquery();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				if ( _cnt125>=1 ) { break _loop125; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt125++;
		} while (true);
		}
		gather_from_clause_AST = currentAST.root;
		returnAST = gather_from_clause_AST;
	}

	/**
	 * Parses using FIELD with using (144) as root.
	 */
	public final void gather_using_clause() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST gather_using_clause_AST = null;
		AST field_AST = null;
		AST using_AST = null;
		
		using_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, using_AST);
		match(144);
		identifier();
		field_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		gather_using_clause_AST = currentAST.root;
		returnAST = gather_using_clause_AST;
	}

	/**
	 * Parses timeout N on FIELD: timeout (138) is the root, with the number, the on node and the
	 * field name as children.
	 */
	public final void timeout_on_field_clause() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST timeout_on_field_clause_AST = null;
		AST field_AST = null;
		AST timeout_AST = null;
		
		timeout_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, timeout_AST);
		match(138);
		number();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp47_AST = null;
		tmp47_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp47_AST);
		match(116);
		identifier();
		field_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		timeout_on_field_clause_AST = currentAST.root;
		returnAST = timeout_on_field_clause_AST;
	}

	/**
	 * Parses timeout PERIOD: timeout is the root with the number as its child.
	 */
	public final void timeout_clause() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST timeout_clause_AST = null;
		AST timeout_AST = null;
		
		timeout_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, timeout_AST);
		match(138);
		time_period();
		astFactory.addASTChild(currentAST, returnAST);
		timeout_clause_AST = currentAST.root;
		returnAST = timeout_clause_AST;
	}

	/**
	 * Matches an IDENTIFIER and then requires its text to be seconds in any case, throwing
	 * SemanticException otherwise; the node is built before the check.
	 */
	public final void seconds() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST seconds_AST = null;
		Token  id = null;
		AST id_AST = null;
		
		id = LT(1);
		id_AST = astFactory.create(id);
		astFactory.addASTChild(currentAST, id_AST);
		match(18);
		if (!( id.getText().equalsIgnoreCase("seconds") ))
		  throw new SemanticException("id.getText().equalsIgnoreCase(\"seconds\")");
		seconds_AST = (AST)currentAST.root;
		returnAST = seconds_AST;
	}

	/**
	 * Entry rule for a standalone pattern. End of input is matched but gets no node.
	 */
	public final void just_pattern_template() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST just_pattern_template_AST = null;
		
		pattern_template();
		astFactory.addASTChild(currentAST, returnAST);
		match(Token.EOF_TYPE);
		just_pattern_template_AST = (AST)currentAST.root;
		returnAST = just_pattern_template_AST;
	}

	public final void pattern_template() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pattern_template_AST = null;
		
		pattern_template_then();
		astFactory.addASTChild(currentAST, returnAST);
		pattern_template_AST = (AST)currentAST.root;
		returnAST = pattern_template_AST;
	}

	/**
	 * Parses pattern TEMPLATE within N, then either an IDENTIFIER or on FIELD. pattern (123) is
	 * the root; the template, within node, number and remaining nodes are its children. For
	 * pattern A 52 B within 10 t the children are 52(A, B), within, 10, t.
	 */
	public final void pattern_clause() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pattern_clause_AST = null;
		AST  field_AST = null;
		AST patternTok_AST = null;
		
		patternTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, patternTok_AST);
		match(123);
		pattern_template();
		astFactory.addASTChild(currentAST, returnAST);
		{
		AST tmp13_AST = null;
		tmp13_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp13_AST);
		match(148);
		}
		number();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 18:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 116:
		{
			{
			AST tmp14_AST = null;
			tmp14_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp14_AST);
			match(116);
			}
			identifier();
			field_AST = returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		pattern_clause_AST = currentAST.root;
		returnAST = pattern_clause_AST;
	}

	/**
	 * Lowest pattern level, token 52, left-associative: A 52 B 52 C gives 52(52(A, B), C). Below
	 * it, or, and and not bind progressively tighter.
	 */
	public final void pattern_template_then() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pattern_template_then_AST = null;
		
		pattern_template_or();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop470:
		do {
			if ((LA(1)==52)) {
				AST tmp15_AST = null;
				tmp15_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp15_AST);
				match(52);
				pattern_template_or();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop470;
			}
			
		} while (true);
		}
		pattern_template_then_AST = currentAST.root;
		returnAST = pattern_template_then_AST;
	}

	/**
	 * or (27) level of the pattern grammar, left-associative.
	 */
	public final void pattern_template_or() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pattern_template_or_AST = null;
		
		pattern_template_and();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop472:
		do {
			if ((LA(1)==27)) {
				AST tmp16_AST = null;
				tmp16_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp16_AST);
				match(27);
				pattern_template_and();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop472;
			}
			
		} while (true);
		}
		pattern_template_or_AST = currentAST.root;
		returnAST = pattern_template_or_AST;
	}

	/**
	 * and (28) level, left-associative: A and B or C parses as or(and(A, B), C).
	 */
	public final void pattern_template_and() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pattern_template_and_AST = null;
		
		pattern_template_not();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop474:
		do {
			if ((LA(1)==28)) {
				AST tmp17_AST = null;
				tmp17_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp17_AST);
				match(28);
				pattern_template_not();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop474;
			}
			
		} while (true);
		}
		pattern_template_and_AST = currentAST.root;
		returnAST = pattern_template_and_AST;
	}

	/**
	 * not (44) is a prefix root over a single stream term; its operand is a stream term, so a not
	 * cannot directly follow another not.
	 */
	public final void pattern_template_not() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pattern_template_not_AST = null;
		
		switch ( LA(1)) {
		case 18:
		case 24:
		{
			pattern_template_stream();
			astFactory.addASTChild(currentAST, returnAST);
			pattern_template_not_AST = currentAST.root;
			break;
		}
		case 44:
		{
			AST tmp18_AST = null;
			tmp18_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp18_AST);
			match(44);
			pattern_template_stream();
			astFactory.addASTChild(currentAST, returnAST);
			pattern_template_not_AST = currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = pattern_template_not_AST;
	}

	/**
	 * A pattern term: NAME [as ALIAS] with as lifted as root over the name, or a parenthesised
	 * template with the parentheses dropped. The follow set holds within, the pattern operators,
	 * RPAREN and EOF.
	 */
	public final void pattern_template_stream() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pattern_template_stream_AST = null;
		
		switch ( LA(1)) {
		case 18:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 20:
			{
				{
				AST tmp19_AST = null;
				tmp19_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp19_AST);
				match(20);
				}
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 148:
			case 52:
			case 28:
			case 27:
			case 25:
			case 1:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			pattern_template_stream_AST = currentAST.root;
			break;
		}
		case 24:
		{
			match(24);
			pattern_template();
			astFactory.addASTChild(currentAST, returnAST);
			match(25);
			pattern_template_stream_AST = currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = pattern_template_stream_AST;
	}

	/**
	 * Parses foreach EXPR as NAME: foreach is the root, followed by the expression, the as node
	 * and the name.
	 */
	public final void foreach_clause() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST foreach_clause_AST = null;
		AST foreachTok_AST = null;
		
		foreachTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, foreachTok_AST);
		match(95);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp20_AST = null;
		tmp20_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp20_AST);
		match(20);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		foreach_clause_AST = currentAST.root;
		returnAST = foreach_clause_AST;
	}

	/**
	 * Parses having EXPR with having (99) as root.
	 */
	public final void having_clause() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST having_clause_AST = null;
		AST havingTok_AST = null;
		
		havingTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, havingTok_AST);
		match(99);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		having_clause_AST = currentAST.root;
		returnAST = having_clause_AST;
	}

	/**
	 * Parses order by FIELDS: order (117) is the root and by is dropped.
	 */
	public final void order_by_clause() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST order_by_clause_AST = null;
		AST orderTok_AST = null;
		
		orderTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, orderTok_AST);
		match(117);
		match(84);
		order_by_field_list();
		astFactory.addASTChild(currentAST, returnAST);
		order_by_clause_AST = currentAST.root;
		returnAST = order_by_clause_AST;
	}

	/**
	 * Parses limit EXPR with limit (108) as root.
	 */
	public final void limit_clause() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST limit_clause_AST = null;
		AST limitTok_AST = null;
		
		limitTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, limitTok_AST);
		match(108);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		limit_clause_AST = currentAST.root;
		returnAST = limit_clause_AST;
	}

	/**
	 * Parses one select target: an expression with optional aliases; declare, replace or set
	 * followed by an aliased expression; or except followed by a qualified name. The keyword node
	 * precedes the expression as a sibling within TARGET_LIST.
	 */
	public final void target_list_entry() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST target_list_entry_AST = null;
		
		switch ( LA(1)) {
		case 4:
		case 17:
		case 18:
		case 22:
		case 24:
		case 39:
		case 42:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case 58:
		{
			as_expr();
			astFactory.addASTChild(currentAST, returnAST);
			target_list_entry_AST = currentAST.root;
			break;
		}
		case 87:
		{
			{
			AST tmp21_AST = null;
			tmp21_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp21_AST);
			match(87);
			}
			as_expr();
			astFactory.addASTChild(currentAST, returnAST);
			target_list_entry_AST = currentAST.root;
			break;
		}
		case 94:
		{
			{
			AST tmp22_AST = null;
			tmp22_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp22_AST);
			match(94);
			}
			qualified_name();
			astFactory.addASTChild(currentAST, returnAST);
			target_list_entry_AST = currentAST.root;
			break;
		}
		case 129:
		{
			{
			AST tmp23_AST = null;
			tmp23_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp23_AST);
			match(129);
			}
			as_expr();
			astFactory.addASTChild(currentAST, returnAST);
			target_list_entry_AST = currentAST.root;
			break;
		}
		case 133:
		{
			{
			AST tmp24_AST = null;
			tmp24_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp24_AST);
			match(133);
			}
			as_expr();
			astFactory.addASTChild(currentAST, returnAST);
			target_list_entry_AST = currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = target_list_entry_AST;
	}

	/**
	 * Parses a dotted name right-recursively, dropping the dots: a.b.c gives QUALIFIER(a,
	 * QUALIFIER(b, c)) with QUALIFIER (13). A name with no dot after it goes to base_name, which
	 * also allows star patterns.
	 */
	public final void qualified_name() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST qualified_name_AST = null;
		
		if ((LA(1)==18) && (LA(2)==19)) {
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			match(19);
			qualified_name();
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				qualified_name_AST = currentAST.root;
				qualified_name_AST = astFactory.make( (new ASTArray(2)).add(astFactory.create(13, "QUALIFIER")).add(qualified_name_AST));
				currentAST.root = qualified_name_AST;
				currentAST.child = qualified_name_AST!=null &&qualified_name_AST.getFirstChild()!=null ?
					qualified_name_AST.getFirstChild() : qualified_name_AST;
				currentAST.advanceChildToEnd();
			}
			qualified_name_AST = currentAST.root;
		}
		else if ((LA(1)==17||LA(1)==18) && (_tokenSet_11.member(LA(2)))) {
			base_name();
			astFactory.addASTChild(currentAST, returnAST);
			qualified_name_AST = currentAST.root;
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		returnAST = qualified_name_AST;
	}

	/**
	 * Same shape as expression_list: aliased expressions with the commas dropped.
	 */
	public final void expr_list() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expr_list_AST = null;
		
		as_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop628:
		do {
			if ((LA(1)==21)) {
				match(21);
				as_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop628;
			}
			
		} while (true);
		}
		expr_list_AST = currentAST.root;
		returnAST = expr_list_AST;
	}

	/**
	 * Comma-separated order fields, with the commas dropped.
	 */
	public final void order_by_field_list() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST order_by_field_list_AST = null;
		
		order_by_field();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop683:
		do {
			if ((LA(1)==21)) {
				match(21);
				order_by_field();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop683;
			}
			
		} while (true);
		}
		order_by_field_list_AST = currentAST.root;
		returnAST = order_by_field_list_AST;
	}

	/**
	 * Parses NAME[.NAME] [asc | desc], dropping the dot. Outside a trial, the nodes after the
	 * first name are moved beneath it: t.x desc becomes t(x, desc), and x asc becomes x(asc).
	 */
	public final void order_by_field() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST order_by_field_AST = null;
		AST id_AST = null;
		AST id2_AST = null;
		Token  ascToken = null;
		AST ascToken_AST = null;
		Token  descToken = null;
		AST descToken_AST = null;
		
		identifier();
		id_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 19:
		{
			match(19);
			identifier();
			id2_AST = returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 21:
		case 25:
		case 26:
		case 82:
		case 90:
		case 92:
		case 106:
		case 108:
		case 116:
		case 130:
		case 141:
		case 147:
		case 151:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 21:
		case 25:
		case 26:
		case 92:
		case 106:
		case 108:
		case 116:
		case 130:
		case 141:
		case 147:
		case 151:
		{
			break;
		}
		case 82:
		{
			ascToken = LT(1);
			ascToken_AST = astFactory.create(ascToken);
			astFactory.addASTChild(currentAST, ascToken_AST);
			match(82);
			break;
		}
		case 90:
		{
			descToken = LT(1);
			descToken_AST = astFactory.create(descToken);
			astFactory.addASTChild(currentAST, descToken_AST);
			match(90);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			// hang the nodes that follow the field name beneath it
			id_AST.setFirstChild(id_AST.getNextSibling());
			id_AST.setNextSibling(null);
		}
		order_by_field_AST = currentAST.root;
		returnAST = order_by_field_AST;
	}

	/**
	 * Dispatches on insert, delete, replace, update or truncate.
	 */
	public final void basic_table_modify_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST basic_table_modify_statement_AST = null;
		
		switch ( LA(1)) {
		case 105:
		{
			insert_statement();
			astFactory.addASTChild(currentAST, returnAST);
			basic_table_modify_statement_AST = currentAST.root;
			break;
		}
		case 89:
		{
			delete_statement();
			astFactory.addASTChild(currentAST, returnAST);
			basic_table_modify_statement_AST = currentAST.root;
			break;
		}
		case 129:
		{
			replace_statement();
			astFactory.addASTChild(currentAST, returnAST);
			basic_table_modify_statement_AST = currentAST.root;
			break;
		}
		case 143:
		{
			update_statement();
			astFactory.addASTChild(currentAST, returnAST);
			basic_table_modify_statement_AST = currentAST.root;
			break;
		}
		case 139:
		{
			truncate_statement();
			astFactory.addASTChild(currentAST, returnAST);
			basic_table_modify_statement_AST = currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = basic_table_modify_statement_AST;
	}

	/**
	 * Parses insert into TABLE [(COLUMNS)] SELECT [on duplicate key update ...]. insert is the
	 * root and into is dropped; the table, column list, select tree and duplicate-key subtree are
	 * its children.
	 */
	public final void insert_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST insert_statement_AST = null;
		AST table_AST = null;
		AST insertTok_AST = null;
		
		insertTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, insertTok_AST);
		match(105);
		match(106);
		identifier();
		table_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 24:
		{
			column_list();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 132:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		select_coreexpression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 26:
		case 92:
		case 130:
		{
			break;
		}
		case 116:
		{
			duplicate_key_clause();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		insert_statement_AST = currentAST.root;
		returnAST = insert_statement_AST;
	}

	/**
	 * Parses delete from TABLE using SOURCE where EXPR [order by ...] [limit ...]. where is
	 * mandatory here; delete is the root, from is dropped and using is kept as a node.
	 */
	public final void delete_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST delete_statement_AST = null;
		AST table_AST = null;
		AST deleteTok_AST = null;
		
		deleteTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, deleteTok_AST);
		match(89);
		match(96);
		identifier();
		table_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp41_AST = null;
		tmp41_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp41_AST);
		match(144);
		stream_or_subquery();
		astFactory.addASTChild(currentAST, returnAST);
		where_clause();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 26:
		case 92:
		case 108:
		case 130:
		{
			break;
		}
		case 117:
		{
			order_by_clause();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 26:
		case 92:
		case 130:
		{
			break;
		}
		case 108:
		{
			limit_clause();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		delete_statement_AST = currentAST.root;
		returnAST = delete_statement_AST;
	}

	/**
	 * Parses replace into TABLE [(COLUMNS)] SELECT, shaped like insert but without the
	 * duplicate-key clause.
	 */
	public final void replace_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST replace_statement_AST = null;
		AST replaceTok_AST = null;
		
		replaceTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, replaceTok_AST);
		match(129);
		match(106);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 24:
		{
			column_list();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 132:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		select_coreexpression();
		astFactory.addASTChild(currentAST, returnAST);
		replace_statement_AST = currentAST.root;
		returnAST = replace_statement_AST;
	}

	/**
	 * Parses update TABLE using SOURCE set ASSIGNMENTS where EXPR; both set and where are
	 * required.
	 */
	public final void update_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST update_statement_AST = null;
		AST table_AST = null;
		AST updateTok_AST = null;
		
		updateTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, updateTok_AST);
		match(143);
		identifier();
		table_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp47_AST = null;
		tmp47_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp47_AST);
		match(144);
		stream_or_subquery();
		astFactory.addASTChild(currentAST, returnAST);
		update_list();
		astFactory.addASTChild(currentAST, returnAST);
		where_clause();
		astFactory.addASTChild(currentAST, returnAST);
		update_statement_AST = currentAST.root;
		returnAST = update_statement_AST;
	}

	/**
	 * Parses truncate TABLE using SOURCE with truncate as root.
	 */
	public final void truncate_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST truncate_statement_AST = null;
		AST table_AST = null;
		AST truncateTok_AST = null;
		
		truncateTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, truncateTok_AST);
		match(139);
		identifier();
		table_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp50_AST = null;
		tmp50_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp50_AST);
		match(144);
		stream_or_subquery();
		astFactory.addASTChild(currentAST, returnAST);
		truncate_statement_AST = currentAST.root;
		returnAST = truncate_statement_AST;
	}

	/**
	 * Parses ( NAMES ) and, outside a trial, wraps the names in COLUMN_LIST (155); the parentheses
	 * and commas are dropped.
	 */
	public final void column_list() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST column_list_AST = null;
		
		match(24);
		field_list();
		astFactory.addASTChild(currentAST, returnAST);
		match(25);
		if ( inputState.guessing==0 ) {
			column_list_AST = currentAST.root;
			column_list_AST = astFactory.make( (new ASTArray(2)).add(astFactory.create(155, "COLUMN_LIST")).add(column_list_AST));
			currentAST.root = column_list_AST;
			currentAST.child = column_list_AST!=null &&column_list_AST.getFirstChild()!=null ?
				column_list_AST.getFirstChild() : column_list_AST;
			currentAST.advanceChildToEnd();
		}
		column_list_AST = currentAST.root;
		returnAST = column_list_AST;
	}

	/** Insert-only statement syntax non-terminals */
	public final void duplicate_key_clause() throws RecognitionException, TokenStreamException, SSQLException {

		// Only duplicate (91) gets a node and becomes the root; on, key and update are matched and
		// dropped. With one assignment the tree is duplicate(EQ1(a, expr)), and further
		// assignments follow as children.
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST duplicate_key_clause_AST = null;
		
		match(116);
		AST tmp53_AST = null;
		tmp53_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp53_AST);
		match(91);
		match(111);
		match(143);
		update_list_entry();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop776:
		do {
			if ((LA(1)==21)) {
				match(21);
				update_list_entry();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop776;
			}
			
		} while (true);
		}
		duplicate_key_clause_AST = currentAST.root;
		returnAST = duplicate_key_clause_AST;
	}

	/**
	 * Parses NAME EQ1 EXPR: EQ1 (31) is lifted over the name, with the aliased expression as its
	 * second child.
	 */
	public final void update_list_entry() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST update_list_entry_AST = null;
		
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp462_AST = null;
		tmp462_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp462_AST);
		match(31);
		as_expr();
		astFactory.addASTChild(currentAST, returnAST);
		update_list_entry_AST = currentAST.root;
		returnAST = update_list_entry_AST;
	}

	/**
	 * Parses set A EQ1 X, B EQ1 Y: set (133) is the root over the assignments, with the commas
	 * dropped.
	 */
	public final void update_list() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST update_list_AST = null;
		AST tmp463_AST = null;
		tmp463_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp463_AST);
		match(133);
		update_list_entry();
		astFactory.addASTChild(currentAST, returnAST);
		while (LA(1) == 21) {
			match(21);
			update_list_entry();
			astFactory.addASTChild(currentAST, returnAST);
		}
		update_list_AST = currentAST.root;
		returnAST = update_list_AST;
	}

	/**
	 * Entry rule for a standalone expression: an aliased expression, then an EOF node appended as
	 * a sibling.
	 */
	public final void expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expr_AST = null;
		
		as_expr();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp465_AST = null;
		tmp465_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp465_AST);
		match(1);
		expr_AST = currentAST.root;
		returnAST = expr_AST;
	}

	/**
	 * Lowest expression level, or (27), left-associative: a or b or c gives or(or(a, b), c). An or
	 * is consumed only when the following token is in _tokenSet_12; otherwise it is left for the
	 * caller.
	 */
	public final void logical_or_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logical_or_expr_AST = null;
		
		logical_and_expr();
		astFactory.addASTChild(currentAST, returnAST);
		while (LA(1) == 27 && _tokenSet_12.member(LA(2))) {
			AST tmp466_AST = null;
			tmp466_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp466_AST);
			match(27);
			logical_and_expr();
			astFactory.addASTChild(currentAST, returnAST);
		}
		logical_or_expr_AST = currentAST.root;
		returnAST = logical_or_expr_AST;
	}

	/** Chooses between a star name, a prefixed star name and a plain identifier
	 *  by syntactic predicates.
	 */
	public final void base_name() throws RecognitionException, TokenStreamException {
		
		// The first predicate matches a lone TIMES followed by an optional SUFFIX name. The second
		// requires a NAME immediately followed by TIMES for a PREFIX pattern. The third accepts a
		// plain identifier only when the second token is in _tokenSet_13. So *x gives STAR,
		// SUFFIX; x* gives PREFIX, STAR; and x gives the identifier.
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST base_name_AST = null;
		
		boolean synPredMatched440 = false;
		if (LA(1) == 17) {
			int _m440 = mark();
			synPredMatched440 = true;
			inputState.guessing++;
			try {
				match(17);
			}
			catch (RecognitionException pe) {
				synPredMatched440 = false;
			}
			rewind(_m440);
			inputState.guessing--;
		}
		if (synPredMatched440) {
			star();
			astFactory.addASTChild(currentAST, returnAST);
			switch ( LA(1)) {
			case 1:
			case 20:
			case 21:
			case 25:
			case 26:
			case 43:
			case 92:
			case 96:
			case 99:
			case 106:
			case 108:
			case 115:
			case 116:
			case 117:
			case 130:
			case 138:
			case 141:
			case 145:
			case 147:
			case 151:
				break;
			case 18:
				suffix();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			default:
				throw new NoViableAltException(LT(1), getFilename());
			}
			base_name_AST = currentAST.root;
		}
		else {
			boolean synPredMatched443 = false;
			if (LA(1) == 18 && LA(2) == 17) {
				int _m443 = mark();
				synPredMatched443 = true;
				inputState.guessing++;
				try {
					match(18);
					match(17);
				}
				catch (RecognitionException pe) {
					synPredMatched443 = false;
				}
				rewind(_m443);
				inputState.guessing--;
			}
			if (synPredMatched443) {
				prefix();
				astFactory.addASTChild(currentAST, returnAST);
				star();
				astFactory.addASTChild(currentAST, returnAST);
				switch ( LA(1)) {
				case 1:
				case 20:
				case 21:
				case 25:
				case 26:
				case 43:
				case 92:
				case 96:
				case 99:
				case 106:
				case 108:
				case 115:
				case 116:
				case 117:
				case 130:
				case 138:
				case 141:
				case 145:
				case 147:
				case 151:
					break;
				case 18:
					suffix();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				default:
					throw new NoViableAltException(LT(1), getFilename());
				}
				base_name_AST = currentAST.root;
			}
			else {
				boolean synPredMatched446 = false;
				if (LA(1) == 18 && _tokenSet_13.member(LA(2))) {
					int _m446 = mark();
					synPredMatched446 = true;
					inputState.guessing++;
					try {
						match(18);
					}
					catch (RecognitionException pe) {
						synPredMatched446 = false;
					}
					rewind(_m446);
					inputState.guessing--;
				}
				if (!synPredMatched446) {
					throw new NoViableAltException(LT(1), getFilename());
				}
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
				base_name_AST = currentAST.root;
			}
		}
		returnAST = base_name_AST;
	}

	/**
	 * Same grammar as as_expr: an expression followed by any number of as aliases.
	 */
	public final void optional_as_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST optional_as_expr_AST = null;
		
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		while (LA(1) == 20) {
			AST tmp467_AST = null;
			tmp467_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp467_AST);
			match(20);
			qualified_name();
			astFactory.addASTChild(currentAST, returnAST);
		}
		optional_as_expr_AST = currentAST.root;
		returnAST = optional_as_expr_AST;
	}

	/**
	 * Parses AT define ( EXPR, ... ); every token, including AT, define, the parentheses and the
	 * commas, is kept as a sibling node.
	 */
	public final void def_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST def_expr_AST = null;
		AST tmp468_AST = null;
		tmp468_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp468_AST);
		match(22);
		AST tmp469_AST = null;
		tmp469_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp469_AST);
		match(23);
		AST tmp470_AST = null;
		tmp470_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp470_AST);
		match(24);
		as_expr();
		astFactory.addASTChild(currentAST, returnAST);
		while (LA(1) == 21) {
			AST tmp471_AST = null;
			tmp471_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp471_AST);
			match(21);
			as_expr();
			astFactory.addASTChild(currentAST, returnAST);
		}
		AST tmp472_AST = null;
		tmp472_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp472_AST);
		match(25);
		def_expr_AST = currentAST.root;
		returnAST = def_expr_AST;
	}

	/** One or more unnamed or definition expressions, each followed by any
	 *  number of separator tokens.
	 */
	public final void body_expr() throws RecognitionException, TokenStreamException {
		
		// Each pass takes an unnamed_expr when the second token is in _tokenSet_14; otherwise it
		// requires AT define and calls def_expr. Semicolons after an item are kept as nodes. The
		// loop runs while the first token is in _tokenSet_12, and zero items raises
		// NoViableAltException, so an empty body has to be excluded by the caller, as
		// function_creation does.
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST body_expr_AST = null;
		
		int _cnt463 = 0;
		while (_tokenSet_12.member(LA(1))) {
			if (_tokenSet_12.member(LA(1)) && _tokenSet_14.member(LA(2))) {
				unnamed_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				if (LA(1) != 22 || LA(2) != 23) {
					throw new NoViableAltException(LT(1), getFilename());
				}
				def_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			while (LA(1) == 26) {
				AST tmp473_AST = null;
				tmp473_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp473_AST);
				match(26);
			}
			_cnt463++;
		}
		if (_cnt463 >= 1) {
			body_expr_AST = currentAST.root;
			returnAST = body_expr_AST;
			return;
		}
		throw new NoViableAltException(LT(1), getFilename());
	}

	/**
	 * and (28) level, left-associative, with the same second-token condition as or.
	 */
	public final void logical_and_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logical_and_expr_AST = null;
		
		general_infix_identifier();
		astFactory.addASTChild(currentAST, returnAST);
		while (LA(1) == 28 && _tokenSet_12.member(LA(2))) {
			AST tmp474_AST = null;
			tmp474_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp474_AST);
			match(28);
			general_infix_identifier();
			astFactory.addASTChild(currentAST, returnAST);
		}
		logical_and_expr_AST = currentAST.root;
		returnAST = logical_and_expr_AST;
	}

	/** An identifier usable as an infix operator becomes the root of the
	 *  expression with token type 14.
	 */
	public final void general_infix_identifier() throws RecognitionException, TokenStreamException {
		
		// An IDENTIFIER between operands becomes an infix operator only if
		// SSQLUtil.fairGameForInfix accepts its text and the next token is in _tokenSet_12;
		// otherwise the name is left for the caller. The operator node is lifted over the left
		// operand, so a op b op c gives op(op(a, b), c).
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST general_infix_identifier_AST = null;
		Token id = null;
		AST id_AST = null;
		
		not_equal_expr();
		astFactory.addASTChild(currentAST, returnAST);
		while (LA(1) == 18 && _tokenSet_12.member(LA(2)) && SSQLUtil.fairGameForInfix(LT(1).getText())) {
			id = LT(1);
			id_AST = astFactory.create(id);
			astFactory.makeASTRoot(currentAST, id_AST);
			match(18);
			if (inputState.guessing == 0) {
				id_AST.setType(14);
			}
			not_equal_expr();
			astFactory.addASTChild(currentAST, returnAST);
		}
		general_infix_identifier_AST = currentAST.root;
		returnAST = general_infix_identifier_AST;
	}

	/**
	 * NE (29) level, left-associative.
	 */
	public final void not_equal_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST not_equal_expr_AST = null;
		
		equal_expr();
		astFactory.addASTChild(currentAST, returnAST);
		while (LA(1) == 29 && _tokenSet_12.member(LA(2))) {
			AST tmp475_AST = null;
			tmp475_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp475_AST);
			match(29);
			equal_expr();
			astFactory.addASTChild(currentAST, returnAST);
		}
		not_equal_expr_AST = currentAST.root;
		returnAST = not_equal_expr_AST;
	}

	/**
	 * Equality level over EQ (30), EQ1 (31) and EQ3 (32), with the operator lifted over the left
	 * operand. An EQ1 node ends up with the same type as EQ, while EQ3 keeps type 32, so later
	 * stages see two kinds of equality.
	 */
	public final void equal_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST equal_expr_AST = null;
		Token eq1 = null;
		AST eq1_AST = null;
		Token eq3 = null;
		AST eq3_AST = null;
		
		rel_op_expr();
		astFactory.addASTChild(currentAST, returnAST);
		while (LA(1) >= 30 && LA(1) <= 32 && _tokenSet_12.member(LA(2))) {
			switch ( LA(1)) {
			case 30:
			{
				AST tmp476_AST = null;
				tmp476_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp476_AST);
				match(30);
				break;
			}
			case 31:
			{
				eq1 = LT(1);
				eq1_AST = astFactory.create(eq1);
				astFactory.makeASTRoot(currentAST, eq1_AST);
				match(31);
				// token 31 is rewritten to the equality type 30
				if (inputState.guessing == 0) {
					eq1_AST.setType(30);
				}
				break;
			}
			case 32:
			{
				eq3 = LT(1);
				eq3_AST = astFactory.create(eq3);
				astFactory.makeASTRoot(currentAST, eq3_AST);
				match(32);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			rel_op_expr();
			astFactory.addASTChild(currentAST, returnAST);
		}
		equal_expr_AST = currentAST.root;
		returnAST = equal_expr_AST;
	}

	/**
	 * Relational level: LANGLE, LE, RANGLE and GE (33 to 36) as binary roots, plus between (37)
	 * with two operands separated by and (28), so x between 1 and 5 gives between(x, 1, 5). The
	 * loop continues after either form, so comparisons chain left to right, and a between after a
	 * comparison takes that comparison as its first child.
	 */
	public final void rel_op_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST rel_op_expr_AST = null;
		AST cval_AST = null;
		AST lval_AST = null;
		AST rval_AST = null;
		
		add_expr();
		cval_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		while (true) {
			if (LA(1) >= 33 && LA(1) <= 36 && _tokenSet_12.member(LA(2))) {
				switch ( LA(1)) {
				case 33:
				{
					AST tmp477_AST = null;
					tmp477_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp477_AST);
					match(33);
					break;
				}
				case 34:
				{
					AST tmp478_AST = null;
					tmp478_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp478_AST);
					match(34);
					break;
				}
				case 35:
				{
					AST tmp479_AST = null;
					tmp479_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp479_AST);
					match(35);
					break;
				}
				case 36:
				{
					AST tmp480_AST = null;
					tmp480_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp480_AST);
					match(36);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				add_expr();
				astFactory.addASTChild(currentAST, returnAST);
				continue;
			}
			// between must be followed by a token in _tokenSet_12; otherwise this level ends and
			// returns its tree.
			if (LA(1) != 37 || !_tokenSet_12.member(LA(2))) {
				rel_op_expr_AST = currentAST.root;
				returnAST = rel_op_expr_AST;
				return;
			}
			// ternary form: operator 37, lower bound, separator 28, upper bound
			AST tmp481_AST = null;
			tmp481_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp481_AST);
			match(37);
			add_expr();
			lval_AST = returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			match(28);
			add_expr();
			rval_AST = returnAST;
			astFactory.addASTChild(currentAST, returnAST);
		}
	}

	/**
	 * Additive level: PLUS (38) and MINUS (39), left-associative, so a MINUS b PLUS c gives
	 * PLUS(MINUS(a, b), c).
	 */
	public final void add_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST add_expr_AST = null;
		
		mult_expr();
		astFactory.addASTChild(currentAST, returnAST);
		while ((LA(1) == 38 || LA(1) == 39) && _tokenSet_12.member(LA(2))) {
			switch ( LA(1)) {
			case 38:
			{
				AST tmp483_AST = null;
				tmp483_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp483_AST);
				match(38);
				break;
			}
			case 39:
			{
				AST tmp484_AST = null;
				tmp484_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp484_AST);
				match(39);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			mult_expr();
			astFactory.addASTChild(currentAST, returnAST);
		}
		add_expr_AST = currentAST.root;
		returnAST = add_expr_AST;
	}

	/**
	 * Multiplicative level: TIMES (17), DIV (40) and MOD (41), left-associative. A TIMES met as an
	 * operand instead goes through variable_expr and star, which retype it to STAR.
	 */
	public final void mult_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST mult_expr_AST = null;
		
		unary_expr();
		astFactory.addASTChild(currentAST, returnAST);
		while ((LA(1) == 17 || LA(1) == 40 || LA(1) == 41) && _tokenSet_12.member(LA(2))) {
			switch ( LA(1)) {
			case 17:
			{
				AST tmp485_AST = null;
				tmp485_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp485_AST);
				match(17);
				break;
			}
			case 40:
			{
				AST tmp486_AST = null;
				tmp486_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp486_AST);
				match(40);
				break;
			}
			case 41:
			{
				AST tmp487_AST = null;
				tmp487_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp487_AST);
				match(41);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			unary_expr();
			astFactory.addASTChild(currentAST, returnAST);
		}
		mult_expr_AST = currentAST.root;
		returnAST = mult_expr_AST;
	}

	/** A primary expression with any number of postfix parts, or a unary
	 *  operator applied to a unary expression, wrapped in a UNARY node.
	 */
	public final void unary_expr() throws RecognitionException, TokenStreamException {
		
		// Postfix parts are appended as siblings of the primary rather than rooted over it: f(a,
		// b) gives f, FUNCTIONCALL, a, b, RPAREN, and x.y gives x, DOT, y. A prefix MINUS or not
		// is wrapped together with its operand in UNARY (5), so MINUS MINUS x gives UNARY(MINUS,
		// UNARY(MINUS, x)).
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unary_expr_AST = null;
		Token lp = null;
		AST lp_AST = null;
		
		switch ( LA(1)) {
		case 4:
		case 17:
		case 18:
		case 22:
		case 24:
		case 42:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case 58:
		{
			primary_expr();
			astFactory.addASTChild(currentAST, returnAST);
			while (true) {
				// The loop stops unless the token is DOT, LPAREN or LBRACKET and the token after
				// it is in _tokenSet_15.
				if (LA(1) != 19 && LA(1) != 24 && LA(1) != 42 || !_tokenSet_15.member(LA(2))) {
					unary_expr_AST = currentAST.root;
					returnAST = unary_expr_AST;
					return;
				}
				switch ( LA(1)) {
				case 19:
				{
					AST tmp488_AST = null;
					tmp488_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp488_AST);
					match(19);
					variable_expr();
					astFactory.addASTChild(currentAST, returnAST);
					continue;
				}
				case 24:
				{
					lp = LT(1);
					lp_AST = astFactory.create(lp);
					astFactory.addASTChild(currentAST, lp_AST);
					match(24);
					// Outside a trial, a call's LPAREN node is retyped to FUNCTIONCALL (6),
					// marking the call within the flat list.
					if (inputState.guessing == 0) {
						lp_AST.setType(6);
					}
					switch ( LA(1)) {
					case 4:
					case 17:
					case 18:
					case 22:
					case 24:
					case 39:
					case 42:
					case 44:
					case 45:
					case 46:
					case 47:
					case 48:
					case 49:
					case 50:
					case 51:
					case 54:
					case 58:
					{
						as_expr();
						astFactory.addASTChild(currentAST, returnAST);
						while (LA(1) == 21 && _tokenSet_12.member(LA(2))) {
							match(21);
							as_expr();
							astFactory.addASTChild(currentAST, returnAST);
						}
						// A trailing comma before RPAREN is accepted and dropped, so f(a,) yields
						// the same nodes as f(a).
						switch ( LA(1)) {
						case 21:
						{
							match(21);
							break;
						}
						case 25:
						{
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						break;
					}
					case 25:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					AST tmp493_AST = null;
					tmp493_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp493_AST);
					match(25);
					continue;
				}
				// An index suffix keeps LBRACKET and RBRACKET as nodes around the expression.
				case 42:
				{
					AST tmp489_AST = null;
					tmp489_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp489_AST);
					match(42);
					unnamed_expr();
					astFactory.addASTChild(currentAST, returnAST);
					AST tmp490_AST = null;
					tmp490_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp490_AST);
					match(43);
					continue;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
			}
		}
		case 39:
		case 44:
		{
			unary_op();
			astFactory.addASTChild(currentAST, returnAST);
			unary_expr();
			astFactory.addASTChild(currentAST, returnAST);
			if (inputState.guessing == 0) {
				unary_expr_AST = currentAST.root;
				unary_expr_AST = astFactory.make(new ASTArray(2).add(astFactory.create(5, "UNARY"))
						.add(unary_expr_AST));
				currentAST.root = unary_expr_AST;
				currentAST.child = unary_expr_AST != null && unary_expr_AST.getFirstChild() != null
						? unary_expr_AST.getFirstChild() : unary_expr_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		unary_expr_AST = currentAST.root;
		returnAST = unary_expr_AST;
	}

	/**
	 * Dispatches on a literal or other starting token. A parenthesised expression drops its
	 * parentheses and may carry as aliases.
	 */
	public final void primary_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST primary_expr_AST = null;
		
		switch ( LA(1)) {
		case 4: // DOUBLE
		{
			AST tmp496_AST = null;
			tmp496_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp496_AST);
			match(4);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 17: // TIMES
		case 18: // IDENTIFIER
		{
			variable_expr();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 22: // AT
		{
			capture_null();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 24: // LPAREN
		{
			match(24);
			as_expr();
			astFactory.addASTChild(currentAST, returnAST);
			match(25);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 42: // LBRACKET
		{
			list_literal();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 45: // INTEGER
		{
			AST tmp494_AST = null;
			tmp494_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp494_AST);
			match(45);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 46: // LONG
		{
			AST tmp495_AST = null;
			tmp495_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp495_AST);
			match(46);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 47: // STRING_LITERAL
		{
			AST tmp497_AST = null;
			tmp497_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp497_AST);
			match(47);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 48: // "true"
		{
			AST tmp498_AST = null;
			tmp498_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp498_AST);
			match(48);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 49: // "false"
		{
			AST tmp499_AST = null;
			tmp499_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp499_AST);
			match(49);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 50: // "null"
		{
			AST tmp502_AST = null;
			tmp502_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp502_AST);
			match(50);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 51: // "if"
		{
			if_then_expr();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 54: // "function"
		{
			function_creation();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 58: // DOLLARCURLY
		{
			unexpanded_parameter_reference();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = primary_expr_AST;
	}

	/**
	 * Either a TIMES, which becomes a STAR node, or an identifier.
	 */
	public final void variable_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST variable_expr_AST = null;
		
		switch ( LA(1)) {
		case 17: // TIMES
		{
			star();
			astFactory.addASTChild(currentAST, returnAST);
			variable_expr_AST = (AST)currentAST.root;
			break;
		}
		case 18: // IDENTIFIER
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			variable_expr_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = variable_expr_AST;
	}

	/**
	 * Matches MINUS or not as a single node; unary_expr supplies the UNARY wrapper.
	 */
	public final void unary_op() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unary_op_AST = null;
		
		switch ( LA(1)) {
		case 39: // MINUS
		{
			AST tmp503_AST = null;
			tmp503_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp503_AST);
			match(39);
			unary_op_AST = (AST)currentAST.root;
			break;
		}
		case 44: // "not"
		{
			AST tmp504_AST = null;
			tmp504_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp504_AST);
			match(44);
			unary_op_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = unary_op_AST;
	}

	/**
	 * Keeps the DOLLARCURLY and identifier nodes and drops the closing RCURLY (57).
	 */
	public final void unexpanded_parameter_reference() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unexpanded_parameter_reference_AST = null;
		
		// ${ IDENTIFIER }
		AST tmp505_AST = null;
		tmp505_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp505_AST);
		match(58);
		AST tmp506_AST = null;
		tmp506_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp506_AST);
		match(18);
		match(57);
		unexpanded_parameter_reference_AST = (AST)currentAST.root;
		returnAST = unexpanded_parameter_reference_AST;
	}

	/**
	 * Parses AT NAME LPAREN RPAREN: AT and the empty parentheses are dropped, and outside a trial
	 * the name is wrapped in CAPTURENULL (7).
	 */
	public final void capture_null() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST capture_null_AST = null;
		AST id_AST = null;
		
		match(22);
		identifier();
		id_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		match(24);
		match(25);
		if ( inputState.guessing==0 ) {
			capture_null_AST = (AST)currentAST.root;
			capture_null_AST = astFactory.make(new ASTArray(2).add(astFactory.create(7,"CAPTURENULL")).add(capture_null_AST));
			currentAST.root = capture_null_AST;
			currentAST.child = capture_null_AST!=null &&capture_null_AST.getFirstChild()!=null ?
				capture_null_AST.getFirstChild() : capture_null_AST;
			currentAST.advanceChildToEnd();
		}
		capture_null_AST = (AST)currentAST.root;
		returnAST = capture_null_AST;
	}

	/**
	 * Parses a bracketed list. LBRACKET, retyped outside a trial to LITERAL_LIST (15), is the root
	 * with the elements as children, and RBRACKET is dropped. An empty list is allowed, and [1,
	 * 2,] gives LITERAL_LIST(1, 2).
	 */
	public final void list_literal() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST list_literal_AST = null;
		Token  lb = null;
		AST lb_AST = null;
		
		lb = LT(1);
		lb_AST = astFactory.create(lb);
		astFactory.makeASTRoot(currentAST, lb_AST);
		match(42);
		if ( inputState.guessing==0 ) {
			lb_AST.setType(15);
		}
		switch ( LA(1)) {
		case 4:
		case 17:
		case 18:
		case 22:
		case 24:
		case 39:
		case 42:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case 58:
		{
			as_expr();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop141:
			do {
				// Elements continue only while a comma is followed by a token in _tokenSet_12,
				// which leaves a trailing comma for the switch below.
				if ((LA(1)==21) && (_tokenSet_12.member(LA(2)))) {
					match(21);
					as_expr();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop141;
				}
				
			} while (true);
			}
			{
			// an optional trailing comma before the closing bracket
			switch ( LA(1)) {
			case 21:
			{
				match(21);
				match(43);
				break;
			}
			case 43:
			{
				match(43);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 43:
		{
			match(43);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		list_literal_AST = (AST)currentAST.root;
		returnAST = list_literal_AST;
	}

	/**
	 * Parses if C then A else B with if (51) as root and then and else dropped, giving if(C, A,
	 * B); both branches are required.
	 */
	public final void if_then_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST if_then_expr_AST = null;
		
		AST tmp514_AST = null;
		tmp514_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp514_AST);
		match(51);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		match(52);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		match(53);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		if_then_expr_AST = (AST)currentAST.root;
		returnAST = if_then_expr_AST;
	}

	/**
	 * Parses [extends S1, S2, ...] ( [FIELD TYPE, ...] ) and, outside a trial, wraps it in a node
	 * of type 16 with text SCHEMA; _tokenNames lists 16 as SCHEMA_DEFINITION. extends and both
	 * parentheses are kept as nodes, the commas dropped: (a int) gives 16(LPAREN, a, int, RPAREN).
	 */
	public final void schema_def() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST schema_def_AST = null;
		
		{
		switch ( LA(1)) {
		case 24:
		{
			break;
		}
		case 59: // "extends"
		{
			AST tmp517_AST = null;
			tmp517_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp517_AST);
			match(59);
			schema();
			astFactory.addASTChild(currentAST, returnAST);
			while (LA(1)==21) {
				match(21);
				schema();
				astFactory.addASTChild(currentAST, returnAST);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		AST tmp519_AST = null;
		tmp519_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp519_AST);
		match(24);
		{
		switch ( LA(1)) {
		case 18:
		{
			field_declaration();
			astFactory.addASTChild(currentAST, returnAST);
			while (LA(1)==21) {
				match(21);
				field_declaration();
				astFactory.addASTChild(currentAST, returnAST);
			}
			break;
		}
		case 25:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		AST tmp521_AST = null;
		tmp521_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp521_AST);
		match(25);
		if ( inputState.guessing==0 ) {
			schema_def_AST = (AST)currentAST.root;
			schema_def_AST = astFactory.make(new ASTArray(2).add(astFactory.create(16,"SCHEMA")).add(schema_def_AST));
			currentAST.root = schema_def_AST;
			currentAST.child = schema_def_AST!=null &&schema_def_AST.getFirstChild()!=null ?
				schema_def_AST.getFirstChild() : schema_def_AST;
			currentAST.advanceChildToEnd();
		}
		schema_def_AST = (AST)currentAST.root;
		returnAST = schema_def_AST;
	}

	/**
	 * Display names indexed by token type: entry 18 is IDENTIFIER and entry 26 is SEMICOLON.
	 * Quoted entries are keywords. The entries from 152 onward name node types that the rules
	 * create with make or assign by retyping, such as APPLY_JDBC, TARGET_LIST and TIME.
	 */
	public static final String _tokenNames[] = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"DOUBLE",
		"UNARY",
		"FUNCTIONCALL",
		"CAPTURENULL",
		"STAR",
		"AS_STAR",
		"NO_FIX",
		"PREFIX",
		"SUFFIX",
		"QUALIFIER",
		"GENERAL_INFIX",
		"LITERAL_LIST",
		"SCHEMA_DEFINITION",
		"TIMES",
		"IDENTIFIER",
		"DOT",
		"\"as\"",
		"COMMA",
		"AT",
		"\"define\"",
		"LPAREN",
		"RPAREN",
		"SEMICOLON",
		"\"or\"",
		"\"and\"",
		"NE",
		"EQ",
		"EQ1",
		"EQ3",
		"LANGLE",
		"LE",
		"RANGLE",
		"GE",
		"\"between\"",
		"PLUS",
		"MINUS",
		"DIV",
		"MOD",
		"LBRACKET",
		"RBRACKET",
		"\"not\"",
		"INTEGER",
		"LONG",
		"STRING_LITERAL",
		"\"true\"",
		"\"false\"",
		"\"null\"",
		"\"if\"",
		"\"then\"",
		"\"else\"",
		"\"function\"",
		"\"cacheable\"",
		"LCURLY",
		"RCURLY",
		"DOLLARCURLY",
		"\"extends\"",
		"SL_COMMENT",
		"ML_COMMENT",
		"WS",
		"THEN_ARROW",
		"CLIKE_AND",
		"CLIKE_OR",
		"CLIKE_NOT",
		"DIGIT",
		"HEX_DIGIT",
		"HEX_INTEGER_LITERAL",
		"BIN_INTEGER_LITERAL",
		"OCT_INTEGER_LITERAL",
		"DEC_INTEGER_LITERAL",
		"LITERAL_SUFFIX",
		"LITERAL_CONTENTS",
		"NEWLINE_IN_STRING",
		"ESCAPED_CHAR",
		"ALPHA",
		"EXPONENT",
		"\"advance\"",
		"\"always\"",
		"\"apply\"",
		"\"asc\"",
		"\"bsort\"",
		"\"by\"",
		"\"create\"",
		"\"constant\"",
		"\"declare\"",
		"\"default\"",
		"\"delete\"",
		"\"desc\"",
		"\"duplicate\"",
		"\"error\"",
		"\"every\"",
		"\"except\"",
		"\"foreach\"",
		"\"from\"",
		"\"gather\"",
		"\"group\"",
		"\"having\"",
		"\"heartbeat\"",
		"\"implements\"",
		"\"import\"",
		"\"index\"",
		"\"input\"",
		"\"insert\"",
		"\"into\"",
		"\"join\"",
		"\"limit\"",
		"\"lock\"",
		"\"lockset\"",
		"\"key\"",
		"\"materialized\"",
		"\"merge\"",
		"\"metronome\"",
		"\"offset\"",
		"\"on\"",
		"\"order\"",
		"\"outer\"",
		"\"output\"",
		"\"parallel\"",
		"\"parameters\"",
		"\"partition\"",
		"\"pattern\"",
		"\"primary\"",
		"\"secondary\"",
		"\"predicate\"",
		"\"private\"",
		"\"public\"",
		"\"replace\"",
		"\"returning\"",
		"\"schema\"",
		"\"select\"",
		"\"set\"",
		"\"size\"",
		"\"slack\"",
		"\"stream\"",
		"\"table\"",
		"\"timeout\"",
		"\"truncate\"",
		"\"tuples\"",
		"\"union\"",
		"\"unlock\"",
		"\"update\"",
		"\"using\"",
		"\"where\"",
		"\"window\"",
		"\"with\"",
		"\"within\"",
		"\"valid\"",
		"\"vjoin\"",
		"ARROW",
		"APPLY_JDBC",
		"TABLE_DEFINITION",
		"COLUMN",
		"COLUMN_LIST",
		"DOTSTAR",
		"INSTANCES",
		"ID",
		"TARGET_LIST",
		"PARAM_DEF",
		"PARTIAL",
		"SELECT_WITH_PATTERN",
		"SELECT_WITH_TABLE",
		"SELECT_WITH_TUPLE_JOIN",
		"SOURCE",
		"SOURCE_WITH_WINDOW_DECL",
		"FUNCTIONCALL_STAR",
		"TIME",
		"OPEN",
		"CLOSE",
		"EMIT",
		"TABLE_SCHEMA"
	};

	/**
	 * Leaves the type-to-class map null, so astFactory builds every node with its default node
	 * class rather than a per-type class.
	 */
	protected void buildTokenTypeASTClassMap() {
		tokenTypeToASTClassMap=null;
	}

;

	/**
	 * Each mk_tokenSet_N returns a new long array in which bit t % 64 of word t / 64 marks token
	 * type t as a member. The BitSet built from it is created once at class load and shared by all
	 * parser instances.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 262144L, 600754300256256L, 4311058L, 0L, 0L, 0L};
		return data;
	}

	/**
	 * application keeps calling statement while LA(1) is in this set.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());

	private static final long[] mk_tokenSet_1() {
		long[] data = { 0L, 2199056809984L, 34818L, 0L, 0L, 0L};
		return data;
	}

	/**
	 * statement tests the first token of a table-modify statement against this set, together with
	 * a second-token check.
	 */
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());

	private static final long[] mk_tokenSet_2() {
		long[] data = { 262146L, 144720340422623232L, 4311058L, 0L, 0L, 0L};
		return data;
	}

	/**
	 * These token sets name the tokens allowed next when an optional clause is skipped. A token
	 * outside the set raises NoViableAltException.
	 *
	 * These sets are built once when the class loads. The prediction checks use them to test
	 * whether a lookahead token is a member.
	 */
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());

	private static final long[] mk_tokenSet_3() {
		long[] data = { 100663296L, 13532823742840832L, 8921092L, 0L, 0L, 0L};
		return data;
	}

	/**
	 * _tokenSet_3 through _tokenSet_6 are the tokens select_coreexpression accepts when it does
	 * not take group by, having, order by and limit respectively.
	 */
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());

	private static final long[] mk_tokenSet_4() {
		long[] data = { 100663296L, 13532789383102464L, 8921092L, 0L, 0L, 0L};
		return data;
	}

	public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());

	private static final long[] mk_tokenSet_5() {
		long[] data = { 100663296L, 4525590128361472L, 8921092L, 0L, 0L, 0L};
		return data;
	}

	public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());

	private static final long[] mk_tokenSet_6() {
		long[] data = { 100663296L, 4507997942317056L, 8921092L, 0L, 0L, 0L};
		return data;
	}

	public static final BitSet _tokenSet_6 = new BitSet(mk_tokenSet_6());

	private static final long[] mk_tokenSet_7() {
		long[] data = { 68157440L, 4398314946560L, 8912896L, 0L, 0L, 0L};
		return data;
	}

	/**
	 * _tokenSet_7 and _tokenSet_8 are what io_creation_item accepts when a stream's predicate and
	 * parameters clauses are not taken.
	 */
	public static final BitSet _tokenSet_7 = new BitSet(mk_tokenSet_7());

	private static final long[] mk_tokenSet_8() {
		long[] data = { 68157440L, 4398314946560L, 8388608L, 0L, 0L, 0L};
		return data;
	}

	public static final BitSet _tokenSet_8 = new BitSet(mk_tokenSet_8());

	private static final long[] mk_tokenSet_9() {
		long[] data = { 576460752421126144L, 3458768912135487488L, 8912896L, 0L, 0L, 0L};
		return data;
	}

	/**
	 * Second-token test guarding table_definition's trial parse of schema.
	 */
	public static final BitSet _tokenSet_9 = new BitSet(mk_tokenSet_9());

	private static final long[] mk_tokenSet_10() {
		long[] data = { 262144L, 0L, 15393162788864L, 0L, 0L, 0L};
		return data;
	}

	/**
	 * First-token test for each open, close or emit clause of a predicate window.
	 */
	public static final BitSet _tokenSet_10 = new BitSet(mk_tokenSet_10());

	private static final long[] mk_tokenSet_11() {
		long[] data = { 8796197224450L, 15784627851493376L, 9053188L, 0L, 0L, 0L};
		return data;
	}

	/**
	 * _tokenSet_11 and _tokenSet_13 are the second-token tests in qualified_name and base_name.
	 */
	public static final BitSet _tokenSet_11 = new BitSet(mk_tokenSet_11());

	private static final long[] mk_tokenSet_12() {
		long[] data = { 310735729926209552L, 0L, 0L};
		return data;
	}

	/**
	 * Built from three words instead of six, so only types below 192 can be members; the
	 * expression rules test the token after an operator against this set.
	 */
	public static final BitSet _tokenSet_12 = new BitSet(mk_tokenSet_12());

	private static final long[] mk_tokenSet_13() {
		long[] data = { 8796196831234L, 15784627851493376L, 9053188L, 0L, 0L, 0L};
		return data;
	}

	public static final BitSet _tokenSet_13 = new BitSet(mk_tokenSet_13());

	private static final long[] mk_tokenSet_14() {
		long[] data = { 1031324314622623760L, 0L, 0L};
		return data;
	}

	/**
	 * body_expr's second-token test for choosing an expression item.
	 */
	public static final BitSet _tokenSet_14 = new BitSet(mk_tokenSet_14());

	private static final long[] mk_tokenSet_15() {
		long[] data = { 310735729959763984L, 0L, 0L};
		return data;
	}

	/**
	 * unary_expr's second-token test for continuing with another postfix part.
	 */
	public static final BitSet _tokenSet_15 = new BitSet(mk_tokenSet_15());

}
