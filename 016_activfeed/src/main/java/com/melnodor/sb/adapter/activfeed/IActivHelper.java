/*
 * Contract through which the adapter drives its Activ connection: init once with the output schema
 * and service location file, then forward tuples, suspend, resume and disconnect.
 */
package com.melnodor.sb.adapter.activfeed;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

public interface IActivHelper {
    void init(ActivFeed owner, Schema outputSchema, String servicelocationFilename) throws StreamBaseException;

    void processTuple(int inputPort, Tuple tuple);

    void resume() throws Exception;

    void suspend() throws Exception;

    void clientDisconnect();
}
