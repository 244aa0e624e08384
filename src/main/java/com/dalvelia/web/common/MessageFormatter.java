package com.dalvelia.web.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MessageFormatter {

	/**
	 * The message, then the stack trace, as one text.
	 */
	public static String getMessageAndTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		// valueOf turns a null message into "null". The trace that follows repeats the message in
		// its first line.
		sw.append(String.valueOf(t.getMessage())).append('\n');
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
