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

public class StreamSQLParser extends LLkParser       implements StreamSQLParserTokenTypes
 {

	/**
	 * Parses one I/O creation item. Every alternative adds its nodes as flat siblings under
	 * `currentAST`, and the finished tree is left in `returnAST`. Three optional parts come in a
	 * fixed order before the main body: a modifier token (127 or 128), a direction token (104 kept
	 * in `input`, 119 kept in `output`), and then the body.
	 */
	public final void io_creation_item() throws RecognitionException, TokenStreamException, SSQLException {
		
		// Cleared at entry so a caller never reads a previous rule's tree. Each sub-rule call
		// overwrites `returnAST`, so its result must be attached before the next call.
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
		// The empty cases are the tokens that may follow when no modifier is present. Any other
		// token has no viable alternative and throws.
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
		// Tokens 18, 112 and 137 lead to the 146-window or 137-table form. Token 136 leads to the
		// named-stream form.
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
				// With 131, a schema identifier and a full table definition are both required,
				// unlike the bare `name` form where the definition is optional.
				case 131:
				{
					match(131);
					identifier();
					tablSchemaName_AST = (AST)returnAST;
					astFactory.addASTChild(currentAST, returnAST);
					table_definition();
					tablSchema_AST = (AST)returnAST;
					astFactory.addASTChild(currentAST, returnAST);
					// Tree edits run only outside a trial parse, because a predicate trial builds
					// no tree. This retypes the 137 node to 172 so the 131 form can be told apart
					// later.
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
			// The first 147 with 119 behind it is taken as an output predicate, and only when the
			// direction token 119 was seen. Otherwise the lookahead must fit the follow sets, or
			// parsing fails.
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
			// The 147 121 parameter list is allowed only after a direction token. Without one, a
			// 147 here must belong to the follow set in `_tokenSet_8`.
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
	 * Two tokens of lookahead choose between the 104 and 119 variants. Both then require 136 and a
	 * name, and anything else throws.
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
		// Tokens 24 and 25 only delimit the window declaration. They are matched but add no nodes.
		match(24);
		window_decl();
		astFactory.addASTChild(currentAST, returnAST);
		match(25);
		create_window_AST = (AST)currentAST.root;
		returnAST = create_window_AST;
	}
	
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
	
	public final void field_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST field_list_AST = null;
		
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop195:
		do {
			// The loop continues only when 21 is followed by 18. A trailing 21 with no identifier
			// after it is left for the caller instead of failing here.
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
				// Unlike `field_list`, only the 21 is checked here. A 21 followed by anything
				// other than a parameter makes `param_def` throw.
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
		// The list may be empty: 24 directly followed by 25 yields no child nodes.
		match(25);
		params_def_AST = (AST)currentAST.root;
		returnAST = params_def_AST;
	}
	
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
				// Each 20 becomes the root over everything parsed so far. So `x 20 a 20 b` nests
				// as 20(20(x, a), b), with the last alias outermost.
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
	
	public final void function_creation() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST function_creation_AST = null;
		AST function_AST = null;
		
		// Token 54 roots the whole function tree. Every later token or sub-rule becomes its child.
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
		// The optional 22 55 pair is only valid before the name or schema, so it must come first.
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
		// The body is optional, and 57 alone closes an empty one. These cases are the tokens that
		// can start `body_expr`.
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
			// This 147 is consumed but left out of the tree. The 100 token that follows becomes
			// the new root over the stream expression.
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
			// The trailing 135 clause is optional. These cases are the tokens allowed to end the
			// expression.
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
	
	public final void table_modify_expression() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST table_modify_expression_AST = null;
		
		basic_table_modify_statement();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp70_AST = null;
		tmp70_AST = astFactory.create(LT(1));
		// Token 130 becomes the root, so the modify statement ends up as its first child and the
		// target list as its second.
		astFactory.makeASTRoot(currentAST, tmp70_AST);
		match(130);
		target_list();
		astFactory.addASTChild(currentAST, returnAST);
		table_modify_expression_AST = (AST)currentAST.root;
		returnAST = table_modify_expression_AST;
	}
	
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
				// Zero or more constraints may follow the schema. Each one starts with 124 or 125.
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
				// The entries are wrapped under a new node of type 153 with text
				// "TABLE_DEFINITION". This lets the list form be told apart from the bare-schema
				// form.
				table_definition_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(153,"TABLE_DEFINITION")).add(table_definition_AST));
				currentAST.root = table_definition_AST;
				// The child pointer is moved to the last existing child. Without this, any sibling
				// added afterwards would not be appended after the entries.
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
	 * These sets are built once when the class loads. The prediction checks use them to test
	 * whether a lookahead token is a member.
	 */
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	public static final BitSet _tokenSet_7 = new BitSet(mk_tokenSet_7());
	public static final BitSet _tokenSet_8 = new BitSet(mk_tokenSet_8());
	public static final BitSet _tokenSet_9 = new BitSet(mk_tokenSet_9());
	
	}
