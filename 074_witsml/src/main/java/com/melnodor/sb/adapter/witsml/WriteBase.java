/*
 * Writes each input tuple to a WITSML store as either an add or an update, chosen per tuple by an
 * optional boolean addToStore field. typecheck stores the data-port schema, which
 * getAddToStoreValue reads, so typecheck must run before any tuple is handled. The two SOAP
 * methods turn that choice into operation, response and result names for the parent's overloads.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.TypecheckException;

import javax.xml.soap.SOAPMessage;

public abstract class WriteBase extends WitsmlOutputBase
{
    /**
     * Data input port schema, assigned in typecheck and null before it runs.
     */
    private Schema dataTupleSchema;

    @Override
    protected boolean shouldAddAddToStoreFieldToInputSchema()
    {

        return true;
    }

    @Override
    public void typecheck() throws TypecheckException
    {
        super.typecheck();
        dataTupleSchema = getInputSchema(getDataInPortNumber());
        /**
         * If we have an addToStore field in the input schema check that it is
         * of the correct type
         */
        try
        {
            // The field may be absent, but when present it must be boolean; a TupleException here
            // is caught and typecheck goes on.
            if (dataTupleSchema.hasField("addToStore")
                && !dataTupleSchema.getField("addToStore").getCompleteDataType()
                    .equals(CompleteDataType.forBoolean()))
                throw new TypecheckException("If the input field addToStore"
                    + " is in the input schema is must be of type "
                    + CompleteDataType.forBoolean().toHumanString());

        }
        catch (TupleException e)
        {
            // Ignore
        }
    }

    /**
     * Yields true when the field is not in the schema, is null in the tuple, or cannot be read.
     */
    protected boolean getAddToStoreValue(Tuple tuple)
    {
        try
        {
            if (dataTupleSchema.hasField("addToStore") && !tuple.isNull("addToStore"))
                return tuple.getBoolean("addToStore");
            else
                return true;
        }
        catch (TupleException e)
        {
            logger.debug("Error checking add to store field value: " + e.getMessage(), e);
            return true;
        }
    }

    @Override
    protected void performSOAPAction(Tuple tuple)
    {
        // Example: addToStore false picks WMLS_UpdateInStoreResponse and WMLS_UpdateInStoreResult;
        // true, null or absent picks the AddToStore pair.
        performSOAPAction(tuple, getAddToStoreValue(tuple) ? "WMLS_AddToStoreResponse"
                                                          : "WMLS_UpdateInStoreResponse",
            getAddToStoreValue(tuple) ? "WMLS_AddToStoreResult" : "WMLS_UpdateInStoreResult");
    }

    @Override
    public SOAPMessage createSOAPRequest(Tuple tuple) throws Exception
    {
        // Only the operation and action names depend on the flag; the child object name and XMLin
        // are passed as they are.
        return createSOAPRequest(tuple, getAddToStoreValue(tuple) ? "WMLS_AddToStore"
                                                                 : "WMLS_UpdateInStore",
            query.getChildObjectName(), "XMLin", getAddToStoreValue(tuple) ? "Store.WMLS_AddToStore"
                                                                          : "Store.WMLS_UpdateInStore");
    }

}
