/*
 * Hands the stored user and password only to proxy authentication requests and returns null for
 * every other requestor type.
 */
package com.calvilia.triplestore.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers proxy authentication requests with the given credentials.
 */
public class ProxyAuthenticator extends Authenticator {

	private String _user;
	private String _password;

	public ProxyAuthenticator(String user, String password) {
		this._user = user;
		this._password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY)
			return null;
		// A null password throws NullPointerException here.
		return new PasswordAuthentication(_user, _password.toCharArray());
	}
}
