/*
 * Declares a JAX-RS contract that sends the form fields action, rs and rsargs by POST to
 * /index.php.
 */
package com.calvilia.triplestore.util;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Enable the communication with Mediawiki
 */

@Path("/index.php")
public interface WikiAjaxInterface {
	
	@POST		
	Response callWiki(@FormParam("action") String action, @FormParam("rs") String rs,
				@FormParam("rsargs") String rsArgs);
	
}
