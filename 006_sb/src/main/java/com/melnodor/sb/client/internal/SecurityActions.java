package com.melnodor.sb.client.internal;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Collection;
import java.util.List;

/** Security actions a user can be allowed to perform. */
public enum SecurityActions {
    Administrate,
    Status,
    Enqueue {
        @Override
        public String rewrite(List<String> rewrittenActions)
        {
            return includeStreamName(this, rewrittenActions);
        }

        @Override
        public void setup(String[] actionArgs,
            Collection<String> rewrittenActions) throws StreamBaseException
        {
            setupStream(this, actionArgs, rewrittenActions);
        }
    },
    Dequeue {
        @Override
        public String rewrite(List<String> rewrittenActions)
        {
            return includeStreamName(this, rewrittenActions);
        }

        @Override
        public void setup(String[] actionArgs,
            Collection<String> rewrittenActions) throws StreamBaseException
        {
            setupStream(this, actionArgs, rewrittenActions);
        }
    };

    /**
     * @return Actual invoker action to include for allowed calls passed
     * with this
     */
    public String rewrite(List<String> rewrittenActions)
    {
        // By default the bare action name is returned and the list is ignored; only Enqueue and
        // Dequeue append a stream name.
        return this.name();
    }

    /** Sets up the rewritten actions. */
    public void setup(String[] actionArgs,
        Collection<String> rewrittenActions) throws StreamBaseException
    {
        // Administrate and Status expand to just their own name.
        rewrittenActions.add(this.name());

    }

    /** Adds cannonical stream name as a parameter. */
    private static String includeStreamName(SecurityActions action,
        List<String> rewrittenActions)
    {
        // Stream actions need the canonical stream name as the first list element; an empty or
        // null list is rejected.
        if (Util.isEmpty(rewrittenActions)) {
            throw new IllegalArgumentException(Msg.format("Action: {0} must have at least 1 param", action.name()));
        }
        // take the canonical stream name
        return action.name() + " " + rewrittenActions.get(0);
    }

    /**
     * Sets up the stream required actions: the action on system.control, the
     * action on the named stream, and Status.
     */
    private static void setupStream(SecurityActions action, String[] actionArgs,
        Collection<String> rewrittenActions) throws StreamBaseException
    {
        // Exactly two args are required: the action name and one stream name, for example
        // {"Enqueue", "default.in"}.
        if (actionArgs.length != 2) {
            throw new StreamBaseException(Msg.format("Invalid action {0}, must have 2 args got {1}",
                actionArgs[0], actionArgs.length));
        }
        // Stream names must be qualified by their container, so a name with no dot is rejected.
        if (actionArgs[1].indexOf(".") < 0) {
            throw new StreamBaseException(Msg.format(
                "Invalid action {0}: Stream names must contain container names", Util.quote(actionArgs[1])));
        }
        // One stream action expands to three entries, for example "Enqueue system.control",
        // "Enqueue default.in" and "Status".
        rewrittenActions.add(action.name() + " " + "system.control");
        rewrittenActions.add(action.name() + " " + actionArgs[1]);
        rewrittenActions.add(Status.name());
    }
}
