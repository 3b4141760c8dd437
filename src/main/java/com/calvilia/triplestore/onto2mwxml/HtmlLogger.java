/*
 * Writes converter log output either as plain text or as HTML, where text is escaped and line
 * breaks become <br/>. Errors in plain mode go to System.err instead of the configured stream.
 */
package com.calvilia.triplestore.onto2mwxml;

import java.io.PrintStream;

/**
 * Console log of the converter: plain text to stdout/stderr, or HTML-escaped lines to a stream.
 */
public class HtmlLogger {

	private boolean _html;
	private PrintStream _out;

	public HtmlLogger() {
		this(false, System.out);
	}

	public HtmlLogger(boolean html, PrintStream out) {
		this._html = html;
		this._out = out;
	}

	public void print(String text) {
		_out.print(_html ? escape(text) : text);
	}

	public void println(String text) {
		print(text);
		println();
	}

	public void println() {
		_out.print(_html ? "<br/>\n" : "\n");
	}

	public void printErrorln(String text) {
		if (_html) {
			_out.print("<span class=\"error\">" + escape(text) + "</span><br/>\n");
		} else {
			System.err.println(text);
		}
	}

	private static String escape(String text) {
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>\n");
	}
}
