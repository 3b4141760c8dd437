package com.calvilia.triplestore.util;

import com.calvilia.triplestore.sparqlendpoint.ResultMerger;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods.
 */
public class Util {



	/**
	 * Pair of two values, each possibly null. equals compares both components, null only matching
	 * null. hashCode is the sum of the component hashes, with null counting 0, so (a, b) and (b,
	 * a) hash alike but are not equal.
	 */
	public static class Tuple <S, T> {
		S arg0;
		T arg1;

		public Tuple(S arg0, T arg1) {
			super();
			this.arg0 = arg0;
			this.arg1 = arg1;
		}

		public S getArg0() {
			return arg0;
		}

		public T getArg1() {
			return arg1;
		}

		@Override
		public int hashCode() {
			int hashCode = 0;
			if (arg0 != null)
				hashCode += arg0.hashCode();
			if (arg1 != null)
				hashCode += arg1.hashCode();

			return hashCode;

		}

		@Override
		public boolean equals(Object obj) {
			// Any Tuple is accepted whatever its type arguments, since generics are erased at run
			// time.
			if (obj != null && obj instanceof Util.Tuple<?, ?>) {
				Util.Tuple<?, ?> t = (Tuple<?, ?>) obj;
				if (arg0 == null && arg1 == null)
					return t.getArg0() == null && t.getArg1() == null;
				else if (arg0 == null && arg1 != null) {
					return t.getArg0() == null && arg1.equals(t.getArg1());
				} else if (arg0 != null && arg1 == null) {
					return t.getArg1() == null && arg0.equals(t.getArg0());
				} else
					return arg0.equals(t.getArg0()) && arg1.equals(t.getArg1());
			}
			return false;
		}

	}

	/**
	 * Accepted forms: a double-quoted string with an optional ^^ datatype (prefixed name or <IRI>)
	 * or @ language tag, an optionally signed integer, a decimal with optional exponent, true or
	 * false.
	 */
	private final static Pattern _literalPattern 
			= Pattern.compile("(^\"[[^\\\"]|\\\"]+\"(([\\^]{2}"
					+ "([\\w_]+:[\\w_]+|<[^>]+>))|(@[a-zA-Z]+(-"
					+ "[a-zA-Z0-9]+)*))?$)|(^[+-]?[0-9]+$)|(^[+-]?[0-9]*\\.[0-9]+([eE][+-]?[0-9]+)?$)|(^true$)|(^false$)");

	/**
	 * Checks whether the given string is a literal.
	 * @param literal literal
	 * @return
	 */
	public boolean isLiteral(String literal) {
		// Every alternative is anchored with ^ and $, so find() succeeds only if the whole string
		// matches one form.
		return _literalPattern.matcher(literal).find();
	}
	
	/**
	 *  
	 * @param baseURI
	 * @param ns_suffix
	 * @param localname
	 * @return
	 */
	public static String createIRI(String baseURI, WikiNamespace ns_suffix,
			String localname) {
		// Only the local name is escaped; the base URI and namespace suffix are used as given.
		return "<" + baseURI + ns_suffix.getNamespaceSuffix()
				+ escapeSpecials(localname) + ">";
	}

	/**
	 * 
	 * @param baseURI
	 * @param ns_suffix
	 * @param localname
	 * @return
	 */
	public static String createIRI(String baseURI, String ns_suffix,
			String localname) {
		// The local name is escaped, then the whole IRI again. The second pass leaves the "%25"
		// written by the first untouched, because "%25" itself is never matched.
		return escapeSpecials("<" + baseURI + ns_suffix + escapeSpecials(localname) + ">");
	}
	
	/**
	 * Joins the given elements of the array without any separator.
	 * 
	 * @param <T> type of the array elements 
	 * @param array array with the elements to join 
	 * @return the concatenated elements as string
	 */
	public static <T> String join(T[] array){
		// An empty array gives ""; a null element throws NullPointerException.
		String result = "";
		for (T o : array){
			result += o.toString();
		}
		return result;
	}

