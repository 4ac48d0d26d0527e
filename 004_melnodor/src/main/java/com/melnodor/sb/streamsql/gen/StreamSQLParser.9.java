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
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLUtil;

public class StreamSQLParser extends LLkParser implements StreamSQLParserTokenTypes {
    public static final BitSet _tokenSet_12 = new BitSet(mk_tokenSet_12());
    public static final BitSet _tokenSet_13 = new BitSet(mk_tokenSet_13());
    public static final BitSet _tokenSet_14 = new BitSet(mk_tokenSet_14());
    public static final BitSet _tokenSet_15 = new BitSet(mk_tokenSet_15());

	public final void update_list_entry() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST update_list_entry_AST = null;
		
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp462_AST = null;
		tmp462_AST = astFactory.create(LT(1));
		// The 31 becomes the root, with the identifier as first child and the value second. Unlike
		// in equal_expr, its type is not changed here.
		astFactory.makeASTRoot(currentAST, tmp462_AST);
		match(31);
		as_expr();
		astFactory.addASTChild(currentAST, returnAST);
		update_list_entry_AST = currentAST.root;
		returnAST = update_list_entry_AST;
	}
	
	public final void update_list() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST update_list_AST = null;
		AST tmp463_AST = null;
		tmp463_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp463_AST);
		// Token 133 is the root and the entries hang under it in order. The 21 separators are
		// matched without creating nodes, so three entries give exactly three children.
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
	
	public final void expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expr_AST = null;
		
		as_expr();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp465_AST = null;
		tmp465_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp465_AST);
		// Token 1 is ANTLR's end-of-input type, so this rule fails unless the expression uses up
		// the rest of the input. The end token is kept as the last child.
		match(1);
		expr_AST = currentAST.root;
		returnAST = expr_AST;
	}
	
	public final void logical_or_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logical_or_expr_AST = null;
		
		logical_and_expr();
		astFactory.addASTChild(currentAST, returnAST);
		// As in every binary loop here, the operator is taken only when the token after it can
		// start an expression (_tokenSet_12); otherwise the loop ends and the token stays for the
		// caller. Call nesting sets precedence, from this rule (lowest) down to unary_expr.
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
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST base_name_AST = null;
		
		boolean synPredMatched440 = false;
		if (LA(1) == 17) {
			// The position is marked and the guessing level raised, so tree actions in called
			// rules are skipped. The position is always rewound afterwards, so nothing is consumed
			// whatever the outcome.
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
		// Alternatives are tried in order: star, then prefix followed by star, then plain
		// identifier.
		if (synPredMatched440) {
			star();
			astFactory.addASTChild(currentAST, returnAST);
			// These tokens end the name with nothing more; 18 adds a suffix; anything else throws.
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
				// A lone 18 not followed by 17 or a member of _tokenSet_13 matches no alternative.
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
	
	public final void optional_as_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST optional_as_expr_AST = null;
		
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		// Each 20 becomes the root, with the expression so far as first child and the qualified
		// name second, so chained 20s nest to the left.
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
	
	public final void def_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST def_expr_AST = null;
		AST tmp468_AST = null;
		tmp468_AST = astFactory.create(LT(1));
		// Only addASTChild is used, so the result is a flat sibling list headed by the 22 node,
		// not a single rooted tree. The 21 separators and the closing 25 stay in it.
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
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST body_expr_AST = null;
		
		int _cnt463 = 0;
		while (_tokenSet_12.member(LA(1))) {
			// The unnamed form wins whenever the second token is in _tokenSet_14, even if the
			// first is 22. The definition form needs exactly 22 then 23.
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
			// Any run of 26 tokens after an item is kept in the tree as separate children.
			while (LA(1) == 26) {
				AST tmp473_AST = null;
				tmp473_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp473_AST);
				match(26);
			}
			_cnt463++;
		}
		// If the first token is not in _tokenSet_12, the body is empty and this throws.
		if (_cnt463 >= 1) {
			body_expr_AST = currentAST.root;
			returnAST = body_expr_AST;
			return;
		}
		throw new NoViableAltException(LT(1), getFilename());
	}
	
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
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST general_infix_identifier_AST = null;
		Token id = null;
		AST id_AST = null;
		
		not_equal_expr();
		astFactory.addASTChild(currentAST, returnAST);
		// The text check runs on every pass. An identifier it rejects ends the loop and stays in
		// the input.
		while (LA(1) == 18 && _tokenSet_12.member(LA(2)) && SSQLUtil.fairGameForInfix(LT(1).getText())) {
			id = LT(1);
			id_AST = astFactory.create(id);
			astFactory.makeASTRoot(currentAST, id_AST);
			match(18);
			if (inputState.guessing == 0) {
				// While guessing, the node keeps type 18.
				id_AST.setType(14);
			}
			not_equal_expr();
			astFactory.addASTChild(currentAST, returnAST);
		}
		general_infix_identifier_AST = currentAST.root;
		returnAST = general_infix_identifier_AST;
	}
	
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
		// The range test admits only 30, 31 and 32, so the default branch below is never reached
		// from this loop.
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
				// Token 32 keeps its own type, unlike 31.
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
			// Each operator becomes the root of the tree so far, which makes the chain
			// left-associative: a 33 b 34 c gives 34(33(a, b), c). The ternary form below
			// continues the same loop.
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
			// This rule sits deeper than logical_and_expr, so it consumes the 28 before that rule
			// can see it. The 28 gets no node, so the tree is 37(value, lower, upper).
			match(28);
			add_expr();
			rval_AST = returnAST;
			astFactory.addASTChild(currentAST, returnAST);
		}
	}
	
	public final void add_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST add_expr_AST = null;
		
		mult_expr();
		astFactory.addASTChild(currentAST, returnAST);
		// A 39 is binary only when an operand follows it. A 39 that starts an operand is read as a
		// prefix operator by unary_expr.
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
	
	public final void mult_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST mult_expr_AST = null;
		
		unary_expr();
		astFactory.addASTChild(currentAST, returnAST);
		// Token 17 is an infix operator here only when an operand follows; base_name reads a
		// leading 17 as a star.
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
				// Postfix parts are taken only while the token is 19, 24 or 42 and the token after
				// it is in _tokenSet_15. Otherwise the primary is returned and the token is left
				// for the caller.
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
					if (inputState.guessing == 0) {
						// The opening 24 of an argument list is retyped to 6 in the tree, but only
						// when not guessing; during a guess it keeps type 24.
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
						// The LA(2) check leaves a final 21 for the switch below instead of
						// starting another argument.
						while (LA(1) == 21 && _tokenSet_12.member(LA(2))) {
							match(21);
							as_expr();
							astFactory.addASTChild(currentAST, returnAST);
						}
						// A trailing 21 before the closing 25 is accepted and gets no node; an
						// empty list goes straight to 25.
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
			// Tokens 39 and 44 start a prefix operator. The operand is parsed by recursion, so
			// prefixes can repeat.
			unary_op();
			astFactory.addASTChild(currentAST, returnAST);
			unary_expr();
			astFactory.addASTChild(currentAST, returnAST);
			if (inputState.guessing == 0) {
				unary_expr_AST = currentAST.root;
				// Only outside a predicate guess, the sibling pair built above (operator, then
				// operand) is wrapped under a new node of type 5 with text "UNARY". Stacked
				// operators nest, so two leading operators yield UNARY(op, UNARY(op, operand)).
				unary_expr_AST = astFactory.make(new ASTArray(2).add(astFactory.create(5, "UNARY"))
						.add(unary_expr_AST));
				currentAST.root = unary_expr_AST;
				// The child cursor is moved to the last node under the new root, so a later
				// addASTChild appends after the operand rather than next to the root.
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
	
}
