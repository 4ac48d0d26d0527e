// Stand-in for the Forexster API's ExecutionHandler: executions against a maker's firm feed.
package com.forexster.api;

public interface ExecutionHandler {
    void onExecution(FeedApi feedApi, ExecutionReport report, boolean possDup);
}