	/**
	 * Joins specific elements of the array using the specified character as separator.
	 * 
	 * @param <T> type of the array elements 
	 * @param array array with the elements to join
	 * @param from limits the elements to join: from-th element to the last one 
	 * @param joinChar separator 
	 * @return the concatenated elements as string
	 */
	public static <T> String join(T[] array, int from, char joinChar){
		String result = "";
		// The separator goes only between elements. Example: ["a","b","c"], from 1, ',' gives
		// "b,c". A from at or past the length gives "".
		for (int i = from; i < array.length ;i++){
			result += (i == array.length - 1)? array[i].toString() : array[i].toString() + joinChar;
		}
		return result;
	}

	/**
	 * Each triple already ends in " . ", and joinChar is added after every triple but the last.
	 */
	public static String joinTriples(List<Triple> triples, int from, char joinChar) {
		StringBuffer result = new StringBuffer();
		int n = triples.size();
		for (int i = from; i < n; i++) {
			result.append((i == n - 1) ? printTriple(triples.get(i))
					: printTriple(triples.get(i)) + joinChar);
		}
		return result.toString();
	}

	/**
	 * Writes subject, predicate and object in N-Triples style: blank nodes as _:label, IRIs in
	 * angle brackets.
	 */
	private static String printTriple(Triple t) {
		String subject = t.getSubject().isBlank() ? "_:"
				+ t.getSubject().getBlankNodeLabel() : "<"
				+ t.getSubject().getURI() + ">";
		String predicate = t.getPredicate().isBlank() ? "_:"
				+ t.getPredicate().getBlankNodeLabel() : "<"
				+ t.getPredicate().getURI() + ">";
		String object;
		if (t.getObject().isBlank()) {
			object = "_:" + t.getObject().getBlankNodeLabel();
		} else {
			object = t.getObject().isLiteral() ? printLiteral(t.getObject())
					: "<" + t.getObject().getURI() + ">";
		}
		return subject + " " + predicate + " " + object + " . ";
	}

	/**
	 * The lexical form is inserted as is; only a datatype is appended, so a literal without one
	 * prints as "lex".
	 */
	private static String printLiteral(Node literal) {
		return (literal.getLiteralDatatypeURI() == null) ? "\""
				+ literal.getLiteralLexicalForm() + "\"" : "\""
				+ literal.getLiteralLexicalForm() + "\"^^<"
				+ literal.getLiteralDatatypeURI() + ">";
	}

	/**
	 * Joins specific elements of the array using the specified string as separator.
	 * 
	 * @param <T> type of the array elements 
	 * @param array array with the elements to join
	 * @param from limits the elements to join: from-th element to the last one 
	 * @param joinSeq separator 
	 * @return the concatenated elements as string
	 */
	public static <T> String join(T[] array, int from, String joinSeq){
		String result = "";
		for (int i = from; i < array.length ;i++){
			result += (i == array.length - 1)? array[i].toString() : array[i].toString() + joinSeq;
		}
		return result;
	}

	/**
	 * Joins specific elements of the array using prefix_joinSeq as prefix and postfix_joinSeq
	 * as postfix. 
	 * The prefix will be put in front of each element in array and the postfix at the end.
	 * 
	 * @param <T> type of the array elements 
	 * @param array array with the elements to join
	 * @param from limits the elements to join: from-th element to the last one 
	 * @param prefix_joinSeq prefix before each element of the array
	 * @param postfix_joinSeq postfix after each element of the array
	 * @return the concatenated elements as string
	 */
	public static <T> String join(T[] array, int from, String prefix_joinSeq, String postfix_joinSeq){
		String result = "";
		for (int i = from; i < array.length ;i++){
			// Prefix and postfix wrap every element, the last included. Example: ["a","b"], "<",
			// ">" gives "<a><b>".
			result += prefix_joinSeq + array[i].toString() + postfix_joinSeq;
		}
		return result;
	}

	/**
	 * Joins specific elements of the list using joinSequence as separator.
	 * 
	 * @param list list with the elements to join 
	 * @param from limits the elements to join: from-th element to the last one
	 * @param joinSequence separator 
	 * @return the concatenated elements as string
	 */
	public static String join(List<?> list, int from, String joinSequence){
		String result = "";
		int n = list.size();
		for (int i = from; i < n ;i++){
			result += (i == n - 1)? list.get(i).toString() : list.get(i).toString() + joinSequence;
		}
		return result;
	}

