/*
 * Defines an output adapter class that adds a license gate to typecheck and, when its debugging
 * flag is on, uses values built in this class instead of inherited ones. Those values are a fixed
 * six-field input schema cached in appInputSchemas, a short name, a "default."-prefixed qualified
 * name, and resources opened directly through ResourceOrFile. The static main uses that debugging
 * path to wire this adapter to a linked EBSInput and run each on its own thread. For each adapter,
 * main follows the order configure, typecheck, init, resume, start thread, shutdown, join.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.adapter.fix.input.EBSInput;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.InputStream;
import java.util.ArrayList;

public class EBSOutput extends FIXOutputBase
{
    static final long serialVersionUID = -495637508013380544L;
    
    public static String ADAPTER_SHORT_NAME = "EBS Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for ICAP/EBS";
    
    /**
     * Per-port cache of the schemas that createInputSchema builds in debugging mode;
     * getAppInputSchema only ever fills index 0.
     */
    private ArrayList<Schema> appInputSchemas = new ArrayList<Schema>();

    public EBSOutput() 
    {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // Turns on the inherited performUserLogon flag for every instance of this adapter.
        this.performUserLogon = true;
    }
    
    @Override
    public void typecheck() throws TypecheckException 
    {
        // The license gate runs before super.typecheck, so an unlicensed adapter fails with this
        // message before any base-class checks run.
        if (!LicenseHolder.allowFeature("EBS adapter")) {
            throw new TypecheckException(getLocation(),
                    "A license is required to use the " + ADAPTER_NAME);
        }
        super.typecheck();
    }
    
    /**
     * Outside debugging, returns the inherited schema for port 0; in debugging, builds the schema
     * once with createInputSchema and returns the cached copy on later calls.
     */
    public Schema getAppInputSchema() 
    {
        int port = 0;
         if (!_debugging) return this.getInputSchema(port);
         
         // On the first debugging call the list is empty (size 0 <= port 0), so the schema is
         // inserted at index 0; later calls see size 1 and skip the build.
         if (appInputSchemas.size() <= port)
             appInputSchemas.add(port, this.createInputSchema(port));
         
         return appInputSchemas.get(port);
    }
    
    private Schema createInputSchema(int port) 
    {
        // Builds four string header fields followed by SubscriptionRequestType and TradSesReqID as
        // ints, six fields in all.
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        
        fields.add(new Schema.Field("BeginString", CompleteDataType.forString()));
        fields.add(new Schema.Field("MsgType", CompleteDataType.forString()));
        fields.add(new Schema.Field("SenderCompID", CompleteDataType.forString()));
        fields.add(new Schema.Field("TargetCompID", CompleteDataType.forString()));
        fields.add(new Schema.Field("SubscriptionRequestType", CompleteDataType.forInt()));
        fields.add(new Schema.Field("TradSesReqID", CompleteDataType.forInt()));
        
        
        // The schema is created with a null name and only the fields listed above.
        return new Schema(null, fields);
    }
    
    /**
     * In debugging mode the name is the fixed short name "EBS Output"; otherwise the inherited
     * getName is used.
     */
    public String getName(){
        return _debugging ? ADAPTER_SHORT_NAME : super.getName();
    }
    
    /**
     * Debugging example: getName gives "EBS Output", so this returns "default.EBS Output".
     */
    public String getFullyQualifiedName(){
        return _debugging ? String.format("default.%s",getName()) : super.getFullyQualifiedName();
    }
    
    /**
     * Runs this adapter together with a linked EBS input adapter for ten minutes.
     */
    public static void main(String[] args) 
    {
        try 
        {
            EBSOutput outputAdapter = new EBSOutput();
            // Debugging mode switches getName, getFullyQualifiedName, getAppInputSchema and
            // getResourceContents to the fallbacks defined in this class.
            outputAdapter.setDebugging(true);
            outputAdapter.setFixConfigFile("config/quickfixj/ebs-initiator.cfg");
            outputAdapter.setDisplayName(ADAPTER_NAME);
            outputAdapter.setShortDisplayName(ADAPTER_SHORT_NAME);
            outputAdapter.setIsLoggingIncomingMessages(true);
            outputAdapter.setIsLoggingOutgoingMessages(true);
            // Both directions log messages, and both use filter type "Exclude" with the value "0".
            outputAdapter.setIncomingFilterType("Exclude");
            outputAdapter.setOutgoingFilterType("Exclude");
            outputAdapter.setIncomingFilter("0");
            outputAdapter.setOutgoingFilter("0");
            // Typecheck, which also runs the license gate, comes before init for each adapter.
            outputAdapter.typecheck();
            outputAdapter.init();
            
            EBSInput inputAdapter = new EBSInput();            
            inputAdapter.setDebugging(true);
            inputAdapter.setDisplayName(EBSInput.ADAPTER_NAME);
            inputAdapter.setShortDisplayName(EBSInput.ADAPTER_SHORT_NAME);
            
            inputAdapter.setIsLinkedToAdapter(true);
            // Links the input adapter by ADAPTER_SHORT_NAME, the same string getName returns for
            // the output adapter in debugging mode.
            inputAdapter.setLinkedAdapter(ADAPTER_SHORT_NAME);            
            
            // Gives the input adapter its application message schema before its typecheck runs.
            inputAdapter.setAppMessageSchema0(inputAdapter.createAppMsgOutputSchema());
            
            inputAdapter.setUseAdminPort(true);
            inputAdapter.typecheck();
            inputAdapter.init();
            
            // Both adapters are resumed before their run threads start.
            outputAdapter.resume();
            inputAdapter.resume();
            
            Thread outputRunThread = new Thread(outputAdapter);
            Thread inputRunThread = new Thread(inputAdapter);
            
            outputRunThread.start();
            inputRunThread.start();            
            
            // 600000 ms is 600 s, the run time before shutdown begins.
            Thread.sleep(600000);            
            
            // Both adapters are asked to shut down before either thread is joined, so neither join
            // starts waiting on an adapter that has not yet been told to stop.
            outputAdapter.shutdown();
            inputAdapter.shutdown();
            
            outputRunThread.join();
            inputRunThread.join();
            
        } catch (Exception e) 
        {
            // Any failure in setup or run only prints its stack trace, and main then returns.
            e.printStackTrace();
        }
    }   
    
    @Override
    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException 
    {
        // Non-debugging calls use the inherited lookup unchanged.
        if (!_debugging) return super.getResourceContents(name);        
        try 
        {
            return ResourceOrFile.open(name, this).getInputStream();      
        } catch (Exception e) 
        {
            // Any failure from ResourceOrFile is rethrown as ResourceNotFoundException carrying
            // only the original message.
            throw new ResourceNotFoundException(e.getMessage());
        } 
    }
    
    /**
     * Chooses the dictionary by engine: QFJ gets "EBSQFJDictionary.xml", FIXAJ gets "EBS", and any
     * other engine value yields null.
     */
    public String getDefaultAppDataDictionary()
    {
        String ret = null;
        
        FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
        
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
            ret = "EBSQFJDictionary.xml";
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
            ret = "EBS";
        
        return ret;
    }
    
    /**
     * Always reports true for this adapter.
     */
    public boolean shouldEnableFixEngine()
    {
        return true;
    }
}
