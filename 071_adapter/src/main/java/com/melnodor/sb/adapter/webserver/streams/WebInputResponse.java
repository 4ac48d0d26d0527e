package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The implementation for the Web Input Response adapter.
 */
public class WebInputResponse extends WebBase implements Runnable {
	/**
	 * The queue of tuples sending responses.
	 */
	private BlockingQueue<Tuple> sendQueue = new LinkedBlockingQueue<>();

	/**
	 * The linked Web Input adapter for which this will send responses.
	 */
	private WebInput linkedWebInput = null;

	/**
	 * The timestamp format for converting timestamp fields to JSON
	 */
	private String timestampFormat;

	/**
	 * The schema for the response data portion of the incoming tuples.
	 */
	private Schema responseSchema;

	/**
	 * The tuple copier that will extract the response data portion of
	 * the incoming tuples.
	 */
	private TupleCopier responseTupleCopier;

	/**
	 * The response meta-data field of the incoming tuples.
	 */
	private Schema.Field responseMetadataField;

	/**
	 * Constructor for the Web Input Response adapter.
	 */
	public WebInputResponse() {
		// Default pattern in SimpleDateFormat letters with milliseconds (SSS) and a numeric zone
		// offset (Z); the optional timestampFormat property replaces it.
		timestampFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";

		setDisplayName("Web Input Response");
		setShortDisplayName("Web Input Response");
		setDisplayDescription("The Web Input Response handles the REST response from a linked web input adapter based on the input schema.");
	}

	public String[] getSearchKeywords() {
		return new String[] { "web", "json", "output", "websocket", "socket" };
	}

	public URL getIconResource(Operator.IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("web_server_response_adapter_48x48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("web_server_response_adapter_32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("web_server_response_adapter_16x16.png");
		default:
			break;
		}
		return null;
	}

	/**
	 * Returns the schema for the response data field of the incoming tuple. This
	 * contains response information that is used to process the actual response.
	 * 
	 * @param mainName The main name.
	 * @return The response data schema.
	 */
	public Schema getResponseDataSchema(String mainName) {
		// An empty main name gives an unnamed schema; otherwise "Order" becomes
		// "OrderResponseData".
		return new Schema(Util.isEmpty(mainName) ? "" : mainName + "ResponseData", new Schema.Field[] {
			new Schema.Field(WebInputServlet.STATUS_CODE_FIELD, CompleteDataType.forInt()),
			new Schema.Field(WebInputServlet.HTTP_HEADERS_FIELD, CompleteDataType.forList(CompleteDataType.forTuple(new Schema("",
				new Schema.Field[] {
					new Schema.Field(WebInputServlet.HTTP_HEADER_KEY_FIELD, CompleteDataType.forString()),
					new Schema.Field(WebInputServlet.HTTP_HEADER_VALUE_FIELD, CompleteDataType.forString())
				})))),
			new Schema.Field(WebInputServlet.COOKIES_FIELD, CompleteDataType.forList(CompleteDataType.forTuple(new Schema("",
				new Schema.Field[] {
					new Schema.Field(WebInputServlet.COOKIES_NAME_FIELD, CompleteDataType.forString()),
					new Schema.Field(WebInputServlet.COOKIES_VALUE_FIELD, CompleteDataType.forString()),
					new Schema.Field(WebInputServlet.COOKIES_MAX_AGE_FIELD, CompleteDataType.forInt()),
					new Schema.Field(WebInputServlet.COOKIES_COMMENT_FIELD, CompleteDataType.forString()),
					new Schema.Field(WebInputServlet.COOKIES_DOMAIN_FIELD, CompleteDataType.forString()),
					new Schema.Field(WebInputServlet.COOKIES_HTTP_ONLY_FIELD, CompleteDataType.forBoolean()),
					new Schema.Field(WebInputServlet.COOKIES_PATH_FIELD, CompleteDataType.forString()),
					new Schema.Field(WebInputServlet.COOKIES_SECURE_FIELD, CompleteDataType.forBoolean()),
					new Schema.Field(WebInputServlet.COOKIES_VERSION_FIELD, CompleteDataType.forInt()),
				}))))
		});
	}

	/**
	 * Builds the input schema required to understand a response with the main schema. This consists of
	 * the response data field.
	 * 
	 * @param mainName The name of the main schema.
	 * @return The required input schema.
	 */
	public Schema getProposedInputSchema(String mainName) {
		return new Schema(Util.isEmpty(mainName) ? "" : mainName + "Input", new Schema.Field[] {
				new Schema.Field(WebInputServlet.RESPONSE_DATA_FIELD, CompleteDataType.forTuple(getResponseDataSchema(mainName))),
		});
	}

