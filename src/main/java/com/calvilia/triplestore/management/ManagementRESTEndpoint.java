/*
 * Exposes the management operations over HTTP under /management. Most operations are reachable by
 * GET with query parameters and by POST with form parameters, and one variant simply forwards to
 * the other. It inherits the driver, console and auth settings from AbstractManagementEndpoint,
 * and only sendCommand checks HTTP Basic credentials against the user table from
 * config/authentication. The status endpoints turn ManagementException into a 400 response, while
 * the other methods let it propagate.
 */
package com.calvilia.triplestore.management;

import com.calvilia.triplestore.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

import java.util.Base64;

@Path("/management")
public class ManagementRESTEndpoint extends AbstractManagementEndpoint implements ManagementEndpointInterface {

	private Logger _log = Logger.getLogger(ManagementRESTEndpoint.class);

	@GET
	@Path("/getAllTriples")
	@Produces("text/plain")
	public InputStream getAllTriplesGET(@QueryParam("graph") String graph) throws Exception {

		InputStream s = new TripleInputStream(_driver, graph);
		return s;
	}

	@POST
	@Path("/getAllTriples")
	@Produces("text/plain")
	public InputStream getAllTriplesPOST(@FormParam("graph") String graph) throws Exception {

		return getAllTriplesGET(graph);
	}

	@GET
	@Path("/listGraphs")
	@Produces("text/plain")
	public String listGraphsGET(@QueryParam("graph") String graph) throws Exception {
		return Util.join(_driver.getGraphs(), 0, "\n");
	}

	@POST
	@Path("/listGraphs")
	@Produces("text/plain")
	public String listGraphsPOST(@FormParam("graph") String graph) throws Exception {
		return listGraphsGET(graph);
	}

	@Override
	@GET
	@Path("/getGlobalStatusRemote")
	public String getGlobalStatus() throws ManagementException {
		String status = super.getGlobalStatus();
		return status;
	}

	/**
	 * Injected per request by the JAX-RS runtime so that the single-argument sendCommand can read
	 * the caller's headers.
	 */
	@Context
	private HttpHeaders _headers;

	// The one resource method of GET /sendCommandRemote (annotated in ManagementEndpointInterface); it checks the caller.
	@Override
	public String sendCommand(String command) throws ManagementException {
		return sendCommand(command, _headers);
	}

	/**
	 * Checks Basic credentials when auth is required, then runs the command. The text after "Basic
	 * " is Base64-decoded and split at the first colon, so user:pw gives user and pw, and a
	 * password may itself contain colons. A listed user whose stored password is empty is accepted
	 * either with no colon or with an empty password after one; otherwise the sent password must
	 * equal the stored one.
	 */
	public String sendCommand(String command, HttpHeaders hh) throws ManagementException {

		MultivaluedMap<String, String> header = hh.getRequestHeaders();
		String authorization = header.getFirst("Authorization");

		if (_requireAuth) {
			if (authorization == null || !authorization.startsWith("Basic ")) {
				throw new ManagementException("Failed authorization.");
			}
			try {
				String authString = authorization.substring("Basic ".length());
				Base64.Decoder decoder = Base64.getDecoder();
				String[] credentials = new String(decoder.decode(authString)).split(":", 2);
				// An unknown user name gives null and fails.
				String password = _authFile.getProperty(credentials[0]);
				if (password == null)
					throw new ManagementException("Failed authorization.");
				if (password.isEmpty() && credentials.length == 1)
					; // user accepted
				else if (credentials.length == 2 && password.equals(credentials[1]))
					; // correct password
				else {
					throw new ManagementException("Failed authorization.");
				}
			} catch (IllegalArgumentException e) {
				// Malformed Base64 makes the decoder throw IllegalArgumentException, which is
				// reported to the caller as a failed authorization.
				_log.error(e);
				throw new ManagementException("Failed authorization.");
			}
		}
					
		return super.sendCommand(command);
	}

	@POST
	@Path("/getTripleStoreStatus")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/xml")
	public Response getTripleStoreStatusPOST(@FormParam("graph") String graph) {
		try {
			String status = super.getTripleStoreStatus(graph);
			return Response.ok(status).build();
		} catch (ManagementException e) {
			_log.error(e);
			// Any ManagementException becomes a 400 response with its message as the body.
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	@GET
	@Path("/getTripleStoreStatus")
	@Produces("application/xml")
	public Response getTripleStoreStatusGET(@QueryParam("graph") String graph) {
		return getTripleStoreStatusPOST(graph);
	}

	@POST
	@Path("/getGlobalStatus")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/xml")
	public Response getGlobalStatusPOST() {

		try {
			String status = super.getGlobalStatus();
			return Response.ok(status).build();

		} catch (ManagementException e) {
			_log.error(e);
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	@GET
	@Path("/getGlobalStatus")
	@Produces("application/xml")
	public Response getGlobalStatusGET() {
		return getGlobalStatusPOST();
	}

	@GET
	@Path("/exportData")
	@Produces("application/text")
	public String exportDataGET(@QueryParam("format") String format) throws ManagementException {
		// Returns the comma-joined file names at once; the files appear in the export folder
		// later.
		return super.export(format);
	}

	@POST
	@Path("/exportData")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/text")
	public String exportData(@FormParam("format") String format) throws ManagementException {
		return exportDataGET(format);
	}

	@GET
	@Path("/isExportReady")
	@Produces("application/text")
	public String isExportReadyGET(@QueryParam("file[]") List<String> files) throws ManagementException {
		return super.isExportReady(files) ? "true" : "false";
	}

	@POST
	@Path("/isExportReady")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/text")
	public String isExportReadyPOST(@FormParam("file[]") List<String> filePaths) throws ManagementException {
		return isExportReadyGET(filePaths);
	}
}
