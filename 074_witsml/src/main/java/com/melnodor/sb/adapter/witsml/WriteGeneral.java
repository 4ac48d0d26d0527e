/*
 * Writes a WITSML object type whose main and child element names are set as properties rather than
 * fixed in code. typecheck rejects empty names before running the shared add/update checks, and
 * createQuery builds a GeneralQuery from the two names.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.GeneralQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

public class WriteGeneral extends WriteBase
{
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Write";
    private String shortDisplayName = "WITSML Write";
    /**
     * Both names start empty, so typecheck fails until each is set.
     */
    private String mainObject = "";
    private String childObject = "";

    public WriteGeneral()
    {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    /**
     * Typecheck we have the correct information configured to perform the
     * WITSML operation
     */
    @Override
    public void typecheck() throws TypecheckException
    {
        // Main Object is checked first, so with both names empty only its error is raised; these
        // checks come before super.typecheck, so no schema is examined while a name is missing.
        if (Util.isEmpty(getMainObject()))
        {
            throw new Operator.PropertyTypecheckException(this, WriteGeneralBeanInfo.MAIN_OBJECT_PARAMETER_NAME,
                "The Main Object property must have a value");
        }
        if (Util.isEmpty(getChildObject()))
        {
            throw new Operator.PropertyTypecheckException(this, WriteGeneralBeanInfo.CHILD_OBJECT_PARAMETER_NAME,
                "The Child Object property must have a value");
        }
        super.typecheck();
    }

    @Override
    public WitsmlQueryBase createQuery()
    {
        // Reads the names at call time; later setter calls do not alter a query already built.
        return new GeneralQuery(getMainObject(), getChildObject());
    }

    public String getMainObject()
    {
        return mainObject;
    }

    public void setMainObject(String mainObject)
    {
        this.mainObject = mainObject;
    }

    public String getChildObject()
    {
        return childObject;
    }

    public void setChildObject(String childObject)
    {
        this.childObject = childObject;
    }

}
