package com.melnodor.sb.streamsql.gen;
import antlr.ASTPair;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.streamsql.SSQLException;

/**
 * Each rule method leaves its subtree in returnAST, and the caller attaches it with addASTChild.
 * Integer literals are token types from StreamSQLParserTokenTypes.
 */
public class StreamSQLParser extends antlr.LLkParser implements StreamSQLParserTokenTypes
{

	/**
	 * These token sets name the tokens allowed next when an optional clause is skipped. A token
	 * outside the set raises NoViableAltException.
	 */
	static public final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	static public final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	static public final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
	static public final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());
	static public final BitSet _tokenSet_6 = new BitSet(mk_tokenSet_6());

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
		
		// The first token becomes the root, so every later keyword and name hangs under it as a
		// child.
		create_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, create_AST);
		match(85);
		
			switch ( LA(1)) {
			case 119:
			case 127:
			case 128:
			{
				// At most one of 127 or 128 may precede 119. A bare 119 adds no prefix node.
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
				stream_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, stream_AST);
				match(119);
				name_kw_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, name_kw_AST);
				match(136);
				name();
				astFactory.addASTChild(currentAST, returnAST);
				{
				// Two tokens of lookahead are needed because 147 starts both forms. 147 followed
				// by 119 is an output stream predicate, and any other 147 begins the apply clause
				// below.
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
			// The 136 form is only a keyword and a name, with no stream prefix, predicate or apply
			// clause.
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
	
	public final void name() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST name_AST = null;
		
		// No root is made, so the identifier's own node is returned as this rule's tree.
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		name_AST = (AST)currentAST.root;
		returnAST = name_AST;
	}
	
	public final void apply_parameters() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_parameters_AST = null;
		AST open_AST = null;
		
		open_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, open_AST);
		// Token 24 is the root, and the separators and closing 25 stay out of the tree. At least
		// one parameter is required, so an empty list fails.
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
		
		// Dispatch is on one token. Each case that delegates returns the callee's tree as its only
		// child.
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
			// Token 144 plus an identifier is optional. Without it, 24 must follow the second name
			// directly.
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
			// The delimiters 24 and 25 are matched without nodes, so only the field list itself is
			// kept.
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
			key_kw_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, key_kw_AST);
			match(114);
			name();
			astFactory.addASTChild(currentAST, returnAST);
			// The key form needs exactly one name and one expression inside the delimiters,
			// separated by 21.
			match(24);
			name();
			field_AST = (AST)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			match(21);
			unnamed_expr();
			astFactory.addASTChild(currentAST, returnAST);
			match(25);
			{
			// The apply clause is optional and is recognized only by 147. Any token after the
			// closing delimiter other than 26, 92, 106, 151 or 147 is an error.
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
			// 120 is an optional marker between 81 and 47, and it becomes a child of the 81 root.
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
			// WHERE is optional. 25, 26, 106 and 151 end the consumer without one.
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
	
	public final void other_where() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST other_where_AST = null;
		AST name_kw_AST = null;
		
		// The where tree is added before 106 is made root. That ordering places it as the first
		// child of 106, ahead of the name.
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
	
	public final void field_declaration() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST field_declaration_AST = null;
		AST name_AST = null;
		
		// No root is made, so the result is the identifier node with the field type as its next
		// sibling, not its child.
		identifier();
		name_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		field_type();
		astFactory.addASTChild(currentAST, returnAST);
		field_declaration_AST = (AST)currentAST.root;
		returnAST = field_declaration_AST;
	}
	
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
		
		boolean haveSource2 = false;
		boolean isTupleJoin = false;
		
		
		sel = LT(1);
		sel_AST = astFactory.create(sel);
		match(132);
		target_list();
		tl_AST = (AST)returnAST;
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
					
					// These flags are set only outside guessing. While guessing, haveSource2 and
					// isTupleJoin keep their false defaults for the clause gates below.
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
		// GROUP BY is accepted only when this is not a tuple join. Otherwise the next token must
		// be in _tokenSet_3, so the clause is left for the caller to handle or reject.
		if ((LA(1)==98) && (!(isTupleJoin))) {
			groupby_clause();
			groupby_AST = (AST)returnAST;
		}
		else if (!_tokenSet_3.member(LA(1))) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		{
		// HAVING is accepted only with a single source and no tuple join.
		if ((LA(1)==99) && (!(haveSource2)) && (!(isTupleJoin))) {
			having_clause();
			having_AST = (AST)returnAST;
		}
		else if (!(_tokenSet_4.member(LA(1)))) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		{
		// ORDER BY is accepted only for a two-source join that is not a tuple join. Without a
		// second source, the token must be in _tokenSet_5.
		if ((LA(1)==117) && (haveSource2) && (!(isTupleJoin))) {
			order_by_clause();
			orderBy_AST = (AST)returnAST;
		}
		else if (!(_tokenSet_5.member(LA(1)))) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		{
		// LIMIT follows the same rule as ORDER BY: a second source is required and a tuple join is
		// not allowed.
		if ((LA(1)==108) && (haveSource2) && (!(isTupleJoin))) {
			limit_clause();
			limit_AST = (AST)returnAST;
		}
		else if (!(_tokenSet_6.member(LA(1)))) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		// The tree is assembled only here, and only outside syntactic-predicate guessing. Sub-rule
		// results above are kept in locals and never added to currentAST, so while guessing the
		// method returns a null tree.
		if ( inputState.guessing==0 ) {
			select_coreexpression_AST = (AST)currentAST.root;
			
			if (haveSource2) {
			// The select node is retyped so later passes can tell the two join forms apart. It
			// becomes 164 for a tuple join and 163 for any other two-source select.
			sel_AST.setType(isTupleJoin ? 164 : 163);
			
			
			if (outer==null)
			{
			    // ANTLR's make uses the first array entry as the root and skips null entries.
			    // Absent clauses such as where_AST therefore drop out, and child positions shift
			    // with the clauses present. For example, a join with no WHERE or GROUP BY has
			    // children source, source2, target list, orderBy, limit.
			    if (groupby_AST==null)
			    	select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(7)).add(sel_AST).add(source_AST).add(source2_AST).add(tl_AST).add(where_AST).add(orderBy_AST).add(limit_AST));
			    else
			    	select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(8)).add(sel_AST).add(source_AST).add(source2_AST).add(groupby_AST).add(tl_AST).add(where_AST).add(orderBy_AST).add(limit_AST));
			}
			else	// outer join
			{
				// An OUTER token is rejected for tuple joins even though the grammar above
				// accepted it.
				if (isTupleJoin) {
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
			// Patterns reject GROUP BY here, after parsing, so the error can point at the GROUP BY
			// tree.
			if (groupby_AST!=null)
			    throw new SSQLException("GROUP BY clause is not supported for patterns", groupby_AST);
			
			// Pattern selects never carry HAVING, ORDER BY or LIMIT children.
			sel_AST.setType(162);
			select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(4)).add(sel_AST).add(pattern_AST).add(tl_AST).add(where_AST));
			}
			else if (foreach_AST != null) {
			if (groupby_AST==null)
			    select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(6)).add(sel_AST).add(source_AST).add(foreach_AST).add(tl_AST).add(where_AST).add(having_AST));
			else
			    select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(7)).add(sel_AST).add(source_AST).add(groupby_AST).add(foreach_AST).add(tl_AST).add(where_AST).add(having_AST));
			}
			else {
			// A plain single-source select. A null groupby_AST is skipped, so the target list
			// moves up one position.
			select_coreexpression_AST = (AST)astFactory.make( (new ASTArray(6)).add(sel_AST).add(source_AST).add(groupby_AST).add(tl_AST).add(where_AST).add(having_AST));
			}
			// The pair is reset to the rebuilt tree, with child at its last child. A later
			// addASTChild on this pair then appends after the existing children instead of
			// replacing them.
			currentAST.root = select_coreexpression_AST;
			currentAST.child = select_coreexpression_AST!=null &&select_coreexpression_AST.getFirstChild()!=null ?
			select_coreexpression_AST.getFirstChild() : select_coreexpression_AST;
			currentAST.advanceChildToEnd();
		}
		returnAST = select_coreexpression_AST;
	}
	
	}
