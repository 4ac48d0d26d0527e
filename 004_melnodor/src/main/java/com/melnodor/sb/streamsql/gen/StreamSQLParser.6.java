package com.melnodor.sb.streamsql.gen;

import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.SemanticException;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import com.melnodor.sb.streamsql.SSQLException;

/**
 * Rules share the returnAST field: each one clears it on entry and leaves its finished tree there,
 * so a caller must read it straight after the sub-rule returns and before calling another.
 */
public class StreamSQLParser extends LLkParser implements StreamSQLParserTokenTypes
{

	/**
	 * The parameter is exactly one token of type 4, 45, 46, 47, 48 or 49, and that token's node is
	 * the whole result.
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
		// Tokens 24, 21 and 25 are matched without creating nodes. The result is a flat list: the
		// leading keyword, the 111 node, one or more expressions, and an optional using clause.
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
		// The using clause is optional. It is absent only when a token from this follow set comes
		// next; anything else throws NoViableAltException.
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
	
	public final void table_definition_entry() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST table_definition_entry_AST = null;
		
		// An entry that starts with 18 is a column. One that starts with 124 or 125 is a
		// table-level constraint.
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
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST column_declaration_AST = null;
		
		field_declaration();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop423:
		do {
			// Any 124 right after a column is always read as a constraint of that column, never as
			// the start of the next entry.
			if ((LA(1)==124)) {
				column_constraint();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop423;
			}
			
		} while (true);
		}
		// While a syntactic predicate is guessing, no tree is rewritten; the nodes are only
		// appended flat.
		if ( inputState.guessing==0 ) {
			column_declaration_AST = (AST)currentAST.root;
			// This wraps the field declaration and all of its constraints under one new node of
			// type 154 with text "COLUMN".
			column_declaration_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(154,"COLUMN")).add(column_declaration_AST));
			currentAST.root = column_declaration_AST;
			// Point child at the last sibling so later additions go after the wrapped subtree and
			// don't replace it. If the root is null, child falls back to the root itself.
			currentAST.child = column_declaration_AST!=null &&column_declaration_AST.getFirstChild()!=null ?
				column_declaration_AST.getFirstChild() : column_declaration_AST;
			currentAST.advanceChildToEnd();
		}
		column_declaration_AST = (AST)currentAST.root;
		returnAST = column_declaration_AST;
	}
	
	public final void column_constraint() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST column_constraint_AST = null;
		
		AST tmp153_AST = null;
		tmp153_AST = astFactory.create(LT(1));
		// Token 124 becomes the root, with 111 and the optional using clause as its children.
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
	
	public final void using_key_type() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST using_key_type_AST = null;
		
		AST tmp155_AST = null;
		tmp155_AST = astFactory.create(LT(1));
		// Token 144 becomes the root, with the identifier as its single child.
		astFactory.makeASTRoot(currentAST, tmp155_AST);
		match(144);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		using_key_type_AST = (AST)currentAST.root;
		returnAST = using_key_type_AST;
	}
	
	public final void stream_expression() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST stream_expression_AST = null;
		
		basic_stream_expression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop536:
		do {
			// Two tokens of lookahead are needed. A 151 counts as a continuation only when 81 or
			// 132 follows it; any other 151 is left for the enclosing rule, which has 151 in its
			// follow set.
			if ((LA(1)==151) && (LA(2)==81||LA(2)==132)) {
				AST tmp156_AST = null;
				tmp156_AST = astFactory.create(LT(1));
				// Each pass makes the 151 node the root over everything built so far, so chains
				// nest to the left. For example, "a 151 b 151 c" becomes (151 (151 a b) c).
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
	
	public final void apply_using_clause() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_using_clause_AST = null;
		
		AST tmp160_AST = null;
		tmp160_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp160_AST);
		match(144);
		// After the 144 root and its identifier, a trailing 45 is optional. The clause must then
		// be followed by 18.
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
		// Each module entry is followed by 20 and then either an identifier or a 47 token.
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
		// Unlike target_list and table_constraint, this rule keeps the 21 separators as nodes in
		// its flat list, so consumers see them between entries.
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
			// Parameters are taken only when 24 comes next. Otherwise one of the listed follow
			// tokens must come next, or parsing fails.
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
	
	public final void extension_point_id_clause() throws RecognitionException, TokenStreamException, SSQLException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST extension_point_id_clause_AST = null;
		
		// The id keyword must be followed by a 47 token. Both appear as sibling nodes in the
		// result.
		id();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp167_AST = null;
		tmp167_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp167_AST);
		match(47);
		extension_point_id_clause_AST = (AST)currentAST.root;
		returnAST = extension_point_id_clause_AST;
	}
	
	public final void apply_from_bindings() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_from_bindings_AST = null;
		
		AST tmp168_AST = null;
		tmp168_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp168_AST);
		match(96);
		{
		// Both forms start with 18, so the second token decides which applies. If 26, 92 or 106
		// follows, the clause holds just one identifier. If 31 follows, it is a comma-separated
		// list of full bindings.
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
	
	public final void apply_into_bindings() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_into_bindings_AST = null;
		
		AST tmp170_AST = null;
		tmp170_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp170_AST);
		match(106);
		{
		// Unlike apply_from_bindings, 106 is not accepted after a lone identifier here. The pair
		// form is a list of identifier, 31, identifier entries, with 21 separators kept as nodes.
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
	
	public final void apply_from_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_from_list_AST = null;
		
		AST tmp174_AST = null;
		tmp174_AST = astFactory.create(LT(1));
		// Token 96 is the root over one or more identifiers. The 21 separators stay as children
		// between them.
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
	
	public final void apply_into_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_into_list_AST = null;
		
		AST tmp176_AST = null;
		tmp176_AST = astFactory.create(LT(1));
		// Token 106 is the root over one or more identifiers, with 21 separators kept in the tree.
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
				// The 21 separator is consumed but never added to the tree.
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
			// The entries hang under a node of type 159, "TARGET_LIST". Separators are matched
			// without nodes, so every child is an entry.
			target_list_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(159,"TARGET_LIST")).add(target_list_AST));
			currentAST.root = target_list_AST;
			currentAST.child = target_list_AST!=null &&target_list_AST.getFirstChild()!=null ?
				target_list_AST.getFirstChild() : target_list_AST;
			currentAST.advanceChildToEnd();
		}
		target_list_AST = (AST)currentAST.root;
		returnAST = target_list_AST;
	}
	
	public final void instances() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST instances_AST = null;
		
		AST inst_AST = null;
		
		// This semantic check runs before any token is consumed. Text that is not "instances", in
		// any letter case, fails here with a SemanticException.
		if ( !(LT(1).getText().equalsIgnoreCase("instances")) )
		  throw new SemanticException("LT(1).getText().equalsIgnoreCase(\"instances\")");
		identifier();
		inst_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		if ( inputState.guessing==0 ) {
			instances_AST = (AST)currentAST.root;
			// The parsed identifier node is dropped. The rule's result is a single leaf of type
			// 157 with the fixed text "instances", whatever case the input used.
			instances_AST = (AST)astFactory.create(157,"instances");
			currentAST.root = instances_AST;
			currentAST.child = instances_AST!=null &&instances_AST.getFirstChild()!=null ?
				instances_AST.getFirstChild() : instances_AST;
			currentAST.advanceChildToEnd();
		}
		instances_AST = (AST)currentAST.root;
		returnAST = instances_AST;
	}
	
	public final void id() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST id_AST = null;
		
		AST id_tok_AST = null;
		
		// As with instances, the text must equal "id", ignoring case, before the identifier is
		// consumed.
		if ( !(LT(1).getText().equalsIgnoreCase("id")) )
		  throw new SemanticException("LT(1).getText().equalsIgnoreCase(\"id\")");
		identifier();
		id_tok_AST = returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		if ( inputState.guessing==0 ) {
			id_AST = (AST)currentAST.root;
			// The result is one fresh leaf of type 158 with text "id"; the original identifier
			// node is discarded.
			id_AST = (AST)astFactory.create(158,"id");
			currentAST.root = id_AST;
			currentAST.child = id_AST!=null &&id_AST.getFirstChild()!=null ?
				id_AST.getFirstChild() : id_AST;
			currentAST.advanceChildToEnd();
		}
		id_AST = (AST)currentAST.root;
		returnAST = id_AST;
	}
	
	public final void parallel_name() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST parallel_name_AST = null;
		
		AST tmp178_AST = null;
		tmp178_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp178_AST);
		// Token 42 becomes the root over the identifier. The closing 43 is matched but left out of
		// the tree.
		match(42);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		match(43);
		parallel_name_AST = (AST)currentAST.root;
		returnAST = parallel_name_AST;
	}
	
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
		// The 144 clause is optional. A 116 followed by an expression is only allowed after that
		// clause, never directly after the binding pair.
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
	
}
