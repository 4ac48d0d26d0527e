package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Mapping of admin commands
 */
public class HBaseAdminManager extends HBaseCommonManager {
	public static final String COMMAND_CONNECT = "connect"; 
	public static final String COMMAND_DISCONNECT = "disconnect"; 
	public static final String COMMAND_CREATE_TABLE = "createTable"; 
	public static final String COMMAND_COMPACT_TABLE = "compactTable"; 
	public static final String COMMAND_DELETE_TABLE = "deleteTable"; 
	public static final String COMMAND_ENABLE_TABLE = "enableTable"; 
	public static final String COMMAND_DISABLE_TABLE = "disableTable"; 
	public static final String COMMAND_LIST_TABLE_NAMES = "listTableNames"; 
	public static final String COMMAND_FLUSH_TABLE = "flushtable"; 
	
	/**
	 * These are listed in the warning for an unknown command, in this order.
	 */
	public static String[] commands = new String[]{
		COMMAND_CONNECT,
		COMMAND_DISCONNECT,
		COMMAND_CREATE_TABLE,
		COMMAND_COMPACT_TABLE,
		COMMAND_DELETE_TABLE,
		COMMAND_ENABLE_TABLE,
		COMMAND_DISABLE_TABLE,
		COMMAND_FLUSH_TABLE,
		COMMAND_LIST_TABLE_NAMES };
	
	
	protected Schema outputSchema;
	
	
	/**
	 * Result tuples are built from the runtime output schema of port 0, so they carry the
	 * pass-through field only if typecheck added it.
	 */
	@Override
	public void init(HBaseCommonOperator operator) throws StreamBaseException {
		super.init(operator);
		
		outputSchema = getAdminOperator().getRuntimeOutputSchema(0);
	}
	
	
	/**
	 * return the operator from the base operator
	 * @return the operator
	 */
	private HBaseAdminOperator getAdminOperator() {
		return (HBaseAdminOperator)operator;
	}
	
	
	/**
	 * process the control tuple
	 * @param tuple the tuple
	 * @throws StreamBaseException
	 */
	public void control(Tuple tuple) throws StreamBaseException {
		// A null control field, a null command field or an empty command all end here as one
		// error, with no result tuple.
		String command = getCommand(tuple);
		if (Util.isEmpty(command)) {
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Admin", tuple.toString(), "The command field cannot be null or empty");
			return;
		}
		
		// if table name not valid then stop here
		if (!checkTableNameValid(tuple, command)) return;
		
		
		// Commands match without regard to case, so "CREATETABLE" and "createtable" both reach
		// createTable.
		if (command.equalsIgnoreCase(COMMAND_CREATE_TABLE)) {
			createTable(tuple);
		}
		else if (command.equalsIgnoreCase(COMMAND_COMPACT_TABLE)) {
			compactTable(tuple);
		}
		else if (command.equalsIgnoreCase(COMMAND_DELETE_TABLE)) {
			deleteTable(tuple);
		}
		else if (command.equalsIgnoreCase(COMMAND_ENABLE_TABLE)) {
			enableTable(tuple);
		}
		else if (command.equalsIgnoreCase(COMMAND_DISABLE_TABLE)) {
			disableTable(tuple);
		}
		else if (command.equalsIgnoreCase(COMMAND_FLUSH_TABLE)) {
			flushTable(tuple);
		}
		else if (command.equalsIgnoreCase(COMMAND_LIST_TABLE_NAMES)) {
			listTableNames(tuple);
		}
		else if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
			connect();
		}
		else if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
			disconnect();
		}
	
		else {
			// Unknown commands are only logged as a warning and no result tuple is sent.
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.WARN, "Admin", tuple.toString(), "Invalid command [" + command + "].  Valid commands are [" + Util.join(",", commands) + "]");
		}
	}
	
	
	/**
	 * get the control tuple from the main tuple
	 * @param tuple the tuple
	 * @return the control tuple field
	 * @throws StreamBaseException
	 */
	private Tuple getControlTuple(Tuple tuple) throws StreamBaseException {
		// With no control field name configured, the whole inbound tuple is the control tuple.
		if (Util.isEmpty(getAdminOperator().getControlTupleFieldName())) {
			return tuple;
		}
		else {
			// A null control field yields null, which each getter below turns into a null value.
			return tuple.isNull(getAdminOperator().getControlTupleFieldName()) ? null : tuple.getTuple(getAdminOperator().getControlTupleFieldName());
		}
	}
	
	
	/**
	 * get the command for the tuple
	 * @param tuple the tuple
	 * @return the command
	 * @throws StreamBaseException
	 */
	private String getCommand(Tuple tuple) throws StreamBaseException {
		Tuple controlTuple = getControlTuple(tuple);
		return controlTuple == null || controlTuple.isNull(HBaseAdminOperator.COMMAND_FIELD_NAME) ? null : controlTuple.getString(HBaseAdminOperator.COMMAND_FIELD_NAME);
	}
	
	
	/**
	 * get the table name for the tuple 
	 * @param tuple the tuple
	 * @return the table name or null if none
	 * @throws StreamBaseException
	 */
	private String getTableName(Tuple tuple) throws StreamBaseException {
		Tuple controlTuple = getControlTuple(tuple);
		return controlTuple == null || controlTuple.isNull(HBaseAdminOperator.TABLE_FIELD_NAME) ? null : controlTuple.getString(HBaseAdminOperator.TABLE_FIELD_NAME);
	}
	
	
	/**
	 * get the family names list for the tuple 
	 * @param tuple the tuple
	 * @return the family names or null if none
	 * @throws StreamBaseException
	 */
	@SuppressWarnings("rawtypes")
	private List getFamilyList(Tuple tuple) throws StreamBaseException {
		Tuple controlTuple = getControlTuple(tuple);
		return controlTuple == null || controlTuple.isNull(HBaseAdminOperator.FAMILIES_FIELD_NAME) ? null : controlTuple.getList(HBaseAdminOperator.FAMILIES_FIELD_NAME);
	}
	

	/**
	 * check if the required table name for the command has been received
	 * @param tuple
	 * @param command
	 * @return true if the table name is valid or not required
	 * @throws StreamBaseException
	 */
	private boolean checkTableNameValid(Tuple tuple, String command) throws StreamBaseException {
		// check the table name for all the table commands
		if (command.equalsIgnoreCase(COMMAND_CREATE_TABLE) ||
			command.equalsIgnoreCase(COMMAND_COMPACT_TABLE) ||
			command.equalsIgnoreCase(COMMAND_DELETE_TABLE) ||
			command.equalsIgnoreCase(COMMAND_ENABLE_TABLE) ||
			command.equalsIgnoreCase(COMMAND_DISABLE_TABLE) ||
			command.equalsIgnoreCase(COMMAND_FLUSH_TABLE) 
			) {
			// listTableNames, connect and disconnect skip this check. Every other known command
			// needs a non-empty table name before it is dispatched.
			String tableName = getTableName(tuple);
			if (Util.isEmpty(tableName)) {
				getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Admin", tuple.toString(), "The table name field cannot be null or empty");
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * create a result tuple
	 * @param tuple the tuple
	 * @param result the result of the command
	 * @return a result tuple
	 * @throws StreamBaseException
	 */
	private Tuple getResultTuple(Tuple tuple, boolean result) throws StreamBaseException {
		// Only the result flag is set here; tableNames stays null except for listTableNames.
		Tuple resultTuple = outputSchema.createTuple();
		resultTuple.setBoolean(HBaseAdminOperator.OUTPUT_SCHEMA_FIELD_RESULT, result);
		return resultTuple;
	}
	
	
	/**
	 * output the result tuple for the supplied tuple
	 * @param tuple the tuple
	 * @param result the result
	 * @throws StreamBaseException
	 */
	private void outputResultTuple(Tuple tuple, boolean result) throws StreamBaseException {
		Tuple resultTuple = getResultTuple(tuple, result);
		outputResultTuple(resultTuple, tuple);
	}
	
	
	/**
	 * output the passed tuple
	 * @param resultTuple the tuple to output
	 * @param tuple the original tuple received - used for any pass through fields
	 * @throws StreamBaseException
	 */
	private void outputResultTuple(Tuple resultTuple, Tuple tuple) throws StreamBaseException {
		// The output schema has this field only when pass-through was enabled at typecheck, so
		// this flag and the schema must agree.
		if (getAdminOperator().getEnablePassThroughFields()) {
			resultTuple.setTuple(getAdminOperator().getPassThroughFieldName(), copyTuple(tuple));
		}
		getAdminOperator().sendOutput(0, resultTuple);
	}
	

	/**
	 * Create a table
	 * @param tuple the tuple to create the table for
	 */
	private void createTable(Tuple tuple) {
		try {
			// When checkConnection returns false, nothing is sent from this method.
			if (!checkConnection("Create Table")) return;
			String tableName = getTableName(tuple);
			
			// check if the table already exists
			if (tableExists(tableName)) {
				getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Create Table", tableName, "Table ["+tableName+"] already exists.");
				return;
			}
			
			TableDescriptorBuilder tableDescriptorBuilder = TableDescriptorBuilder.newBuilder(TableName.valueOf(tableName));
			
			List familyList = getFamilyList(tuple);
			// An absent list still reaches createTable with no families; any exception from the
			// admin call becomes a false result.
			if (familyList != null) {
				for(int x=0; x<familyList.size(); x++){
					// Typecheck requires the families list to hold tuples, which makes this cast
					// hold.
					Tuple familyListTuple = (Tuple) familyList.get(x);
					// Entries with no familyName field, a null name or an empty name are skipped
					// rather than failing the command.
					if (familyListTuple.getSchema().hasField(HBaseAdminOperator.FAMILY_NAME_FIELD_NAME) && !familyListTuple.isNull(HBaseAdminOperator.FAMILY_NAME_FIELD_NAME) && !Util.isEmpty(familyListTuple.getString(HBaseAdminOperator.FAMILY_NAME_FIELD_NAME))) {
						String familyName = familyListTuple.getString(HBaseAdminOperator.FAMILY_NAME_FIELD_NAME);
						
						ColumnFamilyDescriptorBuilder columnFamilyDescriptorBuilder = ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes(familyName));
						// Without a non-null maxVersions the family keeps the HBase default
						// version count.
						if (familyListTuple.getSchema().hasField(HBaseAdminOperator.MAX_VERSIONS_FIELD_NAME) && !familyListTuple.isNull(HBaseAdminOperator.MAX_VERSIONS_FIELD_NAME)) {
							columnFamilyDescriptorBuilder.setMaxVersions(familyListTuple.getInt(HBaseAdminOperator.MAX_VERSIONS_FIELD_NAME));
						}
	            		ColumnFamilyDescriptor columnDescriptor = columnFamilyDescriptorBuilder.build();
	            		tableDescriptorBuilder.setColumnFamily(columnDescriptor);
						
					}
				}
			}
			
			// The result tuple is sent only after the admin call returns, so a true result means
			// HBase accepted the create.
			getConnection().getAdmin().createTable(tableDescriptorBuilder.build());
			outputResultTuple(tuple, true);
			
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, "Create Table", tableName, "Table ["+tableName+"] has been created.");
		} catch (Exception e) {
			// The failure is logged first, then a false result is sent. If sending that also
			// fails, the log entry is the only report.
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Create Table", tuple.toString(), "Error during table create: " + e.getMessage(), e);
			try {
				outputResultTuple(tuple, false);
			} catch (StreamBaseException e1) {
				// don't do anything we already log the first error from above
			}
		}
	}
	
	
	/**
	 * check if a table exists
	 * @param tableName
	 * @return true if the table exists
	 * @throws IOException
	 */
	private boolean tableExists(String tableName) throws IOException {
		boolean tableExists = false;
		// Scans the full table list on every call, comparing names with regard to case.
		for (TableName tn : getConnection().getAdmin().listTableNames()) {
			if (tn.getNameAsString().equals(tableName)) {
				tableExists = true;
				break;
			}
		}
		return tableExists;
	}
	
	
	/**
	 * compact a table
	 * @param tuple the tuple to compact the table for
	 */
	private void compactTable(Tuple tuple) {
		try {
			if (!checkConnection("Compact Table")) return;
			String tableName = getTableName(tuple);
			
			// check if the table already exists
			if (!tableExists(tableName)) {
				// A missing table is reported only through the log; no result tuple is sent.
				getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Compact Table", tableName, "Table ["+tableName+"] does not exist.");
				return;
			}
			
			// Admin.compact is asynchronous, so a true result means the request was accepted, not
			// that compaction has finished.
			getConnection().getAdmin().compact(TableName.valueOf(tableName));
			outputResultTuple(tuple, true);
			
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, "Compact Table", tableName, "Table ["+tableName+"] has been compacted.");
		} catch (Exception e) {
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Compact Table", tuple.toString(), "Error during table compact: " + e.getMessage(), e);
			try {
				outputResultTuple(tuple, false);
			} catch (StreamBaseException e1) {
				// don't do anything we already log the first error from above
			}
		}
	}
	
	
	/**
	 * delete a table
	 * @param tuple the tuple to delete the table for
	 */
	private void deleteTable(Tuple tuple) {
		try {
			if (!checkConnection("Delete Table")) return;
			String tableName = getTableName(tuple);
			
			// check if the table already exists
			if (!tableExists(tableName)) {
				getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Delete Table", tableName, "Table ["+tableName+"] does not exist.");
				return;
			}
			
			// disable the table if not already disable
			if (!getConnection().getAdmin().isTableDisabled(TableName.valueOf(tableName))) {
				// HBase deletes only disabled tables, and disabling a table that is already
				// disabled throws, so the state is checked first.
				getConnection().getAdmin().disableTable(TableName.valueOf(tableName));
			}
			
			getConnection().getAdmin().deleteTable(TableName.valueOf(tableName));
			outputResultTuple(tuple, true);
			
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, "Delete Table", tableName, "Table ["+tableName+"] has been deleted.");
		} catch (Exception e) {
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Delete Table", tuple.toString(), "Error during table delete: " + e.getMessage(), e);
			try {
				outputResultTuple(tuple, false);
			} catch (StreamBaseException e1) {
				// don't do anything we already log the first error from above
			}
		}
	}
	
	
	/**
	 * enable a table
	 * @param tuple the tuple to enable the table for
	 */
	private void enableTable(Tuple tuple) {
		try {
			if (!checkConnection("Enable Table")) return;
			String tableName = getTableName(tuple);
			
			// check if the table already exists
			if (!tableExists(tableName)) {
				getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Enable Table", tableName, "Table ["+tableName+"] does not exist.");
				return;
			}
			
			// Enabling a table that is already enabled throws in HBase, which shows up as a false
			// result.
			getConnection().getAdmin().enableTable(TableName.valueOf(tableName));
			outputResultTuple(tuple, true);
			
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, "Enable Table", tableName, "Table ["+tableName+"] has been enabled.");
		} catch (Exception e) {
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Enable Table", tuple.toString(), "Error during table enable: " + e.getMessage(), e);
			try {
				outputResultTuple(tuple, false);
			} catch (StreamBaseException e1) {
				// don't do anything we already log the first error from above
			}
		}
	}
	
	
	/**
	 * disable a table
	 * @param tuple the tuple to disable the table for
	 */
	private void disableTable(Tuple tuple) {
		try {
			if (!checkConnection("Disable Table")) return;
			String tableName = getTableName(tuple);
			
			// check if the table already exists
			if (!tableExists(tableName)) {
				getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Disable Table", tableName, "Table ["+tableName+"] does not exist.");
				return;
			}
			
			// Disabling a table that is already disabled throws in HBase, which shows up as a
			// false result.
			getConnection().getAdmin().disableTable(TableName.valueOf(tableName));
			outputResultTuple(tuple, true);
			
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, "Disable Table", tableName, "Table ["+tableName+"] has been disabled.");
		} catch (Exception e) {
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Disable Table", tuple.toString(), "Error during table disable: " + e.getMessage(), e);
			try {
				outputResultTuple(tuple, false);
			} catch (StreamBaseException e1) {
				// don't do anything we already log the first error from above
			}
		}
	}
	
	
	/**
	 * flush a table
	 * @param tuple the tuple to flush the table for
	 */
	private void flushTable(Tuple tuple) {
		try {
			if (!checkConnection("Flush Table")) return;
			String tableName = getTableName(tuple);
			
			// check if the table already exists
			if (!tableExists(tableName)) {
				getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Flush Table", tableName, "Table ["+tableName+"] does not exist.");
				return;
			}
			
			getConnection().getAdmin().flush(TableName.valueOf(tableName));
			outputResultTuple(tuple, true);
			
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, "Flush Table", tableName, "Table ["+tableName+"] has been flushed.");
		} catch (Exception e) {
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Flush Table", tuple.toString(), "Error during table flush: " + e.getMessage(), e);
			try {
				outputResultTuple(tuple, false);
			} catch (StreamBaseException e1) {
				// don't do anything we already log the first error from above
			}
		}
	}
	
	
	/**
	 * list the name of all tables
	 * @param tuple the tuple that requested the list
	 */
	private void listTableNames(Tuple tuple) {
		try {
			if (!checkConnection("List Table Names")) return;
			
			List<String> tableNames = new ArrayList<String>();
			// For tables outside the default namespace, the string includes the namespace prefix.
			for (TableName tableName : getConnection().getAdmin().listTableNames()) {
				tableNames.add(tableName.getNameAsString());
			}
			
			// A false result on failure leaves tableNames null, so consumers can tell a failed
			// call from an empty list of tables.
			Tuple resultTuple = getResultTuple(tuple, true);
			resultTuple.setList(HBaseAdminOperator.OUTPUT_SCHEMA_FIELD_TABLE_NAMES, tableNames);
			
			outputResultTuple(resultTuple, tuple);			
		} catch (Exception e) {
			getAdminOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "List Table Names", tuple.toString(), "Error during list table names: " + e.getMessage(), e);
			try {
				outputResultTuple(tuple, false);
			} catch (StreamBaseException e1) {
				// don't do anything we already log the first error from above
			}
		}
	}
	
	
}//endclass
