// Stand-in for the ACTIV ContentPlatform's universal field definition: id, name, code identifier, type, size.
package com.activfinancial.contentplatform.contentgatewayapi.common;

public class UniversalFieldHelper {
    public int fieldId;
    public String name;
    public String codeIdentifier;
    public String description;
    public short type;
    public int maxLength;

    public UniversalFieldHelper(int fieldId, String name, String codeIdentifier, String description, short type, int maxLength) {
        this.fieldId = fieldId;
        this.name = name;
        this.codeIdentifier = codeIdentifier;
        this.description = description;
        this.type = type;
        this.maxLength = maxLength;
    }
}
