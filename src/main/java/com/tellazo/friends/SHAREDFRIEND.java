/*
 * Two string fields with plain setters. Both are null until set, and XmlData sets them to empty
 * strings when the attributes are missing.
 */
package com.tellazo.friends;

/**
 * One user a device is shared to (SHAREDIPCTORES USER: USERNAME and BIND).
 */
public class SHAREDFRIEND {

	private String strName;
	private String strPhone;

	public String getName() {
		return strName;
	}

	public void setName(String name) {
		strName = name;
	}

	public String getPhone() {
		return strPhone;
	}

	public void setPhone(String phone) {
		strPhone = phone;
	}
}
