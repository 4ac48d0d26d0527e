/*
 * Holds one message as plain mutable state: message and security type, exchange id, symbol and an
 * array of fields, with a separate field count. Both type values start at their UNDEF constants,
 * so a fresh packet reads as undefined rather than null.
 */
package com.melnodor.sb.adapter.morningstar.api;

public class MsPacket
{
    public static final int MAX_SYMBOL_LENGTH = 32;
    /** Message Type */
    private TapiDefTypes.TF_MSG_TYPE messageType = TapiDefTypes.TF_MSG_TYPE.TF_MSG_TYPE_UNDEF;
    /** Security Type */
    private TapiDefTypes.TF_SEC_TYPE securityType = TapiDefTypes.TF_SEC_TYPE.TF_SEC_TYPE_UNDEF;
    /** The exchange ID */
    private int exchangeId;
    /** The number of fields */
    private int fieldCount;
    /** The ticker symbol. */
    private String symbol;
    /** The fields */
    private MsField[] fields;
    public TapiDefTypes.TF_MSG_TYPE getMessageType()
    {
        return messageType;
    }
    /**
     * Any value is stored as given, including null, which would replace the UNDEF default.
     */
    public void setMessageType(TapiDefTypes.TF_MSG_TYPE messageType)
    {
        this.messageType = messageType;
    }
    public TapiDefTypes.TF_SEC_TYPE getSecurityType()
    {
        return securityType;
    }
    public void setSecurityType(TapiDefTypes.TF_SEC_TYPE securityType)
    {
        this.securityType = securityType;
    }
    public int getExchangeId()
    {
        return exchangeId;
    }
    public void setExchangeId(int exchangeId)
    {
        this.exchangeId = exchangeId;
    }
    public int getFieldCount()
    {
        return fieldCount;
    }
    /**
     * Kept apart from the fields array; nothing here keeps it equal to fields.length.
     */
    public void setFieldCount(int fieldCount)
    {
        this.fieldCount = fieldCount;
    }
    public String getSymbol()
    {
        return symbol;
    }
    public void setSymbol(String symbol)
    {
        this.symbol = symbol;
    }
    public MsField[] getFields()
    {
        // Returns the stored array itself, so writes into it change this packet.
        return fields;
    }
    public void setFields(MsField[] fields)
    {
        // Keeps the caller's array reference, so later changes to that array show up here.
        this.fields = fields;
    }

}
