package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.runner.FeedSimCmdLineRunner;
import com.melnodor.sb.util.Msg;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Context for a feed simulation job.  Contains state that needs to be
 * shared between the distributions (a single RNG, the record number of the 
 * tuple being generated, etc.) */
public class FeedSimCmdLineGenerationContext {
    
    /**
     * Seed for the shared generator. It is read only when that generator is first created, so set
     * it before any random call.
     */
    public static long RANDOM_SEED = 0L;
    
    protected double       fTupleRate     = 1.0;
    protected int          fRateMethod;

    protected int          fTupleBufferSize = FeedSimCmdLineRunner.TUPLE_BUFFER_SIZE_DEFAULT;
    
    protected boolean      fUseFirstValueAsBaseTime;
    
    protected long         fCurrentGeneration = 0;
    protected long         fTuplesProcessed = 0;  // total records we've processed

    protected long         fContextStartTime;     // Time at which the context 
                                                  // was created

    protected double       fDataSourceOrigin = 0.0;    
    protected double       fWindowOffset = 0.0;
    protected boolean      fFirstDataSourceTimestampRead;
    protected double       fLastTimestampSent = 0.0;
    protected boolean      fFromDataSource = false;
    
    protected int fSimTaskState;
    protected String fLastErrorMessage = null;
    protected Throwable fLastException = null;
    /**
     * These atomics are read and updated without taking the context's lock.
     */
    AtomicLong                fDataSourceLinesRead = new AtomicLong(0L);
    AtomicBoolean             fIsDataSourceDrained = new AtomicBoolean(false);
    
    
    protected SimStream          fStream;               // the configured stream
    protected StreamBaseClient   fSBClient;

    // JDBC Support
    protected String fJDBCsql;
    protected String fJDBCClassName;
    protected String fJDBCuri;
    protected String fJDBCUserName = null;
    protected String fJDBCPassword = null;
    protected int    fJDBCFetchSize = 0;
    protected boolean fJDBCQuoteStrings = false;

    /**
     * Creates a context with no stream or client, so every field keeps its default.
     */
    public FeedSimCmdLineGenerationContext() {
        
    }

    /**
     * Creates a new context initialized by reading the provided Stream
     * object. 
     * 
     * @param stream Model stream. 
     * @param sburi Where to send generated data.
     * @param clientbBufferSize buffer size for the StreamBase client.
     */
    public FeedSimCmdLineGenerationContext(SimStream stream, 
                                           List<StreamBaseURI> sburi,
                                           int clientbBufferSize) {
        fStream = stream;
        fContextStartTime = System.currentTimeMillis();
        // The model's tuple buffer size replaces the default. clientbBufferSize only sets the
        // client's own buffering.
        fTupleBufferSize = stream.getProcessingOptions().getTupleBufferSize();
        
        try {
            // If the client cannot be created, the exception is recorded and the state is set to
            // 4, which also marks the data source drained. The context is still returned, with a
            // null client.
            fSBClient = new StreamBaseClient(sburi);
            fSBClient.enableBuffering(clientbBufferSize);
        } catch (StreamBaseException e) {
            this.setLastException(e);
            this.setSimTaskState(4);
            Msg.error(e);
        }
        
    }
    
    /**
     * Creates a new context initialized by reading the provided Stream
     * object. 
     * 
     * @param stream Model stream. 
     * @param client Client to send generated data with.
     */
    public FeedSimCmdLineGenerationContext(SimStream stream, StreamBaseClient client) {
        fStream = stream;
        fContextStartTime = System.currentTimeMillis();

        fTupleBufferSize = stream.getProcessingOptions().getTupleBufferSize();
        // The given client is stored as is, and buffering is not enabled here.
        fSBClient = client;
    }
    
    /** a shared random number generator that can be used by all distributions.  
     * 
     * Lazily creates a new RNG on the first call.
     * 
     * @return a random number between 0 and 1. 
     */
    public double random() {
        // The generator is created lazily on first use from RANDOM_SEED.
        if (random == null){
            random = new Random(RANDOM_SEED);
        }
        return random.nextDouble();
    }

    /** Called to get a random value from 0 to max-1
     */
    public int random(int max) {
        // The result is in [0, max). For example, max 26 gives 0 to 25, because random() is always
        // below 1.
        return (int)(random()*max);
    }
    
    /**
     * Static, so every context and distribution draws from one sequence. With a fixed seed, the
     * output depends on the order of calls across all of them.
     */
    private static Random random;
    
    /**
     * @return Number of the tuple being generated.
     */
    public long getCurrentGeneration() {
        return fCurrentGeneration;
    }


    /**
     * @param currentGeneration Number of the tuple being generated.
     */
    public void setCurrentGeneration(long currentGeneration) {
        this.fCurrentGeneration = currentGeneration;
    }

    /**
     * @return rate at which tuples should be generated
     */
    public double getTupleRate() {
        return fTupleRate;
    }
    

