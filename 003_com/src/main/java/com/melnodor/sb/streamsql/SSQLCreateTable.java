package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

/**
 * Handles the creation of a table.
 *
 * This creates the 'table' construct of StreamSQL.
 *
 */
public class SSQLCreateTable extends SSQLStatement {
    final private LocatedString name;
    final private SSQLTableDefinition tableDef;
    private boolean isOutput;
    private Module.Scope scope;

    /**
     * Creates an SSQLCreateTable object.
     * @param name The table's name.
     * @param tableDef The table's definition.
     */
    public SSQLCreateTable(LocatedString name, SSQLTableDefinition tableDef) {
        this.name = name;
        this.tableDef = tableDef;
    }

    public LocatedString getName() { return name; }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);

        // Check for a connection= parameter
        SSQLParameterList params = tableDef.getParams();
        SSQLParameterPair connectionParam = null;
        if (params != null)
            connectionParam = params.get("connection");

        // isOutput selects shared and public scope selects exposed. The scope stays null unless
        // setScope was called, and null counts as not public.
        TableVisibility visibility = TableVisibility.fromSharedExposed(isOutput, scope == Module.Scope.PUBLIC);

        TableSourceType sourceType;
        // The source type is decided as follows. With no schema it is SUBMODULE, and a connection
        // is an error. An input table is INPUT, and any connection parameter is ignored. Otherwise
        // a connection gives CONNECTION and anything else gives CONCRETE.
        if (!tableDef.isDefined()) {
            // no schema: the table is bound from outside the module
            sourceType = TableSourceType.SUBMODULE;
            if (connectionParam != null) {
                throw new SSQLException(Msg.format("Externally connected table {0} requires a schema", name),
                        getLocation());
            }
        } else if (tableDef.isInput()) {
            sourceType = TableSourceType.INPUT;
        } else {
            if (connectionParam != null) {
                sourceType = TableSourceType.CONNECTION;
            } else {
                sourceType = TableSourceType.CONCRETE;
            }
        }

        TypecheckErrors errcol = app.getErrors();

        // Declared final without an initializer, so the compiler forces every case below to assign
        // qt or throw.
        final AppQueryTable qt; // all code paths must initialize
        switch (sourceType) {
        case SUBMODULE:
            assert !tableDef.isDefined() && connectionParam == null;
            qt = ImportQueryTable.createUnboundImportTable(name, app, visibility, errcol);
            break;
        case CONNECTION:
            TableSourceDefinition source = new TableSourceDefinition(sourceType,
                    new Path(connectionParam.getValue().getString()));
            qt = ImportQueryTable.createHygenicInputTable(name, app, tableDef.getRowSchema(),
                    tableDef.getKeys(), visibility, source, errcol, null);
            break;
        case INPUT:
            if (app.isInterface() || !app.isMainModule()) {
                // inside an interface or a submodule the input table is bound from outside
                qt = app.makeInputTable(name, tableDef.getTableSchema(), visibility, getLocation(), errcol, null);
                break;
            }
            // else fall through on purpose: in the main module an input table is concrete
        case CONCRETE:
            final ConcreteQueryTable cqt = new ConcreteQueryTable(app, name, "querytable", tableDef.getRowSchema(),
                    tableDef.getStorageMethod(), tableDef.getKeys(), visibility, null);
            // Only reached for INPUT by falling through in the main module. The flag keeps the
            // concrete table marked as an input.
            if (sourceType == TableSourceType.INPUT) {
                cqt.setInput(true);
            }
            cqt.setTableSchemaName(tableDef.getTableSchemaName());
            qt = cqt;
            break;
        default:
            throw new IllegalStateException("Unexpected table sharing type " + visibility);
        }

        app.addData(qt);

        if (scope == Module.Scope.PUBLIC) {}

        // The replicated flag is applied after addData, to the table object already registered
        // with the application.
        if (params != null) {
            SSQLParameterPair replParam = params.get("replicated");
            if (replParam != null && Util.isTrue(replParam.getValue().toString())) {
                qt.markReplicated();
            }
        }
    }

    /**
     * Marks the table as being input table.
     */
    public void makeInputTable() throws SSQLException {
        // Takes effect only if called before modifyApp, because that is where isInput picks the
        // INPUT branch. makeOutputTable and setScope have the same ordering rule.
        tableDef.setInput();
    }

    /**
     * Marks the table as an output table.
     */
    public void makeOutputTable() {
        this.isOutput = true;
    }

    public void setScope(Module.Scope scope) {
        this.scope = scope;
    }
}
