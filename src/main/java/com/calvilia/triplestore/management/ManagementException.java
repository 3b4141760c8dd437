package com.calvilia.triplestore.management;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Signals a failed management request. Unchecked, its response carries the message.
 */
public class ManagementException extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	public ManagementException(String message) {
		super(message, Response.status(Response.Status.BAD_REQUEST).entity(message).type(MediaType.TEXT_PLAIN).build());
	}
}
