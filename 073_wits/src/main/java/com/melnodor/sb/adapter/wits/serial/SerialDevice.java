/*
 * Opens a named serial port through the PureJavaComm library, configures it from the WITS
 * processor's configuration, and registers itself as the port's event listener. The constructor
 * runs createSerialPort, which finds and opens the port in setupSerialPort, gets its streams,
 * attaches the listener, then applies optional flow control, receive timeout and receive
 * threshold. A StreamBaseException at any setup step releases whatever was already opened before
 * it is rethrown. Data-available events reach serialEvent, which drains the input stream in chunks
 * and hands each chunk as a String to the processor's addPacketData. Other port events are enabled
 * only when trace logging is on, and then they are only logged.
 */
package com.melnodor.sb.adapter.wits.serial;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.wits.IWitsProcessor;
import com.melnodor.sb.adapter.wits.WitsConfiguration;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import purejavacomm.CommPortIdentifier;
import purejavacomm.PortInUseException;
import purejavacomm.PureJavaIllegalStateException;
import purejavacomm.PureJavaSerialPort;
import purejavacomm.SerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;
import purejavacomm.UnsupportedCommOperationException;

/**
 * Serial port device that feeds received data to a WITS processor.
 */
public class SerialDevice implements SerialPortEventListener {

	/**
	 * Assigned inside setupSerialPort, so it already holds the open port if a later setup step
	 * fails; null before setup and after close or releasePort.
	 */
	private SerialPort serialPort = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private IWitsProcessor witsProcessor = null;
	/**
	 * One receive buffer reused for every read, so a burst longer than 1024 bytes reaches the
	 * processor as several pieces.
	 */
	private byte[] readBytes = new byte[1024];
	/**
	 * Byte count of the most recent read; only meaningful inside readData.
	 */
	private int numBytes = 0;

	/**
	 * @param witsProcessor
	 * @throws StreamBaseException
	 */
	public SerialDevice(IWitsProcessor witsProcessor) throws StreamBaseException {
		// Must be set before createSerialPort runs, because the configuration and the logger are
		// both obtained through the processor.
		this.witsProcessor = witsProcessor;

		try {
			createSerialPort();
		} catch (StreamBaseException e) {
			// Setup can fail after the port opened or the streams were obtained, so everything
			// built so far is released before the error is rethrown.
			releasePort();
			throw e;
		}
	}

	private void releasePort() {
		// Secondary close errors are ignored so that the original setup error is reported.
		Util.close(inputStream);
		Util.close(outputStream);
		// Nulling the fields makes isRunning report false.
		inputStream = null;
		outputStream = null;
		if (serialPort != null)
			serialPort.close();
		serialPort = null;
	}

	/**
	 * @throws StreamBaseException
	 */
	private void createSerialPort() throws StreamBaseException {
		final WitsConfiguration config = witsProcessor.getWitsConfiguration();

		// setupSerialPort both assigns the field and returns it; a null result means no serial
		// port with that exact name was listed.
		serialPort = setupSerialPort(config.getSerialPortAppName(), config.getSerialPortName(), config.getBaudRate(), config.getDataBits(), 
				config.getStopBits(), config.getParity());

		if (serialPort == null)
			throw new StreamBaseException("Unable to create serial port for [" + config.getSerialPortName() + "]");

		try {
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		} catch (IOException e) {
			throw new StreamBaseException("IO Error opening the serial connection [" + config.getSerialPortName() 
					+ "]: " + e.getMessage(), e);
		}
		try {
			// The listener is registered before any notification is enabled, so data events have a
			// receiver once notifyOnDataAvailable is turned on.
			serialPort.addEventListener(this);
		} catch (TooManyListenersException e) {
			throw new StreamBaseException("Error creating the serial comm [" + config.getSerialPortName() 
					+ "] 'TooManyListeners': " + e.getMessage(), e);
		}

		// Flow control is only applied when the configured flow-control text is non-empty;
		// otherwise the port keeps whatever mode the library set when it opened.
		if (!Util.isEmpty(config.getFlowControl())) {
			try {
				serialPort.setFlowControlMode(config.getFlowControlInt());
			} catch (UnsupportedCommOperationException e) {
				throw new StreamBaseException("Error setting flow control for serial comm [" + config.getSerialPortName() 
						+ "]: " + e.getMessage(), e);
			}
		}

		try {
			// A timeout of zero or less leaves the receive timeout untouched; the debug line logs
			// the port's effective value either way.
			if (config.getReceiveTimeout() > 0)	
				serialPort.enableReceiveTimeout(config.getReceiveTimeout());

			if (witsProcessor.getLogStatusManager().getLogger().isDebugEnabled())
				witsProcessor.getLogStatusManager().getLogger().debug("Serial ReceiveTimeout for serial comm [" + serialPort.getName() 
						+ "]: " + serialPort.getReceiveTimeout());
		} catch (UnsupportedCommOperationException e) {
			throw new StreamBaseException("Error setting receive timeout for serial comm [" + config.getSerialPortName() 
					+ "]: " + e.getMessage(), e);
		}

		try {
			// Same rule as the timeout: only a positive threshold is applied.
			if (config.getReceiveThreshold() > 0)	
				serialPort.enableReceiveThreshold(config.getReceiveThreshold());

			if (witsProcessor.getLogStatusManager().getLogger().isDebugEnabled())
				witsProcessor.getLogStatusManager().getLogger().debug("Serial ReceiveThreshold for serial comm [" + serialPort.getName() 
						+ "]: " + serialPort.getReceiveThreshold());
		} catch (UnsupportedCommOperationException e) {
			throw new StreamBaseException("Error setting receive threshold for serial comm [" + config.getSerialPortName() 
					+ "]: " + e.getMessage(), e);
		}

		// Data-available notification is what triggers readData through serialEvent; without it no
		// received bytes reach the processor.
		serialPort.notifyOnDataAvailable(true);
		
		// The extra line-status events are requested only at trace level, matching serialEvent,
		// which only traces them.
		if (witsProcessor.getLogStatusManager().getLogger().isTraceEnabled()) {
			serialPort.notifyOnBreakInterrupt(true);
			serialPort.notifyOnCarrierDetect(true);
			serialPort.notifyOnCTS(true);
			serialPort.notifyOnDSR(true);
			serialPort.notifyOnFramingError(true);

			serialPort.notifyOnOutputEmpty(true);
			serialPort.notifyOnOverrunError(true);
			serialPort.notifyOnParityError(true);
			serialPort.notifyOnRingIndicator(true);

			witsProcessor.getLogStatusManager().getLogger().trace(
					"Serial native file descriptor for serial comm [" + serialPort.getName() 
					+ "]: " + ((PureJavaSerialPort)serialPort).getNativeFileDescriptor());
		}
	}

