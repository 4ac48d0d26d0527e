/*
 * Holds the attributes of one cookie as a value object: the constructor sets all nine fields once,
 * and after that the getters only read them back, since no method changes them.
 */
package com.melnodor.sb.adapter.webserver.common;

public class AdapterCookie {
	private String name;
	private String value;
	/**
	 * These four attributes are boxed, so each may be null when left unset; unboxing a null one,
	 * such as assigning getMaxAge() to an int, throws NullPointerException.
	 */
	private Integer maxAge;
	private String comment;
	private String domain;
	private Boolean httpOnly;
	private String path;
	private Boolean secure;
	private Integer version;
	/**
	 * Arguments are stored as given, without checks, so any of them may be null.
	 */
	public AdapterCookie(String name, String value, Integer maxAge,
			String comment, String domain, Boolean httpOnly, String path,
			Boolean secure, Integer version) {
		super();
		this.name = name;
		this.value = value;
		this.maxAge = maxAge;
		this.comment = comment;
		this.domain = domain;
		this.httpOnly = httpOnly;
		this.path = path;
		this.secure = secure;
		this.version = version;
	}
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public Integer getMaxAge() {
		return maxAge;
	}
	public String getComment() {
		return comment;
	}
	public String getDomain() {
		return domain;
	}
	public Boolean getHttpOnly() {
		return httpOnly;
	}
	public String getPath() {
		return path;
	}
	public Boolean getSecure() {
		return secure;
	}
	public Integer getVersion() {
		return version;
	}
}
