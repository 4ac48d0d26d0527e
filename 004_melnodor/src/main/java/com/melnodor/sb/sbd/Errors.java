package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.exceptions.AdapterException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.EvalPluginException;
import com.melnodor.sb.runtime.exceptions.OutOfOrderException;
import com.melnodor.sb.runtime.exceptions.SyncThreadException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class to deal with StreamBase EvalException errors.
 * All information on error types must be gathered in this class.
 *
 */
public class Errors implements Serializable {

    /**
     * Defines the actions to take when an error occurs.
     */
    public static enum Action implements Serializable
    {
        /**
         * UNKNOWN is also what getAction() returns for a name that matches no action.
         */
        UNKNOWN(0, "unknown"),
        SHUTDOWN(-1, "shutdown"), // shutdown the stream base node
        CONTINUE(-1000, "continue"),
        IGNORE(-1001, "ignore");

        private final int code;
        private final String description;

        Action(int code, String description)
        {
           this.code=code;
           this.description=description;
        }

        /**
         * Returns the integer code associated uniquely with this action
         * constant.
         *
         * @return The code associated with this action.
         */
        public int getCode()
        {
            return code;
        }

        public String toString()
        {
            return description;
        }
   };

    /**
     * Defines the types of errors.
     */
    public static enum Type implements Serializable
    {
        UNKNOWN(0, "unknown-type-error", Action.CONTINUE),
        FATAL_ERROR(1, "fatal-error", Action.SHUTDOWN), // this is hardcoded below, the action cannot be set by user in conf file.
        EVAL_ERROR(2, "eval-error", Action.CONTINUE),
        MEM_ERROR(3, "mem-error", Action.CONTINUE),
        NETWORK_ERROR(4, "network-error", Action.CONTINUE),
        XML_ERROR(5, "xml-error", Action.CONTINUE),
        TYPECHECK_ERROR(6, "typecheck-error", Action.CONTINUE),
        XMLRPC_ERROR(7, "xmlrpc-error", Action.CONTINUE),
        DB_ERROR(8, "db-error", Action.CONTINUE),
        AUTHENTICATION_ERROR(9, "authentication-error", Action.CONTINUE),
        EXPR_ERROR(10, "expr-error", Action.CONTINUE),
        USAGE_ERROR(11, "usage-error", Action.CONTINUE),
        PLUGIN_ERROR(12, "plugin-error", Action.CONTINUE),
        EVAL_PLUGIN_ERROR(13, "eval-plugin-error", Action.CONTINUE),
        TUPLE_ERROR(14, "tuple-error", Action.CONTINUE),
        CONFIG_ERROR(15, "config-error", Action.CONTINUE),
        CLUSTER_NETWORK_ERROR(16, "cluster-network-error", Action.CONTINUE),
        CHECKPOINT_ERROR(17, "checkpoint-error", Action.CONTINUE),
        CHECKPOINT_SETUP_ERROR(18, "checkpoint-setup-error", Action.CONTINUE),
        CHECKPOINT_CREATION_ERROR(19, "checkpoint-creation-error", Action.CONTINUE),
        CHECKPOINT_CONSUMPTION_ERROR(20, "checkpoint-consumption-error", Action.CONTINUE),
        PAGE_POOL_ERROR(21, "page-pool-error", Action.CONTINUE),
        HA_IO_ERROR(22, "ha-io-error", Action.CONTINUE),
        ORDERING_ERROR(23, "ordering-error", Action.CONTINUE),
        ADAPTER_ERROR(24, "adapter-error", Action.CONTINUE),
        CONTAINER_ERROR(25, "container-error", Action.CONTINUE),
        @Deprecated SECURITY_TAG_ERROR(26, "security-tag-error", Action.CONTINUE),
        NON_FATAL_ERROR(1000, "non-fatal-error", Action.CONTINUE);

       private final int code;
       /**
        * Not final because setAction() changes it. Since enum constants are shared, a change made
        * by processConfigFile() applies to every later lookup in the JVM.
        */
       private Action action;
       private final String description;

       Type(int code, String description, Action action)
       {
          this.code=code;
          this.description=description;
          this.action=action;
       }

       /**
        * Returns the integer code associated uniquely with this exception
        * type.
        *
        * @return The code associated with this exception type.
        */
       public int getCode()
       {
           return code;
       }