	/**
	 * 
	 * Set up a serial port instance.
	 * 
	 * @param serialPortAppName
	 *            - application name to use for serial port
	 * @param serialPortName
	 *            - port name to connect to
	 * @param baudRate
	 *            - baud rate to use for serial port
	 * @param dataBits
	 *            - data bits to use for serial port
	 * @param stopBits
	 *            - stop bits to use for serial port
	 * @param parity
	 *            - parity to use for serial port
	 * @return SerialPort - the serial port
	 * @exception StreamBaseException
	 */
	private SerialPort setupSerialPort(String serialPortAppName, String serialPortName, int baudRate, int dataBits, int stopBits, int parity) throws StreamBaseException {

		CommPortIdentifier portId;
		Enumeration<CommPortIdentifier> all = CommPortIdentifier.getPortIdentifiers();
		// Stops on the first matching port or when the list runs out; because the condition reads
		// the field, an already set serialPort skips the search.
		while (serialPort == null && all.hasMoreElements()) {
			portId = all.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				// Both the port type and an exact, case-sensitive name match are required.
				if (portId.getName().equals(serialPortName)) {
					try {
						// Waits up to 2000 ms for another owner to give up the port before
						// PortInUseException is thrown.
						serialPort = (SerialPort) portId.open(serialPortAppName, 2000);
						try {
							// If these parameters are rejected, the field already holds the open
							// port, so the constructor's releasePort closes it.
							serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
							break;
						} catch (UnsupportedCommOperationException e) {
							throw new StreamBaseException("Unable to setup port params for port [" 
									+ serialPortName + "]" + e.getMessage(), e);
						}
					} catch (PortInUseException e) {
						throw new StreamBaseException("Error creating the serial comm, port [" 
								+ serialPortName + "] in use: " + e.getMessage(), e);		
					}
				}
			}
		}

