/*
 * Reassembles WITS packets from text fragments queued by addPacketData, parses each complete
 * packet into one tuple per record type, and hands each tuple to the adapter registered for that
 * record type in the shared instance. The processing thread drains the queue into readBuffer, cuts
 * out header-to-footer spans, and parsePacket(String) splits each data line into a two-character
 * record code, a two-character item code and the data. Optional heartbeat and connection-check
 * threads share shouldRun and the serialDevice field with it. start() launches the threads; stop()
 * clears shouldRun and joins them. main wires a dictionary, console logging and printing adapters,
 * then feeds random packets until a byte arrives on standard input.
 */
package com.melnodor.sb.adapter.wits;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.ILogStatusManager;
import com.melnodor.sb.adapter.wits.dictionary.DictionaryJSON;
import com.melnodor.sb.adapter.wits.dictionary.IDictionary;
import com.melnodor.sb.adapter.wits.dictionary.Item;
import com.melnodor.sb.adapter.wits.dictionary.Record;
import com.melnodor.sb.adapter.wits.serial.SerialDevice;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class WitsProcessor implements Runnable, IWitsProcessor {
	
	// Packet pos
	private static final int RECORD_START_POS = 0;
	/**
	 * Substring bounds are end-exclusive, so for the line "0108123.4" the record code is "01", the
	 * item code is "08" and the data is "123.4".
	 */
	private static final int RECORD_END_POS = 2;
	
	// Item pos
	private static final int ITEM_START_POS = 2;
	private static final int ITEM_END_POS = 4;
	
	// Data pos
	private static final int DATA_START_POS = 4;

	/**
	 * One flag for all three loops; stop() clears it once and every loop exits on its next check.
	 */
	private AtomicBoolean shouldRun = new AtomicBoolean(true);
	private String configElement;
	private WitsSharedInstance sharedInstance;
	/**
	 * Filled by addPacketData from any thread; only run() polls it. An entry may hold part of a
	 * packet or several packets.
	 */
	private ConcurrentLinkedQueue<String> dataQueue = new ConcurrentLinkedQueue<String>();
	private WitsConfiguration witsConfiguration;
	private Thread thread;
	private Thread heartbeatThread;
	private Thread checkRunningThread;
	/**
	 * Record code to dictionary Record. It decides whether a tuple is created for a code and
	 * supplies the item definitions.
	 */
	private Map<String, Record> records;
	/**
	 * Null while there is no connection. The heartbeat thread writes through it, and the check
	 * thread closes and recreates it.
	 */
	private SerialDevice serialDevice;
	/**
	 * Text not yet consumed, carried across polls so that a packet split over several fragments is
	 * joined before parsing.
	 */
	private StringBuilder readBuffer = new StringBuilder(4096);
	private IWits wits;
	
	/**
	 * The thread is created here but started only by start(). wits is used only to evaluate the
	 * replacement expressions.
	 */
	public WitsProcessor(final String configElement, final WitsConfiguration witsConfiguration, WitsSharedInstance sharedInstance) {
		this.thread = new Thread(this);
		this.witsConfiguration = witsConfiguration;
		this.configElement = configElement;
		this.sharedInstance = sharedInstance;
		this.records = witsConfiguration.getDictionary().getRecords();
		this.wits = sharedInstance.getFirstWitsAdapter(configElement);
	}
	
	@Override
	public void run() {
		// Start processing the data
		while(shouldRun.get()) {
			try {
				String packetData = null;
				boolean parsedPacket = false;
				// parsePacket runs after every appended fragment, so packets are cut out as soon
				// as they are complete. parsedPacket keeps only the last call's result, and an
				// empty queue leaves it false, which triggers the 100 ms sleep.
				while((packetData = dataQueue.poll()) != null) {
					this.readBuffer.append(packetData);
					parsedPacket = parsePacket();
				}

				if (!parsedPacket) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				// Only Thread.sleep throws this. It is logged, and the loop continues while
				// shouldRun is set.
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Processor", "", "An error occurred in the processor for config[" + configElement + "]: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Searches for complete packets, parses them and removes them from the read buffer
	 * 
	 * @return true if at least one packet was parsed
	 */
	private boolean parsePacket() {
		boolean parsedPacket = false;

		// Need to find start and end packet
		// Start packet
		while(this.readBuffer.length() > 0) {
			// The buffer is copied to a String on every pass because it shrinks after each packet
			// or dropped fragment.
			String parse = this.readBuffer.toString();
			int indexStart = parse.indexOf(getWitsConfiguration().getPacketHeaderWithLineSeparator());
			// Check for two start packets without a stop packet
			int indexStartSecond = parse.indexOf(getWitsConfiguration().getPacketHeaderWithLineSeparator(), indexStart + 1);
			// The footer is searched from the header onward. A negative fromIndex is treated as 0
			// by String.indexOf.
			int indexEnd = parse.indexOf(getWitsConfiguration().getPacketFooterWithLineSeparator(), indexStart);
			// A second header before the footer means the first packet never closed. Example: "H a
			// H b F" drops "H a " and the next pass parses "H b F". A missing footer makes
			// indexEnd -1, so the buffer simply waits for more data.
			if (indexStartSecond > 0 && indexStartSecond > indexStart && indexStartSecond < indexEnd) {
				// Found a start packet while one was already open, start over
				String badPacket = parse.substring(indexStart, indexStartSecond);
				this.readBuffer.delete(indexStart, indexStartSecond);
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.INFO, "Processor", badPacket, "Dropping bad packet in processor for config[" + configElement + "]");
			} else if (indexStart >= 0 && indexEnd > indexStart) {
				// The end is moved past the footer and its separator, so the extracted packet
				// includes the complete closing line.
				int indexEndIncludeStopPacket = indexEnd + getWitsConfiguration().getPacketFooterWithLineSeparator().length();
				String packet = parse.substring(indexStart, indexEndIncludeStopPacket);

				// Parse packet
				parsePacket(packet);
				// The raw text is forwarded only after the tuples built from it have been sent.
				this.sharedInstance.outputRawData(configElement, packet);
				
				// Deleting from 0 also drops any text that came before the header.
				this.readBuffer.delete(0, indexEndIncludeStopPacket);
				parsedPacket = true;
			} else {
				// No complete packet yet. The buffer is kept unchanged until more data arrives.
				break;
			}
		}
		return parsedPacket;
	}
	
	private void parsePacket(final String data) {
		// String.split treats the separator as a regular expression, and trailing empty strings
		// are dropped.
		String[] lines = data.split(witsConfiguration.getLineSeparator());
		boolean parsingPacket = false;
		Map<String, Tuple> packetTuples = new HashMap<String, Tuple>();
		for(String line : lines) {
			line = line.replace(witsConfiguration.getLineSeparator(), "");
			// Lines before the header are ignored. The header turns parsing on, and the footer
			// sends the collected tuples and turns it off again.
			if (parsingPacket) {
				if (line.equals(witsConfiguration.getPacketFooter())) {					
					if (getLogStatusManager().getLogger().isTraceEnabled()) {
						getLogStatusManager().getLogger().trace("End packet found");
					}
					
					parsingPacket = false;

					// Need to send tuple to output stream
					for(Map.Entry<String, Tuple> record : packetTuples.entrySet()) {
						IWits adapter = this.sharedInstance.getWitsAdapter(configElement, record.getKey());
						Tuple sendTuple = record.getValue();
						
						// Replace null fields with the configured null values
						if (witsConfiguration.nullSetRequired()) {
							for(Field field : sendTuple.getSchema().fields()) {
								if (sendTuple.isNull(field)) {
									if (field.getCompleteDataType().equals(CompleteDataType.forString()) && witsConfiguration.getStringNullValue() != null) {
										try {
											sendTuple.setString(field, witsConfiguration.getStringNullValue());
										} catch (TupleException e) {
											getLogStatusManager().sendLogAndStatusOutput(LogLevel.DEBUG, LogLevel.INFO, "Processor", "", "Error setting the null string value for config [" + configElement + "] and field [" + field.getName() + "] from data line [" + line + "]");
										}
									} else if (field.getCompleteDataType().equals(CompleteDataType.forInt()) && witsConfiguration.getIntNullValue() != null) {
										try {
											sendTuple.setInt(field, witsConfiguration.getIntNullValue().intValue());
										} catch (TupleException e) {
											getLogStatusManager().sendLogAndStatusOutput(LogLevel.DEBUG, LogLevel.INFO, "Processor", "", "Error setting the null int value for config [" + configElement + "] and field [" + field.getName() + "] from data line [" + line + "]");
										}
									} else if (field.getCompleteDataType().equals(CompleteDataType.forDouble()) && witsConfiguration.getDoubleNullValue() != null) {
										try {
											sendTuple.setDouble(field, witsConfiguration.getDoubleNullValue().doubleValue());
										} catch (TupleException e) {
											getLogStatusManager().sendLogAndStatusOutput(LogLevel.DEBUG, LogLevel.INFO, "Processor", "", "Error setting the null double value for config [" + configElement + "] and field [" + field.getName() + "] from data line [" + line + "]");
										}
									}
								}
							}
						}
						
						// Replace time
						try {
							Schema schema = sendTuple.getSchema();
							// The time field is filled when it is null or equals the configured
							// double null value. If the expression fails,
							// evalReplacementExpression returns that double null value.
							if (witsConfiguration.getTimeExpression().length() > 0 && schema.hasField(witsConfiguration.getTimeField()) && (sendTuple.isNull(witsConfiguration.getTimeField()) || sendTuple.getField(witsConfiguration.getTimeField()).equals(witsConfiguration.getDoubleNullValue()))) {							
								sendTuple.setField(witsConfiguration.getTimeField(), evalReplacementExpression(witsConfiguration.getTimeField(), witsConfiguration.getTimeExpression(), sendTuple, witsConfiguration.getDoubleNullValue()));
							}
							
							// Replace date
							if (witsConfiguration.getDateExpression().length() > 0 && schema.hasField(witsConfiguration.getDateField()) && (sendTuple.isNull(witsConfiguration.getDateField()) || sendTuple.getField(witsConfiguration.getDateField()).equals(witsConfiguration.getDoubleNullValue()))) {
								sendTuple.setField(witsConfiguration.getDateField(), evalReplacementExpression(witsConfiguration.getDateField(), witsConfiguration.getDateExpression(), sendTuple, witsConfiguration.getDoubleNullValue()));
							}

							// Replace well ID if not set or a double null value
							if (witsConfiguration.getWellIdExpression().length() > 0 && schema.hasField(witsConfiguration.getWellIdField()) && (sendTuple.isNull(witsConfiguration.getWellIdField()) || sendTuple.getField(witsConfiguration.getWellIdField()).equals(witsConfiguration.getDoubleNullValue()))) {
								// Same rule as time and date, but a failed expression falls back
								// to the string null value.
								sendTuple.setField(witsConfiguration.getWellIdField(), evalReplacementExpression(witsConfiguration.getWellIdField(), witsConfiguration.getWellIdExpression(), sendTuple, witsConfiguration.getStringNullValue()));
							}
							
							// Replace timestamp
							if (!Util.isEmpty(witsConfiguration.getTimestampFieldName()) && !Util.isEmpty(witsConfiguration.getTimestampExpression()) && schema.hasField(witsConfiguration.getTimestampFieldName())) {
								sendTuple.setField(witsConfiguration.getTimestampFieldName(), evalReplacementExpression(witsConfiguration.getTimestampFieldName(), witsConfiguration.getTimestampExpression(), sendTuple, (Timestamp)null));
							}
						} catch (TupleException e) {
							getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Processor", "", "Error processing replacement fields for [" + configElement + "]: " + e.getMessage(), e);
						}
						
						// Record types with no registered adapter are parsed but not sent.
						if (adapter != null) {
							adapter.sendWitsTuple(record.getKey(), sendTuple);
						}
					}
					// Lines after the footer are ignored until another header appears.
					packetTuples.clear();

				} else {
					if (getLogStatusManager().getLogger().isTraceEnabled()) {
						getLogStatusManager().getLogger().trace("Processing data line: " + line);
					}
					
					// Four characters cover the record and item codes. The data part may be empty.
					if (line.length() < ITEM_END_POS) {
						getLogStatusManager().sendLogAndStatusOutput(LogLevel.DEBUG, LogLevel.INFO, "Processor", "", "A invalid data line length was detected for [" + configElement + "] line[" + line + "]");
					} else {
						// Data line, lookup record
						String recordType = line.substring(RECORD_START_POS, RECORD_END_POS);
						// The tuple is created on the first line of a record type and reused for
						// later lines. A repeated item code overwrites the earlier value.
						Tuple tuple = getRecordTypeTuple(recordType, packetTuples);
						if (tuple == null) {
							if (getLogStatusManager().getLogger().isDebugEnabled()) {
								getLogStatusManager().getLogger().debug("A tuple could not be created for Record Type [" + recordType + "] and [" + configElement + "] missing record type in dictionary");
							}
						} else {
							String itemType = line.substring(ITEM_START_POS, ITEM_END_POS);
							String itemData = line.substring(DATA_START_POS);
							Record record = records.get(recordType);
							// Empty data leaves the field null, so the null-value fill at the
							// footer can apply to it.
							if (record != null && itemData.length() > 0) {
								Item item = record.getItem(itemType);
								if (item == null) {
									if (getLogStatusManager().getLogger().isDebugEnabled()) {
										getLogStatusManager().getLogger().debug("A tuple field could not be set for Record Type [" + recordType + "] item [" + itemType + "] and [" + configElement + "] missing item type in dictionary");
									}
								} else {
									try {
										// Item types other than string, int and double are
										// skipped.
										if (item.getCompleteDataType().equals(CompleteDataType.forString())) {
											tuple.setString(item.getSchemaFieldName(), itemData);
										} else if (item.getCompleteDataType().equals(CompleteDataType.forInt())) {
											try {
												// Need to check if there is a decimal point. If so, drop everything beyond it
												if (itemData.trim().length() > 0) {
													// Everything after the first dot is dropped: "12.7"
													// becomes 12 and "-3.9" becomes -3. Data ".5" gives
													// an empty string, and the resulting
													// NumberFormatException is logged below.
													tuple.setInt(item.getSchemaFieldName(), Integer.parseInt((itemData.contains(".") ? itemData.split("\\.")[0].trim() : itemData.trim())));
												}
											} catch(NumberFormatException e) {													
												getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Processor", "", "A tuple int field could not be set for Record Type [" + recordType + "] item [" + itemType + "] and [" + configElement + "] format incorrect: " + e.getMessage(), e);
											}
										} else if (item.getCompleteDataType().equals(CompleteDataType.forDouble())) {
											try {
												if (itemData.trim().length() > 0) {
													tuple.setDouble(item.getSchemaFieldName(), Double.parseDouble(itemData.trim()));
												}
											} catch(NumberFormatException e) {
												getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Processor", "", "A tuple double field could not be set for Record Type [" + recordType + "] item [" + itemType + "] and [" + configElement + "] format incorrect: " + e.getMessage(), e);
											}
										}
									} catch (TupleException e) {
										getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Processor", "", "Error setting field [" + item.getItem() + "] for Record Type [" + recordType + "] and [" + configElement + "]: " + e.getMessage(), e);
									}
								}
							}
						}
					}
				}
			} else if (line.equals(witsConfiguration.getPacketHeader())) {
				parsingPacket = true;
				
				if (getLogStatusManager().getLogger().isTraceEnabled()) {
					getLogStatusManager().getLogger().trace("Start packet found");
				}
			}
		}
	}
	
	/**
	 * Calculate an expression driven value using the tuple
	 * 
	 * @param name Name of the field being replaced
	 * @param stsql Expression
	 * @param tuple Data tuple
	 * @param defaultValue Value to return if there is an error
	 * @return Value from expression
	 */
	@SuppressWarnings("unchecked")
	private <T> T evalReplacementExpression(String name, String stsql, Tuple tuple, T defaultValue) {
		try {
			return (T)this.wits.evaluate(stsql, tuple);
		} catch (StreamBaseException e) {
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Processor", "", String.format("Error with variable [%s]: %s", name, e.getMessage()));
		}
		return defaultValue;
	}
	
	/**
	 * Gets the tuple for the record type, creating it if the record type is in the dictionary
	 * 
	 * @return Tuple for the record type or null if the record type is unknown
	 */
	private Tuple getRecordTypeTuple(final String recordType, Map<String, Tuple> recordTuples) {
		// Unknown record codes return null and add no entry. The schema comes from the Record and
		// includes the configured timestamp field name.
		Tuple recordTuple = recordTuples.get(recordType);
		if (recordTuple == null) {
			if (records.containsKey(recordType)) {
				recordTuple = records.get(recordType).getSchema(witsConfiguration.getTimestampFieldName()).createTuple();
				recordTuples.put(recordType, recordTuple);
			}
		}
		return recordTuple;
	}
	
	@Override
	public void addPacketData(String data) {
		// Only queues the text; the processing thread parses it later.
		this.dataQueue.add(data);		
	}
	
	/**
	 * Each loop sleeps between checks, so each join can wait up to one sleep: 100 ms, or the retry
	 * delay for the check thread.
	 */
	public void stop() throws StreamBaseException {
		this.shouldRun.set(false);

		try {
			if (this.heartbeatThread != null) {
				this.heartbeatThread.join();
			}
			
			if (this.checkRunningThread != null) {
				this.checkRunningThread.join();
			}
			
			// Joining a thread that was never started returns at once, so stop() without start()
			// does not block.
			this.thread.join();
		} catch (InterruptedException e) {
			// An interrupt while joining skips the joins that remain.
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Processor", "", "An error occurred in the processor for config[" + configElement + "] during shutdown: " + e.getMessage(), e);
		}
	}
	
	public void start() {
		this.thread.start();

		// Check for heart beat thread
		if (this.witsConfiguration.getHeartBeatInterval() > 0 && !Util.isEmpty(this.witsConfiguration.getHeartBeatValue())) {
			this.heartbeatThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					int sleepMSValue = 100; // 100ms
	    			
					// Set to max value at start 
					double milliseconds = Integer.MAX_VALUE;
					// The interval is in seconds: 5 gives 5000 ms, about one write every 50 passes
					// of 100 ms.
					int heartbeatMS = witsConfiguration.getHeartBeatInterval() * 1000;
					while(shouldRun.get()) {
						try {
							if (milliseconds >= heartbeatMS) {
								// A local copy keeps the null check and the write on the same
								// object while the check thread may set the field to null.
								SerialDevice device = serialDevice;
								if (device != null) {
									device.write(witsConfiguration.getHeartBeatValue());
									// The count is reset only after a write. While no device
									// exists it keeps growing, so a new device gets a heartbeat on
									// the first pass.
									milliseconds = 0;
								}
							}
						} catch (StreamBaseException e) {
							getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Processor", "", "An error occurred sending heart beat value for config[" + configElement + "]: " + e.getMessage(), e);
							// A failed write also resets the count, so the next attempt waits a
							// full interval.
							milliseconds = 0;
						}
						
						try {
							Thread.sleep(sleepMSValue);
						} catch (InterruptedException e) {
							// Do nothing...somebody woke us up
						}
						milliseconds += sleepMSValue;
					}
				}
			});
			
			this.heartbeatThread.start();
		}
		
		// Check for reconnect thread
		final WitsProcessor witsProcessor = this;
		// The check thread exists only when a retry delay is configured.
		if (witsConfiguration.getConnectionDelayBetweenRetriesMS() > 0) {
			this.checkRunningThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					int sleepMSValue = 100; // 100ms
					int failedCount = 0;
					while(shouldRun.get()) {
						// Check if we need to reset the serial device
						if (witsProcessor.serialDevice != null && !witsProcessor.serialDevice.isRunning()) {
							try {
								// Will need to re-create the serial device below since we dropped the connection
								failedCount++;
								
								witsProcessor.closeSerialConnection();
								
								// Got a bad connection, slow down the retries
								sleepMSValue = witsConfiguration.getConnectionDelayBetweenRetriesMS();
							} catch (StreamBaseException e) {
								getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Control", configElement, "Error closing serial connection: " + e.getMessage(), e);
							}
						}
						
						// Check if the serial device is running, if so reset failed count
						if (witsProcessor.serialDevice != null && witsProcessor.serialDevice.isRunning()) {
							failedCount = 0;
						}
						
						// Only attempt if it failed once or else we have a perpetual re-opening attempt that accomplishes nothing
						if (failedCount > 0 && ((failedCount < witsConfiguration.getConnectionRetryCount()) || (witsConfiguration.getConnectionRetryCount() == 0))) {						
							try {						
								createSerialConnection();
								getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.INFO, "Control", configElement, "Serial connection created");
								failedCount = 0;
								
								// Got a good connection, allow for retries rapidly
								sleepMSValue = 100; // 100ms
							} catch (StreamBaseException e) {
								getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Control", configElement, "Error creating serial connection: " + e.getMessage(), e);
								failedCount++;
							}
						} 

						// Return data to notify a bad connection if done with retries
						if (witsConfiguration.getConnectionRetryCount() > 0 && (failedCount == witsConfiguration.getConnectionRetryCount())) {
							getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Serial", configElement, "The serial port failed for config[" + configElement + "]");
							failedCount++;
						}

						try {
							Thread.sleep(sleepMSValue);
						} catch (InterruptedException e) {
							// Do nothing...somebody woke us up
						}
					}
				}
			});
			
			this.checkRunningThread.start();
		}
	}
	
	public void createSerialConnection() throws StreamBaseException {
		// Create the serial connection
		this.serialDevice = new SerialDevice(this);		
	}
	
	public void closeSerialConnection() throws StreamBaseException {
		if (this.serialDevice != null) {
			try {
				this.serialDevice.close();
			} finally {
				// Done in finally so the field is null even when close throws; the other threads
				// then treat the device as gone.
				this.serialDevice = null;
			}
		}
	}
	
	public Thread getThread() {
		return this.thread;
	}
	
	@Override
	public WitsSharedInstance getSharedInstance() {
		return this.sharedInstance;
	}
	
	@Override
	public WitsConfiguration getWitsConfiguration() {
		return this.witsConfiguration;
	}

	@Override
	public ILogStatusManager getLogStatusManager() {
		// Looked up in the shared instance on each call, keyed by configElement.
		return this.sharedInstance.getLogStatusManager(this.configElement);
	}
	
	@Override
	public int size() {
		// Counts characters still buffered, including any partial packet.
		return this.readBuffer.length();
	}

	/**
	 * Test harness: parses simulated packets and prints every tuple sent to the console.
	 */
	public static void main(String[] args) throws Exception {
		String configElement = "test";
		
		WitsConfiguration config = new WitsConfiguration();
		
		// Defaults
		config.setHeartBeatInterval(5);
		config.setIntNullValue("-999");
		config.setDoubleNullValue("-999.99");
		config.setStringNullValue("ABDCEFG");
		
		// -Dwits.dictionary=FILE points it at another dictionary
		File dictionaryFile = new File(System.getProperty("wits.dictionary", "../../sample/adapter/embedded/wits/WITSDictionary.json"));
		config.setDictionaryFile(dictionaryFile.getAbsolutePath());
		System.out.println("Loading File: " + dictionaryFile.getAbsolutePath());
		IDictionary dictionary = new DictionaryJSON();
	
		dictionary.loadDictionary(dictionaryFile);
		config.setDictionary(dictionary);

		WitsSharedInstance sharedInstance = new WitsSharedInstance();
		sharedInstance.addConfiguration(configElement, config);
		sharedInstance.addControllerAdapter(configElement, new IWitsController() {
			
			@Override
			public ILogStatusManager getControllerLogStatusManager() {
				// Each overload forwards to a wider one until the eight-argument version, which
				// prints only the message.
				return new ILogStatusManager() {
					
					@Override
					public Logger getLogger() {
						return AdapterUtil.getLogger("WitsProcessorTest", LogLevel.DEBUG);
					}
					
					@Override
					public void sendLogAndStatusOutput(LogLevel logLevel, String action, String object,
									String message) {
						sendLogAndStatusOutput(logLevel, logLevel, action, object, message);
					}
					
					@Override
					public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String action, String object,
									String message) {
						sendLogAndStatusOutput(statusLogLevel, logLevel, action, object, message, false);
					}
					
					public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String action, String object,
									String message, boolean async) {
						sendLogAndStatusOutput(statusLogLevel, logLevel, action, object, message, null, null, async);
					}
					
					public void sendLogAndStatusOutput(LogLevel logLevel, String action, String object,
									String message, Throwable e) {
						sendLogAndStatusOutput(logLevel, logLevel, action, object, message, e);
					}
					
					@Override
					public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String action, String object,
									String message, Throwable e) {
						sendLogAndStatusOutput(statusLogLevel, logLevel, action, object, message, e, null, false);
					}
					
					public void sendLogAndStatusOutput(LogLevel logLevel, String action, String object,
									String message, Throwable e, Tuple tuple) {
						sendLogAndStatusOutput(logLevel, logLevel, action, object, message, e, tuple);
					}
					
					public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String action, String object,
									String message, Throwable e, Tuple tuple) {
						sendLogAndStatusOutput(logLevel, action, object, message, e, tuple, false);
					}
					
					public void sendLogAndStatusOutput(LogLevel logLevel, String action, String object,
									String message, Throwable e, boolean sendAsync) {
						sendLogAndStatusOutput(logLevel, logLevel, action, object, message, e, sendAsync);
					}
					
					public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String action, String object,
									String message, Throwable e, boolean sendAsync) {
						sendLogAndStatusOutput(statusLogLevel, logLevel, action, object, message, e, null, sendAsync);
					}
					
					public void sendLogAndStatusOutput(LogLevel logLevel, String action, String object,
									String message, Tuple tuple, boolean sendAsync) {
						sendLogAndStatusOutput(logLevel, logLevel, action, object, message, tuple, sendAsync);
					}
					
					public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String action, String object,
									String message, Tuple tuple, boolean sendAsync) {
						sendLogAndStatusOutput(statusLogLevel, logLevel, action, object, message, null, tuple, sendAsync);
					}
					
					@Override
					public void sendLogAndStatusOutput(LogLevel logLevel, String action, String object,
									String message, boolean sendAsync) {
						sendLogAndStatusOutput(logLevel, action, object, message, null, null, sendAsync);
					}
					
					public void sendLogAndStatusOutput(LogLevel logLevel, String action, String object,
									String message, Tuple tuple) {
						sendLogAndStatusOutput(logLevel, logLevel, action, object, message, tuple);
					}
					
					public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String action, String object,
									String message, Tuple tuple) {
						sendLogAndStatusOutput(statusLogLevel, logLevel, action, object, message, null, tuple, false);
					}
					
					public void sendLogAndStatusOutput(LogLevel logLevel, String action, String object,
									String message, Throwable e, Tuple tuple, boolean sendAsync) {
						sendLogAndStatusOutput(logLevel, logLevel, action, object, message, e, tuple, sendAsync);
					}
					
					public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String action, String object,
									String message, Throwable e, Tuple tuple,
									boolean sendAsync) {
						System.out.println(message);
					}
				};
			}
			
			@Override
			public void outputRawData(String data) {
			}
		});
	
		
		// Registers one printing adapter for each x from 1 through 24. Its evaluate returns null,
		// so every replacement expression yields null.
		for(int x = 1; x < 25; x++) {
			sharedInstance.addWitsAdapter(configElement, Record.padRecord(x), new IWits() {
				
				@Override
				public void sendWitsTuple(String recordType, Tuple tuple) {
					System.out.println("Tuple for record type [" + recordType + "]: " + tuple.toString(true));
				}
				
				@Override
				public ILogStatusManager getLogStatusManager() {
					return null;
				}

				@Override
				public String evaluate(String st, Tuple input) throws StreamBaseException {
					return null;
				}
			});
		}
		
		
		
		// main never creates a serial connection, so all data comes from the simulator thread.
		final WitsProcessor processor = new WitsProcessor(configElement, config, sharedInstance);
		processor.start();
		
		final AtomicBoolean simRunning = new AtomicBoolean(true);
		Thread threadSim = new Thread(new Runnable() {

			@Override
			public void run() {
				Random r = new Random();
				final int rangeMin = 100;
				// Doubles fall between 100 and 5000; ints come from nextInt(5000), so 0 through
				// 4999.
				final int rangeMax = 5000;
				// Start generating some test data 
				while(simRunning.get()) {
					// Each second, one packet per dictionary record is sent. Each item appears
					// with probability 0.7 as record code, item code and data, the layout the
					// position constants expect.
					for(Entry<String, Record> recordEntry : config.getDictionary().getRecords().entrySet()) {
						// Header, item lines and footer are queued as separate fragments, so
						// reassembly in readBuffer is exercised.
						processor.addPacketData(config.getPacketHeaderWithLineSeparator());
						for(Entry<String, Item> itemEntry : recordEntry.getValue().getItems().entrySet()) {
							if (itemEntry.getValue().getCompleteDataType().equals(CompleteDataType.forString())) {
								if (Math.random() < .70) {
									int randomValue = r.nextInt(rangeMax);
									processor.addPacketData(recordEntry.getKey() + itemEntry.getKey() + "Testing data [" + randomValue + "]" + config.getLineSeparator());
								}
							} else if (itemEntry.getValue().getCompleteDataType().equals(CompleteDataType.forInt())) {
								if (Math.random() < .70) {
									int randomValue = r.nextInt(rangeMax);
									processor.addPacketData(recordEntry.getKey() + itemEntry.getKey() + randomValue + config.getLineSeparator());
								}
							} else if (itemEntry.getValue().getCompleteDataType().equals(CompleteDataType.forDouble())) {
								if (Math.random() < .70) {
									double randomValue = rangeMin + (rangeMax - rangeMin) * r.nextDouble();
									processor.addPacketData(recordEntry.getKey() + itemEntry.getKey() + String.format("%.2f", (Double)randomValue) + config.getLineSeparator());
								}
							}
						}
						processor.addPacketData(config.getPacketFooterWithLineSeparator());
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Do nothing...somebody woke us up
					}
				}
			}
			
		});
		threadSim.start();
		
		// Read a byte to stop testing
		try {
			// Blocks until one byte is read from standard input.
			System.in.read();
		} catch (IOException e) {
		}
		
		try {
			simRunning.set(false);
			// The simulator is joined before stop(), so no new data is queued while the processor
			// shuts down.
			threadSim.join();
		} catch (InterruptedException e) {
		}
		
		processor.stop();
		
		sharedInstance.shutdownObject();
	}
	
}