       /**
        * Returns the action associated with this exception type.
        *
        * @return The action associated with this exception type.
        */
       public Action getAction()
       {
           return action;
       }

       /**
        * Sets the action associated with this exception type.
        *
        *  @param action the new action for the exception type.
        */
       public void setAction(Action action)
       {
           this.action = action;
       }

       /**
        * The description is the map key and the name used in the conf file, so changing it changes
        * what configuration accepts.
        */
       public String toString()
       {
           return description;
       }
   };


   /**
    * Keys are the action descriptions, so action names in the conf file must match toString()
    * exactly; the TreeMap keeps them sorted for listings.
    */
   private static final Map<String, Action> actions = Collections
           .synchronizedMap(new TreeMap<String, Action>());
    /**
     * Holds two kinds of key: type descriptions such as "eval-error" and, through register(),
     * fully qualified exception class names. getType(), forClass() and processConfigFile() all
     * read this one map.
     */
    private static final Map<String, Type> types = Collections
            .synchronizedMap(new TreeMap<String, Type>());

   static {
       // fill the maps:
       for (Action action : Action.values()) {
        actions.put(action.toString(), action);
    }
       for (Type type : Type.values()) {
        types.put(type.toString(), type);
    }

       // special mapping to register known StreamBase exceptions.
       register(EvalException.class, Type.EVAL_ERROR);
       register(AdapterException.class, Type.ADAPTER_ERROR);
       register(OutOfOrderException.class, Type.ORDERING_ERROR);
       // Mapping to FATAL_ERROR gives this exception the SHUTDOWN action, which
       // processConfigFile() never lets the conf file change.
       register(SyncThreadException.class, Type.FATAL_ERROR);
       register(EvalPluginException.class, Type.EVAL_PLUGIN_ERROR);
    }

   public static Map<String, Type> getTypes()
   {
       Map<String, Type> ret = new TreeMap<String, Type>(types);
       // Works on a copy, so the shared map is untouched. The deprecated type is hidden here but
       // still resolves through getType(). Registered class-name keys remain in the result.
       ret.remove(Type.SECURITY_TAG_ERROR.toString());
       return ret;
   }

   public static Type getType(String name)
   {
    Type t = types.get(name);
    return t == null ? Type.UNKNOWN : t;
   }

   public static Action getAction(String name)
   {
    Action a = actions.get(name);
    return a == null ? Action.UNKNOWN : a;
   }

