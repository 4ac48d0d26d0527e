/*
 * Generates Java source through the CG code-model API for a query table backed by DTMTable.
 * generate() runs the inherited generation, then adds a constructor and a createDataClass override
 * to the generated table class. createNewTableExpr adds a generated openTable method to the
 * containing class and returns a call to it. The generated constructor passes the app table's
 * schemas and settings to the DTMTable super constructor and registers one generated DTMIndex
 * subclass per index. openTable builds a DTMTableConfig, adds the indexes from position 1 onward
 * as secondary indexes, and constructs the table only while its field is null. m_namesToFields is
 * filled as a side effect of building the constructor.
 */
package com.melnodor.sb.qt.dtm.gen;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.typedescriptor.FieldDescriptor;
import com.kabira.platform.typedescriptor.TypeDescriptor;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.qt.dtm.runtime.DTMIndex;
import com.melnodor.sb.qt.dtm.runtime.DTMTable;
import com.melnodor.sb.qt.dtm.runtime.DTMTableConfig;
import com.melnodor.sb.qt.dtm.runtime.DtmField;
import com.melnodor.sb.qt.gen.ConcreteQueryTableGen;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DTMQueryTableGen extends ConcreteQueryTableGen {
	/**
	 * Holds, for one secondary index, the position in the hidden schema of each of its key fields,
	 * in key order. openTable passes these positions as the int array argument to
	 * DTMTableConfig.addIndex.
	 */
	private class DiskSecondaryIndex {

		private final CG.Expr[] ranges;

		private final TableIndex basedOn;

		DiskSecondaryIndex(int index, ItemGenerationContext itemGenCtxt) {
			basedOn = getAppTable().getIndex(index);
			Schema valueSchema = getHiddenSchema();

			Schema.Field[] keyFields = basedOn.getKeySchema().getFields();
			ranges = new CG.Expr[keyFields.length];
			for (int i = 0; i < keyFields.length; ++i) {
				String fieldName = keyFields[i].getName();
				// For a metadata index, the key field name goes through
				// MetaDataEntry.getFieldNameForAlias before it is looked up in the hidden schema.
				if (this.basedOn.isMetaDataIndex()) {
					fieldName = MetaDataEntry.getFieldNameForAlias(fieldName);
				}
				int positionInValueSchema = valueSchema.getFieldIndex(fieldName);
				// Every key field is required to exist in the hidden schema; with assertions
				// disabled, no check is made here.
				assert positionInValueSchema >= 0;
				// Example: key fields (b, a) over a hidden schema (a, b, c) give ranges {1, 0}.
				ranges[i] = CG.literal(positionInValueSchema);
			}
		}

		public TableIndex getAppTableIndex() {
			return basedOn;
		}

		public CG.Expr[] getRanges() {
			return ranges;
		}
	}

	public DTMQueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation) {
		super(itemGenCtxt, relation, DTMTable.class);
	}

	@Override
	public void generate() {
		super.generate();
		generateTableMethods();
	}

	@Override
	protected CG.Expr createNewTableExpr() {
		// The table is obtained through a generated openTable method rather than constructed
		// inline, so the returned expression is only a call to that method.
		CG.MethodDecl openTable = createOpenTable();
		getContainingClass().add(openTable);
		return openTable.call(null);
	}

	@Override
	public String toString() {
		return "DTMQueryTableGen [m_namesToFields=" + m_namesToFields + "]->" + super.toString();
	}

	/**
	 * Performs special disk specific handling of secondary indexes.
	 *
	 * @param itemGenCtxt - The item generation context
	 * @param appTable - Handle to a query table instance for the app
	 */
	private List<DiskSecondaryIndex> setupSecondaryIndexes(ItemGenerationContext itemGenCtxt, Relation appTable) {
		int indexCount = appTable.getDelegateAppQueryTable().getIndexCount();
		List<DiskSecondaryIndex> secondaryIndexes = new ArrayList<DiskSecondaryIndex>(indexCount);
		// Index 0 is skipped, so only indexes from position 1 upward become disk secondary
		// indexes; a table with a single index yields an empty list.
		for (int i = 1; i < indexCount; ++i) {
			DiskSecondaryIndex di = new DiskSecondaryIndex(i, itemGenCtxt);
			secondaryIndexes.add(di);
		}
		return Collections.unmodifiableList(secondaryIndexes);
	}

	/** Generates the table class methods */
	private void generateTableMethods() {
		tableClass.add(createTableClassCtor());
		tableClass.add(genCreateDataClass());
	}

	/**
	 * Maps the schemas to DTM fields and adds them to the type descriptor.
	 * @param hiddenSchema
	 * @param keySchema
	 * @param td
	 * @param typeName
	 * @param valueFields
	 * @param namesToFields
	 */
	private void createFields(Schema hiddenSchema, Schema keySchema, TypeDescriptor td, String typeName, List<DtmField> valueFields, Map<String, DtmField> namesToFields) {
		// mapSchemaToFields fills valueFields and namesToFields from the hidden and key schemas.
		// Each resulting field is then declared on the type descriptor under its DTM field name
		// and signature.
		DTMTable.mapSchemaToFields(typeName, hiddenSchema, keySchema, "", null, 0, valueFields, namesToFields);

		for (DtmField field: valueFields) {
			td.addField(
				new FieldDescriptor(field.getDtmFieldName(), field.getSignature())
			);
		}
	}

	/**
	 * Empty until createTableClassCtor runs createFields. getNamesToFieldsMap returns this same
	 * map, not a copy.
	 */
	private final Map<String, DtmField> m_namesToFields = new HashMap<String, DtmField>();

	public Map<String, DtmField> getNamesToFieldsMap() {
		return m_namesToFields;
	}

	/**
	 * Generates the table class ctor.
	 */
	private CG.MethodDecl createTableClassCtor() {
		// The type name joins the owning app's type name and the relation name with a dot; for
		// example, app type Foo and table T give Foo.T.
		String path = getRelation().getOwnerApp().getTypeName() + "." + getRelation().getName();			// TypeName for table
		Schema schema = getHiddenSchema();
		Schema keyScm = getAppTable().getKeySchema();
		// This descriptor only collects field definitions while the fields are mapped, and it is
		// removed again before the method returns.
		TypeDescriptor td = new TypeDescriptor( path.toString(), ManagedObject.class.getName() );
		List<DtmField> valueFields = new LinkedList<DtmField>();
		createFields(schema, keyScm, td, path, valueFields, m_namesToFields);

		CG.VarDecl moduleDecl = new CG.VarDecl(Module.class, "containingModule");
		CG.VarDecl pathVar = new CG.VarDecl(Path.class, "path");
		CG.VarDecl config = new CG.VarDecl(DTMTableConfig.class, "config");

		// The generated constructor takes the parameters (config, containingModule, path) and
		// declares StreamBaseException.
		CG.MethodDecl tableCtor = new CG.CtorMethodDecl(tableClass, 1, config, moduleDecl, pathVar);
		CG.Expr hiddenSchemaExpr = CG.literal(getHiddenSchema());
		CG.Expr visibleSchemaExpr = CG.literal(getVisibleSchema());
		CG.Expr description = CG.literal(getAppTable().getDescription());
		CG.Expr isShared = CG.literal(getAppTable().isShared());
		CG.Expr dataLocation = CG.literal(getAppTable().getDataLocation());
		CG.Expr isDataDistributed = CG.literal(getAppTable().isDataDistributed());
		CG.Expr dataDistributionPolicy = CG.literal(getAppTable().getDataDistributionPolicy());
		CG.Expr dataMapperType = CG.literal(getAppTable().getDataMapperType());
		CG.Expr readOnly = CG.literal(getAppTable().isReadOnly());
		CG.Expr storageMethod = CG.literal(getAppTable().getStorageMethod());

		// Every table attribute is written into the generated source as a literal at generation
		// time, so a change to the app table takes effect only after regeneration.
		tableCtor.add(
			new CG.CallSuper(
				config,
				storageMethod,
				moduleDecl,
				pathVar,
				hiddenSchemaExpr,
				visibleSchemaExpr,
				description,
				isShared,
				dataLocation,
				isDataDistributed,
				dataDistributionPolicy,
				dataMapperType,
				readOnly
			)
		);
		tableCtor.addThrows(StreamBaseException.class);

		// Add the index registrations
		for (TableIndex index : getAppTable().getIndexes()) {
			// Each index gets its own DTMIndex subclass inside the table class, and its
			// constructor receives the table, key schema, type, number, comparators and index
			// fields.
			CG.ClassDecl indexClass = genIndexClass(index);
			CG.Expr keySchemaExpr = CG.literal(index.getGenKeySchema());
			CG.Expr type = new CG.EnumRef(index.getType());
			CG.Expr comparators = genComparators(index);
			CG.Expr indexFields = index.createIndexFieldArray();

			CG.Expr newIndex = indexClass.type.New(
				new CG.This(),				// Constructor param: table
				keySchemaExpr,				// Constructor param: index key schema
				type,						// Constructor param: index type
				CG.literal(index.getNumber()),		// Constructor param: index number
				comparators,				// Constructor param: index comparator
				indexFields
			);
			// The generated constructor registers the indexes on the new table in the order that
			// getIndexes returns them.
			tableCtor.add(new CG.This().call("registerIndex", newIndex));
		}

		TypeDescriptor.removeType(td);
		return tableCtor;
	}

	private CG.ClassDecl genIndexClass(TableIndex index) {
		int indexNum = index.getNumber();
		// createUniqueName keeps the Index<number> class names distinct within the table class;
		// the class body only calls its superclass constructor.
		CG.InnerClassDecl indexClass = new CG.InnerClassDecl(tableClass, createUniqueName("Index"+ indexNum), 0, DTMIndex.class);

		tableClass.add(indexClass);
		indexClass.addSuperConstructorCall();
		return indexClass;
	}

	private CG.MethodDecl genCreateDataClass() {
		// DTMCursor.getObject calls this override for every row it reads, so each row is a fresh
		// instance of the generated row data class.
		CG.MethodDecl m = CG.MethodDecl.override(DTMTable.class, "createDataClass");
		m.add(new CG.Return(getRowDataClass().New()));
		return m;
	}

	private CG.MethodDecl createOpenTable() {
		CG.FieldDecl myTableField = getTableField();
		// The name is made globally unique because the method and its initialized flag are added
		// to the shared containing class.
		CG.MethodDecl openTable = new CG.MethodDecl(getGloballyUniqueName("openTable"), 1, myTableField.type, CG.VarDecl.NO_ARGS);

		CG.StmtContainer block = openTable;

		CG.Expr type = new CG.EnumRef(getAppTable().getKeyType());

		// Config arguments: the table path as a string (this object's path plus the table name),
		// the hidden schema, the key schema and the key index type.
		CG.Expr[] parameters = {
				new CG.This().call("getPath").call("child", CG.literal(getName())).call("toString"),
				CG.literal(getHiddenSchema()),
				CG.literal(getAppTable().getKeySchema()),
				type
		};

		CG.VarDecl tableConfig = new CG.VarDecl(DTMTableConfig.class, createName("config"), new CG.New(DTMTableConfig.class, parameters));
		block.add(tableConfig);

		// This generated field persists across openTable calls and records that truncation has
		// already been requested once.
		CG.FieldDecl tableInitializedField  = new CG.FieldDecl(CG.Type.BOOLEAN, getGloballyUniqueName("initialized"), 0);
		getContainingClass().add(tableInitializedField);
		// When truncate-on-startup is off, no check is generated. When it is on, only the first
		// openTable call sets truncation on its config.
		if (getAppTable().truncateOnStartup()) {
			// Truncate only on the first open
			CG.If ifInit = new CG.If();
			block.add(ifInit);
			CG.Block notInit = ifInit.addCondition(new CG.Op.Not(tableInitializedField));

			notInit.add(tableConfig.call("setTruncate", CG.literal(getAppTable().truncateOnStartup())));
			notInit.add(tableInitializedField.assign(CG.literal(true)));
		}

		// The table is constructed only while its field is null. Later calls skip this block and
		// return the existing table, though a fresh config is still built on each call.
		CG.If ifRestore = new CG.If();
		block.add(ifRestore);
		CG.Try restoreTry = new CG.Try();
		ifRestore.addCondition(myTableField.isNull()).add(restoreTry);

		// Inside the generated try, StreamBaseException is promoted to a runtime exception.
		restoreTry.promoteToRuntime(StreamBaseException.class);
		List<DiskSecondaryIndex> secondaryIndexes = setupSecondaryIndexes(getGenerationContext(), getRelation());
		// The secondary indexes must be added to the config before the table constructor runs,
		// because the constructor receives that config.
		for (DiskSecondaryIndex index : secondaryIndexes) {
			final TableIndex basedOn = index.getAppTableIndex();
			restoreTry.block.add(
				tableConfig.call("addIndex",
					CG.literal(basedOn.getKeySchema()),
					new CG.NewArray(int[].class, index.getRanges()),
					new CG.EnumRef(basedOn.getType())
				)
			);
		}

		restoreTry.block.add(
				myTableField.assign(new CG.New(tableClass.type,
						tableConfig,
						new CG.This(),
						new CG.This().call("getPath").call("child", CG.literal(getName()))
				)));

		block.add(new CG.Return(myTableField));
		return openTable;
	}
}
