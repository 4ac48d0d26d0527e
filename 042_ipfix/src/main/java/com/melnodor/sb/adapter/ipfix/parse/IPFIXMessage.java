/*
 * Parses one IPFIX message from a ByteBuffer. The header is read first, and its length field
 * decides how many bytes of sets follow; IPFIXSet is then called until those bytes are used up or
 * it returns null. The result tuple holds the header, the list of set tuples and, when
 * pass-through is enabled in the options, a field for the input tuple. One IPFIXSet is created per
 * message object and reused by every parse call on it. main is a standalone driver that parses
 * every message in a file.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.ipfix.dictionary.IPFIXDictionary;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class IPFIXMessage {
    //Output Field Names
    private static final String FIELD_HEADER = "Header";
    private static final String FIELD_SETS = "Sets";
    
    /**
     * Built per instance, because its shape depends on parserOptions and on the IPFIXSet schema.
     */
    private Schema schema;
    private IPFIXSet ipfixSet;
    private IPFIXParserOptions parserOptions;
    
    public IPFIXMessage(IPFIXParserOptions parserOptions) {
        this.parserOptions = parserOptions;
        ipfixSet = new IPFIXSet(this.parserOptions);
    }
    
    /**
     * Parses the buffer packet. If the buffer is not parseable, the methode will return the status 'null'
     *
     * @param buffer of the incoming packet buffer
     * @return Tuple of the IPFIXMessage schema
     * @throws NullValueException, TupleException
     */
    public Tuple parse(ByteBuffer buffer) throws NullValueException, TupleException {
        Tuple tuple = getSchema().createTuple();
        
        // The header sub-tuple is allocated inside the message tuple and filled in place.
        Tuple headerTuple = tuple.getAllocatedTuple(FIELD_HEADER);
        
        IPFIXHeader.parse(buffer, headerTuple);
        
        // Bytes left for sets after the 16-byte header. Example: a length field of 100 leaves 84
        // bytes, while a length of 16 or less leaves nothing and the message is rejected below.
        int totalLength = IPFIXHeader.getLength(headerTuple) - IPFIXHeader.MIN_HEADER_SIZE;
        
        if (totalLength <= 0) {
            parserOptions.getStatusPort().getLogger().warn("Packet {} has an invalid packet length {}", IPFIXHeader.getSequenceNumber(headerTuple), totalLength);
            parserOptions.getStatusPort().onStatus("Parse Error", new String[]{"Error", "Invalid Packet Length", "SequenceNumber", "" + IPFIXHeader.getSequenceNumber(headerTuple), "Length", "" + totalLength});
            // When this return happens, the buffer has already advanced past the 16 header bytes.
            return null;
        }
        
        // A truncated message returns null with the position moved to the end of the buffer, so
        // the remaining set bytes are skipped.
        if (buffer.remaining() < totalLength) {
            parserOptions.getStatusPort().getLogger().warn("Packet {} could not be parsed due to not enough data with length {} and remaining {}",
                    IPFIXHeader.getSequenceNumber(headerTuple), totalLength, buffer.remaining());
            parserOptions.getStatusPort().onStatus("Parse Error", new String[]{"Error", "Invalid Packet Length", "SequenceNumber", "" + IPFIXHeader.getSequenceNumber(headerTuple),
                                                                               "Length", "" + totalLength, "Remaining", "" + buffer.remaining()});
            buffer.position(buffer.limit());
            return null;
        }
        
        List<Tuple> setTuples = new ArrayList<Tuple>();
        
        // Each set's own length is subtracted, so 84 bytes holding sets of 40 and 44 bytes end the
        // loop after two passes. A null set stops the loop early, and the sets parsed so far are
        // still returned.
        while (totalLength > 0) {
            
            Tuple setTuple = ipfixSet.parse(buffer, headerTuple);
            
            if (setTuple == null)
                break;
            
            setTuples.add(setTuple);
            
            totalLength -= IPFIXSet.getLength(setTuple);
        }
        
        tuple.setList(FIELD_SETS, setTuples);
        
        return tuple;
    }
    
    public Schema getSchema() {
        if (schema == null) {
            
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            
            fields.add(new Schema.Field("Header", CompleteDataType.forTuple(IPFIXHeader.getSchema())));
            // These literal names are the same strings as FIELD_HEADER and FIELD_SETS, which parse
            // uses to fill the tuple.
            fields.add(new Schema.Field("Sets", CompleteDataType.forList(CompleteDataType.forTuple(ipfixSet.getSchema()))));
            
            if (parserOptions.getEnabledPassThoughFields()) {
                fields.add(new Schema.Field(parserOptions.getPassThroughOutputFieldName(), CompleteDataType.forTuple(parserOptions.getInputSchema())));
            }

            schema = new Schema("", fields);
        }
        
        return schema;
    }
    
    public static void main(String[] args) throws Exception {
        //Load dictionary
        IPFIXDictionary dicationary = new IPFIXDictionary();
        dicationary.loadDictionary("IPFIXDictionary.json");
        
        StatusPort statusPort = new StatusPort();
        statusPort.setLogger(LoggerFactory.getLogger(IPFIXMessage.class));

        //Create parser options
        IPFIXParserOptions parserOptions = new IPFIXParserOptions(statusPort, dicationary,
                                                                  true, false, "",
                                                                  null);
        
        //Normal parse
        try(RandomAccessFile packetFile = new RandomAccessFile("test.dat", "r")) {
            FileChannel packetChannel = packetFile.getChannel();

            //Set buffer size
            long fileSize = packetChannel.size();
            ByteBuffer buffer = ByteBuffer.allocate((int) fileSize + 1);
        
            //Write file to buffer
            packetChannel.read(buffer);
            
            // flip sets the limit to the number of bytes read and the position to zero, so parsing
            // starts at the first byte of the file.
            buffer.flip();
            
            while(buffer.hasRemaining()) {       
               // A new IPFIXMessage is built on every pass, so no IPFIXSet instance is reused
               // between messages. A rejected message prints as null, and a truncated one moves
               // the buffer to its limit, which ends the loop.
               Tuple ipfixTuple = new IPFIXMessage(parserOptions).parse(buffer);
           
               System.out.println(ipfixTuple);
            }
        }
    }
}
