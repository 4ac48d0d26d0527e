package com.melnodor.sb.streamsql.gen;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.util.Util;

@SuppressWarnings("nls")
public class StreamSQLParser extends LLkParser implements StreamSQLParserTokenTypes
{

/**
 * Builds a tree rooted at the apply token, which is the first token. An optional parallel clause
 * (120) and an optional using clause (144) come next. One of three forms, chosen by identifier
 * text, must follow, or NoViableAltException is thrown.
 */
public final void apply_statement() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST apply_statement_AST = null;
		Token  apply = null;
		AST apply_AST = null;
		AST parallel_AST = null;
		AST using_AST = null;
		
		// LT(1) is read before match(81) consumes it, so the node holds the apply token's text.
		apply = LT(1);
		apply_AST = (AST)astFactory.create(apply)
;
		astFactory.makeASTRoot(currentAST, apply_AST);
		match(81);
		{
		// Every optional clause switch lists the tokens that may legally follow. Any other token
		// fails at once instead of being skipped.
		switch ( LA(1)) {
		case 120:
		{
			parallel_clause();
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
		// The three forms are told apart by the text of the first identifier, ignoring case, plus
		// the second token. 18 or 47 is allowed after "module" because module_reference() accepts
		// an identifier or a single 47 token. "java" needs 47 next and "jdbc" needs 18 next, so
		// the tests never overlap.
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
				// No fixed token starts these clauses, so they are picked by identifier text.
				// "instances" takes 18 or 47 next, while "id" needs 47.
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
			match(18);
			// Tree building runs only outside a trial match. Inside a predicate trial the tokens
			// are rewound and any tree built would be discarded.
			if ( inputState.guessing==0 ) {
				apply_statement_AST = currentAST.root;
				// Replaces the root with a new node of type 152, text "APPLY_JDBC", followed by
				// the apply node and the parallel clause tree. Everything parsed after this is
				// appended under the new root.
				apply_statement_AST = 
				(AST)astFactory.make( (new ASTArray(3)).add(astFactory.create(152,"APPLY_JDBC")).add(apply_AST).add(parallel_AST));
				currentAST.root = apply_statement_AST;
				// Pointing child at the last child makes the following addASTChild calls append
				// rather than overwrite.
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
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		// For the jdbc form this is the APPLY_JDBC node; for the others it is the apply token
		// node.
		apply_statement_AST = currentAST.root;
		returnAST = apply_statement_AST;
	}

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
			// Only present when 130 follows the basic statement. Otherwise only 26 or 92 may
			// follow.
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
				// This makes a second root above the 130 subtree. The result nests as 106 (or 151)
				// over 130 over the basic statement, with target_list and name as children at
				// their levels.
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
	 * The i token is root. After it comes either 17 then 96, or an identifier then 96, followed by
	 * a module reference and an optional 20 clause. Only 26 or 92 may follow the statement.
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
				if ((LA(1)==17)) {
					// The cheap LA(1) test gates the trial. Rewind must come before the guessing
					// counter drops, or the trial's tokens stay consumed.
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
				// Order matters: a bare star is tried first, then identifier-then-star, and a lone
				// identifier only when 26 or 92 follows. A 17 or 18 token that fits none of these
				// fails here.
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
	 * The 101 token is root with the module reference as its only child.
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
	 * 92 and 106 are added as siblings, not roots, so the result is a flat list headed by the 92
	 * node, with name() last.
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
	 * Accepts a single identifier or a single 47 token. Anything else throws.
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
	 * The identifier node is returned as a standalone tree. Callers attach it with addASTChild.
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
			
			// A leading "#" is dropped and the rest is passed through Util.unquote, so "#x"
			// becomes unquote("x"). During a trial match the text stays as read.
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
			
			// Retypes the matched 17 node to 8, only outside a trial match, so callers outside a
			// trial see the new type.
			star_AST.setType(8);
		}
		star_AST = currentAST.root;
		returnAST = star_AST;
	}
	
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
			
			// Same retyping rule as star(), with type 12.
			suffix_AST.setType(12);
		}
		suffix_AST = currentAST.root;
		returnAST = suffix_AST;
	}
	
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
			
			// Same retyping rule as star(), with type 11.
			prefix_AST.setType(11);
		}
		prefix_AST = currentAST.root;
		returnAST = prefix_AST;
	}
	
	public final void output_stream_predicate() throws RecognitionException, TokenStreamException, SSQLException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST output_stream_predicate_AST = null;
		Token p = null;
		AST p_AST = null;
		AST expr_AST = null;
		
		// Tokens 147 and 119 are consumed but left out of the tree. The result is the 126 token as
		// root with the expression as its only child. During a trial match returnAST stays null.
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
	 * A thin wrapper: the tree is exactly the one logical_or_expr() returns.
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
	
	}
