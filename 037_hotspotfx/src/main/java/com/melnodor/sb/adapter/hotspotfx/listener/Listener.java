/*
 * Serves as the base for the feed listeners. A subclass receives a message in onMessage, fills a
 * reused tuple through the typed setters here, and passes it to sendOutput, which forwards it to
 * the adapter on a port. Each setter catches any failure while converting or storing a value, sets
 * that field to null instead, and reports the problem once per schema field through the shared
 * loggedErrors set. The port field defaults to zero, so setPort has to run before messages arrive
 * if another port is wanted.
 */
package com.melnodor.sb.adapter.hotspotfx.listener;

import com.hotspotfx.apiclient.HsfxMsgListener;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hotspotfx.HotspotFXAdapterBase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * An event listener for HSFX data messages.  It builds
 * a tuple from data from the message and sends it downstream.
 */
public abstract class Listener implements HsfxMsgListener {

	/**
	 * This is the adapter that receives output tuples and warnings, and subclasses share it.
	 */
	protected HotspotFXAdapterBase adapter;
	
	public Listener(HotspotFXAdapterBase adapter) {
		
		this.adapter = adapter;
	}
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	private int port;
	
	abstract public Schema getSchema();
	
	abstract public void setSchema(Schema schema);

	/**
	 * Returns the default for listeners with a single output port. Listeners that emit on several
	 * ports override this.
	 */
	public Schema[] getSchemas() {
		
		Schema[] schemas = {getSchema()}; 
		return schemas;
	}

	abstract public String getMessageType();

	public void sendOutput(Tuple tuple) {

		// Uses the port stored by setPort. MarketListener overrides setPort without storing it
		// here, so it calls the two-argument form with its own ports.
		sendOutput(tuple, port);
	}

	public void sendOutput(Tuple tuple, int port) {
		
		try {
			
			// A StreamBaseException is warned about with the message type and not rethrown. The
			// stack trace is printed only when the adapter is debugging.
			adapter.sendOutput(port, tuple);
		} catch (StreamBaseException e) {
		
			adapter.warn("Error sending " + getMessageType() + "  message tuple downstream: " + e);
			if (adapter.isDebugging())
				e.printStackTrace();
		}
	}
	
	/**
	 * Holds keys of the form schemaName.fieldName that have already been warned about. Each
	 * failing field is therefore reported once for the life of the listener, however many messages
	 * fail on it.
	 */
	Set<String> loggedErrors = new HashSet<String>();
	
	public void setBoolean(Tuple tuple, int field, boolean value) {
		
		try {
			
			tuple.setBoolean(field, value);
		}
		catch (Exception e) {
			
			// Nulling the field keeps the reused tuple from carrying the previous message's value
			// downstream.
			tuple.setNull(field);
			logSetFieldError(tuple, field, "" + value, e);
		}
	}
	
	public void setDouble(Tuple tuple, int field, double value) {
		
		try {
			
			tuple.setDouble(field, value);
		}
		catch (Exception e) {
			
			tuple.setNull(field);
			logSetFieldError(tuple, field, "" + value, e);
		}
	}

	public void setDouble(Tuple tuple, int field, String value) {
		
		try {
			
			// A null or non-numeric string fails here and leaves the field null.
			tuple.setDouble(field, Double.parseDouble(value));
		}
		catch (Exception e) {
			
			tuple.setNull(field);
			logSetFieldError(tuple, field, value, e);
		}
	}
	
	public void setInt(Tuple tuple, int field, int value) {
		
		try {
			
			tuple.setInt(field, value);
		}
		catch (Exception e) {
			
			tuple.setNull(field);
			logSetFieldError(tuple, field, "" + value, e);
		}
	}
	
	public void setInt(Tuple tuple, int field, String value) {
		
		try {
			
			// A value such as "12.5" fails Integer.parseInt, so the field becomes null rather than
			// being truncated.
			tuple.setInt(field, Integer.parseInt(value));
		}
		catch (Exception e) {
			
			tuple.setNull(field);
			logSetFieldError(tuple, field, value, e);
		}
	}
	
