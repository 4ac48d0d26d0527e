package com.melnodor.sb.streamsql.gen;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.streamsql.SSQLException;

public class StreamSQLParser extends LLkParser       implements StreamSQLParserTokenTypes
 {

    public final void application() throws RecognitionException, TokenStreamException,SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST application_AST = null;
        
        {
            // Statements are parsed until the next token cannot start one. After that, end of
            // input is required, so stray trailing tokens raise an error rather than being
            // ignored. The EOF token is kept as the last child of the tree.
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
        eof_AST = astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, eof_AST);
        match(Token.EOF_TYPE);
        application_AST = (AST)currentAST.root;
        returnAST = application_AST;
    }
    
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
            default:
                // Both alternatives here can begin with the same two tokens, and two tokens of
                // lookahead cannot separate them. So the parser backtracks: it tries to match the
                // three-token prefix 143, identifier start 18, 96 in guessing mode, then rewinds.
                // The trees and actions from that trial attempt are discarded.
                boolean synPredMatched6 = false;
                if (((LA(1)==143) && (LA(2)==18))) {
                    int _m6 = mark();
                    synPredMatched6 = true;
                    // The guessing counter must go up before the trial match and back down after
                    // rewind, even when the match fails. Actions elsewhere that check guessing==0
                    // would otherwise run or be skipped at the wrong time. For example,
                    // into_statement throws only when not guessing, and the EOF tree in
                    // just_module_parameters is built only when not guessing.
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
                    table_modify_statement();
                    astFactory.addASTChild(currentAST, returnAST);
                }
                else {
                    throw new NoViableAltException(LT(1), getFilename());
                }
            }
            {
                // After any statement form, an optional error_into clause (92) may appear. Then
                // the terminator 26 is required, and any other token fails here.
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
            AST terminator_AST = null;
            terminator_AST = astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, terminator_AST);
            match(26);
            statement_AST = (AST)currentAST.root;
        }
        catch (NoViableAltException ex) {
            // An exception with no token text means the input ran out. It is reported as an
            // unfinished statement, but only on a real parse. While guessing it is rethrown
            // unchanged so the predicate above can catch it and choose another alternative.
            if (0 == inputState.guessing)    // don't attempt recovery if just guessing
            {
                if (ex.token != null && ex.token.getText() != null) {
                    throw ex;
                }
                else {
                    throw new RecognitionException("File ended in the middle of a statement",ex.fileName, ex.line, ex.column);
                }
            }
            else {
                throw ex;
            }
        }
        // If a statement fails, it sets no tree; the exception propagates before this line.
        returnAST = statement_AST;
    }
    
    public final void toplevel_field_type() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST toplevel_field_type_AST = null;
        
        // A lone type must be followed directly by end of input, so text after a valid type is
        // rejected.
        field_type();
        astFactory.addASTChild(currentAST, returnAST);
        AST eof_AST = null;
        eof_AST = astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, eof_AST);
        match(Token.EOF_TYPE);
        toplevel_field_type_AST = (AST)currentAST.root;
        returnAST = toplevel_field_type_AST;
    }
    
    private final void field_type() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST field_type_AST = null;
        AST type_AST = null;
        
        // A field type takes one of three forms: a 22 prefix followed by an identifier; an
        // identifier with an optional parenthesised argument; or a schema definition. The prefix
        // form never takes a trailing 52 list.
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
                switch ( LA(1)) {
                case 24:
                {
                    {
                        AST open_AST = null;
                        open_AST = astFactory.create(LT(1));
                        astFactory.addASTChild(currentAST, open_AST);
                        match(24);
                        {
                            // Inside the parentheses either a nested field type or the single
                            // token 45 is accepted, and 25 must close the group.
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
                // These tokens legally follow a type. Seeing one of them ends the type without
                // arguments; any other token is an error.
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
                // Token 52 chains another field type recursively, so a list of N types nests N-1
                // levels deep to the right. For example, "a 52 b 52 c" parses as a, then (b, then
                // c).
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
    
    public final void just_module_parameters() throws RecognitionException, TokenStreamException, SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST just_module_parameters_AST = null;
        
        // The statement path is taken only for tokens in this list. Any other token except end of
        // input (1) is rejected.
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
        // Input that is empty from the start still yields a tree: a single EOF node. That node is
        // built only on a real parse, because trees are not kept while guessing.
        case 1:
        {
            if ( inputState.guessing==0 ) {
                just_module_parameters_AST = (AST)currentAST.root;
                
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
    
    public final void update_variable() throws RecognitionException, TokenStreamException, SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST update_variable_AST = null;
        
        // The statement shape is 143 identifier 96 ( select_coreexpression ). The predicate in
        // statement checks only the first three tokens, so errors after 96 are reported from here.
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
    
    public final void create_statement() throws RecognitionException, TokenStreamException,SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST create_statement_AST = null;
        AST item_AST = null;
        
        AST create_AST = null;
        create_AST = astFactory.create(LT(1));
        // The 85 token is made the root, so the created item and every later clause become its
        // children.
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
                    // Each 151 followed by 81 or 132 wraps the tree built so far as its new root,
                    // so the last consumer in the chain ends up on top. The loop stops at a 151
                    // with any other second token and leaves it for create_stream_consumer.
                    _loop105:
                    do {
                        // Only the second token decides whether this 151 belongs to the loop. This
                        // keeps the final 151 consumer available to the branch below.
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
                    // After the loop, the statement must still end with either INTO name or a
                    // final 151 consumer. A chain of consumers followed directly by the terminator
                    // has no match here and is an error.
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
    
    public final void declare_variable() throws RecognitionException, TokenStreamException, SSQLException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST declare_variable_AST = null;
        
        AST declare_AST = null;
        declare_AST = astFactory.create(LT(1));
        // The 87 token is made the root of the declaration tree.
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
            // The 143 = ( select ) initialiser is optional. Without it the declaration must be
            // followed by the terminator 26 or an error_into clause 92.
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
                        // Any number of other_where clauses (145), including none, may follow the
                        // destination name.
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
                // A statement that reaches the terminator without INTO (106) or => (151) is
                // rejected with a specific message. In guessing mode this branch returns normally,
                // so a trial match does not abort on it.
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
    
    protected StreamSQLParser(TokenBuffer tokenBuf, int k) {
        super(tokenBuf,k);
        // Token names and the token-type-to-node-class map must be set before the factory is
        // created, because the factory is built from that map.
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }
    
    public StreamSQLParser(TokenBuffer tokenBuf) {
        // Two tokens of lookahead is the default that every public constructor uses. The decisions
        // above test LA(1) and LA(2).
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
    
    public StreamSQLParser(ParserSharedInputState state) {
        super(state,2);
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }
    
    
    public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
    public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
    
}
