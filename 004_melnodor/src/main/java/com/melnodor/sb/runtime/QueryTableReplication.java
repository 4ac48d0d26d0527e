/*
 * Wires replicated query tables into high-availability setups by building a hidden module that
 * watches the table's changes. process() first reads the "high-availability/enabled" setting, and
 * it only goes on when that setting is TRUE or AUTO and the table is marked as replicated. It then
 * fills the module parameters, registers resolvers for the replication module and for a generated
 * in-memory imports file, and resolves the module. Last, it binds the table's delta stream and the
 * table itself to the module's ports and returns a single ModuleReference. When replication does
 * not apply, process() returns null rather than an empty list.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;

public class QueryTableReplication {
    private final QueryTableImpl qt;
    public QueryTableReplication (QueryTableImpl qt) {
        this.qt = qt;
    }
    
    public List<Item> process () throws TypecheckException {
        App inApp = this.qt.getOwnerApp();
        boolean haConfFlag = true;
        try {
            // When there is no configuration file, the setting counts as OFF. Upper-casing the
            // value lets valueOf match it whatever its case, so "auto" becomes AUTO.
            String enabledString = (inApp.getAppParseContext().getConfFile() == null
                    ? SBDConf.HA.EnabledValues.OFF.toString()
                    : inApp.getAppParseContext().getConfFile().getParameter(SBDConf.HA.EnabledValues.OFF.toString(),
                    new String[] { "high-availability", "enabled" })).toUpperCase();
            SBDConf.HA.EnabledValues enabled;
            try {
                enabled = SBDConf.HA.EnabledValues.valueOf(enabledString);
            } catch (IllegalArgumentException e) {
                // Any text that is not an enum constant is reported with the section, the
                // parameter and the full list of accepted values.
                throw new TypecheckException(Msg.format(
                                "{0}: \"{1}\" section, Invalid value \"{2}\" for param \"{3}\", valid"
                                                + " values {4}", "HA setup error",
                                "high-availability", enabledString, "enabled",
                                Arrays.asList(SBDConf.HA.EnabledValues.values())));
            }
            // Only TRUE and AUTO turn replication on, so the initial true value of haConfFlag is
            // always overwritten here.
            switch (enabled) {
            case TRUE:
            case AUTO:
                haConfFlag = true;
                break;
            default:
                haConfFlag = false;
            }
        } catch (IllegalArgumentException e) {
            throw new TypecheckException(e);
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
         
        if (haConfFlag && this.qt.isReplicated()) {
            try {
                String REPL_TABLE_IMPORTS =
                        CG.unique("_SB" + this.qt.getName())
                        + "REPL_TABLE_IMPORTS.ssql";
                Params moduleParams = new Params();
                moduleParams.addParam(CompilerProperties.getInstance().TABLEREPLICATION.PARAMS.REPL_CHECK_INTERVAL,
                                      CompilerProperties.getInstance().TABLEREPLICATION.CHECK_INTERVAL, this.qt.getLocation());
                moduleParams.addParam(CompilerProperties.getInstance().TABLEREPLICATION.PARAMS.REPL_BATCH_SIZE,
                                      CompilerProperties.getInstance().TABLEREPLICATION.BATCH_SIZE, this.qt.getLocation());
                moduleParams.addParam(CompilerProperties.getInstance().TABLEREPLICATION.PARAMS.REPL_IMPORT_FILE,
                                      REPL_TABLE_IMPORTS, this.qt.getLocation());
                // Parameters from the "high-availability/table-replication" section are added
                // after the compiler defaults for check interval, batch size and import file.
                if (inApp.getAppParseContext().getConfFile() != null) {
                    for (Pair<String, String> param : inApp.getAppParseContext().getConfFile().getAllParameters(Xml.NOT_REQUIRED, new String[] { "high-availability", "table-replication" })) {
                        moduleParams.addParam(param.first, param.second, this.qt.getLocation());
                    }
                }
                
                Schema keySchema = this.qt.getPrimaryIndex().getKeySchema();
                SQLRep primaryKeyNewExpression = new SQLRep();
                SQLRep primaryKeyOldExpression = new SQLRep();
                // Builds two match conditions joined with " && ", one field per primary-key field.
                // For key fields a and b, and the table alias T, the new-row condition reads
                // roughly T.a == new.a && T.b == new.b. An empty key schema yields empty
                // expressions.
                for (int i = 0; i < keySchema.getFieldCount(); i++) {
                    if (i > 0) {
                        primaryKeyNewExpression.print(" && ");
                        primaryKeyOldExpression.print(" && ");
                    }
                    String keyName = keySchema.getField(i).getName();
                    primaryKeyNewExpression.printIdentifier(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME).print(".").printIdentifier(keyName);
                    primaryKeyNewExpression.print(" == new.").printIdentifier(keyName);
                    primaryKeyOldExpression.printIdentifier(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME).print(".").printIdentifier(keyName);
                    primaryKeyOldExpression.print(" == old.").printIdentifier(keyName);
                }
                moduleParams.addParam(CompilerProperties.getInstance().TABLEREPLICATION.PARAMS.REPL_PRIMARY_KEY_NEW_EXPRESSION,
                                      primaryKeyNewExpression.toString(), this.qt.getLocation());
                moduleParams.addParam(CompilerProperties.getInstance().TABLEREPLICATION.PARAMS.REPL_PRIMARY_KEY_OLD_EXPRESSION,
                                      primaryKeyOldExpression.toString(), this.qt.getLocation());

                // Inside the module, the table is visible only under the fixed TABLE_NAME alias,
                // which is also the prefix used in the key expressions above. The module receives
                // no input streams.
                Map<LocatedString, Relation> inputTables = new HashMap<LocatedString, Relation>();
                inputTables.put(LocatedString.wrap (CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME), this.qt);
                Map<LocatedString, Schema> inputStreamSchemas = Collections.emptyMap ();
                ModuleParseContext moduleContext = new ModuleParseContext (inApp, new Params(), moduleParams,
                        inputStreamSchemas, inputTables, Collections.emptyMap(),
                        ModuleParseContext.InterfaceMode.NORMAL, 0);
                
                // The replication module is loaded from a directory when APP_DIR is set. Otherwise
                // it is loaded as class-loader resources under APP_JAR_DIR.
                if (CompilerProperties.getInstance().TABLEREPLICATION.APP_DIR != null) {
                    File replDir = new File(CompilerProperties.getInstance().TABLEREPLICATION.APP_DIR);
                    inApp.getAppParseContext().appendModuleResolver("ReplTableResolver", new FileModuleLocator(replDir));
                } else {
                    inApp.getAppParseContext().appendModuleResolver("ReplTableResolver",
                            new ClassLoaderModuleResolver(this.getClass().getClassLoader(),
                                    CompilerProperties.getInstance().TABLEREPLICATION.APP_JAR_DIR));
                }

                // The in-memory module declares the table's tuple schema under TABLE_SCHEMA and
                // its table schema under TABLE_INTERFACE. This lets the generic module refer to
                // this table's types by fixed names.
                SQLRep importsApp = new SQLRep();
                importsApp.printNamedSchemaDecl(
                        new Schema(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_SCHEMA,
                        this.qt.getSchema()));
                importsApp.println();
                importsApp.printNamedTableSchemaDecl(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_INTERFACE, qt.getTableSchema());
                Msg.debug ("{0}: creating import app: {1}", this.qt.getName(), importsApp);
                inApp.getAppParseContext().appendModuleResolver(REPL_TABLE_IMPORTS, new MemoryModuleResolver(REPL_TABLE_IMPORTS, importsApp));
                App moduleApp;
                try {
                    moduleApp = inApp.resolveModule(
                            LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.APP, this.qt.getLocation()),
                            moduleContext, new NullProgressMonitor());
                } catch (StreamBaseException e) {
                    // When the SSQL text produced warnings, a failed resolution is reported
                    // together with those warnings. Otherwise the original exception is rethrown
                    // and wrapped by the outer catch with the table's location.
                    if (importsApp.getWarningCount() > 0) {
                        throw new TypecheckException(Msg.format(
                                        "Encountered SSQL conversion problems: {0}",
                                        importsApp.getAllWarnings()), e);
                    }
                    throw e;
                }

               
                /* Create a new stream for the deltas */
                Stream deltaStream = this.qt.checkDeltaStream();
                // An existing delta stream is reused, so that a second call does not create
                // another one.
                if (deltaStream == null)
                    deltaStream = this.qt.createDeltaStream();

                // The reference gets a null error stream when the application has none.
                LocatedString errorOutputStreamName = inApp.getErrorOutputStream() == null ? null
                        : inApp.getErrorOutputStream().getLocatedName();                
                TypecheckErrors errors = new TypecheckErrors();
                ModuleDispatchDescriptor mdd = new ModuleDispatchDescriptor (
                        null, new MultiplicityIr(Location.NOWHERE), errors);
                // Any error the descriptor constructor recorded in errors surfaces here, before
                // ports are added.
                errors.throwFirstError();
                // The table's delta stream feeds the module's DELTA_STREAM input, and the table is
                // bound to the module's TABLE_NAME input table. This matches the alias used in
                // inputTables.
                mdd.addPort (new ModuleDispatchDescriptor.SingletonStreamDispatch (
                        deltaStream.getLocatedName(), LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.DELTA_STREAM)));
                mdd.addPort(new ModuleDispatchDescriptor.BasicInputTableDispatch(
                        LocatedString.wrap(this.qt.getName()), LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME)));
                // The module instance is named "_SB_<table>_Replication". For a table named
                // Orders, that gives _SB_Orders_Replication.
                ModuleReference ref = new ModuleReference(inApp,
                        LocatedString.wrap("_SB_" + this.qt.getName() + "_Replication", this.qt.getLocation()),
                        LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.APP), moduleApp, mdd,
                        errorOutputStreamName, moduleContext, new NullProgressMonitor());
                // Links the generated reference back to the table it serves.
                ref.setOriginalItem(this.qt);
                return Arrays.<Item> asList(ref);
            } catch (StreamBaseException e) {
                throw new TypecheckException(this.qt.getLocation(), Msg.format(
                        "Error setting up replication on table {0}", this.qt.getName()), e);
            }
        }
        
        return null;
    }
}