	/**
	 * The response data schema comes first, then the input schema that embeds it.
	 */
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] {
				getResponseDataSchema(mainName),
				getProposedInputSchema(mainName)
		};
	}

	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();

		try {
			//Get the response data field, if it exists.
			responseMetadataField = getInputSchema().hasField(WebInputServlet.RESPONSE_DATA_FIELD) ?
					getInputSchema().getField(WebInputServlet.RESPONSE_DATA_FIELD) : null;

			// The response data field is optional. When it is present it must be a tuple, and its
			// value goes to sendResponse as metadata. When it is absent the metadata is null.
			if (responseMetadataField != null && !responseMetadataField.getDataType().equals(DataType.TUPLE)) {
				throw new TypecheckException(String.format("If the %s field exists it must be of type %s", WebInputServlet.RESPONSE_DATA_FIELD, DataType.TUPLE.toString()));
			}

			AdapterUtil.validateSchema(this,
										"",
										getProposedInputSchema(""),
										getInputSchema(),
										true,
										0,
										"Input",
										true,
										false,
										null);
		} catch (TupleException ex) {
			throw new TypecheckException(ex);
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Registers this object's run() loop under the operator's fully qualified name.
		this.registerRunnable(getFullyQualifiedName(), this, false);
	}

	@Override
	public void registerEndpoint() throws StreamBaseException {
		// Both checks run on resume: a linked web input is required, and the input schema must
		// carry that input's response id field.
		if (getLinkedWebInput() == null) {
			throw new RuntimeException(String.format("Error during resume of operator [%s], the web input response adapter must have a linked web input adapter.", getFullyQualifiedName()));
		}

		if (!getInputSchema().hasField(getLinkedWebInput().getResponseIdFieldName())) {
			throw new RuntimeException(String.format("Error during resume of operator [%s], the input schema must contain the [%s] field given by the linked web input adpater [%s]",
					getFullyQualifiedName(), getLinkedWebInput().getResponseIdFieldName(), getLinkedWebInput().getName()));
		}

		List<Schema.Field> fields = new ArrayList<>();
		for (Schema.Field field : getInputSchema().getFields()) {
			if (!field.getName().equals(getLinkedWebInput().getResponseIdFieldName()) && !field.getName().equals(WebInputServlet.REQUEST_DATA_FIELD) && !field.getName().equals(WebInputServlet.RESPONSE_DATA_FIELD)) {
				fields.add(field);
			}
		}

		// The body sent back holds every input field except the response id, request data and
		// response data fields. run() needs responseSchema and responseTupleCopier set before it
		// dequeues a tuple.
		responseSchema = new Schema("", fields);
		responseTupleCopier = new TupleCopier(getInputSchema(), responseSchema, false);
	}

	public void processTuple(int inputPort, final Tuple tuple) throws StreamBaseException {
		if (getLinkedWebInput() != null) {
			// Tuples are queued only when a linked web input exists, and are sent back from the
			// run() loop rather than here. Either way the tuple still passes through to port 0.
			sendQueue.add(tuple);
		}

		//Pass the tuple through to the output port.
		sendOutput(0, tuple);
	}

	@Override
	public void run() {
		while (shouldRun()) {
			Tuple tuple = null;
			try {
				// The 100 ms timeout makes the loop recheck shouldRun() at least that often when
				// the queue is empty, so the thread can stop without a tuple arriving.
				tuple = sendQueue.poll(100, TimeUnit.MILLISECONDS);
				if (tuple != null && getLinkedWebInput() != null) {
					// A null or empty response id means there is no pending request to answer.
					// Such tuples are dropped and logged only at debug level.
					String sendToId = !tuple.isNull(getLinkedWebInput().getResponseIdFieldName()) ?
							tuple.getString(getLinkedWebInput().getResponseIdFieldName()) : "";
					if (Util.isEmpty(sendToId)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Invalid tuple will be dropped, response Id field is missing or empty: " +
									tuple.toString(true));
						}
					} else {
						Tuple responseMetaData = responseMetadataField == null ? null :
							tuple.getTuple(responseMetadataField);

						//Copy the response fields so we don't modify the original tuple.
						Tuple sendTuple = responseSchema.createTuple();
						responseTupleCopier.copyTuple(tuple, sendTuple);

						((WebSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject(
								"6847DC92-B165-4487-90AC-0669672F6715")).sendResponse(
										sendTuple, responseMetaData, sendToId, getTimestampFormat());
					}
				}
			} catch (Exception ex) {
				// An exception raised while shutting down, such as an interrupted poll, is not
				// logged.
				if (shouldRun()) {
					logger.error(
							"Error processing tuple: " + ex.getMessage(),
							ex);
				}
			}
		}
	}

	/**
	 * Return the linked web input linked to this response.
	 * 
	 * @return The linked web input.
	 */
	public WebInput getLinkedWebInput() {
		return linkedWebInput;
	}

	/**
	 * Sets the linked web input linked to this response.
	 * 
	 * @param linkedWebInput The linked web input.
	 */
	public void setLinkedWebInput(WebInput linkedWebInput) {
		this.linkedWebInput = linkedWebInput;
	}

	/**
	 * Returns the timestamp format used to convert timestamp fields to JSON.
	 * 
	 * @return The timestamp timeformat.
	 */
	public String getTimestampFormat() {
		return timestampFormat;
	}

	/**
	 * Sets the timestamp format used to convert timestamp fields to JSON.
	 * 
	 * @param timestampFormat The timestamp timeformat.
	 */
	public void setTimestampFormat(String timestampFormat) {
		this.timestampFormat = timestampFormat;
	}

}
