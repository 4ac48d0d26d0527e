package com.melnodor.sb.streamsql.gen;

import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;

public class StreamSQLParser extends LLkParser implements StreamSQLParserTokenTypes
{

	/**
	 * Chooses the alternative from one token of lookahead. Each branch leaves its subtree in
	 * currentAST, and the result is handed to the caller through returnAST.
	 */
	public final void primary_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST primary_expr_AST = null;
		
		// TIMES and IDENTIFIER share a branch because variable_expr makes the split between them.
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
			// The parentheses are matched but never added to the tree, so grouping shows only in
			// the tree's shape. For example, "(1)" yields the same node as "1".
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
			// Any other token is a syntax error here. Nothing is consumed before the throw.
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		// Callers read returnAST right after the call. It is overwritten by the next rule invoked,
		// so it has to be read first.
		returnAST = primary_expr_AST;
	}
	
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
	 * The DOLLARCURLY and IDENTIFIER nodes become siblings with no root over them. The closing
	 * RCURLY (type 57) is matched but not kept.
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
	 * Parses AT identifier "()" and keeps only the identifier. The AT and the empty parentheses
	 * leave no node.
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
		// The CAPTURENULL wrapper is built only when no syntactic guess is in progress. While
		// guessing, the tree is just the identifier.
		if ( inputState.guessing==0 ) {
			capture_null_AST = (AST)currentAST.root;
			capture_null_AST = astFactory.make(new ASTArray(2).add(astFactory.create(7,"CAPTURENULL")).add(capture_null_AST));
			currentAST.root = capture_null_AST;
			// Points child at the last node, so anything added after this node goes at the end of
			// the tree and not in the middle.
			currentAST.child = capture_null_AST!=null &&capture_null_AST.getFirstChild()!=null ?
				capture_null_AST.getFirstChild() : capture_null_AST;
			currentAST.advanceChildToEnd();
		}
		capture_null_AST = (AST)currentAST.root;
		returnAST = capture_null_AST;
	}
	
	/**
	 * The LBRACKET node becomes the root, so every element is its child. "[]" gives a root with no
	 * children.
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
			// Retypes the bracket node to LITERAL_LIST (type 15) after it is matched. This happens
			// only when not guessing.
			lb_AST.setType(15);
		}
		switch ( LA(1)) {
		// These are primary_expr's starting tokens plus MINUS (39) and "not" (44). The list has to
		// change whenever an expression can start with a new token.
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
				// A comma starts another element only if the token after it can begin an element
				// (_tokenSet_12). Otherwise the comma is left for the trailing-comma check. For
				// example, in "[1, 2,]" the loop stops at the second comma.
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
			// "[1, 2,]" and "[1, 2]" both give LITERAL_LIST with children 1 and 2.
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
	 * "if" becomes the root with three children: condition, then-value and else-value. The "then"
	 * and "else" keywords are dropped. The else part is required.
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
	 * Grammar shape: ["extends" schema {"," schema}] "(" [field {"," field}] ")". The result is
	 * wrapped under a node of type 16 (SCHEMA_DEFINITION) whose text is "SCHEMA".
	 */
	public final void schema_def() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST schema_def_AST = null;
		
		{
		switch ( LA(1)) {
		// Without "extends", the next token has to be LPAREN, or the rule fails here.
		case 24:
		{
			break;
		}
		case 59: // "extends"
		{
			// "extends" is added as a child and not as a root. Its schemas follow it as siblings,
			// before the LPAREN node.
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
		// Unlike primary_expr, both parentheses are kept as child nodes of the schema tree.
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
		// "()" is accepted, so a schema may declare no fields.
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
	 * Indexed by token type. Position n has to name type n, so index 24 is LPAREN and index 43 is
	 * RBRACKET. The numeric cases above rely on this ordering.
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
	 * A null map means no node class is registered for any token type.
	 */
	protected void buildTokenTypeASTClassMap() {
		tokenTypeToASTClassMap=null;
	};
	
	/**
	 * Each long holds 64 token types. Type t is bit (t % 64) of word t / 64, so type 58 is bit 58
	 * of word 0.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 262144L, 600754300256256L, 4311058L, 0L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 0L, 2199056809984L, 34818L, 0L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 262146L, 144720340422623232L, 4311058L, 0L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	private static final long[] mk_tokenSet_3() {
		long[] data = { 100663296L, 13532823742840832L, 8921092L, 0L, 0L, 0L};
		return data;
	}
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
	public static final BitSet _tokenSet_9 = new BitSet(mk_tokenSet_9());
	private static final long[] mk_tokenSet_10() {
		long[] data = { 262144L, 0L, 15393162788864L, 0L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_10 = new BitSet(mk_tokenSet_10());
	private static final long[] mk_tokenSet_11() {
		long[] data = { 8796197224450L, 15784627851493376L, 9053188L, 0L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_11 = new BitSet(mk_tokenSet_11());
	private static final long[] mk_tokenSet_12() {
		// This set has one word, so it can only hold token types 0 to 63.
		long[] data = { 310735729926209552L, 0L, 0L};
		return data;
	}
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
	public static final BitSet _tokenSet_14 = new BitSet(mk_tokenSet_14());
	private static final long[] mk_tokenSet_15() {
		long[] data = { 310735729959763984L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_15 = new BitSet(mk_tokenSet_15());
	
	}
