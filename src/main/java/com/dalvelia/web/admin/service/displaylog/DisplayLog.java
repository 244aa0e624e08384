/*
 * Reads server.log from the server's log folder and returns either the whole file or only its
 * tail, decoded with the platform default charset.
 */
package com.dalvelia.web.admin.service.displaylog;

import com.dalvelia.web.common.FileUtils;
import com.dalvelia.web.common.JBossUtils;

import java.io.File;

public class DisplayLog {
	
	protected static final String logFile = "server.log";
	

	/**
	 * Display whole log
	 */
	public String display() throws Exception {
		File logFolder = new File(JBossUtils.getLogFolder(getClass()));
		File logFile = new File(logFolder.getAbsolutePath() + File.separator + DisplayLog.logFile);

		byte[] content = FileUtils.readFile(logFile);
		String str = new String(content);
		return str;
	}


	/**
	 * Last chars of the log
	 */
	public String display(int chars) throws Exception {
		File logFolder = new File(JBossUtils.getLogFolder(getClass()));
		File logFile = new File(logFolder.getAbsolutePath() + File.separator + DisplayLog.logFile);

		byte[] content = FileUtils.readFile(logFile);
		// The count is in bytes, and it is capped at the file size. So asking for 500 from a
		// 200-byte log returns all 200 bytes from offset 0.
		chars = Math.min(content.length, chars);
		String str = new String(content, content.length-chars, chars);
		return str;
	}
	
	
}
