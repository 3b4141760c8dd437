/*
 * Walks a fixed source tree recursively and, for each .java file, prints its path and every line
 * above the first package line, then a separator. readBodyOfFile also builds the text from the
 * package line onward, using CRLF line endings.
 */
package com.calvilia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class GlobalFileHeaderTest {
	

    private static final boolean MONITOR = true;
    private static final boolean TEST_ONLY = true;
    private static final String ROOT_DIR = "d:/_temp/src";
    static String okHeader = 
    		"/*****************************************************************************\n"+
			" * Copyright (c) 2012 Example Holding Ltd.\n"+
			" *\n"+
			" * All rights reserved.\n"+
			" *\n"+
			" *****************************************************************************/";

	public static void main(String[] args) throws Exception {

		replace( new File(ROOT_DIR) );
		
	}

	private static void replace(File f) throws Exception {
		if ( f.isDirectory() ) {
			File[] files = f.listFiles();
			// Recursion is depth-first, so each subdirectory is finished before its siblings.
			for (File file : files) {
				replace(file);
			}
		} else if ( f.getName().endsWith(".java") ) {
			String javaFileName = f.getAbsolutePath();
			
            readBodyOfFile(javaFileName);

		}
		
	}
	
    
    private static String readBodyOfFile(String javaFileName) throws Exception{
		
		System.out.println(javaFileName);
		BufferedReader reader = new BufferedReader(new FileReader(javaFileName));
		String line = null;
		
		StringBuilder result = new StringBuilder(500);

		// skip header
		while ((line = reader.readLine()) != null && !line.startsWith("package") ) {
			System.out.println("\t"+line);
		}
		if (line == null) {
			reader.close();
			return result.toString();
		}
		System.out.println("\t"+line);
		System.out.println("\t----------------------------------------------");

		// start at package line
		result.append(line).append("\r\n");
		// copy body of class
		while ((line = reader.readLine()) != null) {
			// Every copied line ends with CRLF, whatever line endings the file had.
			result.append(line).append("\r\n");
		}
		
		reader.close();
		
		return result.toString();
	}

}
