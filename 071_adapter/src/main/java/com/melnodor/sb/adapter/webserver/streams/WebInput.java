/*
 * Exposes a REST endpoint whose tuples leave on output port 0 with the input schema's fields. When
 * request metadata output is on or a linked Web Input Response path is set, getOutputSchema adds
 * leading fields and creates a TupleCopier, and processTuple then copies each tuple into the wider
 * schema. registerEndpoint adds this operator as an input handler on the shared WebSharedInstance.
 * If a link is set, it also looks up the Web Input Response by path and links the two both ways.
 */
package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebInput extends WebBase {

  /**
   * Base name for the generated response id field; a numeric suffix is added when the input
   * already has a field of this name.
   */
  final public static String FIELD_RESPONSE_ID = "SB_ResponseId";
  private WebInputResponse linkedWebInputResponse = null;
  private String linkedWebOutputPath = "";
  private String responseIdFieldName = "";
  /**
   * Non-null only when getOutputSchema added fields; it maps the input fields onto the widened
   * output schema.
   */
  private TupleCopier tupleCopier;
  private String contextPath = "";
  private boolean outputRequestMetadata = false;
  /**
   * Default pattern; setTimestampFormat replaces it and rebuilds simpleDateFormat from the new
   * value.
   */
  private String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
  private SimpleDateFormat simpleDateFormat;
  
  public WebInput() {
    setDisplayName("Web Input REST");
    setShortDisplayName("Web Input");
    setDisplayDescription("The Web Input creates a web server REST endpoint based on the input schema.");
  }

  public String[] getSearchKeywords() {
    return new String[] { "web", "http", "rest","json","onput","stream"};
  }
  
  @Override
  public URL getIconResource(Operator.IconKind iconType) {
    switch (iconType) {
      case PALETTE_ICON_LARGE:
        return getClass().getResource("web_server_request_adapter_32x32.png");
      case PALETTE_ICON_SMALL:
        return getClass().getResource("web_server_request_adapter_16x16.png");
      case CANVAS_OVERLAY_ICON:
        return getClass().getResource("web_server_request_adapter_48x48.png");
    }
    // Returns null for any icon kind the switch does not handle.
    return null;
  }
  
  // Appends an increasing index until the name does not clash with an input field.
  private String generateUniqueIdFieldName(Schema schema, int index) {
    // Index 0 gives the bare name. For example, if the input has SB_ResponseId and SB_ResponseId1,
    // the calls with 0 and 1 recurse and the call with index 2 returns SB_ResponseId2.
    String fieldName = FIELD_RESPONSE_ID + (index == 0 ? "" : index );
    if (schema.hasField(fieldName)) {
      return generateUniqueIdFieldName(schema, index+1);
    }
    return fieldName;
  }

  /**
   * Nine-field cookie row used as the element of the Cookies list in the request metadata tuple.
   */
  private Schema createCookiesSchema() {
    return new Schema("", 
        new Field("Name", CompleteDataType.forString()),
        new Field("Value", CompleteDataType.forString()),
        new Field("MaxAge", CompleteDataType.forInt()),
        new Field("Comment", CompleteDataType.forString()),
        new Field("Domain", CompleteDataType.forString()),
        new Field("HttpOnly", CompleteDataType.forBoolean()),
        new Field("Path", CompleteDataType.forString()),
        new Field("Secure", CompleteDataType.forBoolean()),
        new Field("Version", CompleteDataType.forInt())
        );
  }

  private Schema createHttpHeadersSchema() {
    return new Schema("", 
        new Field("Key", CompleteDataType.forString()),
        new Field("Value", CompleteDataType.forString())
        );
  }
  
  /**
   * Each parameter name maps to a list of strings, so a repeated parameter can carry several
   * values.
   */
  private Schema createParametersSchema() {
    return new Schema("", 
        new Field("Name", CompleteDataType.forString()),
        new Field("Value", CompleteDataType.forStringList())
        );
  }
  
  @Override
  protected Schema getOutputSchema() throws TypecheckException {
    
    Schema outputSchema = getInputSchema();
    
    if (getOutputRequestMetadata() || !Util.isEmpty(getLinkedWebOutputPath())) {
      // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
      // reject the add calls below.
      List<Field> fields = new ArrayList<>(Arrays.asList(getInputSchema().getFields()));

      if (getOutputRequestMetadata()) {
        // Both additions insert at index 0, so with both enabled the order is response id, then
        // SB_RequestData, then the input fields.
        fields.add(0, new Field("SB_RequestData", 
            CompleteDataType.forTuple(
                new Schema("", 
                  new Field("Method", CompleteDataType.forString()),
                  new Field("HttpHeaders",CompleteDataType.forList(CompleteDataType.forTuple(createHttpHeadersSchema()))),
                  new Field("Cookies",CompleteDataType.forList(CompleteDataType.forTuple(createCookiesSchema()))),
                  new Field("ParametersList",CompleteDataType.forList(CompleteDataType.forTuple(createParametersSchema()))),
                  new Field("RemoteHost", CompleteDataType.forString()),
                  new Field("RemotePort", CompleteDataType.forInt()),
                  new Field("URI", CompleteDataType.forString()),
                  new Field("URL", CompleteDataType.forString()),
                  new Field("ContentType", CompleteDataType.forString()),
                  new Field("ContentLength", CompleteDataType.forLong())
                  )
                )));
      }
      
      if (!Util.isEmpty(getLinkedWebOutputPath())) {
        // Stores the chosen name as a side effect of typecheck, so getResponseIdFieldName is only
        // filled in after this has run.
        responseIdFieldName = generateUniqueIdFieldName(getInputSchema(), 0);
        fields.add(0,new Field(responseIdFieldName, CompleteDataType.forString()));
      }
            
      outputSchema = new Schema("", fields);
      try {
        // The copier is created only when fields are added. processTuple uses a non-null copier as
        // its signal to widen the tuple, so the two must stay paired. A field the copier cannot
        // copy surfaces as a typecheck failure.
        tupleCopier = new TupleCopier(getInputSchema(), outputSchema,false);
      } catch (IllegalArgumentException e) {
        throw new TypecheckException(e);
      } 
      
    } 
    
    return outputSchema;
  }

  @Override
  public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
    if (tupleCopier != null) {
      // getOutputSchema(0) is the inherited port lookup, not the no-argument overload above, so it
      // returns the schema that typecheck set on port 0.
      Tuple outputTuple = getOutputSchema(0).createTuple();
      tupleCopier.copyTuple(tuple, outputTuple);
      sendOutput(0, outputTuple);
    } else {
      sendOutput(0, tuple);
    }
  }
  
  /**
   * Failures are logged instead of thrown, so callers never see a StreamBaseException from this
   * method.
   */
  public void sendTuple(Tuple tuple) {
    try {
      sendOutput(0, tuple);
    } catch (StreamBaseException e) {
      logger.error("Error sending tuple downstream: " + e.getMessage(), e);
    }
  }
  
  @Override
  public void registerEndpoint() throws StreamBaseException {
    ((WebSharedInstance) getRuntimeEnvironment().getSharedObjectManager().
        getSharedObject("6847DC92-B165-4487-90AC-0669672F6715"))
        .addInputHandler(this);
    if (!Util.isEmpty(getLinkedWebOutputPath())) {
      // The linked path is resolved as a sibling of this operator, under its parent path.
      String fullPathToLinked = getPath().getParent().childPath(getLinkedWebOutputPath()).toString();
    
      linkedWebInputResponse = ((WebSharedInstance) getRuntimeEnvironment().getSharedObjectManager().
          getSharedObject("6847DC92-B165-4487-90AC-0669672F6715"))
          .getWebInputResponse(fullPathToLinked);
      if (linkedWebInputResponse == null) {
        // An unresolved link fails registration with an unchecked exception that names both this
        // operator and the resolved path.
        throw new RuntimeException(
            String.format(
                "Error during resume of operator [%s], could not find linked Web Input Response adapter [%s]", 
                    getFullyQualifiedName(),
                    fullPathToLinked));
      }
      // Gives the response adapter a back reference, so each end of the link holds the other.
      linkedWebInputResponse.setLinkedWebInput(this);
    }
  }

  public WebInputResponse getLinkedWebOutput() {
    return linkedWebInputResponse; 
  }

  public String getLinkedWebOutputPath() {
    return linkedWebOutputPath;
  }

  public void setLinkedWebOutputPath(String linkedWebOutputPath) {
    this.linkedWebOutputPath = linkedWebOutputPath;
  }
  
  public String getResponseIdFieldName() {
    return responseIdFieldName;
  }

  public String getContextPath() {
    return contextPath;
  }

  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }

  public boolean getOutputRequestMetadata() {
    return outputRequestMetadata;
  }

  public void setOutputRequestMetadata(boolean outputRequestMetadata) {
    this.outputRequestMetadata = outputRequestMetadata;
  }
  public SimpleDateFormat getSimpleDateFormat() {
    return simpleDateFormat;
  }

  public String getTimestampFormat() {
    return timestampFormat;
  }

  public void setTimestampFormat(String timestampFormat) {
    this.timestampFormat = timestampFormat;
    // Rebuilt on every change so getSimpleDateFormat follows the latest pattern; an invalid
    // pattern makes the SimpleDateFormat constructor throw here.
    this.simpleDateFormat = new SimpleDateFormat(this.timestampFormat);
  }
}
