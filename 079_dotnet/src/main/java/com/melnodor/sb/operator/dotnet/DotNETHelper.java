package com.melnodor.sb.operator.dotnet;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Xml;

import java.nio.ByteOrder;

import org.w3c.dom.Document;

/**
 * A DotNETHelper object mediates between the GPLA and the .NET assembly by holding pointers to both
 * objects and delegating method invocations from one side to a pointer on the other. It is thus 
 * doubly marked up, with native and Java methods, and has a 1-to-1 allocation relationship to
 * DotNETBase (although DotNETBase implements Parameterizable while DotNETHelper does not).
 * 
 * Marshalling of Java and .NET types happens here as well. This is done by passing opaque but distinct
 * byte buffers that encapsulate each object, and having unencoding functions on each side of the fence.
 *
 */
public class DotNETHelper implements IDotNetHelper{

	// The name of the StreamBase DotNET API assembly that gets loaded at runtime
	// This is the generic name only, full path is built
	private static String DotNETAPIDLL = "StreamBase.SB.Client.dll";

	// The operator that owns this helper
	protected DotNETBase owner = null;
	
	// On load, find and load the DotNET API assembly that contains 
	// all the bits and pieces that let us load the DotNET stuff
	static {	
	    // Runs once, when the class is first loaded. A failure surfaces as an initializer error,
	    // which DotNETBase.init catches as a Throwable.
	    System.load(getPathStreamBaseClientDLL());
		
	}
	
	private static String getPathStreamBaseClientDLL() {
	    try {
            String destinationDirectory = DotNETResourceHelper.getResourceDirectory();
            // Only the API assembly path is returned and loaded. The runtime libraries are
            // extracted into the same directory but are not loaded here.
            String dllPath = DotNETResourceHelper.getResource(DotNETAPIDLL, destinationDirectory);
            // Also unpack the native runtime libraries next to the API assembly
            DotNETResourceHelper.getResource("concrt140.dll", destinationDirectory);
            DotNETResourceHelper.getResource("msvcp140.dll", destinationDirectory);
            DotNETResourceHelper.getResource("msvcp140_1.dll", destinationDirectory);
            DotNETResourceHelper.getResource("msvcp140_2.dll", destinationDirectory);
            DotNETResourceHelper.getResource("msvcp140_codecvt_ids.dll", destinationDirectory);
            DotNETResourceHelper.getResource("vccorlib140.dll", destinationDirectory);
            DotNETResourceHelper.getResource("vcruntime140.dll", destinationDirectory);
            DotNETResourceHelper.getResource("vcruntime140_1.dll", destinationDirectory);
            
            return dllPath;
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so the exception is wrapped in
            // an unchecked one.
            throw new RuntimeException(e);
        }
	}

	
	/**
	 * Every callback below dereferences owner, so it is set before the native object is created.
	 */
	public void init(DotNETBase owner) {
		this.owner = owner;
		createDotNETObject(owner.getAssemblyName(), owner.getClassName(), 
				owner.getConfigFileName(), owner.getUsePrivateAppDomain());
	}
	
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// Tuples go to the native side little-endian. Only bytes 0..getPosition() of the buffer
		// are valid, which is why offset and length are passed explicitly.
		ByteOrderedDataOutput bytes = new ByteOrderedDataOutput(1024, ByteOrder.LITTLE_ENDIAN);
		tuple.serialize(bytes);

