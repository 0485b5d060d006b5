package com.ibm.jakarta.connector2.cics;

import jakarta.resource.cci.ConnectionSpec;

/**
 * The user name and password an application asks a connection for.
 */
public abstract class CICSConnectionSpec implements ConnectionSpec {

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
}
