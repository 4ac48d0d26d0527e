package com.melnodor.sb.apps.sbrecord;

import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Wrapper class for a CSV file. Mainly used for convenience within the
 * sbrecord program.
 * 
 */
public class CSVFile {
	private final FileWriter csvFile;
	private final String fileName;
	private final String filePath;
	private final File file;

	/**
	 * Create new CSV output file
	 * 
	 * @param name
	 *            name of the file
	 * @param outdir
	 *            parent directory to store the file in
	 * @throws IOException
	 */
	public CSVFile(String name, String outdir) throws IOException {
		try {
			fileName = name + ".csv"; //$NON-NLS-1$
			filePath = outdir + fileName;
			file = new File(filePath);
			csvFile = new FileWriter(file);
		} catch (IOException e) {
			Msg.error("Failed to create csv: " + outdir + name + ".csv"); //$NON-NLS-1$ //$NON-NLS-2$
			throw e;
		}
	}

	/**
	 * Write string
	 * 
	 * @param tupleString
	 * @throws IOException
	 */
	public void write(String tupleString) throws IOException {
		try {
			this.csvFile.write(tupleString);
		} catch (IOException e) {
			Msg.error("Failed to write tuple to csv: " + tupleString); //$NON-NLS-1$
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Flush the data
	 * 
	 * @throws IOException
	 */
	public void flush() throws IOException {
		this.csvFile.flush();
	}

	/**
	 * Flush & close stream
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		this.csvFile.close();
	}

	/***
	 * Delete the CSV File
	 * 
	 * @return boolean (true if deleted)
	 * @throws IOException
	 */
	public boolean delete() throws IOException {
		close();
		return file.delete();
	}

	/**
	 * @return full File Path
	 */
	public String getFilePath() {
		return this.filePath;
	}

	/**
	 * @return file name
	 */
	public String getFileName() {
		return this.fileName;
	}
}
