/*
 * Exposes the administrator tools as JMX operations, and each operation is a thin wrapper around a
 * helper object. Every method builds a fresh helper (Performance, Security, Dcm4chee,
 * Dcm4cheeLogging, JBossCaching, PresetConversion or DisplayLog), calls one method on it and
 * returns that String unchanged. No state is kept in this class between calls. Any Throwable,
 * including Errors, is caught and turned into a String starting with "ERROR ", followed by the
 * message and trace. As a result a management caller always receives text instead of an exception.
 * The annotations carry the descriptions and sortValue keys "01" to "18"; if these are compared as
 * text, the leading zero keeps "09" before "10".
 */
package com.dalvelia.web.admin.service;

import com.dalvelia.web.admin.service.caching.JBossCaching;
import com.dalvelia.web.admin.service.conversion.PresetConversion;
import com.dalvelia.web.admin.service.displaylog.DisplayLog;
import com.dalvelia.web.admin.service.integration.Dcm4chee;
import com.dalvelia.web.admin.service.logging.Dcm4cheeLogging;
import com.dalvelia.web.admin.service.performance.Performance;
import com.dalvelia.web.admin.service.security.Security;
import com.dalvelia.web.common.MessageFormatter;
import com.dalvelia.web.common.jmxwrapper.JMXBean;
import com.dalvelia.web.common.jmxwrapper.JMXBeanOperation;
import com.dalvelia.web.common.jmxwrapper.JMXBeanParameter;
import com.dalvelia.web.common.jmxwrapper.JMXBeanWrapper;

import javax.management.IntrospectionException;

/**
 * Definition of the administrator tool set.
 * 
 */
@JMXBean(description = "Administrator tools for DALVELIA service", sorted = true)
public class Admin extends JMXBeanWrapper implements AdminMBean {

	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Methods
	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/** Constructor - register this MBean */
	public Admin() throws IntrospectionException, SecurityException {
		// Hands this instance to the inherited create, which the constructor's doc describes as
		// registering it as an MBean; reflection failures surface as IntrospectionException from
		// here.
		create(this);
	}

	/** Operation: start method - does nothing */
	@JMXBeanOperation(description = "Internal method.")
	public void start() throws Exception {
	}

