package com.melnodor.sb;

/**
 * Contains the text error codes for all public SBClient API exceptions.
 */
public interface ExceptionCodes
{
    /** New message code */   
    String SB_NEW_MESSAGE_CODE = "SB-NEW-0000";

    /** Bad HA method */
    public static final String SB_HA_BAD_METHOD = "SB-HA-0001";

    /** Container not started */
    public static final String SB_CONT_NOT_STARTED = "SB-CT-0000";
}
