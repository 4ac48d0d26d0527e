/*
 * Converts each parameter pair into a module parameter definition and gives the whole set to the
 * application in one call.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.ModuleParameterDefIr;
import com.melnodor.sb.runtime.ModuleParameters;

public class SSQLCreateParameters extends SSQLStatement
{
    private SSQLParameterList params;

    public SSQLCreateParameters(SSQLParameterList params)
    {
        this.params = params;
    }

    @Override 
    public void modifyApp(SSQLApplication app) throws StreamBaseException
    {
        // A new ModuleParameters is built on every call, and pairs are added in the order the list
        // iterates them.
        ModuleParameters paramDefs = new ModuleParameters();
        for (SSQLParameterPair pair : this.params)
        {
            ModuleParameterDefIr p = pair.getAsModuleParameter();
            paramDefs.addParam(p);
        }
        
        app.setParameterDefinitions(paramDefs);
    }
}