	/**
	 * Joins the values of specific bindings of the list using joinSequence as separator.
	 * 
	 * @param <T> subclass of SPARQLResult.Binding
	 * @param bindings list with the elements to join 
	 * @param from limits the elements to join: from-th element to the last one
	 * @param joinSequence separator 
	 * @return the concatenated elements as string
	 */
	public static <T extends SPARQLResult.Binding> String joinBindings(List<T> bindings, int from, String joinSequence){
		String result = "";
		int n = bindings.size();
		for (int i = from; i < n ;i++){
			result += (i == n - 1) ? bindings.get(i).getValue().toString() : bindings.get(i).getValue().toString() + joinSequence;
		}
		return result;
	}
	
	/**
	 * Joins specific elements of the collection using joinSequence as separator.
	 * 
	 * @param collection collection with the elements to join 
	 * @param from limits the elements to join: from-th element to the last one
	 * @param joinSequence separator 
	 * @return the concatenated elements as string
	 */
	public static String join(AbstractCollection<?> collection, int from, String joinSequence){
		String result = "";
		// The iterator is first moved past the from leading elements, so the second loop continues
		// at the from-th element.
		Iterator<?> it = collection.iterator();
		int n = collection.size();
		// skip the elements before the from-th one
		for (int i = 0; i < from && it.hasNext(); i++) {
			it.next();
		}
		for (int i = from; i < n ;i++){
			result += (i == n - 1) ? it.next().toString() : it.next().toString() + joinSequence;
		}
		return result;
	}
	
	/**
	 * Joins the elements of the map using joinSequence as separator.
	 * 
	 * @param map use only maps with equals implementation of the keys
	 * @param joinSequence separator
	 * @return the concatenated elements as string
	 */
	public static String join(Map<?,?> map, String joinSequence){
		String result = "";
		int n = map.size();
		int i = 0;
		// Order follows the map's keySet iteration. Each entry is written as key=value, and a null
		// value prints as "null".
		for (Object o : map.keySet()){
			result += (i == n - 1) ? o.toString() + "=" + map.get(o) : o.toString() + "=" + map.get(o) + joinSequence;
			i++;
		}
		return result;
	}


	/**
	 * Returns the unquoted version of literal. If literal is not quoted it is returned unchanged.
	 * A string is quoted if it starts and end with double quotes.
	 * E.g. "s\"" is unquoted to s".
	 * Unquote works only on literals and not on arbitrary strings.
	 * 
	 * @param literal - a string
	 * @return unquoted string or the string literal if it isn't quoted
	 */
	private static final Pattern ESCAPE = Pattern.compile("\\\\([\"nr\\\\])");

	public static String unquote(String literal) {
		// Undoes the escapes that quote writes. A null literal gives null.
		if (literal == null)
			return null;
		if (literal.startsWith("\"") && literal.endsWith("\"")) {
			// one pass, so an escaped backslash before n or r stays a backslash
			return ESCAPE.matcher(literal.substring(1, literal.length() - 1))
					.replaceAll(m -> Matcher.quoteReplacement(m.group(1).equals("n") ? "\n" : m.group(1).equals("r") ? "\r" : m.group(1)));
		}
		return literal;
	}

	/**
	 * Returns a quoted version of literal.
	 * 
	 * @param literal any string
	 * @return quoted string
	 */
	public static String quote(String literal) {
		// A string that already starts and ends with '"' is returned without any escaping.
		if (literal.startsWith("\"") && literal.endsWith("\"")) {
			return literal;
		}

		// Backslashes are doubled first, so the backslashes added for quotes, newlines and
		// carriage returns are not doubled again.
		return "\""// backslashes
				+ literal.replace("\\", "\\\\")
				// escaping of " special symbol
				.replace("\"", "\\\"")
				// escaping of new line
				.replace("\n", "\\n")
				// escaping of carriage return
				.replace("\r", "\\r")
				+ "\"";
	}

