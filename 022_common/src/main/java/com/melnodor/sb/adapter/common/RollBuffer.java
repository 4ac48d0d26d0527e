package com.melnodor.sb.adapter.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides an OutputStreamWriter that periodically is flushed to disk
 * and supports automatically rolling the file, monitored by size but with a
 * tuple-based granuarity.
 * 
 * Thread-safe, will not flush the buffer and cause an odd rolled files hwne
 * strat methods are called.
 */
public class RollBuffer implements Flushable {
	
	/**
	 * Path as given; a relative name is resolved against the operator's data directory in start,
	 * createWriter and rollFile alike.
	 */
	protected String fileName;
	protected long maxFileSize;
	protected int bufferSize;
	protected long flushTimeMillis;
	protected String charset;
	
	protected Writer writer = null;
	protected IResourceReader operator;
	
	private Timer timer = null;
	private boolean lastAppend = false;
	private Object lock = new Object();
	
	private boolean deleteOnExit = false;
	
	/**
	 * Seeded from the file's length in bytes at start, then advanced by the encoded byte length
	 * of each written text; reset to 0 on stop.
	 */
	private long currentFileSize = 0;

	/**
	 * 
	 * @param operator
	 * @param fileName
	 * @param maxFileSize
	 * @param bufferSize
	 * @param flushTimeMillis
	 * @param charset
	 */
	public RollBuffer(IResourceReader operator, String fileName, long maxFileSize, int bufferSize, 
			long flushTimeMillis, String charset) {
		this.fileName = fileName;
		this.maxFileSize = maxFileSize;
		this.bufferSize = bufferSize;
		this.flushTimeMillis = flushTimeMillis;
		this.charset = charset;
		this.operator = operator;
	}
	
	/**
	 * start the writing
	 * 
	 * @param append
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	public void start(boolean append) throws IOException, StreamBaseException {
		synchronized (lock) {
			this.lastAppend = append;
			
			// A new Timer on every start, because stop cancels the old one and a cancelled
			// java.util.Timer cannot schedule again.
			timer = new Timer("RollBuffer(" + fileName + ")");
			createWriter(append);
			
			// measure the same file the writer was opened on
			File f = new File(fileName);
			// Resolved the same way as in createWriter, so the size read matches the file the
			// writer appends to.
			if (!f.isAbsolute())
				f = this.operator.getDataDirectory().resolve(fileName).toAbsolutePath().toFile();
			if(f.exists())
				this.currentFileSize = f.length();
		
			
			// With no period there is no flush task; write then flushes after each text instead.
			// The first run has no delay.
			if (flushTimeMillis > 0) {
				TimerTask task = new FlushTask(this);
				timer.schedule(task, 0l, flushTimeMillis);
			}
		}
	}
	
	/**
	 * create a writer for the output filename.
	 * 
	 * @param append
	 * @throws IOException
	 * @throws StreamBaseException 
	 */
	protected void createWriter(boolean append) throws IOException, StreamBaseException {
		
		String dataFile = fileName;
		if (!new File(dataFile).isAbsolute()){
                       dataFile = this.operator.getDataDirectory().resolve(fileName).toAbsolutePath().toString();
                }
		
		// bufferSize of 0 or less writes straight through an unbuffered OutputStreamWriter.
		if (bufferSize>0)
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFile, append), Charset.forName(charset)),bufferSize);
		else 
			writer = new OutputStreamWriter(new FileOutputStream(dataFile, append), Charset.forName(charset));
	}
	
	/**
	 * will flush to disc. Will be called occassionally by the timer.
	 * 
	 * @throws IOException
	 */
	@Override
	public void flush()  throws IOException {
		synchronized (lock) {
			if (writer!=null){
				writer.flush();
			}
		}
	}
	
	/**
	 * roll the file. should be benefit of making a new file
	 * 
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	private void roll() throws IOException, StreamBaseException {
		//close the output file so we can then roll it.
		stop();
		
		//this will either delete the file or roll it
		rollFile();
		
		// Reopens with the same append flag the previous start used.
		start(this.lastAppend);
	}
	
	protected void rollFile() throws IOException
	{
		String dataFile = fileName;
		if (!new File(dataFile).isAbsolute()){
                       dataFile = this.operator.getDataDirectory().resolve(fileName).toAbsolutePath().toString();
                }
		
		Util.rollFile(dataFile, this.isDeleteOnExit(), null);
	}
	
	/**
	 * determine if the file should roll, this basically keeps track of the file size.
	 * 
	 * @param newData
	 * @return true if writing newData reaches the max file size
	 */
	private boolean checkRoll(int newData) {
		if(getMaxFileSize() > 0) {
			// Rolls when the total would reach the limit, not only exceed it: max 1000, current
			// 990, len 10 gives 1000 >= 1000, so it rolls.
			return (this.currentFileSize+newData >= getMaxFileSize());
		} else {
			return false;
		}
	}	
	
	/**
	 * stop the writing, including destroying the timer
	 * 
	 * @throws IOException
	 */
	public void stop() throws IOException {
		synchronized (lock) {
			if(timer!=null){
				timer.cancel();
				timer = null;
			}
			
			if (writer!=null){
				flush();
				writer.close();
				writer = null;
				this.currentFileSize = 0;
			}
		}
	}
	
	/**
	 * Write some text out to the file and keep track of the file size.
	 * 
	 * @param text
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	public void write(String text) throws IOException, StreamBaseException {
		synchronized (lock) {
			if (text==null)
				return;
			
			//handle max file size greater than what we need to roll
			int len = text.getBytes(Charset.forName(charset)).length;
			// A single text longer than the limit could never fit in one file. A text exactly
			// equal to the limit is still accepted.
			if((this.getMaxFileSize() > 0) && (len > this.getMaxFileSize()))
				throw new StreamBaseException("Tuple size greater than max file size.");
			
			//check size for rollover
			if (checkRoll(len)) {
				// roll calls stop and start, which take the same lock again; synchronized is
				// reentrant, so this holds from inside write.
				roll();
			}
	
			if (writer!=null){
				writer.write(text);
				if (flushTimeMillis<=0)
					flush();
			}
				
			// Counted after any roll, so it lands on the size of the new file.
			this.currentFileSize+=len;
		}
	}
	
	/*
	 * Getters and Setters
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFlushTimeMillis() {
		return flushTimeMillis;
	}

	public void setFlushTimeMillis(long flushTimeMillis) {
		this.flushTimeMillis = flushTimeMillis;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public boolean isDeleteOnExit() {
		return deleteOnExit;
	}

	public void setDeleteOnExit(boolean deleteOnExit) {
		this.deleteOnExit = deleteOnExit;
	}
}
