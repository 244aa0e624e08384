/*
 * Views, sets and removes the logging configuration for the org.dcm4che3 category on the Wildfly
 * server through its CLI. Each query or change runs as a CLI call of connect followed by the
 * command, through execCLI. Success is judged by searching the captured CLI output for a success
 * outcome. set validates the level, adds the logger if it is absent, then writes the level and
 * use-parent-handlers; get reads both attributes; reset removes the logger. Replies are HTML
 * fragments, with the raw CLI output appended on failure.
 */
package com.dalvelia.web.admin.service.logging;

import com.dalvelia.installer.util.runtimes.Wildfly;
import com.dalvelia.web.common.JBossUtils;

import java.io.File;

public class Dcm4cheeLogging {

	private static final String DCM4CHE = "org.dcm4che3";
	/**
	 * Levels accepted by set. Input is upper-cased before matching, so "debug" is accepted as
	 * DEBUG.
	 */
	private static final String[] LEVELS = new String[]{"ERROR", "WARN", "INFO", "DEBUG", "ALL"};

	/**
	 * Built once per instance from the server folder and reused by every CLI call, with CLI IO
	 * inheritance turned off.
	 */
	private Wildfly wildfly = createWildfly();

	public String get() throws Exception {
		StringBuilder sb = new StringBuilder();
		if (!isDcm4cheeLoggerSet()) {
			sb.append("<b>Dcm4chee logger is not configured and uses default logging settings.</b>");
			return sb.toString();
		}
		sb.append(getDcm4cheeLoggingLevel());
		sb.append("<br><br>");
		sb.append(getDcm4cheeLoggingUseParentHandlers());
		return sb.toString();
	}

	/**
	 * A null level throws NullPointerException at the upper-casing step. A rejected level is
	 * HTML-escaped before it is echoed in the reply.
	 */
	public String set(String logLevel) throws Exception {

		// set always writes use-parent-handlers as true.
		boolean useParentHandlers = true;
		StringBuilder sb = new StringBuilder();		
		logLevel = logLevel.toUpperCase();

		boolean isValidLevel = false;
		for (int i=0; i<LEVELS.length; i++) {
			if (LEVELS[i].equals(logLevel)) {
				isValidLevel = true;
				break;
			}
		}
		if (!isValidLevel) {
			sb.append("<b>Invalid logging level: " + escapeHtml(logLevel) + "</b>");
			return sb.toString();
		}

		// When the logger is absent it is added first. If adding fails, the reply holds the
		// failure and the CLI output, and no attribute is written.
		if (!isDcm4cheeLoggerSet()) {
			if (addDcm4cheeLogger(sb)) {
			} else {
				return sb.toString();
			}
		}
		sb.append(setDcm4cheeLoggingLevel(logLevel));
		sb.append("<br><br>");
		sb.append(setDcm4cheeLoggingUseParentHandlers(useParentHandlers));

		return sb.toString();
	}

	public String reset() throws Exception {
		StringBuilder sb = new StringBuilder();
		if (!isDcm4cheeLoggerSet()) {
			sb.append("<b>Dcm4chee logger is not configured and uses default logging settings.</b>");
			return sb.toString();
		}
		removeDcm4cheeLogger(sb);
		return sb.toString();
	}

	/**
	 * Success in reading the level attribute is taken to mean that the logger is configured.
	 */
	private boolean isDcm4cheeLoggerSet() throws Exception {
		StringBuilder sb = execCLI("/subsystem=logging/logger=" + DCM4CHE + ":read-attribute(name=level)");
		return isSuccess(sb);
	}

	private boolean addDcm4cheeLogger(StringBuilder out) throws Exception {
		StringBuilder sb = execCLI("/subsystem=logging/logger=" + DCM4CHE + ":add");
		if (isSuccess(sb)) {
			out.append("<b>Dcm4chee logger configuration added.</b>");
			out.append("<br><br>");
			return true;
		}
		out.append("<b>Failed to add dcm4chee logger configuration.</b><br>");
		out.append(sb);
		return false;
	}

	private boolean removeDcm4cheeLogger(StringBuilder out) throws Exception {
		StringBuilder sb = execCLI("/subsystem=logging/logger=" + DCM4CHE + ":remove");
		if (isSuccess(sb)) {
			out.append("<b>Dcm4chee logger configuration removed.</b>");
			out.append("<br><br>");
			return true;
		}
		out.append("<b>Failed to remove dcm4chee logger configuration.</b><br>");
		out.append(sb);
		return false;
	}

