/*
 * Query table generator that emits no table class of its own. Instead it produces a constructor
 * call for ActiveVoiceTable, passing the enclosing instance, the table path looked up by name, the
 * table and hidden schemas as literals, and a false flag.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.qt.runtime.ActiveVoiceTable;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.Relation;

public class ActiveVoiceQueryTableGen extends QueryTableGen {

	protected ConcreteQueryTable table;
    
	public ActiveVoiceQueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation) {
		super(itemGenCtxt, relation, RuntimeTable.class);
		// The relation's delegate must be a ConcreteQueryTable, or this cast throws
		// ClassCastException.
		table = (ConcreteQueryTable)relation.getDelegateAppQueryTable();
	}


	@Override
	public void generate() {
		super.generate();
	}
    
	@Override
	public void addTableClassDeclaration() {
		// no table class declaration is generated
	}
	
    @Override
    protected CG.Expr createNewTableExpr() {
            
            CG.Expr tablePath = new CG.MethodCall("getPathUnchecked", CG.literal(table.getName()));
    
            CG.Expr hiddenSchema = CG.literal(table.getHiddenSchema());
            CG.Expr tableSchema = CG.literal(table.getTableSchema());
            
            // Only the table schema and hidden schema are passed, so the visible schema must equal
            // the table schema's own schema; this check runs only with assertions enabled.
            assert table.getVisibleSchema().equals(table.getTableSchema().getSchema());
            
            return new CG.New(ActiveVoiceTable.class, new CG.This(), tablePath, tableSchema, hiddenSchema, CG.literal(false));
    }
}
