/*
 * Holds the string keys under which startup options are looked up in the option map built by
 * TripleStoreConnector.main. The PARAM_ keys are names given on the command line as key=value or
 * as a bare key; all of them except PARAM_CONSOLEENCODING are in the set of allowed options there.
 * Keys from config/tsc.properties enter the same map without any check, so any key here may also
 * be set in that file.
 */
package com.calvilia.triplestore;

public class TripleStoreParameters {

	public static final String PARAM_DRIVER = "driver";

	public static final String PARAM_USER = "user";

	public static final String PARAM_PASSWORD = "password";

	public static final String PARAM_HOST = "host";

	public static final String PARAM_WSHOST = "wshost";

	public static final String PARAM_CLIENT_ID = "clientID";
	
	public static final String PARAM_MESSAGEBROKER = "msgbroker";

	public static final String PARAM_REASONER = "reasoner";

	public static final String PARAM_WSPORT = "wsport";

	public static final String PARAM_CONSOLE = "console";

	/**
	 * Not in the allowed command-line set, so on the command line it is warned about and ignored;
	 * only a config-file entry puts it into the option map.
	 */
	public static final String PARAM_CONSOLEENCODING = "consoleencoding";

	public static final String PARAM_REMOTECONSOLE = "remoteconsole";

	public static final String PARAM_STOP = "stop";

	public static final String PARAM_NOWIKI = "nowiki";

	public static final String PARAM_RUNSPARUL = "run";

	public static final String PARAM_LOADCOMMAND = "loadcommand";

	public static final String PARAM_NOLODREWRITERS = "nolodrewriters";
	
	public static final String PARAM_NOWIKISYNC = "nosync";
	

	/**
	 * None of the keys from here down is in the allowed command-line set, so they reach the option
	 * map only through config/tsc.properties.
	 */
	public static final String TSC_OPTION_WIKI_URL = "TSC.WikiURL";

	public static final String TSC_OPTION_WIKI_USER = "TSC.WikiUser";

	/**
	 * Values under this key and under TSC.WikiDBCredentials are logged as **** when the options
	 * are printed at startup.
	 */
	public static final String TSC_OPTION_WIKI_PASSWORD = "TSC.WikiPassword";

	public static final String TSC_OPTION_CHARSET_ENC = "TSC.Charset_Enc";

	public static final String TSC_OPTION_SPARQL_CHARSET_ENC = "TSC.SPARQL_Charset_Enc";

	public static final String TSC_OPTION_QUERYLIMIT = "TSC.SPARQL_Querylimit";

	public static final String TSC_OPTION_DEFAULTGRAPH = "TSC.Defaultgraph";
	
	public static final String TSC_OPTION_RDFDUMPPATH = "TSC.RDFDumpPath";
	
	public static final String TSC_OPTION_RDFDUMPFORMAT = "TSC.RDFDumpFormat";
	
	public static final String TSC_OPTION_RDFDUMPINTERVAL = "TSC.RDFInterval";
	
	public static final String TSC_OPTION_QUERYTIMEOUT = "TSC.Query_Timeout";
	
	public static final String TSC_OPTION_WIKIDBCREDENTIALS = "TSC.WikiDBCredentials";
	
	public static final String TSC_OPTION_WIKIDBHOST = "TSC.WikiDBHost";
	
	public static final String TSC_OPTION_VIRTUOSOSERVER = "TSC.VirtuosoServer";
	
	public static final String TSC_OPTION_VIRTUOSOSERVERUSER = "TSC.VirtuosoServerUser";
	
	public static final String TSC_OPTION_VIRTUOSOSERVERPASS = "TSC.VirtuosoServerPassword";
	
}
