/*
 * Locates the JBoss web deployer config for either of two directory layouts and reports or
 * switches off class caching in it. Both public methods call getCfgFile and parse the file with
 * CachingParser to learn whether the setting exists and its value. Disabling then reloads the file
 * as a DOM and sets the text of every matching attribute or property element to true. It writes
 * the file back only when the parsed value was false.
 */
package com.dalvelia.web.admin.service.caching;

import com.dalvelia.web.admin.service.XMLUtils;
import com.dalvelia.web.common.JBossUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks and disables the JBoss class caching.
 * 
 */
public class JBossCaching {

	/**
	 * These three names build the first layout's path:
	 * deploy/jboss-web.deployer/META-INF/jboss-service.xml.
	 */
	private final static String JBOSS4_WEB_DEPLOYER = "jboss-web.deployer";
	private final static String META_INF = "META-INF";
	private final static String JBOSS4_SERVICE_XML = "jboss-service.xml";
	
	// from 600 on ...
	private final static String JBOSS6_DEPLOYERS = "deployers";
	private final static String JBOSS6_WEB_DEPLOYER = "jbossweb.deployer";
	private final static String JBOSS6_WAR_DEPLOYERS_XML = "war-deployers-jboss-beans.xml";

	public String checkCachingDisabled() throws Exception {

		File cfg = getCfgFile();
		// Null means neither layout's file exists.
		if (cfg == null) {
			return "ERROR: config file not found";
		}
		CachingParser cp = XMLUtils.getParsedContent(cfg, new CachingParser());

		if (cp.containsRelevantTag() == false) {
			return "ERROR: deleteWorkDirOnContextDestroy not found in " + cfg.getAbsolutePath();
		}

		String msg = "";
		if (cp.deleteWorkDirOnContextDestroy()) {
			msg = "OK - Caching is disabled.";
		} else {
			msg = "WARN - Caching is enabled. Run disableJBossCaching().";
		}

		// The SUCCESS suffix is appended to both the OK and the WARN outcome, since the check
		// itself completed.
		msg +=	"\n\nSUCCESS.";
			
		return msg;
	}
	

	public String disableCaching() throws Exception {

		File cfg = getCfgFile();
		if (cfg == null) {
			return "ERROR: config file not found";
		}
		CachingParser cp = XMLUtils.getParsedContent(cfg, new CachingParser());

		if (cp.containsRelevantTag() == false) {
			return "ERROR: deleteWorkDirOnContextDestroy not found in " + cfg.getAbsolutePath();
		}

		// Returning here leaves the file untouched when the value is already true.
		if (cp.deleteWorkDirOnContextDestroy()) {
			return "Caching is already switched off. No changes needed.\n\nSUCCESS.";
		}

		// The file is read a second time as a DOM because CachingParser only reads values and
		// cannot rewrite them.
		Document doc = XMLUtils.readXML(cfg);
		// Both element names are covered, matching the two names CachingParser accepts.
		fixTag(doc.getElementsByTagName("attribute"));
		fixTag(doc.getElementsByTagName("property"));

		XMLUtils.storeXML(doc, cfg);

		// On a rewrite the result carries only the suffix, with no description of what changed.
		return "\n\nSUCCESS.";
	}

	/**
	 * For each element whose name attribute matches ignoring case, sets the first child's value;
	 * for example <attribute name="DeleteWorkDirOnContextDestroy">false</attribute> becomes true.
	 * It expects a name attribute and a text first child to be present.
	 */
	protected void fixTag(NodeList entries) {

		for (int i = 0; i < entries.getLength(); i++) {
			Node entry = entries.item(i);
			NamedNodeMap map = entry.getAttributes();
			if (map == null) {
				continue;
			}
			Node name = map.getNamedItem("name");
			if (CachingParser.CachingTag.equalsIgnoreCase(name.getNodeValue())) {
				Node text = entry.getFirstChild();
				text.setNodeValue("true");
			}
		}
	}

	/**
	 * Tries the first layout under the deploy folder, then the second under the deploy folder's
	 * parent; the first file that exists wins.
	 */
	private File getCfgFile() {
		
		// 423
		File f = new File (JBossUtils.getDeployFolder(getClass()) + File.separator + JBOSS4_WEB_DEPLOYER +File.separator + META_INF + File.separator + JBOSS4_SERVICE_XML);
		if (f.exists()) {
			return f;
		}
		
		// 600
		File deployFolder = new File (JBossUtils.getDeployFolder(getClass()));
		// For a deploy folder such as /srv/server/default/deploy, this is /srv/server/default,
		// where the deployers folder is looked for.
		File serverFolder = deployFolder.getParentFile();
		
		File jboss6Cfg = new File (serverFolder.getAbsolutePath() + File.separator + JBOSS6_DEPLOYERS + File.separator + JBOSS6_WEB_DEPLOYER + File.separator + META_INF + File.separator + JBOSS6_WAR_DEPLOYERS_XML);
		if (jboss6Cfg.exists()) {
			return jboss6Cfg;
		}
		
		return null;
	}
}