	/**
	 * Escapes any character sequence as alphanumeric.
	 * 
	 * e.g. 5+4=9 -> 5_0x2b_4_0x3d_9
	 * 
	 * The only interference is the special character '_' but NOT the sequences
	 * like '_0x2b_' (_0x + hex code of the character + _). 
	 *  
	 * 
	 * @param s string
	 * @return encoded string.
	 */
	public static String encodeAsAlphanumeric(String s){
		// white space replaced by _
		s = s.replace(' ', '_');
		// A space becomes '_' before the scan, so decodeAsAlphanumeric gives back '_', not the
		// space.
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			// acceptable?
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_'){
				result.append(c);
			} else {
				// insert an escape sequence
				// Hex digits are lower case and not padded. Example: '+' (0x2b) gives "_0x2b_".
				result.append("_0x" + Integer.toHexString(c) + "_");
			}
		}

		return result.toString();
	}

	/**
	 * Decodes the alphanumeric encoded string.
	 * @param s encoded string
	 * @return decoded string
	 */
	public static String decodeAsAlphanumeric(String s){
		// Takes two to four hex digits between "_0x" and '_'. Every occurrence of a found sequence
		// is replaced at once. Example: "5_0x2b_4" gives "5+4".
		Pattern p = Pattern.compile("_0x[\\dA-Fa-f]{2,4}_");
		Matcher m = p.matcher(s);
		while (m.find()){
			String match = m.group();
			// decode
			int i = Integer.parseInt(match.substring(3, match.length() - 1), 16);
			Character c = (char)i;
			// replace in the result
			s = s.replace(match, c.toString());
		}
		return s;
	}

	/**
	 * Encodes the variable name as alphanumeric string. 
	 * @param variable
	 * @return a new variable with encoded variable name
	 */
	public static Node encodeAsAlphanumericVariable(Node variable) {
		String variableName = variable.getName();
		// A new variable node is built; the given node is left as it is.
		return Node.createVariable(encodeAsAlphanumeric(variableName));
	}

	/**
	 * Decodes the variable name as alphanumeric string.
	 * @param s
	 * @return a new variable with decoded variable name
	 */
	public static Node decodeAsAlphanumericVariable(Node s) {
		String variableName = decodeAsAlphanumeric(s.getName());
		return Node.createVariable(variableName);
	}

	/**
	 * The first row is followed by a dashed line so it reads as a header. Each cell is padded to
	 * 40 characters. A column with at most one binding prints each binding; more bindings are
	 * joined inside braces. The XSD namespace is shortened to "xsd:".
	 */
	public static void printQueryResult(SPARQLResult[][] result, PrintWriter out) {
		boolean first = true;
		for (SPARQLResult[] row : result){
			for (SPARQLResult column : row) {
				if (column == null || column.getBindings().size() <= 1) {
					for (SPARQLResult.Binding b: column.getBindings()) {
						String s = "";
						if (b.getValue() != null)
							s += b.getValue().toString().replace(Namespace.XSD_NS.getNamespace(), "xsd:");
						if (b.getMetadata() != null && b.getMetadata().size() > 0)
							s += " [" + b.getMetadata().toString() + "]";
						out.print(Util.enlarge(s, " ", 40));
						out.print("\t| ");
					}
				}
				else {
					String s = "";
					if (column.getBindings().size() > 1) s += "{ ";
					
					s += joinBindings(column.getBindings(), 0, ", ");
					s = s.replace(Namespace.XSD_NS.getNamespace(), "xsd:");
					
					if (column.getBindings().size() > 1)
						s += " } ";
					
					out.print(enlarge(s, " ", 40));
					out.print("\t| ");
				}
			}
			if (first) {
				out.println();
				out.println("------------------------------------------------------------------------------------------------------------------------------------------------");
				first = false;
			}

			out.println();
		}
	}
	
	/**
	 * Matches a literal backslash, 'u' and two to four hex digits, as written in escaped text.
	 */
	private static Pattern UNICODE = Pattern.compile("\\\\u[0-9,a-f,A-F]{2,4}");
	
	public static String decodeUnicode(String s) {
		Matcher m = UNICODE.matcher(s);
		while (m.find()){
			String match = m.group();
			
			char[] c = Character.toChars(Integer.parseInt(match.substring(2), 16));
			s = s.replaceAll("\\"+match, Matcher.quoteReplacement(new String(c)));
		}
		
		return s;
	} 
	
	/**
	 * Returns path to file where it can be modified on Windows system. On other systems it returns the filePath unchanged.
	 * @param filePath
	 * @return new path or unchanged when not running on Windows 
	 */
	public static String getModifiableFileLocation(String filePath) {
		// On a non-Windows system, or when the file already exists, the path is returned
		// unchanged.
		if (!System.getProperty("os.name").contains("Windows")) {
			return filePath;
		}

		String absoluteFilePath = filePath;

		File file = new File(filePath);
		if (!file.exists()) {
			
			// %APPDATA%
			String appDataDir = System.getenv("APPDATA");
			
			if(appDataDir!=null && !appDataDir.isEmpty()){
				// TSC_SERVICE_CONF_DIR takes precedence over %APPDATA%/DIQA/TSC. The chosen
				// directory is created if missing, and the file path is appended to it.
				String tscServiceConfDir=System.getenv("TSC_SERVICE_CONF_DIR");
				if(tscServiceConfDir!=null && !tscServiceConfDir.isEmpty()){
					if(!new File(tscServiceConfDir).exists()){
						new File(tscServiceConfDir).mkdirs();
					}					
					absoluteFilePath =(tscServiceConfDir.trim().endsWith("/")? tscServiceConfDir.trim()+filePath: tscServiceConfDir.trim() +"/" +filePath);
				} else {
					if(!new File(appDataDir+"/DIQA/TSC").exists()){
						new File(appDataDir+"/DIQA/TSC").mkdirs();
					}
					absoluteFilePath = appDataDir + "/DIQA/TSC/" + filePath;
				}
			} else {
				// Without APPDATA, only TSC_SERVICE_CONF_DIR can redirect the path; if it is unset
				// too, filePath is returned unchanged.
				String tscServiceConfDir=System.getenv("TSC_SERVICE_CONF_DIR");
				if(tscServiceConfDir!=null && !tscServiceConfDir.isEmpty()){
					if(!new File(tscServiceConfDir).exists()){
						new File(tscServiceConfDir).mkdirs();
					}					
					absoluteFilePath =(tscServiceConfDir.trim().endsWith("/")? tscServiceConfDir.trim()+filePath: tscServiceConfDir.trim() +"/" +filePath);
				}
			}
		}

		return absoluteFilePath;
	}

	public static String getTemporaryDirectory() {
		if (!System.getProperty("os.name").contains("Windows")) {
			return "/tmp";
		}
		// Backslashes in TEMP become forward slashes, matching the '/' separators used elsewhere.
		return System.getenv("TEMP").replace("\\", "/");
	}

	public static void sortQueryResult(Node[][] result){

		// Rows are ordered by the string form of each cell, column by column. A row whose first
		// cell is a variable (the header) is put first.
		Arrays.sort(result, new Comparator<Node[]>() {

			/**
			 * Compares the rows column by column; a row starting with a variable comes first.
			 * 
			 * @param o1
			 * @param o2
			 * @return
			 */
			@Override
			public int compare(Node[] o1, Node[] o2) {
				// the variable row is put first
				if (o1[0].isVariable() || o2[0].isVariable()){
					return Boolean.compare(o2[0].isVariable(), o1[0].isVariable());
				}
				// otherwise compare the columns
				for (int i = 0; i < o1.length; i++) {
					if (o1[i].toString().compareTo(o2[i].toString()) != 0)
						return o1[i].toString().compareTo(o2[i].toString());
				}
				return 0;
			}

		});
	}

	public static void printQueryResult(SPARQLResult[][] result) throws UnsupportedEncodingException {
		// Console output is written in code page 850.
		PrintWriter pwOut = new PrintWriter(new OutputStreamWriter(System.out, "Cp850"));
		printQueryResult(result, pwOut);
		pwOut.flush();
	}
	
	/**
	 * Prints the result to the console. 
	 * Use this method only for debugging of the TSC since
	 * this method does no performance optimizations. 
	 * @param result result to print
	 * @throws UnsupportedEncodingException 
	 */
	public static void printQueryResult(Node[][] result) throws UnsupportedEncodingException {
		PrintWriter pwOut = new PrintWriter(new OutputStreamWriter(System.out, "Cp850")); 
		printQueryResult(ResultMerger.encapsulate(result, false), pwOut);
		pwOut.flush();
	}
	
	/**
	 * Prints the result to the console. 
	 * Use this method only for debugging of the TSC since
	 * this method does no performance optimizations.
	 * @param result result of a query 
	 * @throws UnsupportedEncodingException 
	 */
	public static void printQueryResult(Node[][] result, String encoding) throws UnsupportedEncodingException {
		PrintWriter pwOut = new PrintWriter(new OutputStreamWriter(System.out, (encoding == null ? "Cp850" : encoding)));
		printQueryResult(ResultMerger.encapsulate(result, false), pwOut);
		pwOut.flush();
	}

	/**
	 * Prints the result to the console.
	 * Use this method only for debugging of the TSC since
	 * this method does no performance optimizations.
	 * @param result result of a query
	 */
	public static void printQueryResult(String[][] result) {
		printQueryResult(result, System.out);
	}

	/**
	 * Prints the result to the console.
	 * Use this method only for debugging of the TSC since
	 * this method does no performance optimizations. 
	 * @param result result of a query
	 */
	public static void printQueryResult(String[][] result, PrintStream out) {
		// Null or empty input prints nothing. The column count is taken from the first row.
		if (result == null || result.length == 0) {
			return;
		}
		boolean first = true;

		int[] width = new int[result[0].length];

		// Every column is at least 5 wide. A null cell counts as 4, the length of "NULL" written
		// by enlarge.
		for (int i = 0; i < width.length; i++) width[i] = 5;
		// pre-format
		for (String[] row : result){
			for (int i = 0; i < width.length; i++) {
				int currentLength = row[i] != null ? row[i].length() : 4;
				if (width[i] < currentLength) 
					width[i] = currentLength;
			}
		}

		for (String[] row : result){
			for (int i = 0; i < width.length; i++) {
				out.print(Util.enlarge(row[i], " ", width[i]) + "| ");
			}
			if (first) {
				out.println();
				for (int i = 0; i < width.length; i++) {
					// A dashed line under the first row, aligned with the column widths.
					out.print(Util.enlarge("", "-", width[i]) + "+-");
				}
				first = false;
			}

			out.println();
		}
	}

	/**
	 * Enlarges the given String in to the length (#length) by filling with
	 * ws.
	 * 
	 * @param in
	 * @param ws
	 * @param length
	 * @return
	 */
	public static String enlarge(String in, String ws, int length) {
		// Pads with ws until in has length + 1 characters, then puts one more ws in front.
		// Example: ("ab", " ", 3) gives " ab  ". Longer input is not cut. Null is printed as
		// "NULL".
		if (in == null) {
			in = "NULL";
		}
		// fill loop
		while (in.length() < length + 1)
			in += ws;

		return ws + in;
	}

	/**
	 * Compares two arrays.
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean arrayEqual(int[] a, int[] b) {
		// The same reference, including both null, counts as equal.
		if (a == b) {
			return true;
		}
		if (a == null && b != null || a != null && b == null) {
			return false;
		}
		if (a.length != b.length) {
			return false;
		}

		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}

		return true;

	}
	
	/**
	 * Splits the query in two queries at the first single '|' (not part of '||').
	 * The first part is the query to execute and the second one is the rest of
	 * the original query.
	 * 
	 *  
	 * @param query
	 * @return string array with two components: query to execute and rest
	 */
	public static String[] splitASKQuery(String query) {
		// Without a single '|', result[0] is the trimmed query and result[1] is "".
		String[] result = new String[2];
		result[0] = query.trim();
		result[1] = "";
		int i = 0;
		int index= -1;
		do {
			index  = query.indexOf("|", i);
			if (index > -1 && query.length() > index + 1) {
				// "||" is skipped as a whole. Example: "a || b | c" gives ["a || b", "c"].
				if (query.charAt(index + 1) == '|') {
					i = index + 2;
				} else {
					// single limit found
					result[0] = query.substring(0, index).trim();
					result[1] = query.substring(index + 1).trim();
					break;
				}	
			} else {
				// A '|' as the last character is not a split point; it is stripped below.
				i = index + 1;
			}
				
			
		} while (index > -1);
	
		if (result[0].endsWith("|")) {
			result[0] = result[0].substring(0, result[0].length() - 1);
		}
		
		
		return result;
		
	}

	/**
	 * Turns '%' into "%25" unless it is followed by '2' or '5'. A '%' at the end, or with only one
	 * character after it, is also matched. Example: "%41x" gives "%2541x".
	 */
	public static String escapeSpecials(String localname) {
		return localname.replaceAll("%$|%.$|%([^2][^5])", "%25$1");
	}
}