		// hashCode() is the handle that identifies this helper's .NET object. The lifecycle calls
		// below pass the same value, so it must stay stable for the helper's lifetime.
		processTupleImpl(this.hashCode(), inputPort, bytes.getBuffer(), 0, bytes.getPosition());            
	}
	
	public void resume() {
		resumeImpl(this.hashCode());
	}

	public void suspend() {
		suspendImpl(this.hashCode());
	}

	public void shutdown() {
		shutdownImpl(this.hashCode());
	}

	public void postShutdown() {
		postShutdownImpl(this.hashCode());
	}


	/*
	 * Utility methods for Operator clients, from the DotNet world, to call back Java
	 */
    public void sendOutput(int port, byte[] tupleBits) throws StreamBaseException
    {
        // Bytes coming from .NET are decoded, starting at offset 0, with the schema of the target
        // output port.
        Schema s = owner.getOutputSchema(port);
        Tuple tuple = s.createReadOnlyTuple(tupleBits, 0);
        owner.sendOutput(port, tuple);
    }
	
	public void sendOutputAsync(int port, byte[] tupleBits) throws StreamBaseException {
		Schema s = owner.getOutputSchema(port);
		Tuple tuple = s.createReadOnlyTuple(tupleBits, 0);
		owner.sendOutputAsync(port, tuple);
	}

	public void sendErrorOutput(String msg) throws StreamBaseException { 
		owner.sendErrorOutput(msg);
	}
	
	public void sendErrorOutput(Throwable t, int port, byte[] tupleBits) throws StreamBaseException { 
		// When no tuple bytes are given, only the Throwable is reported.
		if (tupleBits != null) {
		    Schema s = owner.getOutputSchema(port);
		    Tuple tuple = s.createReadOnlyTuple(tupleBits, 0);
		    owner.sendErrorOutput(t, port, tuple);
		} else
			owner.sendErrorOutput(t);
	}
	
    public String getInputSchema(int port) { 
        Schema s = owner.getInputSchema(port);
        Document inSchemaAsXML = s.as_xml();
        return Xml.serialize(inSchemaAsXML);
    }
	
    public String getOutputSchema(int port) { 
        Schema s = owner.getOutputSchema(port);
        Document outSchemaAsXML = s.as_xml();
        return Xml.serialize(outSchemaAsXML);
    }

	public int getLogLevel() {
		// The level crosses to .NET as its enum ordinal, so reordering Operator.LogLevel would
		// change the value the native side sees.
		return owner.getLogLevel().ordinal();
	}
	
	public String getParameterAsString(String paramName) {
	    return owner.getParameterAsString(paramName);
	}
	
	public void logError(String msg)  { owner.logger.error(msg);  }

	public void logWarn(String msg)   { owner.logger.warn(msg); }

	public void logInfo(String msg)   { owner.logger.info(msg); }

	public void logDebug(String msg)  { owner.logger.debug(msg); }

	public void logTrace(String msg)  { owner.logger.trace(msg); }
	
	public int getInputPortCount() {
		return owner.getInputPortCount();
	}
	
	public int getOutputPortCount() {
		return owner.getOutputPortCount();
	}
	
	public boolean isRunning() {
		return owner.isRunning();
	}

	public boolean isSuspended() {
		return owner.isSuspended();
	}

	public boolean isShutdown() {
		return owner.isShutdown();
	}

	public boolean hasNotYetStarted() {
		return owner.hasNotYetStarted();
	}

	public String getName() {
		return owner.getName();
	}
		
	public String getDisplayName() {
		return owner.getDisplayName();
	}

	public String getShortDisplayName() {
		return owner.getShortDisplayName();
	}

	public String getFullyQualifiedName() {
		return owner.getFullyQualifiedName();
	}
	
	public String getPath()  {
		return owner.getPath().toString();
	}

	public String getContainerName() {
		return owner.getContainerName();
	}
	
	/*
	 * Methods Implemented by the DLL to access .NET operators
	 */
    protected native void createDotNETObject(String assemblyName,String className,
    		String configFileName, boolean usePrivateAppDomain);	
    /**
     * offset and length mark the part of tupleBits that holds the serialized tuple.
     */
    protected native void processTupleImpl(int handle, int inputPort, byte[] tupleBits, int offset, int length);
	protected native void resumeImpl(int handle);
	protected native void suspendImpl(int handle);
	protected native void shutdownImpl(int handle);
	protected native void postShutdownImpl(int handle);

}
