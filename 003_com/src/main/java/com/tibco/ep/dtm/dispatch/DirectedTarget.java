package com.tibco.ep.dtm.dispatch;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.invoke.Dispatcher;
import com.kabira.platform.invoke.Parameter;
import com.kabira.platform.invoke.Target;

import java.util.ArrayList;

/**
 * DirectedTarget used by DTM to dispatch a DirectedTargetParameter.
 * A subclass implements the directedMethod()
 */
@Managed
public abstract class DirectedTarget extends Target
{
    /**
     * Read once when the class loads; the same value names the engine at registration and is
     * checked again on every dispatch.
     */
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    static
    {
        // Targets created in this JVM are deleted in one transaction when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                new Transaction("DirectedTarget auto delete")
                {
                    @Override
                    protected void run()
                    {
                        DirectedTargetList.deleteTargets();
                    }
                }.execute();
            }
        });
    }

    /**
     * Target constructor to register target with dispatcher service.
     *
     * @param name target unique name within a process
     */
    public DirectedTarget(String name)
    {
        // Binds the target to the engine this JVM runs as, so doDispatch accepts calls only when
        // they arrive on that engine.
        super(name,ENGINE_NAME);
        // Every target built through this constructor is kept for the shutdown hook; nothing
        // removes it from the list.
        DirectedTargetList.addToList(this);
    }

    /**
     * Constructor for use only by framework.
     */
    private DirectedTarget()
    {
        // Targets made through this constructor are not added to the shutdown list.
        super("","");
    }

    /**
     * Method to handle the invoked target.
     * Subclass overrides this directed method
     *
     * @param parameter Method parameter
     * @return return parameter
     * @throws Exception User or system exception
     */
    public abstract DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception;

    /**
     * Any failure is rethrown as ReflectiveOperationException with the cause kept, including a
     * ClassCastException when the result is not a DirectedTargetParameter.
     */
    public static DirectedTargetParameter invoke(String target, String engine,
            DirectedTargetParameter input) throws ReflectiveOperationException
    {
        try
        {
            return (DirectedTargetParameter) Dispatcher.dispatch((target), engine, input);
        }
        catch (Exception ex)
        {
            throw new ReflectiveOperationException(ex);
        }
    }

    /**
     * This method provides the internal framework function to be invoked when a
     * parameter object passed to this Target is dispatched. This checks the
     * engine and invokes the directedMethod()
     * @param parameter the dispatched parameter
     * @return the result of the dispatched invocation
     */
    @Override
    protected Parameter doDispatch(Parameter parameter) throws RuntimeException
    {
        // The engine the target was registered for must match this JVM's engine; otherwise the
        // call fails before directedMethod runs.
        if (!engineName.equals(ENGINE_NAME))
        {
            throw new RuntimeException("target "+name+" for engine "+engineName+" running on wrong engine: "+ENGINE_NAME);
        }
        try
        {
            // call directed Method
            return directedMethod((DirectedTargetParameter)parameter);
        }
        catch(Exception ex)
        {
            // doDispatch declares only RuntimeException, so checked exceptions from directedMethod
            // are wrapped with the original as the cause.
            throw new RuntimeException( ex);
        }
    }

    // Keep list for clean shutdown
    private static class DirectedTargetList
    {
        /**
         * Holds a strong reference to every target for the life of the JVM.
         */
        final static ArrayList<DirectedTarget> m_targets = new ArrayList<DirectedTarget>();
        static void addToList(DirectedTarget target)
        {
            m_targets.add(target);
        }

        static void deleteTargets()
        {
            for (DirectedTarget target : m_targets)
            {
                // Skips targets whose managed object is already gone, so delete is not called on
                // them.
                if (!ManagedObject.isEmpty(target))
                {
                    ManagedObject.delete(target);
                }
            }
        }
    }
}