    /**
     * @param tupleRate rate at which tuples should be generated
     */
    public void setTupleRate(double tupleRate) {
        this.fTupleRate = tupleRate;
    }
    
    /**
     * @return tuple rate method
     */
    public int getRateMethod() {
        return fRateMethod;
    }
    
    /**
     * @param rateMethod method used to determine tuple rate 
     */
    public void setRateMethod(int rateMethod) {
        this.fRateMethod = rateMethod;
    }
    
    /** @return the total number of tuples generated so far. */ 
    public long getTuplesProcessed() {
        return fTuplesProcessed;
    }
    
    /** @param tuplesProcessed the total number of tuples generated so far. */
    public void setTuplesProcessed(long tuplesProcessed) {
        this.fTuplesProcessed = tuplesProcessed;
    }
    /**
     * 
     * @return the value from which data is sent relative to user-defined data
     * source origin.
     */
    public double getDataSourceOrigin() {
        return fDataSourceOrigin;
    }

    /**
     * 
     * @param dataSourceOrigin the value from which data is sent relative to user-defined data
     * source origin.
     */
    public void setDataSourceOrigin(double dataSourceOrigin) {
        this.fDataSourceOrigin = dataSourceOrigin;
    }
    public double getWindowOffset() {
        return fWindowOffset;
    }
    
    public void setWindowOffset(double offset) {
        fWindowOffset = offset;        
    }

    public boolean isFromDataSource() {
        return fFromDataSource;
    }
    
    public void setIsFromDataSource(boolean fromDataSource) {
        fFromDataSource = fromDataSource;
        
    }
    
    public boolean isFirstDataSourceTimestampRead() {
        return fFirstDataSourceTimestampRead;
    }
    
    public void setFirstDataSourceTimestampRead(boolean firstDataSourceTimestampRead) {
        fFirstDataSourceTimestampRead = firstDataSourceTimestampRead;
    }
    
    public double getLastTimestampSent() {
        return fLastTimestampSent;
    }
    
    public void setLastTimestampSent(double ts) {
        fLastTimestampSent = ts;
    }
    
    public StreamBaseClient getSBClient() {
        return fSBClient;
    }
    
    public void setSBClient(StreamBaseClient client) {
        fSBClient = client;
    }
    
    /**
     * Returns the same shared instance used by random(), so draws through either method advance
     * one sequence.
     */
    public Random getRandomGenerator(){
        if (random == null){
            random = new Random(RANDOM_SEED);
        }        
        return random;        
    }
    
    public SimStream getTheStream(){
        return fStream;
    }

    public int getTupleBufferSize(){
        return fTupleBufferSize;
    }

    public void setTupleBufferSize(int size){
         fTupleBufferSize = size;
    }
    
    /**
     * Synchronized so that a state written on one thread is seen by readers on another.
     */
    public synchronized int getSimTaskState() { return fSimTaskState;}
    /**
     * Setting state 4 also marks the data source drained. Nothing here clears that flag.
     */
    public synchronized void setSimTaskState(int s) {
        if (s == 4)
          setIsDataSourceDrained(true);
        fSimTaskState = s; 
    }
    
    public Long getDataSourceLinesRead() { return fDataSourceLinesRead.get();}
    /**
     * Returns the count before the increment.
     */
    public Long incDataSourceLinesRead() { return fDataSourceLinesRead.getAndIncrement();}
    
    public boolean getIsDataSourceDrained() {return fIsDataSourceDrained.get();}
    public void setIsDataSourceDrained(boolean s) { fIsDataSourceDrained.set(s);}
    
    public String getJDBCsql() {return fJDBCsql;}
    public void setJDBCsql(String sql) { fJDBCsql = sql;}
    
    public String getJDBCClassName() {return fJDBCClassName;}
    public void setJDBCClassName(String clazzName) { fJDBCClassName = clazzName;}
    
    public String getJDBCURI() {return fJDBCuri;}
    public void setJDBCURI(String uri) { fJDBCuri = uri;}
    
    public String getJDBCUserName() { return fJDBCUserName; }
    public void setJDBCUserName(String user) {fJDBCUserName = user; }
    
    public String getJDBCPassword() { return fJDBCPassword; }
    public void setJDBCPassword(String pw) {fJDBCPassword = pw; }
    
    public int getJDBCFetchSize() { return fJDBCFetchSize; }
    public void setJDBCFetchSize(int size) { fJDBCFetchSize = size; }
    
    public boolean getJDBCQuoteStrings() { return fJDBCQuoteStrings; }
    public void setJDBCQuoteStrings(boolean quote) { fJDBCQuoteStrings = quote; }

    public String getLastErrorMessage() { return fLastErrorMessage; }
    public void setLastErrorMessage(String errMsg) { fLastErrorMessage = errMsg; }
    public Throwable getLastException() { return fLastException; }
    public void setLastException(Throwable e) { fLastException = e; }
}
