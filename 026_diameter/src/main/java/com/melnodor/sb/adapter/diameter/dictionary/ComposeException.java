package com.melnodor.sb.adapter.diameter.dictionary;

public class ComposeException extends Exception {
	
	/**
	 * Default serial version used for serialization<p>
	 * 默认的序列化id
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null when only a message is given, so getAVP() can return null.
	 */
	private AVP avp = null;

	/** Create a new ComposeException with a standard String message. 
	 * <p>使用标准String消息创建一个新的ComposeException
	 * @param msg exception message 异常信息 */
	public ComposeException(String msg) {
        super(msg);
    }

    /**
     * Builds a ComposeException from an existing exception.
     * @param msg Exception message
     * @param ex Exception to be wrapped
     * @param avp Diameter AVP where the exception comes from
     */
    public ComposeException(String msg, Throwable ex, AVP avp) {
        super(msg, ex);
        this.avp = avp;
    }

    /** 
     * Create a new ComposeException with the given String message for the
     * supplied AVP.
     * <p>使用给定的字符串信息为提供的avp创建一个新的ComposeException
     * @param msg
     * @param avp 从该Exception发出的avp 
     */
    public ComposeException(String msg, AVP avp) {
        super(msg);
        this.avp = avp;
    }

	/**
	 * @return 获取 avp
	 */
	public AVP getAVP() {
		return avp;
	}
}
