/*
 * Identifies a subscription either by a single subject or by a service and item pair. The
 * one-argument constructor sets the subjectAddressingMode field, and equals and getKey branch on
 * that field. The subjectAddressingMode() method instead tests whether subject has text, so the
 * three-argument form with a non-blank subject reports true there while the field stays false.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

class ItemIdentifier
{
	public boolean subjectAddressingMode = false;
	public String subject = null;
	public String service = null;
	public String item = null;
	
	public ItemIdentifier(String subject, String service, String item)
	{
		this.subject = subject;
		this.service = service;
		this.item = item;
	}
	public ItemIdentifier(String subject)
	{
		this.subjectAddressingMode = true;
		this.subject = subject;
	}
	public ItemIdentifier(String service, String item)
	{
		this.service = service;
		this.item = item;
	}
	
	
	/**
	 * This overloads rather than overrides Object.equals, so comparisons made through an Object
	 * reference fall back to identity. A null service, item or subject on this side throws
	 * NullPointerException.
	 */
	public boolean equals(ItemIdentifier other)
	{
		if (subjectAddressingMode != other.subjectAddressingMode)
			return false;
		if (subjectAddressingMode)
			return subject.equals(other.subject);
		return service.equals(other.service) && item.equals(other.item);
	}
	
	public String toString()
	{
		return "ItemIdentifier{Subject: '" + subject + "', Service: '" + service + "', Item: '" + item + "'}";
	}
	
	public String getKey()
	{
		// Only the fields of the active mode appear. Subject "X" gives ItemIdentifier{Subject:
		// 'X'}.
		return "ItemIdentifier{" + (subjectAddressingMode?"Subject: '" + subject + "'}":"Service: '" + service + "', Item: '" + item + "'}");
	}
	
	public boolean isValid()
	{
		// True only when exactly one addressing form is present, and whitespace-only strings count
		// as absent. Service "S" and item "I" with a null subject is valid, but adding subject "T"
		// makes it invalid.
		return (isValidService() && isValidItem() && !isValidSubject()) || (!isValidService() && !isValidItem() && isValidSubject());
	}
	
	public boolean subjectAddressingMode()
	{
		return isValidSubject();
	}
	
	public boolean isValidService()
	{
		return service != null && service.trim().length() > 0;
	}
	
	public boolean isValidItem()
	{
		return item != null && item.trim().length() > 0;
	}
	
	public boolean isValidSubject()
	{
		return subject != null && subject.trim().length() > 0;
	}
}
