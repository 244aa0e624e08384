package com.dalvelia.web.admin.service;

/**
 * Management interface exposed through JMX; every operation returns a human readable report, and
 * failures come back as text starting with "ERROR " rather than as exceptions.
 */
public interface AdminMBean {

	/**
	 * Test the disk performance.
	 * 
	 * @param testFolder
	 *            Folder to test (may be empty -> user tmp folder)
	 * @return Result of the test
	 */
	public String testDiscPerformance(String testFolder);

	/**
	 * Test the socket performance.
	 * 
	 * @return Result of the test
	 */
	public String testSocketPerformance();

	/**
	 * Test the memory performance.
	 * 
	 * @return Result of the test
	 */
	public String testMemoryPerformance();

	/**
	 * Check if a known security hole exists.
	 * 
	 * @return Result of the check
	 */
	public String checkSecurity();

	/**
	 * Fix known security holes.
	 * 
	 * @return Result of the fix
	 */
	public String applySecurity();

	/**
	 * Checks if a dcm4chee archive is installed and DALVELIA is integrated.
	 * 
	 * @return Information about the state of the DALVELIA/dcm4chee integration.
	 */
	public String checkDcm4cheeIntegration();

	/**
	 * Integrates DALVELIA in a dcm4chee archive.
	 * 
	 * @return Information about the state of the DALVELIA/dcm4chee integration.
	 */
	public String applyDcm4cheeIntegration();

	/**
	 * Returns the current dcm4chee logging settings.
	 * 
	 * @return The current dcm4chee logging settings.
	 */
	public String getDcm4cheeLogging();

	/**
	 * Sets the dcm4chee logging level.
	 * 
	 * @param level
	 *            One of ERROR, WARN, INFO, DEBUG, ALL.
	 * @return Result of the change.
	 */
	public String setDcm4cheeLogging(String level);

	/**
	 * Sets the dcm4chee logging level to ERROR.
	 * 
	 * @return Result of the change.
	 */
	public String setDcm4cheeLoggingERROR();

	/**
	 * Sets the dcm4chee logging level to DEBUG.
	 * 
	 * @return Result of the change.
	 */
	public String setDcm4cheeLoggingDEBUG();

	/**
	 * Sets the dcm4chee logging level to INFO.
	 * 
	 * @return Result of the change.
	 */
	public String setDcm4cheeLoggingINFO();

	/**
	 * Resets the dcm4chee logging settings.
	 * 
	 * @return Result of the reset.
	 */
	public String resetDcm4cheeLogging();

	/**
	 * Checks if JBoss class caching is disabled. Enabled caching may cause
	 * the update procedure to fail.
	 * 
	 * @return Information about the current caching status.
	 */
	public String checkJBossCaching();

	/**
	 * Disables JBoss class caching. Highly recommended to avoid obsolete
	 * classes to be loaded.
	 * 
	 * @return Information about the disabling of the JBoss caching.
	 */
	public String disableJBossCaching();

	/**
	 * Converts all presets to the current file format version.<br>
	 * The original files are kept on disk but postfixed with _v*. Where * is the
	 * original preset file version.
	 * 
	 * @param url 
	 * 					Base url of the DALVELIA server (blank -> http://localhost:8080)
	 * @return Information about the conversion process
	 */
	public String convertPresets(String url);
	
	/**
	 * Display the server log file.
	 * 
	 * @return Content of the server logfile
	 */
	public String displayLog();
	
	/**
	 * Display the last n characters of the server logfile.
	 * 
	 * @param chars
	 * 				Number of chars (null -> 10000)
	 * @return Content of the server logfile
	 */
	public String displayLog(Integer chars);
	
}
