package com.ibm.jakarta.connector2.cics;

import jakarta.resource.spi.ConnectionRequestInfo;

/**
 * The user name and password of a connection request, which the managed connection signs on with
 * when the server supplies no credential of its own.
 */
public abstract class CICSConnectionRequestInfo implements ConnectionRequestInfo {

	private String userName;
	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Subclasses count every request of their own type as equal, so the hash is the type's. */
	@Override
	public int hashCode() {
		return getClass().getName().hashCode();
	}

	@Override
	public String toString() {
		return "[" + getClass().getSimpleName() + " UserName=" + userName + "]";
	}
}
