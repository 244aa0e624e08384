package com.dalvelia.web.common;

import java.io.File;

/**
 * The folders of the running server, from the system properties it sets.
 */
public class JBossUtils {

	/**
	 * The class argument is not used. The result is null where the property is unset, as outside
	 * the server.
	 */
	public static String getServerFolder(Class<?> clazz) {
		return System.getProperty("jboss.home.dir");
	}

	public static String getLogFolder(Class<?> clazz) {
		return System.getProperty("jboss.server.log.dir");
	}

	/**
	 * JBoss 4 to 6: the server's deploy folder; WildFly, which sets no jboss.server.home.dir:
	 * standalone/deployments.
	 */
	public static String getDeployFolder(Class<?> clazz) {
		String home = System.getProperty("jboss.server.home.dir");
		if (home != null) {
			return home + File.separator + "deploy";
		}
		return System.getProperty("jboss.server.base.dir") + File.separator + "deployments";
	}
}
