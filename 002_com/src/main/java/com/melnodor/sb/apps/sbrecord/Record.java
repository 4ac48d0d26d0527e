package com.melnodor.sb.apps.sbrecord;

import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * record all tuples for one application. This class manages the CSVFiles and
 * SBFSFile data objects used by sbrecord.
 * 
 */
public class Record {
	/** newline character, for file IO */
	public static final String newline = System.getProperty("line.separator"); //$NON-NLS-1$
	public static final char comma = ',';
	public static final char doublequote = '"';

	/** xml recording file */
	private FileWriter sbfsFile = null;
	/** CSV file for each input stream */
	private Map<String, CSVFile> csvFileList = new HashMap<String, CSVFile>();
	/** streambase client interface */
	private volatile StreamBaseClient client = null;
	/** name of the recording */
	private String recordingName;
	/** output directory */
	private String outdir;

	private String appName = null;

	private String sbfsPath = null;

	/** is recording active? */
	private volatile boolean running = false;

	/**
	 * Constructor to set up files to record data to, and subscribe the client
	 * to all input streams
	 * 
	 * @param inputClient
	 * @param inputName
	 * @param inputOutdir
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	public Record(StreamBaseClient inputClient, String inputName,
			String inputOutdir) throws IOException, StreamBaseException {
		this.client = inputClient;
		this.recordingName = inputName;
		this.outdir = inputOutdir;
		init(inputClient);
	}

	/**
	 * Constructor creating a new StreamBaseClient
	 * 
	 * @param uri
	 * @param inputName
	 * @param inputOutdir
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	public Record(StreamBaseURI uri, String inputName, String inputOutdir)
			throws IOException, StreamBaseException {
		this.client = new StreamBaseClient(uri);
		this.recordingName = inputName;
		this.outdir = inputOutdir;
		init(client);
	}

	/**
	 * Constructor for producing recording of an SBapp
	 * 
	 * @param uri
	 * @param inputName
	 * @param inputAppName
	 * @param inputOutdir
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	public Record(StreamBaseURI uri, String inputName, String inputAppName,
			String inputOutdir) throws IOException, StreamBaseException {
		this.client = new StreamBaseClient(uri);
		this.appName = inputAppName;
		this.recordingName = inputName;
		this.outdir = inputOutdir;
		init(client);
	}

	/**
	 * Set up client for recording
	 * 
	 * @param client
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	private void init(StreamBaseClient client) throws IOException,
			StreamBaseException {
		String[] inputStreams = null;

		if (!outdir.endsWith(File.separator)) {
			outdir += File.separator;
		}

		try {
			// open the sbrec file for writing
			this.sbfsPath = outdir + this.recordingName + ".sbrec"; //$NON-NLS-1$
			this.sbfsFile = new FileWriter(sbfsPath, false);
		} catch (IOException e) {
			Msg.error("Failed to write sbrec."); //$NON-NLS-1$
			throw e;
		}

		try {
			inputStreams = client.listEntities(EntityType.INPUT_STREAMS);
		} catch (StreamBaseException e1) {
			Msg.error("Failed to list entities."); //$NON-NLS-1$
			e1.printStackTrace();
			closeFiles();
			throw e1;
		}

		try {
			// write the header lines to sbfsFile
			sbfsFile.write("<feed-simulation>" + newline); //$NON-NLS-1$

			if (appName != null) {
				sbfsFile.write("  <property name=\"application\" value=\"" //$NON-NLS-1$
						+ appName + "\"/>" + newline); //$NON-NLS-1$
			}

			for (int i = 0; i < inputStreams.length; i++) {
				if (inputStreams[i] != null) {

					csvFileList.put(inputStreams[i], new CSVFile(
							recordingName + "-" + inputStreams[i], outdir)); //$NON-NLS-1$
					client.subscribe(inputStreams[i]);
					sbfsFile.write("  <stream name=\"" + inputStreams[i]); //$NON-NLS-1$
					sbfsFile.write("\" trace-file=\"" //$NON-NLS-1$
							+ recordingName + "-" + inputStreams[i] + //$NON-NLS-1$
							".csv" + "\">" + newline); //$NON-NLS-1$//$NON-NLS-2$

					final Schema schema = client.getStreamProperties(
							inputStreams[i]).getSchema();

					// write timestamp header
					sbfsFile.write("    <timestamp> <trace column=\"1\"/> </timestamp>" //$NON-NLS-1$
							+ newline);

					for (int j = 0; j < schema.getFieldCount(); j++) {
						sbfsFile.write("    <field name=\"" + schema.getField(j).getName()); //$NON-NLS-1$
						sbfsFile.write("\"> "); //$NON-NLS-1$
						sbfsFile.write("<trace column=\"" + (j + 2) + "\"/> </field>" //$NON-NLS-1$ //$NON-NLS-2$
								+ newline);
					}
					sbfsFile.write("  </stream>" + newline); //$NON-NLS-1$
				}
			}

			sbfsFile.write("</feed-simulation>" + newline); //$NON-NLS-1$
			sbfsFile.close();
		} catch (IOException e) {
			Msg.error("Failed to write data to sbfs."); //$NON-NLS-1$
			closeFiles();
			throw e;
		} catch (StreamBaseException e) {
			Msg.error("Failed to get stream properties."); //$NON-NLS-1$
			closeFiles();
			throw e;
		} catch (Exception e) {
			Msg.error("Other exception."); //$NON-NLS-1$
			closeFiles();
			throw new StreamBaseException("Other error: " + e.toString()); //$NON-NLS-1$
		}

	}

	private void closeFiles() {
		try {
			sbfsFile.close();
		} catch (Exception ignore) {
		}
		for (CSVFile f : csvFileList.values()) {
			try {
				f.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * 
	 * @return path to the sbrec recording file
	 */
	public String getRecordingPath() {
		return sbfsPath;
	}

