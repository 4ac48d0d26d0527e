package com.melnodor.sb.sbd.net.xmlrpc;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.xmlrpc.WrongNumberXmlRpcParameters;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers for XML-RPC handlers: resolving container-qualified names from the request path
 * /XMLRPC/<container> and from parameters, and checking parameter counts.
 */
public abstract class BaseXmlRpcHandler implements XmlRpcManager.XmlRpcHandler {
   protected final StreamBaseServer server;

   protected BaseXmlRpcHandler(final StreamBaseServer server) {
      this.server = server;
   }

   /**
    * false keeps handling on the calling thread; a subclass must override to run in its own
    * thread.
    */
   @Override
   public boolean processInAThread() {
      // Do not allow XmlRpcHandlers to spawn asynchronous threads by default.
      return false;
   }

   // If the first component of <entity> is not an existing container, the
   // entity is qualified with the container specified by the path component,
   // or "default" if missing
   protected Path parseContainer(final String httpPath, final String entityString)
           throws StreamBaseException {
      final Path entity = new Path(entityString);
      Msg.debug("parseContainer for {0} {1}", httpPath, entityString);
      // Validate before reading the first component, so a malformed name fails here and not in the
      // container lookup.
      entity.validate();
      final Path result;
      // An empty path is returned unchanged; otherwise its first component decides whether to
      // qualify it.
      switch (entity.getNumComponents()) {
         case 0:
            result = entity;
            break;

         default:
            // Example: on path /XMLRPC/c1, "op" is qualified with c1 unless op names an existing
            // container.
            if (!server.getNode().getContainerManager().containerExists(entity.getFirstComponent())) {
               Msg.debug("{0} is not a container", entity.getFirstComponent());
               // Qualify with the container from the path
               result = entity.prependParent(getURIContainer(httpPath));
            } else {
               result = entity;
            }
      }
      return result;
   }

   public static String getHTTPPath(final String path) {
      // Example: "c1" gives "/XMLRPC/c1", which getURIContainer maps back to "c1".
      return "/XMLRPC/" + path;
   }

   protected List<String> getOperatorNames(final String httpPath,
                                           final XmlRpcRequestProcessor.XmlRpcRequest request)
           throws StreamBaseException {
      // At least one name is needed; every parameter is cast to String, so a non-string one throws
      // ClassCastException.
      expectParameters(request, 1, Integer.MAX_VALUE);
      final List<String> operatorNames = new ArrayList<>();
      for (int i = 0; i < request.getParameterCount(); ++i) {
         final String operatorName = (String) request.getParameter(i);
         operatorNames.add(parseContainer(httpPath, operatorName).toString());
      }
      return operatorNames;
   }

   protected void disallowRaw(final CaptureTransformStrategy cts)
           throws StreamBaseException {
      if (cts == CaptureTransformStrategy.RAW)
         throw new StreamBaseException(
                 "Cannot access a stream with a CaptureTransformStrategy of RAW from the client api");
   }

   protected static String getURIContainer(String httpPath) {
      return getURIContainer(httpPath, true);
   }

   protected static String getURIContainer(String httpPath, boolean useDefault) {
      String containerName = null;
      // Searching from index 1 skips the leading slash, so the container is what follows the
      // second slash: "/XMLRPC/c1" gives "c1", "/XMLRPC/" gives "" and "/XMLRPC" gives null.
      final int slash = httpPath.indexOf('/', 1);
      if (slash != -1 || slash + 1 == httpPath.length()) {
         containerName = httpPath.substring(slash + 1);
      }
      // Both null and "" become "default" only when useDefault is set; otherwise they are returned
      // as they are.
      if (useDefault && Util.isEmpty(containerName)) {
         containerName = "default";
      }
      Msg.debug("PATH: {0}, container: {1}", httpPath, containerName);
      return containerName;
   }

   /**
    * Get a container name parameter at the {@code paramIndex} in the {@code req}
    * XML-RPC request.
    * 
    * If there is none, or it is empty fallback to the container specified in the
    * {@code httpPath} /XMLRPC/<container> if present, or <code>null</code>
    * otherwise
    */
   protected static String getContainerName(final XmlRpcRequestProcessor.XmlRpcRequest req, final String httpPath,
                                            final int paramIndex) {
      return getContainerName(req, httpPath, paramIndex, false);
   }

