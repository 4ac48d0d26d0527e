/*
 * Creates a response transformer by loading the named class and calling its no-argument
 * constructor, returning a new instance on each call.
 */
package com.melnodor.sb.adapter.webserver.data;

/**
 * 
 * The ResponseDataTransformerFactory builds an implemented IResponseDataTransformer from its class name.
 */
public class ResponseDataTransformerFactory
{
    
    public static IResponseDataTransformer create(String dataTransformerName) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        Class<?> adapterClass = null;
        IResponseDataTransformer dataTransformer = null;

        adapterClass = Class.forName(dataTransformerName);
        
        // A class that does not implement IResponseDataTransformer fails this cast with
        // ClassCastException.
        dataTransformer = (IResponseDataTransformer)adapterClass.newInstance();
        
        return dataTransformer;            
    }  
}
