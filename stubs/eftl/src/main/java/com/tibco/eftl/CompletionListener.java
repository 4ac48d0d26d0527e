// Stand-in for com.tibco.eftl.CompletionListener of the eFTL Java client: told when a published message has been
// taken by the server, or why it was refused.
package com.tibco.eftl;

public interface CompletionListener {
    void onCompletion(Message message);

    void onError(Message message, int code, String reason);
}