   /**
    * Get a container name parameter at the {@code paramIndex} in the {@code req}
    * XML-RPC request.
    * 
    * If there is none, or it is empty fallback to either of:
    *  <ul>
    *    <li>The container specified in the {@code httpPath} /XMLRPC/<container> if
    *        present</li>
    *    <li>The default container if {@code useDefaultContainer}</li>
    *    <li>{@code null} otherwise</li>
    *  </ul>
    */
   protected static String getContainerName(final XmlRpcRequestProcessor.XmlRpcRequest req, final String httpPath,
                                            final int paramIndex, boolean useDefaultContainer) {
      String containerName = null;

      // A missing parameter is treated like an empty one and falls back to the path.
      if (req.getParameterCount() > paramIndex) {
         // A non-string parameter throws ClassCastException here.
         containerName = (String) req.getParameter(paramIndex);
      }

      if (Util.isEmpty(containerName)) {
         containerName = getURIContainer(httpPath, useDefaultContainer);
      }

      return containerName;
   }

   /*
    * Get a container or entity name parameter at the {@code paramIndex} in the
    * {@code req} XML-RPC request.
    * 
    * If there is none, or it is empty, use the container in the {@code httpPath}.
    * Else, if the container in the {@code httpPath} is already the first
    * component of the given entity name, use that entity; otherwise join the
    * container name and the entity name by a dot (.). If the container is empty,
    * use only the given entity name.
    */
   protected static String getContainerOrOperatorName(final XmlRpcRequestProcessor.XmlRpcRequest req,
                                                      final String httpPath, final int paramIndex) {
      return getContainerOrOperatorName(req, httpPath, paramIndex, false);
   }

   private static String getContainerOrOperatorName(final XmlRpcRequestProcessor.XmlRpcRequest req,
                                                    final String httpPath, final int paramIndex,
                                                    boolean useDefaultContainer) {
      String name = null;
      if (req.getParameterCount() > paramIndex) {
         name = (String) req.getParameter(paramIndex);
      }
      // Only the overload passing false reaches here, so uriContainer can be null or empty, and
      // the name is then left unqualified.
      final String uriContainer = getURIContainer(httpPath, useDefaultContainer);
      // With no name given, the result is the path's container itself, possibly null.
      if (Util.isEmpty(name)) {
         name = uriContainer;
      } else {
         final Path namePath = new Path(name);
         final String possibleContainerName = namePath.getFirstComponent();
         // If the entity's container does not match the container for this path,
         // add <container>. to the front of the name
         // If we do not have a container in the path, or the container in the entity
         // equals that which is specified in the path
         // do not add the container
         if (!Util.isEmpty(uriContainer) && !possibleContainerName.equals(uriContainer)) {
            // Example: on path /XMLRPC/c1, "op" becomes "c1.op", while "c1.op" is left as it is.
            name = uriContainer + '.' + name;
         }
      }
      return name;
   }

   /**
    * Asserts that an XmlRpcRequest has an exact number of parameters
    */
   public static void expectParameters(final XmlRpcRequestProcessor.XmlRpcRequest req, final int expectedParamCount)
           throws WrongNumberXmlRpcParameters {
      if (req.getParameterCount() != expectedParamCount) {
         throw new WrongNumberXmlRpcParameters(req, expectedParamCount);
      }
   }

   /**
    * Asserts that an XmlRpcRequest has a number of parameters bounded by
    * {@code countmin} and {@code countmax}
    */
   public static void expectParameters(final XmlRpcRequestProcessor.XmlRpcRequest req, final int countmin,
                                       final int countmax)
           throws WrongNumberXmlRpcParameters {
      // Both bounds are inclusive; 1 and Integer.MAX_VALUE accept any non-empty parameter list.
      if ((req.getParameterCount() < countmin) || (req.getParameterCount() > countmax)) {
         throw new WrongNumberXmlRpcParameters(req, countmin, countmax);
      }
   }


   /** construct a message list from warnings in a progress monitor and a main message
    * @param mainMessage the main message
    * @param monitor a ProgressMonitorWithWarnings
    * @return a list of strings containing warning messages followed by mainMessage
    */
   protected static List<String> constructReturnMessageList(String mainMessage, ProgressMonitorWithWarnings monitor) {
      final List<String> returnMessages = new ArrayList<>();
      for (Warning w : monitor.getWarnings()) {
         returnMessages.add(w.formatWithLocation());
      }
      // The main message always comes last, after the warnings in monitor order.
      returnMessages.add(mainMessage);
      return returnMessages;
   }
}
