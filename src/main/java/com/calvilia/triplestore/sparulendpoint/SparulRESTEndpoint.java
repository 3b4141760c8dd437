package com.calvilia.triplestore.sparulendpoint;

import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;
import com.calvilia.triplestore.sparulmapper.UnknownSparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;
import com.calvilia.triplestore.sparulparser.ParseException;
import com.calvilia.triplestore.sparulparser.TokenMgrError;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

/**
 * REST-based SPARQL/Update endpoint, used when no message broker delivers the updates.
 * 
 * POST /sparul with the form field "command"; several commands are separated by |||, as in a JMS
 * update message.
 */
@Path("/sparul")
public class SparulRESTEndpoint extends AbstractSparulEndpoint {
	private static Logger _log = Logger.getLogger(SparulRESTEndpoint.class);

	@POST
	@Consumes("application/x-www-form-urlencoded")
	@Produces("text/plain")
	public Response sparulPOST(@FormParam("command") String command) {
		if (command == null) {
			return Response.status(Status.BAD_REQUEST).entity("no command set").build();
		}
		SMWSyncStoreJava.addAsyncOrUpdateTask();
		try {
			for (String comm : command.split("\\|\\|\\|")) {
				executeSPARUL(comm);
			}
			return Response.ok("ok").header("Access-Control-Allow-Origin", "*").build();
		} catch (ParseException | TokenMgrError | UnknownSparulCommand | WrongSparulCommand e) {
			_log.error(e);
			return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		} catch (TripleStoreException e) {
			_log.error(e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		} finally {
			SMWSyncStoreJava.removeAsyncOrUpdateTask();
		}
	}
}
