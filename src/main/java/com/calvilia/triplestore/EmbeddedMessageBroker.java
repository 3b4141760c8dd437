/*
 * Runs a standalone ActiveMQ broker from the command line until the user types quit. main turns
 * key=value arguments into a map, of which only host is read, and starts a broker with STOMP and
 * TCP connectors plus a JMX management context on fixed ports. It then blocks reading standard
 * input and stops the broker on quit or at end of input.
 */
package com.calvilia.triplestore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class EmbeddedMessageBroker {
	public static void	main(String[] args) {
		PropertyConfigurator.configure("log4j.properties");
		final Logger log = Logger.getLogger(EmbeddedMessageBroker.class);
        Map<String, String> params = new HashMap<String, String>(); // list of command line parameters
        for (String arg : args) {
        	// An argument without '=' is stored as key→"true"; one with two or more '=' splits
        	// into three or more parts and is skipped.
        	String[] keyValue = arg.split("=");
        	if (keyValue.length == 2)
        		params.put(keyValue[0], keyValue[1]);
        	else if (keyValue.length == 1)
        		params.put(keyValue[0], "true");
        }
        String host = params.containsKey("host") ? params.get("host") : "localhost";
		try{
			 	final BrokerService broker = new BrokerService( );
			 	// With the JVM shutdown hook off, the broker is stopped only by the explicit
			 	// stop() after the input loop.
			 	broker.setUseShutdownHook(false);
			 	broker.setUseLoggingForShutdownErrors(true);
		        ManagementContext mcontext = new ManagementContext();
		        mcontext.setConnectorPort(11099);
		        mcontext.setRmiServerPort(11098);
		        broker.setManagementContext(mcontext);
		        broker.setUseJmx(true);
			 	broker.addConnector("stomp://" + host + ":61613");
			 	broker.addConnector("tcp://" + host + ":61616");
			 	log.info("Starting Broker...");
			 	broker.start();
			 	log.info("Broker started.");
				// wait for user to indicate quit
				while(true)
				{
					String input;
					byte buffer[] = new byte[1024];
					System.out.print("command:>");
					int bytesRead = 0;
					// A failed read leaves bytesRead at 0, which gives an empty string and another
					// prompt; end of input returns -1 and ends the loop.
					try { bytesRead = System.in.read(buffer, 0, 1024); }
					catch (IOException eio) {}
					if (bytesRead < 0) break;
					input = new String(buffer, 0, bytesRead);
					// Matching uses the trimmed, lower-cased input, so "QUIT\n" also stops the
					// broker.
					if (input.trim().toLowerCase().equals("quit")) break;
				}
			 	log.info("Stopping Broker...");
			 	broker.stop( );
			 	log.info("Broker stopped.");
		      } catch(Exception e ) {
		    	  log.error(e);
		      }
	}
}
