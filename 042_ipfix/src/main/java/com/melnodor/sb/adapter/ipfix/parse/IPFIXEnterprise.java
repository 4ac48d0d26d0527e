/*
 * Holds one enterprise's contact details and its entities keyed by entity id, and turns them into
 * a tuple or printable text. The schema nests IPFIXEntity's entity schema as a list, and
 * createTuple fills that list by calling createTuple on each entity, so the two classes must agree
 * on entity field names and types. The constructor keeps the entity map it is given and
 * getEntities hands out that same map, so changes made through either reference appear in later
 * tuples and text.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IPFIXEnterprise {
    private long id = 0;
    private String organization;
    private String contact;
    private String email;
    /**
     * The constructor replaces this empty map with its argument, which must be non-null before
     * createTuple or toString iterate it.
     */
    private Map<Integer, IPFIXEntity> entities = new HashMap<Integer, IPFIXEntity>();
    
    //Input Field Names
    public static final String FIELD_ID = "Id";
    public static final String FIELD_ORGANIZATION = "Organization";
    public static final String FIELD_CONTACT = "Contact";
    public static final String FIELD_EMAIL = "Email";
    public static final String FIELD_ENTITIES = "Entities";

    public IPFIXEnterprise(long id, String organization, String contact, String email, Map<Integer, IPFIXEntity> entities) {
        this.id = id;
        this.organization = organization;
        this.contact = contact;
        this.email = email;
        this.entities = entities;
    }
    
    public long getId() {
        return id;
    }
    
    public String getOrganization() {
        return organization;
    }
    
    public String getContact() {
        return contact;
    }
    
    public String getEmail() {
        return email;
    }
    
    public Map<Integer, IPFIXEntity> getEntities() {
        return entities;
    }
        
    /**
     * Returns null when no entity is stored under entityId, as the Map contract specifies.
     */
    public IPFIXEntity get(int entityId) {
        return entities.get(entityId);
    }
    
    /**
     * A new Schema is built on every call, and its order and types must match the setters in
     * createTuple: Id is a long, the three texts are strings and Entities is a list of entity
     * tuples.
     */
    public static Schema getEnterpriseSchema() {
        Schema schema = new Schema("", new Schema.Field[] { 
                new Schema.Field(FIELD_ID,                          CompleteDataType.forLong()),
                new Schema.Field(FIELD_ORGANIZATION,                CompleteDataType.forString()),
                new Schema.Field(FIELD_CONTACT,                     CompleteDataType.forString()),
                new Schema.Field(FIELD_EMAIL,                       CompleteDataType.forString()),
                new Schema.Field(FIELD_ENTITIES,                    CompleteDataType.forList(CompleteDataType.forTuple(IPFIXEntity.getEntitySchema()))) 
        });
        
        return schema;
    }
    
    public Tuple createTuple() throws NullValueException, TupleException {
        Tuple tuple = getEnterpriseSchema().createTuple();
        
        tuple.setLong(FIELD_ID,                                   id);
        tuple.setString(FIELD_ORGANIZATION,                       organization);
        tuple.setString(FIELD_CONTACT,                            contact);
        tuple.setString(FIELD_EMAIL,                              email);
        List<Tuple> entitytuples = new ArrayList<Tuple>();
        
        // Entity tuples are added in the supplied map's iteration order, which for a HashMap need
        // not follow entity id or insertion order.
        for (Map.Entry<Integer, IPFIXEntity> entry : entities.entrySet()) {
            entitytuples.add(entry.getValue().createTuple());
        }          
        
        tuple.setList(FIELD_ENTITIES,                             entitytuples);
        
        return tuple;
    }
    
    @Override
    public String toString() {
        // The header line ends in CRLF, and each entity follows on its own tab-indented
        // CRLF-terminated line.
        String output = String.format("Id: %s\tOrganization: %s\tContact: %s\tEmail: %s\r\nEntities:\r\n", id, organization, contact, email);
        
        for (Map.Entry<Integer, IPFIXEntity> entry : entities.entrySet()) {
            output += String.format("\t%s\r\n", entry.getValue().toString());
        }
       
        return output;
    }
}
