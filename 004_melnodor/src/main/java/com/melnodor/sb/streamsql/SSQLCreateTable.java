/*
 * Turns a CREATE TABLE statement into a query table that is added to the application. The parser
 * builds the object from a name and a table definition. It may then call makeInputTable,
 * makeOutputTable and setScope, and these must come before modifyApp, which reads what they set.
 * modifyApp picks a source kind from three things: whether the definition has a schema, whether it
 * is an input, and whether it carries a "connection" parameter. It then builds the matching table
 * object, adds it to the application and applies an optional "replicated" parameter.
 */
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
 * Definition of a CREATE TABLE statement.
 * 
 */
public class SSQLCreateTable extends SSQLStatement {
    private final LocatedString name;
    private final SSQLTableDefinition tableDef;
    /**
     * Set by makeOutputTable; modifyApp passes it as the shared half of the table visibility.
     */
    private boolean isOutput;
    /**
     * Stays null unless setScope is called; only PUBLIC makes the table exposed.
     */
    private Module.Scope scope;

    public SSQLCreateTable(final LocatedString name, final SSQLTableDefinition tableDef) {
        this.name = name;
        this.tableDef = tableDef;
    }

    public LocatedString getName() {
        return name;
    }

    @Override
    public void modifyApp(final SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);

        // look up the optional connection parameter
        final SSQLParameterList params = tableDef.getParams();
        // connectionParam stays null when there is no parameter list or no "connection" key, and
        // the later tests read null as "not externally connected".
        SSQLParameterPair pair;
        SSQLParameterPair connectionParam = null;
        if (params != null) {
            pair = params.get("connection");
            if (pair != null) {
                connectionParam = pair;
            }
        }

        // A null scope gives exposed = false, because the == comparison against PUBLIC fails.
        final TableVisibility visibility = TableVisibility.fromSharedExposed((isOutput),
                                                                             (scope == Module.Scope.PUBLIC));
        TableSourceType sourceType;
        // Tests run in order: no schema gives SUBMODULE; an input wins over a connection; then a
        // connection gives CONNECTION; otherwise CONCRETE. For example, a defined, non-input table
        // with connection set becomes CONNECTION.
        if (!tableDef.isDefined()) {
            sourceType = TableSourceType.SUBMODULE;
            if (connectionParam != null) {
                // A table without a schema cannot take a connection, because the connection branch
                // needs the definition's row schema.
                throw new SSQLException(Msg.format("Externally connected table {0} requires a schema",
                                                   name), getLocation());
            }
        } else {
            if (tableDef.isInput()) {
                sourceType = TableSourceType.INPUT;
            } else if (connectionParam != null) {
                sourceType = TableSourceType.CONNECTION;
            } else {
                sourceType = TableSourceType.CONCRETE;
            }
        }

        final TypecheckErrors errors = app.getErrors();
        AppQueryTable qt;
        switch (sourceType) {
        case SUBMODULE:
            assert (!tableDef.isDefined() && connectionParam == null);

            // A schemaless table is made through the import-table factory as an unbound table,
            // with errors reported to the application's collector.
            qt = ImportQueryTable.createUnboundImportTable(name, app, visibility, errors);
            break;

        case INPUT:
            // Input tables keep their input form only in interface applications or non-main
            // modules; in the main module the INPUT case falls through to the concrete branch.
            if (app.isInterface() || !app.isMainModule()) {
                qt = app.makeInputTable(name, tableDef.getTableSchema(), visibility, getLocation(),
                                        errors, null);
                break;
            }
            // an input table of the main module is made a concrete table
            // deliberately fall through
        case CONCRETE:
            final ConcreteQueryTable cqt = new ConcreteQueryTable(app, // app
                                                                  name, // name
                                                                  "querytable", // fn name
                                                                  tableDef.getRowSchema(), // row schema
                                                                  tableDef.getStorageMethod(), // storage method
                                                                  tableDef.getKeys(), // unique index
                                                                  visibility, // visibility
                                                                  null // storage method param
            );

            // sourceType can be INPUT here only by falling through from the main-module case, so
            // the concrete table is flagged as input.
            if (sourceType == TableSourceType.INPUT) {
                cqt.setInput(true);
            }
            cqt.setTableSchemaName(tableDef.getTableSchemaName());
            qt = cqt;
            break;
        case CONNECTION:
            // connectionParam is non-null here because CONNECTION is chosen only when it is set;
            // its string value is read as the source path.
            final TableSourceDefinition source = new TableSourceDefinition(sourceType, new Path(
                    connectionParam.getValue().getString()));
            qt = ImportQueryTable.createHygenicInputTable(name, app, tableDef.getRowSchema(),
                                                          tableDef.getKeys(), visibility, source,
                                                          errors, null);
            break;
        default:
            throw new IllegalStateException("Unexpected table sharing type " + visibility);
        }
        // Every branch that doesn't throw assigns qt, so the table is always added before the
        // replication flag is applied.
        app.addData(qt);

        if (scope == Module.Scope.PUBLIC) {
        }
        if (params != null) {
            // The "replicated" value is tested as a string with Util.isTrue; if it is missing or
            // not true, the table stays unmarked.
            final SSQLParameterPair replParam = params.get("replicated");
            if (replParam != null) {
                final String replicated = replParam.getValue().toString();
                if (Util.isTrue(replicated)) {
                    qt.markReplicated();
                }
            }
        }
    }

    /**
     * Marks the definition as input so that modifyApp chooses INPUT; it has no effect unless it
     * runs before modifyApp.
     */
    public void makeInputTable() throws SSQLException {
        tableDef.setInput();
    }

    public void makeOutputTable() {
        isOutput = true;
    }

    public void setScope(final Module.Scope scope) {
        this.scope = scope;
    }
}
