/*
 * Holds the properties and lifecycle steps shared by the two Avro conversion operators: avro field
 * name, namespace, pass-through switch, log level and an optional user Avro schema. Subclasses
 * fill avroSchema and completeDataType in their own init after calling this init. This init sets
 * up the level-specific logger and caches the runtime output schema, which processTuple uses to
 * build each output tuple. The typecheck here checks only for one input port and that a non-empty
 * user schema parses.
 */
package com.melnodor.sb.adapter.avro;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.serialize.avro.AvroUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;

import org.slf4j.Logger;

public abstract  class AvroOperatorCommon extends Operator implements Parameterizable {
   private static final long serialVersionUID = -7957370018566571451L;

   //Output field names
   protected static final String FIELD_PASS_THROUGH = "passThrough";
   /**
    * Both subclasses build their output schemas from these two names, with avroData always first
    * and passThrough added only when pass-through is enabled.
    */
   protected static final String FIELD_AVRO_DATA = "avroData";
   
   //Property settings
   private Logger logger;
   /**
    * Defaults to INFO; init hands this level to AdapterUtil when it creates the logger, so
    * changing it after init does not change that logger.
    */
   private LogLevel logLevel = LogLevel.INFO;
   /**
    * An empty name is allowed by the default, and each subclass decides in its own typecheck
    * whether that is valid.
    */
   private String avroFieldName = "";   
   private String namespace = "";   
   private boolean enablePassThroughFields = true;
   
   /**
    * Set by init from output port 0 and null before that, so processTuple relies on init having
    * run first.
    */
   protected Schema outputSchema;
   protected org.apache.avro.Schema avroSchema;
   protected String userAvroSchema = "";
   protected CompleteDataType completeDataType;
   
   public AvroOperatorCommon() {
      super();
      // A default logger used until init replaces it with one set to the chosen log level.
      this.logger = getLogger();
      // Hints one input and one output port, matching requireInputPortCount(1) in typecheck and
      // output port 0 used throughout.
      setPortHints(1, 1);      
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public URL getIconResource(IconKind iconType) {
      switch (iconType) {
         case CANVAS_OVERLAY_ICON:
            return getClass().getResource("avro-48.png"); 
         case PALETTE_ICON_LARGE:
             return getClass().getResource("avro-32.png"); 
         case PALETTE_ICON_SMALL:
              return getClass().getResource("avro-16.png"); 
         default:
            return null; 
      }      
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void typecheck() throws TypecheckException  {
      requireInputPortCount(1);
      // An empty user schema skips the check, because subclasses then derive the Avro schema from
      // tuple schemas in init; a parse failure is wrapped so it surfaces at typecheck instead of
      // at init.
      if (false == Util.isEmpty(userAvroSchema) ) {
         try {
            AvroUtil.getSchemaFromString(userAvroSchema);
         } catch (Exception e1) {
            throw new TypecheckException("The supplied avro schema is not valid: " + e1.getMessage(),e1);
         }
      }
   }
   
   @Override
   public void init() throws StreamBaseException {
      super.init();
      logger = AdapterUtil.getLogger( this, getLogLevel() );
      outputSchema = getRuntimeOutputSchema(0);
   }
   
   public void setAvroFieldName(String avroFieldName) {
      this.avroFieldName = avroFieldName;
   }
   
   public String getAvroFieldName() {
      return avroFieldName;
   }
   
   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }
   
   public String getNamespace(){
      return this.namespace;
   }
   
   public void setEnablePassThroughFields(boolean enablePassThroughFields) {
      this.enablePassThroughFields = enablePassThroughFields;
   }
   
   public boolean getEnablePassThroughFields() {
      return this.enablePassThroughFields;
   }
   
   public LogLevel getLogLevel() {
      return logLevel;
   }

   public void setLogLevel( LogLevel level ) {
      logLevel = level;
   }
   
   protected Logger getAvroLogger(){
      return logger;
   }
   
   public void setUserAvroSchema(String schema){
      this.userAvroSchema = schema;
   }
   
   public String getUserAvroSchema(){
      return this.userAvroSchema;
   }

}