	public void setLong(Tuple tuple, int field, long value) {
		
		try {
			
			tuple.setLong(field, value);
		}
		catch (Exception e) {
			
			tuple.setNull(field);
			logSetFieldError(tuple, field, "" + value, e);
		}
	}
	
	public void setLong(Tuple tuple, int field, String value) {
		
		try {
			
			tuple.setLong(field, Long.parseLong(value));
		}
		catch (Exception e) {
			
			tuple.setNull(field);
			logSetFieldError(tuple, field, "" + value, e);
		}
	}

	public void setString(Tuple tuple, int field, String value) {
		
		try {
			
			tuple.setString(field, value);
		}
		catch (Exception e) {
			
			tuple.setNull(field);
			logSetFieldError(tuple, field, "" + value, e);
		}
	}

	public void setTimestamp(Tuple tuple, int field, String timestamp) {
		
		try {
			
			// Accepts only text that Timestamp.fromString can parse. Anything else leaves the
			// field null.
			tuple.setTimestamp(field, Timestamp.fromString(timestamp));
		}
		catch (Exception e) {
			
			tuple.setNull(field);
			logSetFieldError(tuple, field, timestamp, e);
		}
	}

	public void setTimestampFromTime(Tuple tuple, int field, String time) {
		
		try {
			
			//01234567
			//15:07:12
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// Reads fixed positions of an HH:MM:SS string; for "15:07:12" this gives hour 15,
			// minute 7 and second 12. A string shorter than eight characters throws and nulls the
			// field. The calendar starts at the current instant, so the date part stays today's
			// UTC date.
			int hour = Integer.parseInt(time.substring(0, 2));
			int min = Integer.parseInt(time.substring(3, 5));
			int sec = Integer.parseInt(time.substring(6, 8));
			gc.set(Calendar.HOUR_OF_DAY, hour);
			gc.set(Calendar.MINUTE, min);
			gc.set(Calendar.SECOND, sec);
			// Zeroing the milliseconds makes the result fall exactly on the given second.
			gc.set(Calendar.MILLISECOND, 0);
			
			tuple.setTimestamp(field, new Timestamp(gc.getTime()));
		}
		catch (Exception e) {
			
			tuple.setNull(field);
			logSetFieldError(tuple, field, time, e);
		}
	}

	public void setTimestampFromDate(Tuple tuple, int field, String date) {
		
		try {
			
			//01234567
			//20110519
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			gc.clear();
			// Reads yyyyMMdd from fixed positions. Because clear() removed the current time, the
			// result is midnight UTC of that day. The calendar is lenient by default, so an
			// out-of-range day rolls into the next month instead of failing.
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(4, 6)) - 1;	//NB Stupid calendar class is 0 based!!!
			int day = Integer.parseInt(date.substring(6, 8));
			gc.set(Calendar.YEAR, year);
			gc.set(Calendar.MONTH, month);
			gc.set(Calendar.DAY_OF_MONTH, day);
			gc.set(Calendar.MILLISECOND, 0);
			
			tuple.setTimestamp(field, new Timestamp(gc.getTime()));
		}
		catch (Exception e) {
			
			tuple.setNull(field);
			logSetFieldError(tuple, field, date, e);
		}
	}

	private void logSetFieldError(Tuple tuple, int field, String value, Exception e) {
		
		Schema schema = tuple.getSchema();
		String schemaName = schema.getName();
		Schema.Field schemaField = schema.getField(field);
		String fieldName = schemaField.getName();
		String fieldType = schemaField.getDataType().toString();
		String fieldReference = schemaName + "." + fieldName;
		// Only the first failure for each key is warned about and stack-traced, and later failures
		// for it are silent. This trace prints whether or not the adapter is debugging.
		if (!loggedErrors.contains(fieldReference)) {

			loggedErrors.add(fieldReference);
			
			adapter.warn("Error setting field '" + fieldReference + "' of type '"  + fieldType +"' with value '" + value + "': " + e.getClass().getName());
			e.printStackTrace();
		}
		
	}

}