		// Null when no serial port matched the name.
		return serialPort;
	}

	/*
	 *	++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 *  Method(s) to communicate with the serial port
	 *	++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 */

	/**
	 * @return the name of the serial port
	 */
	public String getName() {
		// Needs an open device; after close the field is null.
		return this.serialPort.getName();
	}

	/**
	 * @return true if channel is open
	 */
	public boolean isRunning() {
		// A negative native file descriptor is taken as a closed channel, and a null port as not
		// running.
		return (serialPort == null) ? false : (((PureJavaSerialPort)serialPort).getNativeFileDescriptor() >= 0);
	}

	/**
	 * @throws StreamBaseException
	 */
	public void close() throws StreamBaseException {
		// Data notifications are switched off first, so new data events do not call readData while
		// the streams are being closed; a failure here is only logged and the close continues.
		try {
			serialPort.notifyOnDataAvailable(false);
		} catch (PureJavaIllegalStateException e1) {
			if (witsProcessor.getLogStatusManager().getLogger().isDebugEnabled())
				witsProcessor.getLogStatusManager().getLogger().debug("Failed to unset notify on data available: " + e1.getMessage());
		}

		try {
			// The input stream is closed before the output stream, and both before the port
			// itself.
			inputStream.close();
			inputStream = null;
		} catch (IOException e) {
			StreamBaseException sbe = new StreamBaseException("Unable to close input port [" + serialPort.getName() 
					+ "] in use: " + e.getMessage(), e);
			// The port is released even when a stream fails to close
			releasePort();
			throw sbe;
		}

		try {
			outputStream.close();
			outputStream = null;
		} catch (IOException e) {
			StreamBaseException sbe = new StreamBaseException("Unable to close output port [" + serialPort.getName() 
					+ "] in use: " + e.getMessage(), e);
			// The port is released even when a stream fails to close
			releasePort();
			throw sbe;
		}

		serialPort.close();
		serialPort = null;
	}

	/*
	 *	++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 *  Serial Port Event Processing
	 *	++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 */

	/**
	 * @param serialPortEvent
	 */
	public void serialEvent(SerialPortEvent serialPortEvent) {
		// Only DATA_AVAILABLE does real work; the other listed types are traced, and any unlisted
		// type falls through with nothing done.
		switch (serialPortEvent.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			readData();
			break;
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			if (witsProcessor.getLogStatusManager().getLogger().isTraceEnabled()) 
				witsProcessor.getLogStatusManager().getLogger().trace("Receipt of OUTPUT_BUFFER_EMPTY");
			break;
		case SerialPortEvent.CTS:
			if (witsProcessor.getLogStatusManager().getLogger().isTraceEnabled()) 
				witsProcessor.getLogStatusManager().getLogger().trace("Serial port event for port [" + serialPort.getName() + "]: CTS");
			break;
		case SerialPortEvent.DSR:
			if (witsProcessor.getLogStatusManager().getLogger().isTraceEnabled()) 
				witsProcessor.getLogStatusManager().getLogger().trace("Serial port event for port [" + serialPort.getName() + "]: DSR");
			break;
		case SerialPortEvent.RI:
			if (witsProcessor.getLogStatusManager().getLogger().isTraceEnabled()) 
				witsProcessor.getLogStatusManager().getLogger().trace("Serial port event for port [" + serialPort.getName() + "]: RI");
			break;
		case SerialPortEvent.CD:
			if (witsProcessor.getLogStatusManager().getLogger().isTraceEnabled()) 
				witsProcessor.getLogStatusManager().getLogger().trace("Serial port event for port [" + serialPort.getName() + "]: CD");
			break;
		case SerialPortEvent.OE:
			if (witsProcessor.getLogStatusManager().getLogger().isTraceEnabled()) 
				witsProcessor.getLogStatusManager().getLogger().trace("Serial port event for port [" + serialPort.getName() + "]: OE");
			break;
		case SerialPortEvent.PE:
			if (witsProcessor.getLogStatusManager().getLogger().isTraceEnabled()) 
				witsProcessor.getLogStatusManager().getLogger().trace("Serial port event for port [" + serialPort.getName() + "]: PE");
			break;
		case SerialPortEvent.FE:
			if (witsProcessor.getLogStatusManager().getLogger().isTraceEnabled()) 
				witsProcessor.getLogStatusManager().getLogger().trace("Serial port event for port [" + serialPort.getName() + "]: FE");
			break;
		case SerialPortEvent.BI:
			if (witsProcessor.getLogStatusManager().getLogger().isTraceEnabled()) 
				witsProcessor.getLogStatusManager().getLogger().trace("Serial port event for port [" + serialPort.getName() + "]: BI");
			break;
			}
	}

	private void readData() {
		try {
			// Reads until nothing is left; for example 2500 available bytes returned as full reads
			// arrive as pieces of 1024, 1024 and 452, giving three addPacketData calls.
			while (inputStream.available() > 0) {
				numBytes = inputStream.read(readBytes);
				// Only the bytes actually read are converted, using the platform default charset.
				witsProcessor.addPacketData(new String(readBytes, 0, numBytes));
			}
		} catch (Exception e) {
			witsProcessor.getLogStatusManager().getLogger().error("Unable to read from port [" + serialPort.getName() 
					+ "]: " + e.getMessage());				
		} 
	}

	/*
	 *	++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 *  Read/Write/Filter
	 *	++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 */

	/**
	 * @param message
	 * @return number of bytes written
	 * @throws StreamBaseException
	 */
	public int write(String message) throws StreamBaseException {
		if (witsProcessor.getLogStatusManager().getLogger().isDebugEnabled())
			witsProcessor.getLogStatusManager().getLogger().debug("Writing data to port [" + serialPort.getName() + "]: " + message);

		// The text is encoded with the platform default charset before being sent.
		return write(message.getBytes());
	}

	/**
	 * @param message
	 * @return number of bytes written
	 * @throws StreamBaseException
	 */
	public int write(byte[] message) throws StreamBaseException {
		try {
			// When the output stream is null nothing is sent, yet the message length is still
			// returned.
			if (outputStream != null)
				outputStream.write(message);

			return message.length;
		} catch (Exception e) {
			// Any failure, including a runtime exception, is wrapped in a StreamBaseException that
			// keeps the cause.
			throw new StreamBaseException("Failed to write to port [" + serialPort.getName() + "]: " + e.getMessage(), e);				
		}
	}
}
