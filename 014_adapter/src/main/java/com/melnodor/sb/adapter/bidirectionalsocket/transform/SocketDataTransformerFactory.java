/*
 * Instantiates a socket data transformer from its fully qualified class name by reflection, using
 * its no-argument constructor. Unknown or non-instantiable classes surface as the declared
 * exceptions.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.transform;

public class SocketDataTransformerFactory {

   public static ISocketDataTransformer create(String dataTransformerName) throws ClassNotFoundException, InstantiationException,
         IllegalAccessException {
      Class<?> adapterClass   = null;
      ISocketDataTransformer socketDataTransformer = null;

      adapterClass = Class.forName(dataTransformerName);
      socketDataTransformer = (ISocketDataTransformer) adapterClass.newInstance();

      return socketDataTransformer;
   }
}
