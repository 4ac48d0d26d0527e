/*
 * Represents applying a module read from a file. The constructor does the heavy work: it preparses
 * and resolves the module, then checks each input-table port override against the resolved
 * module's data items, raising SSQLException on any problem. modifyApp later registers a module
 * reference under the alias or a generated "apply" name. The parse context is set as a side effect
 * of resolution and reused by modifyApp, so modifyApp relies on the constructor having completed.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.util.Collections;

public class SSQLApplyModuleStmt extends SSQLStatement
{
    private final App module;
    private final LocatedString fileName;
    private final LocatedString name;
    private final Params params;
    /**
     * This field is not final because resolveModule assigns it while the constructor runs.
     */
    private ModuleParseContext ctxt;
    private final ModuleDispatchDescriptor mdd;

    /*
     * Preparses and resolves the referenced module. Any StreamBaseException is rethrown
     * as an SSQLException located at the module file name.
     */
    private App resolveModule(App resolver, ModuleDispatchDescriptor mdd, Params params) throws SSQLException
    {
        try 
        {
        	// INTERFACE multiplicity parses the module as an extension point, and every other
        	// multiplicity parses it normally.
        	ModuleParseContext.InterfaceMode mode = 
        			mdd.getMultiplicityType() == MultiplicityIr.MultiplicityType.INTERFACE ?
        		    	ModuleParseContext.InterfaceMode.FOR_EXTENSION_POINT :
       			     	ModuleParseContext.InterfaceMode.NORMAL;

        	// Preparsing runs before the parse context is requested and before resolution, and
        	// that order is kept here.
        	mdd.preparseModule( resolver, fileName, params );
            ctxt = mdd.getModuleParseContext(resolver, params, mode, 
                    		Collections.<String, String>emptyMap() );
            return resolver.resolveModule(fileName,
                                          ctxt,
                                          ProgressMonitorWithWarnings.nullMonitorButWantsOne());
        }
        catch (StreamBaseException e)
        {
            // report at the file name, referencing the location inside the module
            throw new SSQLException(e, fileName.getLocation().withLocationReference(e.getLocation()));
        }
    }

    public SSQLApplyModuleStmt(App app,
                               AST root, LocatedString fName,
                               Params params,
                               ModuleDispatchDescriptor mdd,
                               LocatedString alias)
    	throws SSQLException
    {
        super();
        setLocation(root);

        this.mdd = mdd;
        this.fileName = fName;
        this.params = params;
        // A null or empty alias gets a generated "apply" name located at the statement; name is
        // set before the module is resolved.
        if (Util.isEmpty(alias))
        {
            name = app.genName("apply", getLocation());
        }
        else
        {
            name = alias;
        }
        // Resolution also fills ctxt, which modifyApp passes on.
        this.module = resolveModule(app, mdd, params);
        
        

        // Only INPUT_TABLE ports are checked here; ports of every other type are skipped.
        for (ModuleDispatchDescriptor.PortDispatchDescriptor pdd : mdd.getPortDescriptors())
        {
            if (pdd.dispatchesWhat() != ModuleDispatchDescriptor.PortType.INPUT_TABLE)
            {
                continue;
            }

            // An overridden table must be an input (import) table of the referenced module
            Data data = module.getData(pdd.getInnerName());

            // A concrete table in the module cannot be overridden and gets its own message. Any
            // other item that is missing or is not an ImportQueryTable is reported as not
            // existing.
            if (data != null && data instanceof ConcreteQueryTable)
            {
                throw new SSQLException(Msg.format("Overriden table {0} is a non-input table",
                                                   new Object[] { pdd.getInnerName() }),
                                        getLocation());
            }

            if (data == null || !(data instanceof ImportQueryTable) )
            {
                throw new SSQLException(Msg.format("Overriden table {0} does not exist in referenced module",
                                                   new Object[] { pdd.getInnerName() }),
                                        getLocation());
            }
        }
    }

    @Override
    public void
    modifyApp(SSQLApplication app)
        throws StreamBaseException
    {
        // The reference uses the module and context already resolved in the constructor, so no
        // reparsing happens here.
        app.createModuleReference(name, fileName, module, mdd,
                                  getErrorStreamName(), params, ctxt);
    }
}
