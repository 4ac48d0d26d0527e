/*
 * Describes one Diameter command of an application and builds its StreamBase schema once, in the
 * constructor. The schema starts with fixed system fields for socket, send and receive types and
 * timing, followed by a requestMessage tuple (only when a request body exists) and an
 * answerMessage tuple. Each message tuple pairs a header schema from MsgHeader with the body
 * schema from the matching CommandAVP. toString prints the same request and answer structure as
 * indented text.
 */
package com.melnodor.sb.adapter.diameter.dictionary;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.diameter.avp.MsgHeader;

import java.util.ArrayList;
import java.util.List;

public class Command {

	private String name;
	private int code;
	private CommandAVP requestCommand;
	private CommandAVP answerCommand;
	private long applicationId;
	private boolean proxiable;
	private String applicationName;
	private Schema schema;
	private MsgHeader msgHeader;
	
	
	public Command(long applicationId, String applicationName, String name, int code, boolean proxiable, CommandAVP requestCommand, CommandAVP answerCommand, MsgHeader msgHeader) {
		this.applicationId = applicationId;
		this.applicationName = applicationName;
		this.name = name;
		this.code = code;
		this.proxiable = proxiable;
		this.requestCommand = requestCommand;
		this.answerCommand = answerCommand;
		this.msgHeader = msgHeader;
		// The schema is built eagerly, so msgHeader and answerCommand must be non-null at
		// construction; requestCommand may be null.
		generateSchema();
	}
	
	private void generateSchema() {
		// The application part appears only for a non-zero id; with code 272 and id 0 the text is
		// "Code[272]: " plus the name and a trailing space.
		String description = "Code[" + getCode() + "]: " + getName() + " " + (getApplicationId() == 0 ? "" : " Application[" + getApplicationId() + "]: " + getApplicationName());

		// System fields
		List<Field> fields = new ArrayList<>();
		// These system fields always come first, ahead of the message tuples, so their positions
		// in the schema stay fixed.
		fields.add(new Field("socketIdentifier", CompleteDataType.forString()));
		fields.add(new Field("receiveType", CompleteDataType.forString()));
		fields.add(new Field("sendType", CompleteDataType.forString()));
		fields.add(new Field("receivedTime", CompleteDataType.forTimestamp()));
		fields.add(new Field("receivedTimeNanoSeconds", CompleteDataType.forLong()));
		fields.add(new Field("latencyNanoSeconds", CompleteDataType.forLong()));
		
		// A command without a request body gets no requestMessage field, while answerMessage is
		// always added.
		if (requestCommand != null) {
			fields.add(new Field("requestMessage", description,
					CompleteDataType.forTuple(
					new Schema("",
							new Field("header", CompleteDataType.forTuple(msgHeader.getSchema())),
							new Field("message", description, CompleteDataType.forTuple(requestCommand.getSchema()
					)))
					)));
		}
		
		fields.add(new Field("answerMessage", description,
				CompleteDataType.forTuple(
						new Schema("",
								new Field("header", CompleteDataType.forTuple(msgHeader.getSchema())),
								new Field("message", description, CompleteDataType.forTuple(answerCommand.getSchema()
				)))
				)));
		
		// The Field array is sized by toArray from the list, keeping the order system fields,
		// request, answer.
		schema = new Schema("", description, fields.toArray(new Field[0]));
	}
	
	public Schema getSchema() {
		return schema;
	}
	
	public CommandAVP getRequest() {
		return requestCommand;
	}
	
	public CommandAVP getAnswer() {
		return answerCommand;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}
	
	public long getApplicationId() {
		return applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public boolean isProxiable() {
		return proxiable;
	}
	
	public MsgHeader getMsgHeader() {
		return msgHeader;
	}

	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();
		output.append(String.format("Command [%d] [%s] Application[%d - %s] %s", code, name, applicationId, applicationName, isProxiable() ? "Proxiable" : ""));
		output.append("\n");
		// Matches the schema layout: the request section is skipped when absent, and the answer
		// section is printed unconditionally.
		if (requestCommand != null) {
			output.append(new String(new char[3]).replace('\0', ' '));
			output.append("Request AVP:\n");
			output.append(requestCommand.toString(2));
		}
		
		output.append(new String(new char[3]).replace('\0', ' '));
		output.append("Answer AVP:\n");
		output.append(answerCommand.toString(2));
		
		return output.toString();
	}
	

}