	private String getDcm4cheeLoggingLevel() throws Exception {
		StringBuilder sb = execCLI("/subsystem=logging/logger=" + DCM4CHE + ":read-attribute(name=level)");
		if (!isSuccess(sb)) {
			return "<b>Failed to get logging attribute: 'level'</b><br>" + sb.toString();
		}
		return "Logging level: <b>" + getLoggingLevel(sb.toString()) + "</b>";
	}

	private String getDcm4cheeLoggingUseParentHandlers() throws Exception {
		StringBuilder sb = execCLI("/subsystem=logging/logger=" + DCM4CHE + ":read-attribute(name=use-parent-handlers)");
		if (!isSuccess(sb)) {
			return "<b>Failed to get logging attribute: 'use-parent-handlers'</b><br>" + sb.toString();
		}
		return "Logging use-parent-handlers: <b>" + getLoggingUseParentHandlers(sb.toString()) + "</b>";
	}

	private String setDcm4cheeLoggingLevel(String logLevel) throws Exception {
		StringBuilder sb = execCLI("/subsystem=logging/logger=" + DCM4CHE + ":write-attribute(name=level, value=" + logLevel + ")");
		if (!isSuccess(sb)) {
			return "<b>Failed to set logging attribute: 'level'</b><br>" + sb.toString();
		}
		return "Logging level: <b>" + logLevel + "</b>";
	}

	private String setDcm4cheeLoggingUseParentHandlers(boolean useParentHandlers) throws Exception {
		StringBuilder sb = execCLI("/subsystem=logging/logger=" + DCM4CHE + ":write-attribute(name=use-parent-handlers, value=" + useParentHandlers + ")");
		if (!isSuccess(sb)) {
			return "<b>Failed to set logging attribute: 'use-parent-handlers'</b><br>" + sb.toString();
		}
		return "Logging use-parent-handlers: <b>" + useParentHandlers + "</b>";
	}

	private static final boolean isSuccess(StringBuilder sb) {
		return isSuccess(sb.toString());
	}

	/**
	 * Escapes the five HTML-special characters; for example, <x> becomes &lt;x&gt;.
	 */
	private static String escapeHtml(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Looks for the text "outcome" => "success" in the CLI output. Any output without it,
	 * including empty output, counts as failure.
	 */
	private static final boolean isSuccess(String s) {
		return s.contains("\"outcome\" => \"success\"");
	}

	/**
	 * For output containing "result" => "DEBUG", the cut starts after the opening quote and ends
	 * at the next quote, giving DEBUG.
	 */
	private static final String getLoggingLevel(String s) {
		String key = "\"result\" => ";
		// the value is quoted: skip the opening quote and cut at the closing one
		s = s.substring( s.indexOf(key)+key.length()+1 );
		s = s.substring( 0, s.indexOf('"') );
		return s;
	}

	/**
	 * This value is unquoted, so the result is true only when the text right after the key starts
	 * with true.
	 */
	private static final boolean getLoggingUseParentHandlers(String s) {
		String key = "\"result\" => ";
		s = s.substring( s.indexOf(key)+key.length() );
		return s.startsWith("true");
	}


	/**
	 * Runs connect and then cmd, and returns the CLI messages one per line. A failure is swallowed
	 * when the CLI produced messages, so callers get the error text to judge with isSuccess. It is
	 * rethrown only when there are no messages.
	 */
	private StringBuilder execCLI(String cmd) throws Exception {

		StringBuilder sb = new StringBuilder();
		try {
			wildfly.execCLICommands("connect", cmd);
		} catch (Exception e) {
			String[] cliMsgs = wildfly.getCLIMessages();
			if (cliMsgs == null) {
				throw e;
			}
		} finally {
			String[] cliMsgs = wildfly.getCLIMessages();
			if (cliMsgs != null) {
				for (int i=0; i<cliMsgs.length; i++) {
					sb.append(cliMsgs[i]);
					sb.append('\n');
				}
			}
		}
		return sb;
	}

	private Wildfly createWildfly() {
		Wildfly wildfly = new Wildfly(getWildflyDir());
		wildfly.setCLIInheritIO(false);
		return wildfly;
	}

	private File getWildflyDir() {
		return new File(JBossUtils.getServerFolder(getClass())).getAbsoluteFile();
	}
}
