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
import com.melnodor.sb.streamsql.SSQLException;

/**
 * Each rule method leaves its tree in the inherited returnAST field, which the next rule call
 * overwrites, so callers must read or attach it immediately after each call. Branches are chosen
 * on one token of lookahead, and any token outside a rule's listed cases raises
 * NoViableAltException.
 */
public class StreamSQLParser extends LLkParser       implements StreamSQLParserTokenTypes
 {

	/**
	 * Chooses between the scalar form and schema() using only the next token's type.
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
	 * Builds a tree rooted at token type 31, with the name first and the value second. For the
	 * input "name <31> value" the tree is #(31 name value).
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
		// makeASTRoot lifts token 31 above the name already added, so it must come after the name
		// alternatives and before parameter_value().
		astFactory.makeASTRoot(currentAST, tmp24_AST);
		match(31);
		parameter_value();
		astFactory.addASTChild(currentAST, returnAST);
		apply_parameter_AST = currentAST.root;
		returnAST = apply_parameter_AST;
	}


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
	 * Produces #(source alias AS stream). ASTFactory.make skips null entries, so without an alias
	 * the children are only AS and the stream. The parser does not signal a missing alias by
	 * leaving its slot empty.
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
		// The alias is optional, and token 20 before it is optional too. The second list holds the
		// tokens allowed to follow a source with no alias, and any other token is an error.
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
		// Trees are only built outside syntactic-predicate guessing, so while guessing this
		// returns null.
		if ( inputState.guessing==0 ) {
			stream_or_subquery_AST = (AST)currentAST.root;
			stream_or_subquery_AST = (AST)astFactory.make( (new ASTArray(4)).add(astFactory.create(165,"source")).add(streamAlias_AST).add(astFactory.create(20,"AS")).add(strm_AST));
			currentAST.root = stream_or_subquery_AST;
			// Points child at the last top-level child so that later addASTChild calls append
			// after it rather than replacing it.
			currentAST.child = stream_or_subquery_AST!=null &&stream_or_subquery_AST.getFirstChild()!=null ?
				stream_or_subquery_AST.getFirstChild() : stream_or_subquery_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = stream_or_subquery_AST;
	}


	/**
	 * The identifier alternative returns the identifier node itself. The other alternative keeps
	 * only the inner stream_expression tree, and tokens 24 and 25 around it are consumed without
	 * being kept.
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


	public final void select_expression() throws RecognitionException, TokenStreamException, SSQLException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST select_expression_AST = null;
		
		// Repeated token 141 builds a left-leaning tree through makeASTRoot. For "a 141 b 141 c"
		// the result is #(141 #(141 a b) c).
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
	 * Token 113 is the root. After it come one or more sources, separated by token 21, which is
	 * dropped. Token 144 and the identifier are kept as children, and a group-by clause is
	 * optional.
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
	 * The tree order is lock, lockset, stream, fields. This is not the order in the input, where
	 * the fields come before the stream. Consumers read these children by position.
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
	 * Uses the same layout as lock_expression, with the unlock token as the root: lockset, stream,
	 * fields.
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
	 * The input is read as: target list, two sources separated by token 21, then a left field and
	 * two bounded right fields, each with a number. An optional token-28 predicate and an optional
	 * 138 time period follow.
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
		// Absent optional parts are null, and make skips nulls. When the predicate or time period
		// is missing, later children move up, so only the first eight positions after the root are
		// fixed.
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
	 * The optional token 140 is kept as its own child, so the number of children changes depending
	 * on whether it appears. Consumers must check for it rather than count on a fixed position.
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
		
		gather = LT(1);
		gather_AST = astFactory.create(gather);
		match(97);
		{
		// The target list is optional. When the next token is 96, the from clause starts at once
		// and target_AST stays null.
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
		// The timeout comes first among the children, but it and the target and group parts may be
		// null and are then skipped. The first child can therefore be the timeout, the from clause
		// or the target list.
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
	 * Token 84 must follow token 98 but is left out of the tree. The root's only child is the
	 * expression list.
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
	 * Holds one or more as_expr children with token-21 separators dropped. The list has no root of
	 * its own, so the children come back as a sibling chain.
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
		// The loop must run at least once. Together with the first source this means at least two
		// sources: "96 a" alone fails, and "96 a 21 b" is accepted.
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
	 * Token 116 is kept as a child here, so the children are number, 116, field.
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
	 * Accepts only a token of type 18 whose text, ignoring case, is "seconds". Any other
	 * identifier is consumed and then rejected with SemanticException, not NoViableAltException.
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
	 * Requires end of input after the template, so trailing tokens are an error rather than being
	 * ignored.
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
	
}
