package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.Tuple;

import javax.xml.soap.SOAPMessage;

/**
 * Base for the store delete operators: subclasses supply the query, and this class fixes the
 * delete request, response and result element names.
 */
public abstract class DeleteBase extends WitsmlOutputBase {

    /**
     * Complete the SOAP action specific to this operator.
     */
    @Override
    protected void performSOAPAction(final Tuple tuple) {
        // The response and result names match the WMLS_DeleteFromStore call built in
        // createSOAPRequest.
        performSOAPAction(tuple, "WMLS_DeleteFromStoreResponse", "WMLS_DeleteFromStoreResult");
    }

    /**
     * Create and populate a SOAPMessage object that is then used as the request for making a SOAP call
     * 
     * @param tuple Input data the is used to create the SOAP request
     * @return SOAPMessage object containing a message to send to a WITSML SOAP service
     */
    @Override
    public SOAPMessage createSOAPRequest(final Tuple tuple) throws Exception {
        // Sends the query's child object name along with the delete request, input and action
        // names.
        return createSOAPRequest(tuple, "WMLS_DeleteFromStore", query.getChildObjectName(),
                "QueryIn", "Store.WMLS_DeleteFromStore");
    }
    
}
