package com.melnodor.sb.streamsql.gen;

import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.SemanticException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;

import com.melnodor.sb.expr.LineAST;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.util.LocUtil;

public class StreamSQLParser extends LLkParser       implements StreamSQLParserTokenTypes
 {

	/**
	 * Parses a stream or subquery, an optional window declaration between tokens 42 and 43, and an
	 * optional alias with an optional leading AS. The result is a source_with_window_decl node or
	 * a SOURCE node, built only when not guessing.
	 */
	public final void win_source_decl() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST win_source_decl_AST = null;
		AST source_AST = null;
		AST window_decl_AST = null;
		AST asID_AST = null;
		
		// Only hasWindowDecl decides which tree is built.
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
			// Actions run only when guessing is 0, so lookahead trials build no trees and set no
			// flags.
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
		// The empty cases above are the tokens allowed to follow the source; any other token fails
		// here rather than in the caller.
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
			// Token 18 with no token 20 before it is still taken as the alias.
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
					  // The window gets a name from "window" and the declaration's location, so
					  // every window declaration has a name node even when the query gives none.
					  String generatedWindowName = SSQLApplication.genNameBase("window", LocUtil.fromAST(window_decl_AST));
					  LineAST windowNameNode = (LineAST)astFactory.make( (new ASTArray(1)).add(astFactory.create(18,generatedWindowName)));
					  // Errors reported against the generated name point at the window
					  // declaration, not at the source.
					  windowNameNode.setLocation(((LineAST)window_decl_AST).getLocation());
					  win_source_decl_AST = astFactory.make( (new ASTArray(6)).add(astFactory.create(166,"source_with_window_decl")).add(asID_AST).add(astFactory.create(20,"AS")).add(source_AST).add(windowNameNode).add(window_decl_AST));
					} else {
					  win_source_decl_AST = astFactory.make( (new ASTArray(4)).add(astFactory.create(165,"SOURCE")).add(asID_AST).add(astFactory.create(20,"AS")).add(source_AST));
					}
				
			currentAST.root = win_source_decl_AST;
			// Point child at the new root's first child and advance to its end, so a later
			// addASTChild appends after the last child instead of replacing one.
			currentAST.child = win_source_decl_AST!=null &&win_source_decl_AST.getFirstChild()!=null ?
				win_source_decl_AST.getFirstChild() : win_source_decl_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = win_source_decl_AST;
	}
	
	/**
	 * Clauses may appear only in this order: size, then one of time, identifier, token 140, token
	 * 116 field or token 126 predicate, then token 122, then token 149, then token 115, then token
	 * 138. Each later switch accepts fewer follow tokens, so an out-of-order clause raises
	 * NoViableAltException. The clauses are returned as a sibling chain with no enclosing node.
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
				// "time" arrives as an ordinary token. Retyping it to 168 here, before the switch
				// reads LA(1), sends it to the time branch. The retype changes the token itself,
				// so it stays retyped if the token is read again. While guessing it stays type 18
				// and takes the identifier branch.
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
				if ( inputState.guessing==0 ) {
					
						// The assert is checked only when assertions are enabled. A bare
						// identifier is rejected only when a size was also given.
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
				// The predicate form needs at least one open, close or emit entry. A count of zero
				// at the first non-matching token throws.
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
		// A declaration with none of size, valid, predicate or identifier is rejected. The error
		// is located at the token after the declaration, because nothing of the declaration itself
		// was kept.
		if ( inputState.guessing==0 ) {
			
				if ( !sized && !valid && !predicate && id_AST == null)
					throw new SSQLException("Specify PREDICATE with CLOSE value, SIZE, or VALID field in windows", LocUtil.fromAST(astFactory.create(LT(1))));
			
		}
		window_decl_AST = currentAST.root;
		returnAST = window_decl_AST;
	}
	
	/**
	 * Parses one predicate entry: a keyword, token 116, and an expression.
	 */
	public final void open_close_emit() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST open_close_emit_AST = null;
		
		boolean fits = true;
		
		
		// open, close and emit are retyped to 169, 170 and 171. Any other text sets fits to false,
		// and the check below then throws. While guessing, fits stays true, so any token 18 passes
		// the trial and is rejected only in the real parse.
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
	 * Parses "partial" with an optional token 48 or 49 after it. The identifier alternative exists
	 * so that a wrong word produces the specific message below instead of a generic syntax error.
	 */
	public final void partial_decl() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST partial_decl_AST = null;
		AST id2_AST = null;
		
		// "partial" is retyped to 161 before the switch, so only other words reach the identifier
		// branch.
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
	 * Produces the identifier's tree unchanged.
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
	 * The period is a plain number. No unit token is read here.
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
	 * One or more declarations separated by token 21. Each separator is kept in the tree between
	 * the declarations.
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
			// Only token 21 continues the list. Anything else ends it without error, and the
			// caller checks what follows.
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
	 * Accepts token 4, 45 or 46. Any other token throws, and returnAST is left null.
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
	 * Accepts only token 45, unlike number.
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
	 * Wraps the field and its optional default in a PARAM_DEF node. Without a default the node has
	 * only the field child.
	 */
	public final void param_def() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST param_def_AST = null;
		
		param_def_field();
		astFactory.addASTChild(currentAST, returnAST);
		{
		// Tokens 21 and 25 end a definition that has no default.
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
			// A one-element make makes the identifier the root, which leaves the identifier's tree
			// as the result.
			param_def_field_AST = astFactory.make( (new ASTArray(1)).add(id_AST));
			currentAST.root = param_def_field_AST;
			currentAST.child = param_def_field_AST!=null &&param_def_field_AST.getFirstChild()!=null ?
				param_def_field_AST.getFirstChild() : param_def_field_AST;
			currentAST.advanceChildToEnd();
		}
		param_def_field_AST = currentAST.root;
		returnAST = param_def_field_AST;
	}
	
	public final void param_def_defval() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST param_def_defval_AST = null;
		AST defvalAST = null;
		
		// Token 88 becomes the root, and the parameter value becomes its only child.
		defvalAST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, defvalAST);
		match(88);
		scalar_parameter_value();
		astFactory.addASTChild(currentAST, returnAST);
		param_def_defval_AST = currentAST.root;
		returnAST = param_def_defval_AST;
	}
	
	public static final BitSet _tokenSet_10 = new BitSet(mk_tokenSet_10());
	
}