	/** Operation: stop method - does nothing */
	@JMXBeanOperation(description = "Internal method.")
	public void stop() throws Exception {
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Test the DISC performance of the server system (may take up to 3 minutes).<br>For direct start usage: java -cp com.dalvelia.web.admin.sar "
			+ "com.dalvelia.web.admin.service.performance.diskperf.Test", sortValue = "01")
	public String testDiscPerformance(
			@JMXBeanParameter(name = "testFolder", description = "Folder to test.<br>The folder must exist.<br>If empty the test will be performed<br>in the user's temp folder.") String testFolder) {
		// The folder string is passed on unchanged, so the empty-means-temp-folder rule from the
		// parameter description is applied inside Performance, not here.
		try {
			return new Performance().testDisc(testFolder);
		} catch (Throwable e) {
			// Catching Throwable rather than Exception means even an OutOfMemoryError during a
			// test comes back as an "ERROR ..." string instead of reaching the JMX caller.
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Tests the SOCKET performance of the server system (may take up to 3 minutes).<br>For direct start usage: java -cp com.dalvelia.web.admin.sar "
			+ "com.dalvelia.web.admin.service.performance.socketperf.Test", sortValue = "02")
	public String testSocketPerformance() {
		try {
			return new Performance().testSocket();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Tests the MEMORY performance of the server system (may take up to 3 minutes).<br>For direct start usage: java -cp com.dalvelia.web.admin.sar "
			+ "com.dalvelia.web.admin.service.performance.memperf.Test", sortValue = "03")
	public String testMemoryPerformance() {
		try {
			return new Performance().testMemory();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Check if a known security hole exists.", sortValue = "04")
	public String checkSecurity() {
		try {
			// Only reports; applySecurity below is the operation that changes anything.
			return new Security().checkSecurity();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Fix known security holes.", sortValue = "05")
	public String applySecurity() {
		try {
			return new Security().applySecurity();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Checks if a dcm4chee archive is installed and DALVELIA is integrated.", sortValue = "06")
	public String checkDcm4cheeIntegration() {
		try {
			return new Dcm4chee().getDcm4cheeState();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Integrates DALVELIA in a dcm4chee archive.<br>Note that a browser cache cleanup may be required to see the changes.", sortValue = "07")
	public String applyDcm4cheeIntegration() {
		try {
			// The patch result is returned as-is; the browser cache note in the description
			// concerns the effect, not this call.
			return new Dcm4chee().patchDcm4chee();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Display current dcm4chee logging settings.", sortValue = "08")
	public String getDcm4cheeLogging() {
		try {
			return new Dcm4cheeLogging().get();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Set dcm4chee logging level.", sortValue = "09")
	public String setDcm4cheeLogging(@JMXBeanParameter(name = "logLevel", description = "One of ERROR, WARN, INFO, DEBUG, ALL") String logLevel) {
		try {
			// The level is not checked against the listed values here; whatever string arrives
			// goes straight to Dcm4cheeLogging.set.
			return new Dcm4cheeLogging().set(logLevel);
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Set dcm4chee logging level to ERROR.", sortValue = "10")
	public String setDcm4cheeLoggingERROR() {
		try {
			// The fixed-level shortcuts below take the same path as setDcm4cheeLogging with a
			// constant argument, so they need no parameter in the console.
			return new Dcm4cheeLogging().set("ERROR");
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Set dcm4chee logging level to INFO.", sortValue = "11")
	public String setDcm4cheeLoggingINFO() {
		try {
			return new Dcm4cheeLogging().set("INFO");
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Set dcm4chee logging level to DEBUG.", sortValue = "12")
	public String setDcm4cheeLoggingDEBUG() {
		try {
			return new Dcm4cheeLogging().set("DEBUG");
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Reset dcm4chee logging settings.", sortValue = "13")
	public String resetDcm4cheeLogging() {
		try {
			return new Dcm4cheeLogging().reset();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Checks if JBoss class caching is enabled. This may cause the update procedure to fail.", sortValue = "14")
	public String checkJBossCaching() {
		try {
			// A "check" and a "disable" call each build their own JBossCaching, so both locate and
			// parse the config file again.
			return new JBossCaching().checkCachingDisabled();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Disables JBoss class caching. Highly recommended to avoid obsolete classes to be loaded.", sortValue = "15")
	public String disableJBossCaching() {
		try {
			return new JBossCaching().disableCaching();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Converts all presets to the current file format version.<br>The original files are kept on disk postfixed with _v*. Where * represents the original preset file version.", sortValue = "16")
	public String convertPresets(
			@JMXBeanParameter(name = "url", description = "Url of the DALVELIA server.<br>If blank the default value<br>http://localhost:8080 will be taken.") String url) {
		try {
			return new PresetConversion().applyConversion(url);
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Display the server log file.", sortValue = "17")
	public String displayLog() {
		try {
			// This no-argument overload calls the no-argument display, which is a separate path
			// from the 10000-character default used below.
			return new DisplayLog().display();
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** @inheritDoc */
	@JMXBeanOperation(description = "Display the last n characters of the server log file.", sortValue = "18")
	public String displayLog(
			@JMXBeanParameter(name = "chars", description = "last n chars (def: 10000)") Integer chars) {
		try {
			// Only null is replaced: null gives display(10000) and 500 gives display(500), while
			// zero or negative counts are passed through unchanged.
			return new DisplayLog().display(chars != null ? chars : 10000);
		} catch (Throwable e) {
			return "ERROR " + MessageFormatter.getMessageAndTrace(e);
		}
	}

	/** {@inheritDoc} */
	public String toString() {
		// Returns a fixed name instead of the default class-and-hash form.
		return "Admin";
	}
}