	/**
	 * 
	 * @return array of recording files
	 */
	public CSVFile[] getDataPaths() {
		return csvFileList.values().toArray(new CSVFile[csvFileList.size()]);
	}

	/**
	 * main run loop
	 * 
	 * @throws IOException
	 * 
	 */
	public void run() throws IOException {
		double baseTupleTime = 0;
		running = true;
		final StreamBaseClient dequeueClient = client;
		DequeueResult tuples = null;
		try {
			while (running) {
				try {
					tuples = dequeueClient.dequeue();
					if (tuples == null) {
						Msg.debug("recording ending - null DequeueResult"); //$NON-NLS-1$
						break;
					} else {
						double arrivalTimestamp = Timestamp.now().toMsecs();
						if (baseTupleTime == 0) {
							baseTupleTime = arrivalTimestamp; // first tuple
						}
						// calculate relative timestamp in seconds
						double ts = (arrivalTimestamp - baseTupleTime) / 1000;

						final CSVFile whichCSV = csvFileList.get(tuples
								.getStreamProperties().getModuleQualifiedName());

						if (whichCSV == null) {
							throw new StreamBaseException(Msg.format(
									"Unable to find output file for stream: {0}", tuples.getStreamName())); //$NON-NLS-1$
						}

						String tupleString = null;
						for (Tuple tuple : tuples) {
							tupleString = tuple.toString(comma, doublequote,
									false);
							whichCSV.write(new String(String.valueOf(ts) + comma + tupleString
									+ newline));
						}

						whichCSV.flush();
					}
				} catch (StreamBaseException e) {
					// end the recording if the client fails
					Msg.debug(e);

					Msg.error("recording ending - exception in client dequeue: " //$NON-NLS-1$
							+ e.getMessage());
					running = false;
				}
			}
		} finally {
			for (Iterator<CSVFile> iter = csvFileList.values().iterator(); iter
					.hasNext();) {
				CSVFile f = iter.next();
				try {
					f.flush();
					f.close();
				} catch (IOException ignore) {
					// don't worry about this
				}
			}
		}
	}

	/**
	 * Stops the recording and closes the client
	 */
	public void stop() {
		running = false;
		if (client != null) {
			try {
				client.close();
			} catch (StreamBaseException ignore) {
			}
			client = null;
		}
	}
}
