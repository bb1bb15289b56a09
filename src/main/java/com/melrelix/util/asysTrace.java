package com.melrelix.util;

import java.util.Vector;

public class asysTrace {
	
	/**
	@param text the trace message as-is.
	*/
	public void writeln(String text) {
		flushLine(text);
	}

	/**
	@param text the trace message template.
	@param arg0 first argument for text.
	*/
	public void writeln(String text, String arg0) {
		String resolvedText = formatMessage(text, arg0, null);
		flushLine(resolvedText);
	}

	/**
	@param text the trace message template.
	@param arg0 first argument for text.
	@param arg1 second argument for text.
	*/
	public void writeln(String text, String arg0, String arg1) {
		String resolvedText = formatMessage(text, arg0, arg1);
		flushLine(resolvedText);
	}

	/**
	Replaces the first %1 tag with arg0 and the first %2 tag with arg1;
	null arguments are skipped.
	@return the expanded template.
	*/
	private String formatMessage(String template, String arg0, String arg1) {
		StringBuffer format = new StringBuffer();
		if (arg0 != null) {
			// Only the first %1 is replaced; later %1 tags stay as they are.
			int markerIndex = template.indexOf("%1");
			if (markerIndex > -1) {
				format.append(template.substring(0, markerIndex));
				format.append(arg0);
				// Skips the two characters of the tag, e.g. "a%1b" with "X" gives "aXb".
				format.append(template.substring(markerIndex + 2));
			} else {
				format.append(template);
			}
			// Done after %1 so a %2 inside arg0 is also replaced, e.g. "%1" with "%2" and "Y"
			// gives "Y".
			template = format.toString();
			// The buffer is reused for the %2 pass, so it must be emptied first.
			format.setLength(0);
		}
		if (arg1 != null) {
			int markerIndex = template.indexOf("%2");
			if (markerIndex > -1) {
				format.append(template.substring(0, markerIndex));
				format.append(arg1);
				format.append(template.substring(markerIndex + 2));
			} else {
				format.append(template);
			}
			template = format.toString();
			format.setLength(0);
		}
		return template;
	}

	/**
	 * Every writeln overload ends here, so this is the only method a subclass must override to
	 * produce output.
	 */
	protected void flushLine(String text) {
		// does nothing here; subclasses write the line
	}

	public void close() {
		// does nothing here
	}

	public void setOption(String key, String newValue) {
		// does nothing here
	}
	
	public String getOption(String key) {
		// Returns an empty string, never null.
		return "";
	}

	public void setEnabled(boolean state) {
		// does nothing here
	}

	public int getPersistLines() {
		return 0;
	}

	public Vector getBuffer(int sinceLine) {
		// A new empty Vector on every call, so callers may change it freely.
		return new Vector();
	}

	public void clearBuffer() {
		// does nothing here
	}
	
}