   public static Map<String, Action> getActions()
   {
       // Read-only view. The map is only written while the class is initialised.
       return Collections.unmodifiableMap(actions);
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   private static final void register(Class clazz, Type type) {
    Errors.types.put(clazz.getName(), type);
    }

    /**
     * Find out which error type should be used for the specified exception class
     * @return Type.UNKNOWN if the exception class hasn't been registered
     * via register().
     */
    @SuppressWarnings("rawtypes")
    public static final Type forClass(Class clazz)
    {
       return forClass(clazz.getName());
    }

    /**
     * Find out which error type should be used for the specified exception class.
     * @return Type.UNKNOWN if the exception class hasn't been registered
     * via register().
     */
    public static final Type forClass(String className)
    {
        Type type = types.get(className);
        if (type == null) {
            return Type.UNKNOWN;
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    // proces the error system statments from the conf file.
    static public void processConfigFile(ConfFile confFile) throws StreamBaseException {
        // Without a conf file every type keeps its built-in action.
        if (confFile == null) return;
        // Error handling section, if present
        ConfTag errorElement = confFile.getModuleTag(
                Xml.NOT_REQUIRED, "error-handler");
        if (errorElement != null) {
            NodeList children = errorElement.getClonedElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                // Text and comment nodes between entries are skipped; only elements are checked.
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    if (!"error".equals(n.getNodeName())) {
                        throw new StreamBaseException(Msg.format(
                                "unexpected tag in error-handler section: {0}",
                                n.getNodeName()));
                    }
                    String stype = Xml.attribute((Element) n, "type", Xml.NON_EMPTY);
                    String saction = Xml.attribute((Element) n, "action", Xml.NON_EMPTY);
                    // A fatal-error entry is logged and skipped rather than rejected, so the
                    // remaining entries are still processed.
                    if (Errors.Type.FATAL_ERROR == types.get(stype))
                    {
                        // we don't allow changing of the fatal-error action.
                        Msg.error("ErrorHandler: Not allowed to reset fatal-error action");
                    }
                    else
                    {
                        // Because class names share this map, a registered exception class name is
                        // also accepted as a type here.
                        Type type = types.get(stype);
                        if (type == null) {
                            // Entries processed before the failing one have already been applied
                            // and stay in effect.
                            throw new StreamBaseException(Msg.format(
                                    "Unknown error type found in conf file: \"{0}\", known types: {1}", stype, types.keySet()));
                        }
                        Action action = actions.get(saction);
                        if (action == null) {
                            throw new StreamBaseException(Msg.format(
                                    "Unknown error action found in conf file: \"{0}\"", saction));
                        }
                        // A later entry for the same type overwrites an earlier one.
                        type.setAction(action);
                    }
                }
            }
        }
        if (Msg.debug2())
        Msg.debug2("error types: {0}: {1}", types.size(), types);
    }

    /**
     * Creates a new tuple for the Error System application, based on information
     * retrieved from the specified EvalException.
     *
     * @param e The EvalException to scan for useful data from.
     * @return The tuple containing error info.
     */
    @SuppressWarnings("deprecation")
    public static Tuple createErrorTuple(RuntimeEnv env, EvalException e) throws StreamBaseException
    {
       Tuple tuple=SystemApp.getErrorSchema().createTuple();
       String description = e.getDescription();

       if (description == null) {
        description = ErrorFormatter.format(e, 2);
    }
       tuple.setString("description",description);
       // Schema version 1 stores the original tuple as a blob; any other version stores it as a
       // string.
       if (CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION == 1)
       {
           tuple.setBlobBuffer("originalTuple", EvalUtil.stringToByteArrayView(e.getTupleString()));
       }
       else
       {
           tuple.setString("originalTuple", e.getTupleString());
       }
       String opname = e.getOperatorPath();
       if (opname == null) {
        opname = "unknown operator";
    }
       tuple.setString("operatorName", opname);
       tuple.setInt("inputPort",e.getInputPort());

       String nodeName = e.getNodeName();

       // Falls back to the node of the given environment when the exception names none.
       if( nodeName == null){
           nodeName = env.getNodeName();
       }

       tuple.setString("nodeName", nodeName);

       String errorType = e.getType();
       String errorAction = e.getAction();

       // Only the missing half is filled in. If e carries type "db-error" but no action, the
       // action comes from e's class. An EvalException then yields "continue" from eval-error, not
       // db-error's action.
       if (errorType == null || errorAction == null) {
        // Lookup is by exact class name, so an unregistered subclass of EvalException resolves to
        // UNKNOWN and UNKNOWN's action.
        Type errT = forClass(e.getClass());
        if (errorType == null) {
            errorType = errT.toString();
        }
        if (errorAction == null) {
            errorAction = errT.getAction().toString();
        }
    }

       tuple.setString("type", errorType);
       tuple.setString("action", errorAction);

       Timestamp time = e.getTime();
       // Without a recorded time, the tuple is stamped when it is built rather than when the error
       // occurred.
       if (time == null) {
        time = Timestamp.now();
    }
       tuple.setTimestamp("time", time);

       return tuple;
    }

    /**
     * Creates a new tuple for the Error System application if an abnormal situation occurs.
     *
     * @param env The runtime environment of the processor that is raising the error.
     * @param type The name of the error type, for example 'eval-error'.
     * @param subsystem The sub-system that failed, this can be a streamname or an adapter/plugin
     * @param description The description of the error
     * @param streamName A stream name or adapter/plugin name that can be used for source of event.
     * @return The tuple containing error info.
     */
   public static Tuple createErrorTuple(RuntimeEnv env, String type, String subsystem, String description, String streamName) throws StreamBaseException
    {
    // An unmatched name yields UNKNOWN, whose description and current action then fill the tuple.
    Errors.Type errorType = types.get(type);
       if (errorType == null) {
        errorType = Errors.Type.UNKNOWN;
    }

       Tuple tuple=SystemApp.getErrorSchema().createTuple();
       tuple.setString("description", description);
       tuple.setString("originalTuple", null);
       tuple.setString("operatorName", streamName);
       // No input port applies to this kind of error, so the field is null.
       tuple.setNull("inputPort");
       tuple.setString("nodeName", env.getNodeName());
       tuple.setString("type", errorType.toString());
       tuple.setString("action", errorType.getAction().toString());
       tuple.setTimestamp("time", Timestamp.now());

       return tuple;
    }
}
