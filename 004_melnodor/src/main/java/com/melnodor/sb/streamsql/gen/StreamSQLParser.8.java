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

/**
 * Recursive-descent parser over token types. Each rule clears returnAST, builds its subtree in a
 * local ASTPair, and leaves the result in returnAST for the caller to read right after the call. A
 * token that does not fit any alternative raises NoViableAltException at the current token.
 */
public class StreamSQLParser extends LLkParser implements StreamSQLParserTokenTypes {

	public final void pattern_clause() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pattern_clause_AST = null;
		AST  field_AST = null;
		AST patternTok_AST = null;
		
		// The leading token is the root. The template, the token matched next, the number and the
		// trailing part are its children, in that order.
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
		// The trailing part is either a bare identifier or token 116 followed by an identifier.
		// Both are kept as children.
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
	 * Lowest level of the pattern operator chain: then, or, and, not, with each level binding
	 * tighter than the one that calls it.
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
				// Making each operator the new root puts the tree built so far under it as first
				// child, so the chain is left-associative. For example, x OP y OP z becomes
				// OP(OP(x, y), z).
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
				// Same left-associative root rotation as the level above, one precedence step
				// tighter.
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
				// Same left-associative root rotation, the tightest binary level.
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

	public final void pattern_template_not() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pattern_template_not_AST = null;
		
		// The prefix token takes exactly one stream, so it cannot be repeated or applied to a
		// binary expression without parentheses.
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
			// Only these tokens may follow a bare identifier. Anything else fails here rather than
			// in the caller.
			switch ( LA(1)) {
			case 20:
			{
				{
				AST tmp19_AST = null;
				tmp19_AST = astFactory.create(LT(1));
				// The separator becomes the root, so the result is (separator first-id second-id)
				// rather than three siblings.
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
			// The grouping tokens are matched without nodes. Nesting survives only as the shape of
			// the subtree.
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

	public final void order_by_clause() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST order_by_clause_AST = null;
		AST orderTok_AST = null;
		
		orderTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, orderTok_AST);
		match(117);
		// The second keyword token is matched but not kept in the tree.
		match(84);
		order_by_field_list();
		astFactory.addASTChild(currentAST, returnAST);
		order_by_clause_AST = currentAST.root;
		returnAST = order_by_clause_AST;
	}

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

	public final void target_list_entry() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST target_list_entry_AST = null;
		
		// No root is made, so the entry is a sibling list: an optional leading token, then the
		// expression or, after 94, a qualified name.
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

	public final void qualified_name() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST qualified_name_AST = null;
		
		// Two-token lookahead decides: an identifier followed by 19 recurses for the rest of the
		// name. Otherwise base_name takes over.
		if ((LA(1)==18) && (LA(2)==19)) {
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			match(19);
			qualified_name();
			astFactory.addASTChild(currentAST, returnAST);
			// Tree rewriting is skipped while guessing, because trees built during a speculative
			// parse are discarded.
			if ( inputState.guessing==0 ) {
				qualified_name_AST = currentAST.root;
				// Wraps as QUALIFIER(id, rest). For a.b.c this gives QUALIFIER(a, QUALIFIER(b,
				// c)); token 19 itself never becomes a node.
				qualified_name_AST = astFactory.make( (new ASTArray(2)).add(astFactory.create(13, "QUALIFIER")).add(qualified_name_AST));
				currentAST.root = qualified_name_AST;
				// Points the child cursor at the last child, so later additions append after it
				// instead of replacing the new root.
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
	 * One or more expressions. Separators are dropped, so the result is a flat sibling list headed
	 * by the first expression, with no wrapping node.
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
		// The follow set includes 82 and 90, so a direction token may come straight after an
		// unqualified field.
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
		// Runs only outside guessing. It assumes id_AST is set, which identifier() above provides.
		// For a.b with a descending token, node a ends up with children b and the descending
		// token, and nothing follows it as a sibling.
		if ( inputState.guessing==0 ) {
			// hang the nodes that follow the field name beneath it
			id_AST.setFirstChild(id_AST.getNextSibling());
			id_AST.setNextSibling(null);
		}
		order_by_field_AST = currentAST.root;
		returnAST = order_by_field_AST;
	}

	public final void basic_table_modify_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST basic_table_modify_statement_AST = null;
		
		// Dispatches on the first token. The result is exactly the chosen statement's tree.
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

	public final void insert_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST insert_statement_AST = null;
		AST table_AST = null;
		AST insertTok_AST = null;
		
		insertTok_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, insertTok_AST);
		match(105);
		// The token after the root is matched without a node. The table identifier is the first
		// child.
		match(106);
		identifier();
		table_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		{
		// A column list is taken only on 24. Without one, the next token must be 132.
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
		// Duplicate-key handling is optional. Only 26, 92 or 130 may end the statement instead.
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
		// Token 144 is kept as a child node, unlike the keyword matched after the root.
		astFactory.addASTChild(currentAST, tmp41_AST);
		match(144);
		stream_or_subquery();
		astFactory.addASTChild(currentAST, returnAST);
		// The where clause is required here. Order-by must come before limit, and either may be
		// absent.
		where_clause();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		// Token 108 is allowed here so that a limit can appear without an order-by.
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
		// Same shape as insert, but with no duplicate-key clause.
		select_coreexpression();
		astFactory.addASTChild(currentAST, returnAST);
		replace_statement_AST = currentAST.root;
		returnAST = replace_statement_AST;
	}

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
		// Token 144 is kept as a node, so the tree records it between the table and the source.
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

	public final void column_list() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST column_list_AST = null;
		
		match(24);
		field_list();
		astFactory.addASTChild(currentAST, returnAST);
		match(25);
		// Parentheses are dropped and the fields are wrapped in a COLUMN_LIST node. This is
		// skipped while guessing.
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

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST duplicate_key_clause_AST = null;
		
		// Token 116 is matched without a node. The next token is the root, and the two after it
		// are also discarded.
		match(116);
		AST tmp53_AST = null;
		tmp53_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp53_AST);
		match(91);
		match(111);
		match(143);
		// At least one update entry is required. Further entries follow comma separators, which
		// are not kept.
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
	 * Token types allowed as the second token of an unqualified name in qualified_name.
	 */
	public static final BitSet _tokenSet_11 = new BitSet(mk_tokenSet_11());
	}
