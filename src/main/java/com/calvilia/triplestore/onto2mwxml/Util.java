package com.calvilia.triplestore.onto2mwxml;

import com.hp.hpl.jena.graph.Node;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	private static final Pattern _literalPattern;
	static {
		_literalPattern = Pattern
				.compile("(^\"[[^\\\"]|\\\"]+\"(([\\^]{2}([\\w_]+:[\\w_]+|<[^>]+>))|(@[a-zA-Z]+(-[a-zA-Z0-9]+)*))?$)" +
						"|(^[+-]?[0-9]+$)" +
						"|(^[+-]?[0-9]*\\.[0-9]+([eE][+-]?[0-9]+)?$)" +
						"|(^true$)" +
						"|(^false$)");
	}

	public boolean isLiteral(String literal) {
		return _literalPattern.matcher(literal).find();
	}

	public static String createIRI(String baseURI, String ns_suffix,
			String localname) {
		// No separator is added, so the parts must already contain any '/' or '#'.
		return "<" + baseURI + ns_suffix + localname + ">";
	}

	public static <T> String join(T[] items) {
		String result = "";
		for (T o : items)
			result = result + o.toString();
		return result;
	}

	public static <T> String join(T[] items, int from, char joinChar) {
		String result = "";
		// The separator goes between items but not after the last one. A from at or beyond the end
		// gives "".
		for (int i = from; i < items.length; i++)
			result = result
					+ ((i == items.length - 1) ? items[i].toString()
							: (items[i].toString() + joinChar));
		return result;
	}

	public static <T> String join(T[] items, int from, String joinSeq) {
		String result = "";
		for (int i = from; i < items.length; i++)
			result = result
					+ ((i == items.length - 1) ? items[i].toString()
							: (items[i].toString() + joinSeq));
		return result;
	}

	public static <T> String join(T[] items, int from,
			String prefix_joinSeq, String suffix_joinSeq) {
		String result = "";
		for (int i = from; i < items.length; i++)
			result = result + prefix_joinSeq + items[i].toString() + suffix_joinSeq;
		return result;
	}

	public static String join(List<?> items, int from, String joinSequence) {
		String result = "";
		int n = items.size();
		for (int i = from; i < n; i++)
			result = result
					+ ((i == n - 1) ? items.get(i).toString() : (items.get(i).toString() + joinSequence));
		return result;
	}

	public static String join(AbstractCollection<?> items, int from,
			String joinSequence) {
		String result = "";
		Iterator<?> it = items.iterator();
		int n = items.size();
		// skip the first 'from' elements
		for (int i = 0; i < from && it.hasNext(); i++)
			it.next();
		for (int i = from; i < n; i++)
			result = result
					+ ((i == n - 1) ? it.next().toString() : (it.next().toString() + joinSequence));
		return result;
	}

	public static String join(Map<?, ?> items, String joinSequence) {
		String result = "";
		int n = items.size();
		int i = 0;
		// Pairs follow the map's keySet iteration order.
		for (Object o : items.keySet()) {
			result = result
					+ (i == n - 1 ? o.toString() + "=" + items.get(o)
							: (o.toString() + "=" + items.get(o) + joinSequence));
			i++;
		}
		return result;
	}

	private static final Pattern ESCAPE = Pattern.compile("\\\\([\"nr\\\\])");

	public static String unquote(String literal) {
		if(literal==null) return null;
		// Only a string with quotes at both ends is unescaped. Anything else, such as a number,
		// comes back unchanged.
		// The escapes are undone in one pass, so an escaped backslash before n or r stays one.
		if (literal.startsWith("\"") && literal.endsWith("\""))
			return ESCAPE.matcher(literal.substring(1, literal.length() - 1))
					.replaceAll(m -> Matcher.quoteReplacement(m.group(1).equals("n") ? "\n" : m.group(1).equals("r") ? "\r" : m.group(1)));
		else
			return literal;
	}

	public static String quote(String literal) {
		// A string that already has quotes at both ends is returned without any escaping.
		if (literal.startsWith("\"") && literal.endsWith("\""))
			return literal; // already quoted
		return "\""
				+ literal
						.replace("\\", "\\\\")
						.replace("\"", "\\\"")
						.replace("\n", "\\n")
						.replace("\r", "\\r")
				+ "\"";
	}

	public static String encodeAsAlphanumeric(String s) {
		// Spaces turn into plain underscores, so decodeAsAlphanumeric gives back underscores, not
		// spaces.
		s = s.replace(' ', '_');
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (c == '_')) {
				result.append(c);
			} else {
				int code = (int) c;
				// Each character outside A-Z, a-z, 0-9 and underscore becomes "_0x" plus its
				// lowercase hex code plus "_". For example "a b-c" becomes "a_b_0x2d_c". The space
				// is already an underscore by this point, so it never gets a hex code.
				result.append("_0x" + Integer.toHexString(code) + "_");
			}
		}
		return result.toString();
	}

	public static String decodeAsAlphanumeric(String s) {
		// Only codes of 2 to 4 hex digits between "_0x" and "_" are decoded.
		Pattern p = Pattern.compile("_0x[\\dA-Fa-f]{2,4}_");
		Matcher m = p.matcher(s);
		while (m.find()) {
			String match = m.group();
			int i = Integer.parseInt(match.substring(3, match.length()-1), 16);
			Character c = (char) i;
			// Every occurrence of the matched code is replaced at once, so a repeated character is
			// decoded in one step.
			s = s.replace(match, c.toString());
		}

		return s;
	}

	public static Node encodeAsAlphanumericVariable(Node variable) {
		String variableName = variable.getName();
		return Node.createVariable(encodeAsAlphanumeric(variableName));
	}

	public static Node decodeAsAlphanumericVariable(Node variable) {
		String variableName = decodeAsAlphanumeric(variable.getName());
		return Node.createVariable(variableName);
	}

	private static Pattern UNICODE = Pattern.compile("\\\\u[0-9,a-f,A-F]{2,4}");
	
	public static String decodeUnicode(String s) {
		Matcher m = UNICODE.matcher(s);
		while (m.find()) {
			String match = m.group();
			char[] c = Character.toChars(Integer.parseInt(match.substring(2), 16));
			
			s = s.replaceAll("\\"+match, Matcher.quoteReplacement(new String(c)));
		}
		
		return s;
	}
	
	/**
	 * Find a modifiable location of a filePath
	 * 
	 * Only relevant on Windows OS; on other systems filePath is returned unchanged.
	 * Using filePath as location. If a file with filePath doesn't exist, then %APPDATA%/DIQA/TSC/Onto2MWXML/filePath is used.
	 * The directory %APPDATA%/DIQA/TSC/Onto2MWXML is created, if it isn't.
	 * 
	 * @param filePath relative to  this file the locaiton of file.
	 * @return filePath or modifiable filePath
	 */
	public static String getModifiableFileLocation(String filePath){
		// Only Windows changes the location; other systems get filePath back as given.
		if (!System.getProperty("os.name").contains("Windows")){
			return filePath;
		}
		String absoluteFilePath = filePath;
		File file = new File(filePath);
		// A path that already exists is used as is. If APPDATA is unset or empty, the input is
		// returned.
		if(!file.exists()){
			String appDataDir = System.getenv("APPDATA");
			if(appDataDir == null || appDataDir.isEmpty()){
				return absoluteFilePath;
			}
			if (!new File(appDataDir+"/DIQA/TSC/Onto2MWXML").exists()){
				new File(appDataDir+"/DIQA/TSC/Onto2MWXML").mkdirs();
			}
			absoluteFilePath  = appDataDir+"/DIQA/TSC/Onto2MWXML/"+ filePath;
		}
		
		return absoluteFilePath;
	}
	
	/**
	 * Receives a query result and sorts it lexically
	 * Rows starting with a variable are put first.
	 * 
	 * @param result result from query
	 */
	public static void sortQueryResult(Node[][] result){
		
		
		
		Arrays.sort(result, new Comparator<Node[]>() {
			
			@Override
			public int compare(Node[] o1, Node[] o2) {
				
				// A row whose first node is a variable sorts before the other row. Other rows are
				// compared column by column by their string form.
				if (o1[0].isVariable() || o2[0].isVariable()){
					return Boolean.compare(o2[0].isVariable(), o1[0].isVariable());
				}else{
					for(int i = 0; i< o1.length; i++){
						if(o1[i].toString().compareTo(o2[i].toString()) != 0){
							return o1[i].toString().compareTo(o2[i].toString());
						}
					}
					
					return 0;
				}
					
			}
		});
				
		
		
	}
	
	/**
	 * Takes a query result (array of rows, array of columns) and prints it
	 * to System.out as a console like table.
	 *  
	 * 		foo		| bar   				| foobar
	 * 	------------+-----------------------+-----
	 * 		123		|  234					| 456
	 * 		456		|  sdfdsafds dasf	
	 * 	etc.
	 * 
	 * @param result 2d query result (with headings foo, bar, ...)
	 */
	public static void printQueryResult(String[][] result) {
		printQueryResult(result, System.out);
	}
	
	/**
	 * <p>Takes a query result (array of rows, array of columns) and prints it
	 * as a console like table.
	 * </p>
	 * The output goes to the given stream, e.g. System.out or a
	 * string stream.
	 * 
	 * 		foo		| bar   				| foobar
	 * 	------------+-----------------------+-----
	 * 		123		|  234					| 456
	 * 		456		|  sdfdsafds dasf	
	 * 	etc.
	 * 
	 * @param result 2d query result (with headings foo, bar, ...)
	 */
	@SuppressWarnings("unused")
	public static void printQueryResult(String[][] result, PrintStream out) {
		if (result == null || result.length == 0)
			return;
		boolean first = true;
		// The column count comes from the first row, so every row needs at least that many
		// entries.
		int[] width = new int[result[0].length];
		for (int i = 0; i < width.length; i++)
			width[i] = 5;
		for (String[] row : result) {
			for (int i = 0; i < width.length; i++) {
				// A null cell counts as 4 characters because enlarge prints it as "NULL". Widths
				// start at 5, so a column is never narrower than that.
				int currentLength = row[i]!=null?row[i].length():4;// null is printed as "NULL"
				if (width[i] < currentLength)
					width[i] = currentLength;
			}
		}

		for (String[] row : result) {
			for (int i = 0; i < width.length; i++)
				out.print(enlarge(row[i], " ", width[i]) + "| ");
			// The first row is treated as the heading and gets a dashed separator line below it.
			if (first) {
				out.println();
				for (int i = 0; i < width.length; i++)
					out.print(enlarge("", "-", width[i]) + "+-");
				first = false;
			}
			out.println();
		}
	}

	/**
	 * return in with length and ws-filling (white-space-filling) in front
	 * @param in
	 * @param ws
	 * @param length
	 * @return ws-filled in
	 */
	public static String enlarge(String in, String ws, int length) {
		if(in == null)
			in = "NULL";
		// Pads on the right up to length+1 characters, then puts one more fill string in front.
		// For example ("ab", " ", 3) gives " ab  ", which is 5 characters.
		while (in.length() < length + 1)
			in = in + ws;
		return ws + in;
	}
	
	/**
	 * Compares two integer arrays for equality (preserves order)
	 * @param a first array
	 * @param b second array
	 * @return true means arrays are equal
	 */
	public static boolean arrayEqual(int[] a, int[] b){
		if (a == b) { 
	        return true; 
	    }
	    // After the identity check, exactly one null array means unequal.
	    if (a == null && b != null || a != null && b == null) { 
	        return false; 
	    }
	    if (a.length != b.length) { 
	        return false; 
	    }

	    for (int i = 0; i < a.length; i++) { 
	        if (a[i] != b[i])
	        	return false; 
	    }
	    return true;
	}

	/**
	 * Return file extension, i.e. everything after the last
	 * dot in the filename. If no dot is found, "rdf" is used as default.
	 * @param file file
	 * @return file ending (see above)
	 */
	public static String guessFileType(File file) {
		String fileName = file.getName();
		String[] partsOfName = fileName.split("\\.");
		// split drops trailing empty parts, so "name." and "name" both give "rdf", while ".conf"
		// gives "conf".
		if (partsOfName.length == 1) {
			return "rdf";
		} else {
			String extension = partsOfName[partsOfName.length - 1];
			return extension.toLowerCase();
		}
	}
	
	/**
	 * Returns the input strings with first letter converted to uppercase
	 * @param text input strings
	 * @return (see above)
	 */
	public static String ucfirst(String text) {
		if (text == null || text.length() == 0)
			return text;
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}
	
	/**
	 * Returns the guessed local name for a given URI, i.e. the 
	 * string afterwards the last occurrence of "/" or "#" (if any)
	 * @param uri iri
	 * @return local name of iri
	 */
	public static String guessLocalName(String uri){
		// '#' wins over '/', so "a/b#c" gives "c".
		if (uri.contains("#")) {
			return uri.substring(uri.lastIndexOf('#') + 1);
		} else if (uri.contains("/")) {
			return uri.substring(uri.lastIndexOf('/') + 1);
		} else
			return uri;
	}
	
	
	/**
	 * Returns the content of the file as string  
	 * @param path to the file
	 * @return content
	 * @throws IOException if file was not found etc.
	 */
	public static String readFile(String path) throws IOException {
	    BufferedReader reader = new BufferedReader(new FileReader (new File(path)));
	    StringBuffer buffer = new StringBuffer();
	    String nextLine = null;
	    try {
	        do {
	        	nextLine = reader.readLine();
	        	if (nextLine != null) {
	        		// Every line ends with "\n" whatever its original line ending was, so the last
	        		// line gains a newline.
	        		buffer.append(nextLine + "\n");
	        	}
	        } while (nextLine != null);
	    } finally {
	        // The reader is closed even when reading fails.
	        reader.close();
	    }
	    
	    return buffer.toString();
	}
}
