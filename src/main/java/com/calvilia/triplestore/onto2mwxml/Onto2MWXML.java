/*
 * Runs the command-line conversion: configures logging, prints the version, parses arguments into
 * a map keyed by Onto2MWXMLParameters, then lets an OntologyProcessor read the input and write the
 * XML output and any external artifacts file. The same map goes to both steps. The process ends
 * with exit code 0 for help or success and 1 for missing input or any caught error.
 */
package com.calvilia.triplestore.onto2mwxml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.PropertyConfigurator;

/**
 * Main class to start the transformation.
 * 
 *
 */
@Version(major = 1, minor = 0, year = 2011, patchlevel = 0) 
public class Onto2MWXML {

	
	/**
	 * Entry point of executable.
	 */
	public static void main(String[] args) {

		String logFile = Util.getModifiableFileLocation("onto2mwxml.log");
		// The log file path is set as a system property before log4j is configured, so the
		// configuration file can refer to it.
		System.setProperty("log.file", logFile);
		String logConfFile = Util.getModifiableFileLocation("log4j.properties");
		PropertyConfigurator.configure(logConfFile);
		
		Class<Onto2MWXML> clazz = Onto2MWXML.class;
		// The version numbers come from this class's own Version annotation; the build number is
		// the jar manifest's implementation version and prints as null when there is none.
		int majorVersion = clazz.getAnnotation(Version.class).major();
		int minorVersion = clazz.getAnnotation(Version.class).minor();
		int patchlevel = clazz.getAnnotation(Version.class).patchlevel();
		
		Onto2MWXML onto2mwxml = new Onto2MWXML();
		System.out.println("Onto2MWXML version "+ 
				majorVersion + "."+minorVersion + " Patchlevel "+ patchlevel + " [B" + clazz.getPackage().getImplementationVersion() + "]");
		
		Map <Onto2MWXMLParameters, String> params = new HashMap<Onto2MWXMLParameters, String>();
		
		for (int i = 0; i < args.length; i++) {
			
			String arg = args[i];
			
			// Only an exact, case-sensitive option match counts. An unmatched first argument is
			// the input file, so 'onto.owl -o out.xml' sets both input and output; unmatched later
			// arguments are ignored.
			Onto2MWXMLParameters p = Onto2MWXMLParameters.fromOption(arg);
			if (p == null) {
				if (i == 0) {
					params.put(Onto2MWXMLParameters.ONTO2MWXML_OPTION_INPUTFILE, args[i]);
				} else {
					System.err.println("Ignore unknown option: "+arg);
				}
			} else {
				// A value-taking option consumes the next argument whatever it is, so '-o --help'
				// sets the output to '--help'; flags store the string true. A repeated option
				// overwrites the earlier value.
				if (p.hasValue()) {
					if (args.length > i + 1) {
						params.put(p, args[i+1]);
						i++;
					} else {
						System.err.println("option requires value: "+arg);
					}
				} else {
					params.put(p, "true");
				}
			}
		}
				
		if (params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_HELP)) {
			
			onto2mwxml.showHelp();
			System.exit(0);
		}
		
		if (!params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_INPUTFILE)) {
			System.err.println("\nMissing input file. Use -i [file]");
			System.exit(1);
		}
		
		String filePath = params.get(Onto2MWXMLParameters.ONTO2MWXML_OPTION_INPUTFILE);
		
		// start processing
		try {
			File inputFile = new File(filePath);
			OntologyProcessor p = new OntologyProcessor();
			
			p.readOntology(inputFile, Util.guessFileType(inputFile), null, params);
			
			String outFilePath;
			if (!params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_OUTPUTFILE)) {
				// The default output path appends .xml to the input path as given, e.g.
				// data/onto.owl becomes data/onto.owl.xml.
				outFilePath = inputFile + ".xml";
			} else {
				outFilePath = params.get(Onto2MWXMLParameters.ONTO2MWXML_OPTION_OUTPUTFILE);
			}
			
			String lang = "en";
			if (params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_LANG)) {
				lang = params.get(Onto2MWXMLParameters.ONTO2MWXML_OPTION_LANG);
			}
					
			File outFile = new File(outFilePath);
			// The stream is closed here before the success message, since transformOntology closes
			// only its XML writer.
			try (FileOutputStream fos = new FileOutputStream(outFile)) {
				p.transformOntology(fos, lang, params);
			}
			System.out.println("Output file: "+outFilePath);
			
			File extArtFile = new File(inputFile + ".external");
			// The file name is printed only when the transformer reports that it wrote artifacts.
			if (p.writeExternalArtifacts(extArtFile)) {
				System.out.println("External artifacts file: "+inputFile + ".external");
			}
			// Exiting here keeps a successful run from reaching exit code 1 at the end.
			System.exit(0);
			
			
		} catch (FileNotFoundException e) {
			// filePath is the path as typed, not the absolute path readOntology stored in params.
			System.err.println("File not found: "+filePath);
		}
		catch(XMLStreamException xse) {
			System.err.println(xse.getMessage());
		} catch(FactoryConfigurationError fce) {
			System.err.println(fce.getMessage());
		} catch (RuntimeException re) {
			System.err.println(re.getMessage());
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());		
		} catch (ClassNotFoundException cnfe) {
			System.err.println(cnfe.getMessage());
		} catch (InstantiationException ie) {
			System.err.println(ie.getMessage());
		} catch (IllegalAccessException iae) {
			System.err.println(iae.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			System.err.println(nsae.getMessage());
		}
		System.exit(1);
	}
	
	private void showHelp() {
		System.out.println();
		System.out.println("\nUsage: onto2mwxml [ -i ] inputfile [ -o outputfile ] [ --reasoner <reasoner> ] ");
		System.out.println("\t\t  [ --bundleid <bundle-ID> ] [ --nobundlepage ] [--readableannotations]");
		System.out.println();
		System.out.println("Available reasoners:");
		// Prints the enum names, which are the exact values --reasoner accepts.
		for (Onto2MWXMLReasoners r : Onto2MWXMLReasoners.values()) {
			System.out.println("\t"+r.name());
		}
	}
}
