package com.melnodor.sb.adapter.webserver.data;

import com.melnodor.sb.Tuple;

/**
 * 
 * The IRequestDataTupleSender is a helper interface for RequestDataTransformers to send out data.
 * 
 */
public interface IRequestDataTupleSender {
    
    public void sendTuple(Tuple tuple);
    
    public void sendTupleAsync(Tuple tuple);

}
