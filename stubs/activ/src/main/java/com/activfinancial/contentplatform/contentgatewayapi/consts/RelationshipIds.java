// Stand-in for the ACTIV ContentPlatform's relationships of a record to the symbol asked for.
package com.activfinancial.contentplatform.contentgatewayapi.consts;

public class RelationshipIds {
    public final char RELATIONSHIP_ID_NONE = 0;
    public final char RELATIONSHIP_ID_COMPOSITE = 1;
    public final char RELATIONSHIP_ID_OPTION = 2;
    public final char RELATIONSHIP_ID_FUTURE = 3;
}
