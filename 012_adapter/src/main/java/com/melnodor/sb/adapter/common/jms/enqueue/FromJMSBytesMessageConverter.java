package com.melnodor.sb.adapter.common.jms.enqueue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.SBByteOrder;

import java.nio.ByteOrder;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * For JMS Bytes Message payloads, create the StreamBase Tuple from the JMS Message using the Protocol.
 * The protocol that is in place is assumed to be the version that this adapter understands.
 *
 */
public class FromJMSBytesMessageConverter implements FromJMSMessageConverter {
	private FromJMSMessageConverterConfig conf = null;

	@Override
	public Object convertFromJMSMessage(Message msg) throws StreamBaseException {

		// Throws ClassCastException for any message that is not a BytesMessage.
		BytesMessage bmsg = (BytesMessage) msg;
		byte [] bytes = null;
		try {
			// The array is sized to the whole body, which also counts the two ints read below.
			// readBytes copies only what follows them.
			bytes = new byte [ (int)bmsg.getBodyLength() ];
		} catch (JMSException e) {
			conf.getLogger().error("Failed to get body length, dropping message " + msg);
			conf.getLogger().error("", e);
			return null; // to drop message.
		}
		ByteOrder order = null;
		try {
			// Body layout: protocol version int, byte-order code int, then tuple bytes in that
			// order.
			int protocolVersion = bmsg.readInt();
			// This exception leaves the method, because the catch below takes only JMSException. A
			// version mismatch throws rather than returning null.
			if (protocolVersion != Protocol.PROTOCOL_VERSION) {
				// reject messages written with a different protocol version
				throw new StreamBaseException(
						Msg.format("Unsupported protocol version in JMS message (got {0}, expected {1})",
								Protocol.idToName(String.valueOf(protocolVersion)),
								Protocol.idToName(Protocol.PROTOCOL_VERSION_STRING)
						)
				);
			}
			int intOrder = bmsg.readInt();
			order = SBByteOrder.getOrder(intOrder);
			bmsg.readBytes(bytes);
		} catch (JMSException e) {
			conf.getLogger().error("Failed to get body, dropping message " + msg);
			conf.getLogger().error("", e);
			return null; // to drop message.
		}
		// conf must have been set through setConfig first.
		return conf.getSchema().createReadOnlyTuple( bytes, 0, order);
	}

	@Override
	public FromJMSMessageConverterConfig getConfig() {
		return conf;
	}

	@Override
	public void setConfig(FromJMSMessageConverterConfig config) {
		conf = config;
	}

}
