package com.melnodor.sb.adapter.webserver.data;

/**
 * 
 * The RequestDataTransformerFactory builds an implemented IRequestDataTransformer from its class name.
 */
public class RequestDataTransformerFactory {

    public static IRequestDataTransformer create(String dataTransformerName) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        Class<?> adapterClass = null;
        IRequestDataTransformer dataTransformer = null;

        adapterClass = Class.forName(dataTransformerName);

        // Instantiate the transformer class
        dataTransformer = (IRequestDataTransformer) adapterClass.newInstance();

        return dataTransformer;
    }
}
