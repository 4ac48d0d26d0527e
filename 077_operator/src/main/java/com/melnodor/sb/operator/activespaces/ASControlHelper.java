/*
 * Runs control commands against the configured space: it reports the space's tuple count or state,
 * or hands connect and disconnect requests to inherited methods. processTuple reads the mandatory
 * command field, matches it ignoring case and dispatches it. Each handler looks up the space
 * through mgr and answers with a status tuple on the results port. The sendStatusTuple override
 * builds those tuples, copies the command's passthrough tuple into them, and sends them either
 * synchronously or asynchronously.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.IOutputAdapter;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;

import java.util.List;

/** 
* This class is an implementation of an Active Spaces Control Space operation.
**/
public class ASControlHelper extends ASHelper implements IOutputAdapter
{
    // The  typed version of the owner field
    private ASControlOperator operator = null;

    
    // =======================================================================
    // Adapter Life Cycle methods
    // =======================================================================
    
    public void init(ASOperatorBase owner) throws StreamBaseException
    {
        super.init(owner);
        operator = (ASControlOperator)owner;
    }
    
    // =======================================================================
    // Status-oriented methods
    // =======================================================================
    
    // Get the total number of tuples in the Space that match the filter
    private void getSpaceSize(Tuple t) throws StreamBaseException
    {
        Space space  = mgr.getSpace(owner.getMetaspaceName(), owner.getSpaceName());
        // A null space means there is no connection. This error is sent with async set, while the
        // not-ready and failure errors below use the overload without the flag.
        if (space == null)
            {
                sendStatusTuple(t, "Error", makeInfo("GetSpaceSize operation failed -- Space not connected"), true);
                return;
            }
    
        // See if space is ready
        SpaceDef.SpaceState state = space.getSpaceState();
        if (state != SpaceDef.SpaceState.READY)
        {
            sendStatusTuple(t, "Error", makeInfo("GetSpaceSize operation failed -- Space not ready", "Current state: "+state.toString()));
            return;
        }
        
        // Grab filter field value, falling back on defaults
        String filter = null;
        if (existsAndNonNull(t, inFldFilter))
            filter = t.getString(inFldFilter);
        
        long size = 0;
        try             
        {
            // Get tuple count
            size = space.size(filter);
        } 
        catch (Throwable e)
        {
            // Any failure from the count, Throwable included, becomes an Error status carrying the
            // operation name and the failure's message.
            sendStatusTuple(t, "Error", makeInfo("GetSpaceSize", e.getLocalizedMessage()));
            return;
        }
        
        // The count is sent as text in the info list, so 42 matching tuples yield status SpaceSize
        // with info ["42"].
        sendStatusTuple(t, "SpaceSize", makeInfo(Long.toString(size)));
    }

    
    private void getSpaceState(Tuple t) throws StreamBaseException
    {
        Space space  = mgr.getSpace(owner.getMetaspaceName(), owner.getSpaceName());
        if (space == null)
            {
                sendStatusTuple(t, "Error", makeInfo("GetSpaceState operation failed -- Not connected"), true);
                return;
            }
    
        try
        {
            // Unlike getSpaceSize, this method does not treat a state other than READY as an
            // error; whatever state comes back is reported under status SpaceState.
            SpaceDef.SpaceState state = space.getSpaceState();
            sendStatusTuple(t, "SpaceState", makeInfo(state.toString()));
        } 
        catch (Throwable e)
        {
            sendStatusTuple(t, "Error", makeInfo("GetSpaceState", e.getLocalizedMessage()));
            return;
        }
    }
   @Override
    protected void sendStatusTuple(Tuple cmdTuple, String status, List<String> info, boolean async)
    {
        if (owner.logger.isDebugEnabled())
        {
            owner.logger.debug("Status message: " + formatStatusMessage(status, info));
        }

        Tuple resultTuple = owner.getResultsSchema().createTuple();
        try 
        {
            resultTuple.setString(outFldStatus, status);
            if (info != null)
            {
                resultTuple.setList(outFldInfo, info);
            }
            // Passthrough is copied only when both the input and output passthrough fields exist
            // and the command's value is non-null; otherwise the result's passthrough field is
            // left unset.
            if ((inFldPassthrough != null) && (outFldPassthrough != null))
            {
                if (!cmdTuple.isNull(inFldPassthrough))
                    resultTuple.setTuple(outFldPassthrough, cmdTuple.getTuple(inFldPassthrough));
            }

            // The async flag picks between sendOutputAsync and sendOutput on the results port; the
            // null-command and not-connected errors set it.
            if (async)
                owner.sendOutputAsync(owner.getResultsOutputPort(), resultTuple);
            else
                owner.sendOutput(owner.getResultsOutputPort(), resultTuple);
        }
        catch (Exception e)
        {
            // nothing much we can do here
        }        
    }
    
    // =======================================================================
    // Tuple Handlers
    // =======================================================================
    
    public void processTuple(int inputPort, Tuple t) throws StreamBaseException
    {
        // Without a resolved command field no command can be read, so every tuple is ignored and
        // gets no reply.
        if (inFldCmd == null)
            return; // no command field available

        // Pull out command field first, as it's mandatory
        if (t.isNull(inFldCmd))
        {
            sendStatusTuple(t, "Error", makeInfo("Command field may not be left null"), true);
            return;
        }
        // Commands are matched with compareToIgnoreCase, so getspacesize and GETSPACESIZE both
        // select getSpaceSize; any other text falls through to an Unrecognized command error.
        String cmd = t.getString(inFldCmd);
        
        // Process commands recognized by our schema
        if (cmd.compareToIgnoreCase("GetSpaceSize") == 0)
        {
            getSpaceSize(t);
        } 
        else if (cmd.compareToIgnoreCase("GetSpaceState") == 0)
        {
            getSpaceState(t);
        } 
        else if (cmd.compareToIgnoreCase("Connect") == 0)
        {
            connect(t);
        }
        else if (cmd.compareToIgnoreCase("Disconnect") == 0)
        {
            disconnect(t, false);
        }        
        else if (cmd.compareToIgnoreCase("DisconnectMetaspace") == 0)
        {
            // DisconnectMetaspace calls the same disconnect method with its flag set to true,
            // whereas plain Disconnect passes false.
            disconnect(t, true);
        }        
        else 
        {
            // Return unrecognized command
            sendStatusTuple(t, "Error", makeInfo("Unrecognized command: " + cmd));
        }
    }
    
}
