/*
 * Drives each Admin operation through the platform MBean server, as a JMX client would, against a
 * server folder built in a temporary directory. The jboss.* system properties point Admin at that
 * folder before it is registered. The tests share that folder and the single registration, so each
 * test writes its own files under different paths. Some tests stand in for server parts: a thread
 * acts as the deployment scanner, a shell script as jboss-cli.sh, and a local HttpServer as the
 * web app's event command.
 */
package com.dalvelia.web.admin.service;

import static com.dalvelia.TestFiles.ear;
import static com.dalvelia.TestFiles.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each admin job through Admin as an MBean server sees it, on a server folder the test builds and
 * names with the system properties the server sets.
 */
class AdminTest {

	@TempDir
	static File home;

	static File deploy;

	/**
	 * Built through name() because the ObjectName constructor throws a checked exception that a
	 * field initializer cannot declare.
	 */
	static final ObjectName NAME = name();

	static MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	private static ObjectName name() {
		try {
			return new ObjectName("dalvelia:service=Admin");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@BeforeAll
	static void register() throws Exception {
		deploy = new File(home, "standalone/deployments");
		deploy.mkdirs();
		// These point Admin at the temp tree; they are set before Admin is created and registered.
		System.setProperty("jboss.home.dir", home.getPath());
		System.setProperty("jboss.server.base.dir", home + "/standalone");
		System.setProperty("jboss.server.log.dir", home + "/standalone/log");
		server.registerMBean(new Admin(), NAME);
	}

	@AfterAll
	static void unregister() throws Exception {
		server.unregisterMBean(NAME);
	}

	/**
	 * The signature is built from the arguments' runtime classes, so displayLog called with 5
	 * invokes the overload with java.lang.Integer, and one with a String invokes a String
	 * parameter.
	 */
	private static String op(String name, Object... args) throws Exception {
		String[] signature = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			signature[i] = args[i].getClass().getName();
		}
		return (String) server.invoke(NAME, name, args, signature);
	}

	private static File write(String path, String content) throws Exception {
		File f = new File(deploy, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
		return f;
	}

	private static String text(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	@Test
	void mbeanInfoListsTheOperationsInSortOrderWithTheirParameters() throws Exception {
		List<String> ops = new ArrayList<>();
		for (MBeanOperationInfo o : server.getMBeanInfo(NAME).getOperations()) {
			// Each entry is the operation name, with its first parameter's name in brackets when
			// it has parameters; the list must match in exactly this order.
			ops.add(o.getName() + (o.getSignature().length > 0 ? "(" + o.getSignature()[0].getName() + ")" : ""));
		}
		assertEquals(List.of("start", "stop", "testDiscPerformance(testFolder)", "testSocketPerformance", "testMemoryPerformance",
				"checkSecurity", "applySecurity", "checkDcm4cheeIntegration", "applyDcm4cheeIntegration", "getDcm4cheeLogging",
				"setDcm4cheeLogging(logLevel)", "setDcm4cheeLoggingERROR", "setDcm4cheeLoggingINFO", "setDcm4cheeLoggingDEBUG",
				"resetDcm4cheeLogging", "checkJBossCaching", "disableJBossCaching", "convertPresets(url)", "displayLog",
				"displayLog(chars)"), ops);
	}

	@Test
	void securityCheckFindsTheHolesAndApplyFixesThem() throws Exception {
		// GET and POST are active while PUT is already commented out, so only the first two count
		// as holes.
		String constraint = "<web-app><security-constraint><web-resource-collection><url-pattern>/*</url-pattern>"
				+ "<http-method>GET</http-method><!-- <http-method>PUT</http-method> --><http-method>POST</http-method>"
				+ "</web-resource-collection></security-constraint></web-app>";
		File jmx = write("jmx-console.war/WEB-INF/web.xml", constraint);
		write("http-invoker.sar/invoker.war/WEB-INF/web.xml", constraint);
		File status = write("jboss-web.deployer/ROOT.war/WEB-INF/web.xml", "<web-app><servlet-mapping/></web-app>");
		File powered = write("jboss-web.deployer/conf/web.xml", "<web-app><filter><init-param><param-name>X-Powered-By</param-name>"
				+ "<param-value>Servlet 2.4; JBoss-4.2.3.GA</param-value></init-param></filter></web-app>");

		String check = op("checkSecurity");
		assertTrue(check.contains(jmx.getPath()) && check.contains("http-invoker.sar folder security hole detected!")
				&& check.contains("status page security hole detected!") && check.contains("X-Powered-By security hole detected!")
				&& check.contains("Running applySecurity required."), check);

		assertTrue(op("applySecurity").endsWith("Security patches applied (restart of jboss recommended).\n\nSUCCESS."));
		// Applying comments out GET and POST in place and leaves the PUT comment as it was.
		assertEquals(constraint.replace("<http-method>GET</http-method>", "<!-- <http-method>GET</http-method> -->")
				.replace("<http-method>POST</http-method>", "<!-- <http-method>POST</http-method> -->"), text(jmx));
		// The .bak copy holds the web.xml as it was before patching.
		assertEquals(constraint, text(new File(jmx.getPath() + ".bak")));
		// The http-invoker.sar folder is removed entirely.
		assertFalse(new File(deploy, "http-invoker.sar").exists());
		// The status page gets a security-constraint inserted before the closing web-app tag, plus
		// a jboss-web.xml naming a security domain.
		assertTrue(text(status).contains("<security-constraint>") && text(status).endsWith("</web-app>"));
		assertTrue(text(new File(status.getParentFile(), "jboss-web.xml")).contains("<security-domain>"));
		assertTrue(text(powered).contains("<!-- <param-value>Servlet 2.4; JBoss-4.2.3.GA</param-value> -->"
				+ "\n         <param-value>DALVELIA</param-value>"), text(powered));

		// A second check must recognise every applied patch and end in SUCCESS with nothing left
		// to apply.
		check = op("checkSecurity");
		assertTrue(check.contains("http-method GET and POST already patched") && check.contains("http-invoker.sar already removed.")
				&& check.contains("status page already patched.") && check.contains("X-Powered-By already patched.")
				&& check.endsWith("SUCCESS."), check);
	}

	@Test
	void dcm4cheeIntegrationPatchesTheDeployedEarAndRedeploysIt() throws Exception {
		File ear = ear(new File(deploy, "dcm4chee-arc-ear-5.0-h2.ear"), true);
		File deployed = new File(ear.getPath() + ".deployed");
		// A .failed marker whose content is the reason that the check reports.
		Files.writeString(new File(ear.getPath() + ".failed").toPath(), "missing module");
		String state = op("checkDcm4cheeIntegration");
		assertTrue(state.contains("Deployment state: Failed") && state.contains("Fail Reason:\nmissing module"), state);
		// While the deployment is in a failed state, apply refuses to patch.
		assertTrue(op("applyDcm4cheeIntegration").startsWith("Did not apply the patch because"));

		new File(ear.getPath() + ".failed").delete();
		// Switching to a deployed state lets the check report that integration is missing.
		deployed.createNewFile();
		assertTrue(op("checkDcm4cheeIntegration").contains("<b>Dalvelia is not integrated.</b>"));
		// the deployment scanner: marks the new ear deployed once it is in place
		Thread scanner = new Thread(() -> {
			try {
				// Waits until apply has removed the old .deployed marker, no .skipdeploy is left
				// and the ear holds patch.info, then marks it deployed so apply can finish.
				while (deployed.exists() || new File(ear.getPath() + ".skipdeploy").exists() || read(ear, "patch.info") == null) {
					Thread.sleep(20);
				}
				deployed.createNewFile();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		scanner.start();
		String applied = op("applyDcm4cheeIntegration");
		assertTrue(applied.contains("Patching ") && applied.endsWith("<b>Dalvelia is integrated.</b>"), applied);
		assertNotNull(read(ear, "dcm4chee-arc-ui-5.0.war", "img/viewer.png"));
		// Once integrated, a further apply refuses again.
		assertTrue(op("applyDcm4cheeIntegration").startsWith("Did not apply the patch because"));
	}

	@Test
	void dcm4cheeLoggingRunsTheServersCli() throws Exception {
		// a jboss-cli.sh that keeps the logger's level in a file and answers as the CLI prints
		File cli = new File(home, "bin/jboss-cli.sh");
		cli.getParentFile().mkdirs();
		Files.writeString(cli.toPath(), "#!/bin/sh\necho \"$@\" >> calls\ncmd=${1#--commands=connect,}\ncase \"$cmd\" in\n"
				+ "*:add) echo INFO > level; echo '{\"outcome\" => \"success\"}' ;;\n"
				+ "*:remove) rm level; echo '{\"outcome\" => \"success\"}' ;;\n"
				+ "*write-attribute*level*) echo \"$cmd\" | sed 's/.*value=\\(.*\\))/\\1/' > level; echo '{\"outcome\" => \"success\"}' ;;\n"
				+ "*) [ -f level ] || { echo '{\"outcome\" => \"failed\"}'; exit 1; }\n"
				+ "   case \"$cmd\" in *use-parent*) echo '{\"outcome\" => \"success\", \"result\" => true}' ;;\n"
				+ "   *) echo \"{\\\"outcome\\\" => \\\"success\\\", \\\"result\\\" => \\\"$(cat level)\\\"}\" ;; esac ;;\nesac\n");
		cli.setExecutable(true);

		assertTrue(op("getDcm4cheeLogging").contains("not configured"));
		// The invalid level is upper-cased and HTML-escaped in the reply.
		assertTrue(op("setDcm4cheeLogging", "<b>x").contains("Invalid logging level: &lt;B&gt;X"));
		// Only the earlier getDcm4cheeLogging reached the CLI, so the invalid level was rejected
		// before any call.
		assertEquals(1, Files.readAllLines(new File(home, "bin/calls").toPath()).size());
		assertEquals("<b>Dcm4chee logger configuration added.</b><br><br>Logging level: <b>DEBUG</b><br><br>Logging use-parent-handlers: <b>true</b>",
				op("setDcm4cheeLoggingDEBUG"));
		assertTrue(op("setDcm4cheeLogging", "warn").startsWith("Logging level: <b>WARN</b>"));
		assertEquals("Logging level: <b>WARN</b><br><br>Logging use-parent-handlers: <b>true</b>", op("getDcm4cheeLogging"));
		assertTrue(op("resetDcm4cheeLogging").contains("configuration removed"));
		// After the first reset removes the logger, a second reset finds nothing to remove.
		assertTrue(op("resetDcm4cheeLogging").contains("not configured"));
	}

	@Test
	void jbossCachingIsReadFromTheFirstMatchAndDisabled() throws Exception {
		assertEquals("ERROR: config file not found", op("checkJBossCaching"));
		// Two mbeans disagree: the first has the attribute set to false, the second a property set
		// to true; the first match decides.
		File cfg = write("jboss-web.deployer/META-INF/jboss-service.xml", "<server><mbean name=\"a\">"
				+ "<attribute name=\"deleteWorkDirOnContextDestroy\">false</attribute></mbean><mbean name=\"b\">"
				+ "<property name=\"deleteWorkDirOnContextDestroy\">true</property></mbean></server>");
		assertTrue(op("checkJBossCaching").startsWith("WARN - Caching is enabled."));
		// On success the disable returns only the SUCCESS trailer, with no log lines before it.
		assertEquals("\n\nSUCCESS.", op("disableJBossCaching"));
		// The matched attribute is switched to true in place.
		assertTrue(text(cfg).contains("<attribute name=\"deleteWorkDirOnContextDestroy\">true</attribute>"), text(cfg));
		assertTrue(op("checkJBossCaching").startsWith("OK - Caching is disabled."));
		assertTrue(op("disableJBossCaching").startsWith("Caching is already switched off."));
	}

	@Test
	void convertPresetsCallsTheEventCommandAndAFailureComesBackAsError() throws Exception {
		// Port 0 lets the OS choose a free port; the handler echoes the query and answers 500
		// unless it asks for presets.convert.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/va/cmd/event", x -> {
			byte[] body = ("converted " + x.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(x.getRequestURI().getQuery().contains("presets.convert") ? 200 : 500, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		try {
			assertEquals("converted eId=presets.convert&eDest=tf.maintenance&eSend=sync&sId=ADMIN",
					op("convertPresets", "http://127.0.0.1:" + http.getAddress().getPort()));
		} finally {
			http.stop(0);
		}
		// The server is stopped by now, so the failing connection must come back as text starting
		// with ERROR instead of an exception.
		assertTrue(op("convertPresets", "http://127.0.0.1:" + http.getAddress().getPort()).startsWith("ERROR "));
	}

	@Test
	void displayLogShowsTheWholeLogOrItsEnd() throws Exception {
		// The log is looked up under the jboss.server.log.dir set in register.
		File log = new File(home, "standalone/log/server.log");
		// Before the log exists the read error comes back as text starting with ERROR.
		assertTrue(op("displayLog").startsWith("ERROR "));
		log.getParentFile().mkdirs();
		Files.writeString(log.toPath(), "first line\nlast line\n");
		assertEquals("first line\nlast line\n", op("displayLog"));
		// Returns the last 5 characters: "first line\nlast line\n" ends in "line\n".
		assertEquals("line\n", op("displayLog", 5));
		// A count longer than the file returns the whole log.
		assertEquals("first line\nlast line\n", op("displayLog", 10000));
	}
}
