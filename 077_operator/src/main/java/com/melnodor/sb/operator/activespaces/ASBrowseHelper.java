package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.as.space.ASException;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.browser.Browser;
import com.tibco.as.space.browser.BrowserDef;

import java.lang.reflect.Method;

/** 
* This class is an implementation of an Active Spaces Browse Space operation.
**/
public class ASBrowseHelper extends ASHelper
{
    // The  typed version of the owner field
    private ASBrowseOperator operator = null;
    
    // Support indirect invocation of later API that supports use of query limit,
    // since older ActiveSpaces versions do not have it
    private Method setQueryLimit = null;
    
    // =======================================================================
    // Adapter Life Cycle methods
    // =======================================================================
    
    public void init(ASOperatorBase owner) throws StreamBaseException
    {
        // The owner is always the ASBrowseOperator that created this helper, so the cast cannot
        // fail in normal use.
        super.init(owner);
        operator = (ASBrowseOperator)owner;

        // The method lookup happens only for a positive limit. A zero or negative limit leaves
        // setQueryLimit null, so browses then run with no limit.
        if (operator.isQueryLimitSet() && operator.getQueryLimit() > 0)
            {
                // Try to get set method -- this will only exist in 2.1.5 or later
                try
                    {
                        // Reflection lets this class load against a BrowserDef that has no such
                        // method. getMethod then throws, the warning below is logged, and the
                        // field stays null.
                        setQueryLimit = BrowserDef.class.getMethod("setQueryLimit", new Class[] {Long.TYPE});
                    }
                catch (Throwable t)
                    {
                        // Don't fail just because the query limit isn't supported.
                        operator.logger.warn("The Query Limit property was set, but the running version of ActiveSpaces does not support setting this value dynamically");
                    }
            }
     }
    
    // =======================================================================
    // Data Plane methods
    // =======================================================================
    
    // Start a browse() operation on the Space, which returns a Browser object.  We step over the tuples in the
    // Space (based on the filter passed), pulling them into result tuples as we go.
    private void browse(Tuple t) throws StreamBaseException
    {
        // No-op for heartbeats
        if (t == null) return;
    
        // A null Space means there is no connection. A Space that is not READY is also refused.
        // Both cases send one Error status and return before the end-of-results tuple.
        Space space = mgr.getSpace(owner.getMetaspaceName(), owner.getSpaceName());
        if (space != null)
        {
            SpaceDef.SpaceState state = space.getSpaceState();
            if (state != SpaceDef.SpaceState.READY)
            {
                sendStatusTuple(t, "Error", makeInfo("Space not ready", "Current state: "+state.toString()));
                return;
            }
        }
        else
        {
            sendStatusTuple(t, "Error", makeInfo("Not connected"));
            return;
        }
        
        // Grab field values, falling back on defaults
        String filter = null;
        // A missing or null filter field leaves filter null, and that null is passed straight to
        // browse().
        if (existsAndNonNull(t, inFldFilter))
            filter = t.getString(inFldFilter);

        BrowserDef def = BrowserDef.create();
        
        // Do we have a query limit?  If so, set it
        if (this.setQueryLimit != null)
            {
                try
                    {
                        // The long is boxed to match the long parameter found in init. If the call
                        // fails, the whole browse for this command is dropped.
                        this.setQueryLimit.invoke(def, (operator.getQueryLimit()));
                    }
                catch (Throwable th)
                    {
                        sendStatusTuple(t, "Error", makeInfo(String.format("Could not set query limit for Browse command execution: %s", th.toString())));
                        return;
                    }
            }
                
        // Override default distribution scope if one was given
        if (existsAndNonNull(t, inFldDistroScope))
        {
            String scopeString = t.getString(inFldDistroScope);
            BrowserDef.DistributionScope scope;
            try 
            {
                // The text is upper-cased before valueOf, so any letter case of a constant name is
                // accepted. An unknown name sends an Error status, and nothing is browsed.
                scope = BrowserDef.DistributionScope.valueOf(scopeString.toUpperCase());
                def.setDistributionScope(scope);
            } 
            catch(IllegalArgumentException e) 
            {
                sendStatusTuple(t, "Error", makeInfo(String.format("'%s' is not a valid value for field %s", 
                                                                   scopeString, "distributionScope")));
                return; 
            }           
        }
        
        // Override default time scope if one was given
        if (existsAndNonNull(t, inFldTimeScope))
        {
            String scopeString = t.getString(inFldTimeScope);
            BrowserDef.TimeScope scope;
            try 
            {
                scope = BrowserDef.TimeScope.valueOf(scopeString.toUpperCase());
                def.setTimeScope(scope);
            } 
            catch(IllegalArgumentException e) 
            {
                sendStatusTuple(t, "Error", makeInfo(String.format("'%s' is not a valid value for field %s", 
                                                                   scopeString, "timeScope")));
                return; 
            }           
        }
        
        // If we have a prefetch value set explicitly, override the defaulted value
        if (operator.isPrefetchSet())
        {
            // Prefetch is set only when configured, so the ActiveSpaces default applies otherwise.
            def.setPrefetch(operator.getPrefetch());
        }

        Browser browser = null;
        try 
        { 
            // Invoke Browse operation
            browser = space.browse(Enum.valueOf(BrowserDef.BrowserType.class, operator.getBrowserType().getEnumName()), def, filter);
            com.tibco.as.space.Tuple ast = null;
            // A null from next() ends the browse. Each ActiveSpaces tuple becomes one result
            // tuple, sent as it arrives.
            while ((ast = browser.next()) != null)
            {
                // Create and send an output tuple for each tuple returned
                Tuple astTuple = prepareSBTuple(ast);
                sendResultTuple(t, astTuple);
            }
        }
        catch (Exception e)
        {
            // Results already sent stay sent. After this Error status, execution still falls
            // through to the closing null result tuple.
            sendStatusTuple(t, "Error", makeInfo("Error during Browse operation", e.getLocalizedMessage()));
        }
        finally 
        { 
            // The browser is always stopped, even after an error. An ASException from stop is
            // dropped so it cannot replace the original error.
            try { if (browser != null) browser.stop(); } catch (ASException e) {} 
        }
        
        // This signals that we are done with the browse() operation.
        sendResultTuple(t, null);
    }
    
    // =======================================================================
    // Tuple Handlers
    // =======================================================================
    
    // Each input tuple triggers a browse of the Space.
    public void processTuple(int inputPort, Tuple t) throws StreamBaseException
    {
        // Do the browse operation
        browse(t);
    }
    
}
