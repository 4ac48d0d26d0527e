/*
 * Defines the general WITSML store delete operator, which takes the names of the objects to delete
 * from two user-set properties instead of fixing them by type. typecheck rejects an empty main or
 * child object name before running the inherited checks. createQuery builds a GeneralQuery from
 * the two current values.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.GeneralQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

public class DeleteGeneral extends DeleteBase {
    
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Delete";
    private String shortDisplayName = "WITSML Delete";
    /**
     * Starts as an empty string, so a newly created operator fails typecheck until this property
     * is given a value.
     */
    private String mainObject = "";
    private String childObject = "";
    
    public DeleteGeneral() {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }
    
    @Override
    public void typecheck() throws TypecheckException {
        // These checks run before super.typecheck(), so a missing name is reported ahead of any
        // inherited error, and the main object is checked before the child object.
        if (Util.isEmpty(getMainObject())) {
            throw new Operator.PropertyTypecheckException(this, "mainObject",
                                                 "The Main Object property must have a value");
        }
        if (Util.isEmpty(getChildObject())) {
            throw new Operator.PropertyTypecheckException(this, "childObject",
                                                 "The Child Object property must have a value");
        }
        super.typecheck();
    }

    @Override
    public WitsmlQueryBase createQuery() {
        // Reads the property values each time it is called, so the query reflects whatever the
        // setters last stored.
        return new GeneralQuery(getMainObject(), getChildObject());
    }
    
    public String getMainObject() {
        return mainObject;
    }

    public void setMainObject(String mainObject) {
        this.mainObject = mainObject;
    }

    public String getChildObject() {
        return childObject;
    }

    public void setChildObject(String childObject) {
        this.childObject = childObject;
    }
    
}
