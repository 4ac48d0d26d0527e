package com.melnodor.sb.adapter.diameter;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.diameter.dictionary.Command;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The DiameterInputBase class contains the behavior shared 
 * between the Diameter input operators
 *
 */
public abstract class DiameterInputBase extends DiameterBase {
	
	public static final int DATA_OUTPUT_PORT = 0;
	
	/**
	 * Returns the number of allowable input.
	 */
	@Override
	public int getNumInputPorts() {
		// Input operators have no input ports, so processTuple below is never given data and does
		// nothing.
		return 0;
	}
	
	/**
	 * Returns the number of allowable output ports. 
	 */
	@Override
	public int getNumOutputPorts() {
		return 1;
	}

	@Override
	public void typecheckAfterDictionaryLoad() throws TypecheckException {
		//Create the output fields
		List<Schema.Field> outputFields = new ArrayList<Schema.Field>();

		// These two fields are always at indexes 0 and 1, so message fields start at 2.
		outputFields.add(new Schema.Field("applicationId",CompleteDataType.forString()));
		outputFields.add(new Schema.Field("commandCode",CompleteDataType.forString()));

		// Goes up only when a schema is found, so the index passed for each command matches its
		// field's position in outputFields.
		int messageFieldIndex = 2;
		
		try{			
				
			// With no dictionary, the output schema has only applicationId and commandCode.
			if(dictionary != null)
			{		
				//Add the error message schema if diameter errors are handled
				if(getHandleDiameterErrors())
				{
					// The (-1, -1) pair stands for the error message. Adding it before the
					// configured commands gives it index 2 when present.
					Schema schema = dictionary.getSchema(-1, -1);
					Command command = dictionary.getCommand(-1, -1);
	
					if(schema != null)
					{
						//Add that command to the list of valid command codes
						addDiameterApplicationIdAndCodeToPort(-1, -1, messageFieldIndex++);
						// The field is named ApplicationName_CommandName, with '-' and ' ' turned
						// into '_'. For example, "Base Acct" and "Acct-Request" give
						// "Base_Acct_Acct_Request".
						outputFields.add(new Schema.Field(command.getApplicationName().replace("-", "_").replace(" ", "_")+"_"+command.getName().replace("-", "_").replace(" ", "_") , CompleteDataType.forTuple(schema)));
					}
				}
				
				for(Map.Entry<Long,Set<Integer>> applicationCommands : getApplicationCommandsSet().entrySet())
				{
					for(Integer commandCode : applicationCommands.getValue())
					{
						//Check to see if this application id, command code combination exists in the dictionary
						Schema schema = dictionary.getSchema(applicationCommands.getKey(), commandCode);
						Command command = dictionary.getCommand(applicationCommands.getKey(), commandCode);
						
						// Pairs not found in the dictionary are skipped without using a field
						// index.
						if(schema != null)
						{
							//Add that command to the list of valid command codes
							addDiameterApplicationIdAndCodeToPort(applicationCommands.getKey(), commandCode, messageFieldIndex++);
							outputFields.add(new Schema.Field(command.getApplicationName().replace("-", "_").replace(" ", "_")+"_"+command.getName().replace("-", "_").replace(" ", "_") , CompleteDataType.forTuple(schema)));
						}
					}
				}
			}
			
		}catch(Exception e){
			// Any failure while building fields, not only a failed load, is reported with the
			// dictionary file name.
			throw new TypecheckException("Error loading resource: "+diameterConfiguration.getDictionaryFile(),e);
		}
		
		setOutputSchema(DATA_OUTPUT_PORT, new Schema("",outputFields));
		// Called after the output schema is set, so the base class sees the finished schema.
		super.typecheckAfterDictionaryLoad();
	}
	
	
	/**
	 * Handles input tuples. 
	 */
	public void processTuple (int streamInputPort, Tuple tuple)  throws StreamBaseException {
		//Do nothing
	}
}
