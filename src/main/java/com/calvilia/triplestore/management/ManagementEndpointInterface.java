/*
 * Declares the management operations; sendCommand and getGlobalStatus map to GET resources under
 * /management, while export and isExportReady carry no HTTP mapping here.
 */
package com.calvilia.triplestore.management;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path("/management")
public interface ManagementEndpointInterface {
	
	@GET
	@Path("/sendCommandRemote")
	public String sendCommand(@QueryParam("command") String command) throws ManagementException;
	
	@GET
	@Path("/getGlobalStatusRemote")
	public String getGlobalStatus() throws ManagementException;
	
	public String export(String format) throws ManagementException;

	public boolean isExportReady(List<String> files) throws ManagementException;
}
