/*
 * Inspects the server's deploy folder for four conditions and either reports them (checkSecurity)
 * or changes files to remove them (applySecurity). The checks are web.xml files with active
 * http-method elements, an http-invoker.sar folder, a status page web.xml without a
 * security-constraint, and an X-Powered-By filter value containing "JBoss". Each get method
 * returns the file or folder to fix, or null when nothing is needed. The apply path hands that
 * result to the matching fix method. Edits are plain string splices on the file text, while
 * detection uses SAX handlers that ignore XML comments.
 */
package com.dalvelia.web.admin.service.security;

import com.dalvelia.web.admin.service.XMLUtils;
import com.dalvelia.web.common.FileUtils;
import com.dalvelia.web.common.JBossUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Security {

  /**
   * Used as exact literal search strings, so a tag written with extra whitespace or attributes is
   * not found.
   */
  protected static final String HttpMethodStart = "<http-method>";
  protected static final String HttpMethodEnd = "</http-method>";
  protected static final String ServletMappingEnd = "</servlet-mapping>";
  protected static final String WebAppEnd = "</web-app>";
  protected static final String PoweredByTag = "<param-name>X-Powered-By</param-name>";
  protected static final String ParamStart = "<param-value>";
  protected static final String ParamEnd = "</param-value>";

  protected class WebXmlFileFilter implements FileFilter {

    /**
     * Any name ending in web.xml is accepted, so jboss-web.xml files are scanned too.
     */
    public boolean accept(File pathname) {
      return pathname.getName().endsWith("web.xml");
    }

  }

  /**
   * A cheap text search runs before the parse. Because SAX skips comments, a file whose only
   * http-method elements are commented out returns false. This keeps a file already handled by
   * fixFile out of later scans.
   */
  protected boolean containsCriticalTag(File f) throws Exception {
    byte[] contentBytes = FileUtils.readFile(f);
    String content = new String(contentBytes);
    boolean found = false;
    int idxHttpMethod = content.indexOf(HttpMethodStart);
    if (idxHttpMethod >= 0) {
      ContainsHtmlMethodParser dh = XMLUtils.getParsedContent(new ByteArrayInputStream(
          contentBytes), new ContainsHtmlMethodParser());
      found = dh.containsHttpMethod();
    }
    return found;
  }

  protected File[] getRelevantFiles() throws Exception {
    File serverBase = new File(JBossUtils.getDeployFolder(getClass()));
    File[] webXmlFiles = FileUtils.listRek(serverBase, new WebXmlFileFilter());
    List<File> containingFiles = new ArrayList<File>();
    for (int i = 0; i < webXmlFiles.length; i++) {
      if (containsCriticalTag(webXmlFiles[i])) {
        containingFiles.add(webXmlFiles[i]);
      }
    }
    return containingFiles.toArray(new File[containingFiles.size()]);
  }

  /**
   * A copy is saved as f plus ".bak" before the file is rewritten in place.
   */
  protected void fixFile(File f) throws Exception {
    FileUtils.copy(f, new File(f.getAbsolutePath() + ".bak"));
    byte[] contentBytes = FileUtils.readFile(f);
    String content = new String(contentBytes);
    Comments comments = new Comments(content);
    StringBuilder buffer = new StringBuilder();
    int pos = 0;
    // Text between http-method elements is copied unchanged, and each element is wrapped in a
    // comment unless its start lies inside one. For example, a<http-method>GET</http-method>b
    // becomes a<!-- <http-method>GET</http-method> -->b.
    while (pos < content.length()) {
      int idxHttpMethodStart = content.indexOf(HttpMethodStart, pos);
      if (idxHttpMethodStart >= 0) {
        int idxHttpMethodEnd = content.indexOf(HttpMethodEnd, idxHttpMethodStart
            + HttpMethodStart.length());
        buffer.append(content.substring(pos, idxHttpMethodStart));
        // The offsets match because Comments was built from the same unmodified content string.
        if (!comments.isCommented(idxHttpMethodStart)) {
          buffer.append("<!-- ");
          buffer.append(content.substring(idxHttpMethodStart, idxHttpMethodEnd
              + HttpMethodEnd.length()));
          buffer.append(" -->");
        } else {
          buffer.append(content.substring(idxHttpMethodStart, idxHttpMethodEnd
              + HttpMethodEnd.length()));
        }
        // Resumes after the closing tag, so the next search starts past the element just copied.
        pos = idxHttpMethodEnd + HttpMethodEnd.length();
      } else {
        // no further http-method tags, add the rest
        buffer.append(content.substring(pos));
        pos = content.length();
      }
    }
    // Encoded with the platform default charset, as the read decoded with it.
    ByteArrayInputStream in = new ByteArrayInputStream(buffer.toString().getBytes());
    FileUtils.copy(in, f);
  }

  public void fixFolder(File folder) {
    FileUtils.deleteRek(folder);
  }

  /**
   * A null result means the folder is absent; callers treat non-null as an open issue.
   */
  public File getHttpInvokerFolder() {
    String deployFolder = JBossUtils.getDeployFolder(getClass());
    File invoker = new File(deployFolder + File.separator + "http-invoker.sar");
    if (invoker.exists()) {
      return invoker;
    }
    return null;
  }

  /**
   * Both patch texts are classpath resources beside this class. The status patch is spliced in
   * just before the first </web-app>, and jboss-web.xml in the folder is overwritten with the
   * other patch in full.
   */
  public void fixStatusPage(File folder) throws Exception {
    String patchJBossWeb = new String(FileUtils.readFile(getClass().getResourceAsStream(
        "jboss-web-xml.patch")));
    String patchStatusWeb = new String(FileUtils.readFile(getClass().getResourceAsStream(
        "status-web-xml.patch")));
    File webXML = new File(folder.getAbsolutePath() + File.separator + "web.xml");
    String webXMLContent = new String(FileUtils.readFile(webXML));
    int insertPos = webXMLContent.indexOf(WebAppEnd);
    if (insertPos < 0) {
      throw new RuntimeException("Patching of status page failed: " + ServletMappingEnd
          + " not found.");
    }
    String patchedXMLContent = webXMLContent.substring(0, insertPos) + patchStatusWeb
        + webXMLContent.substring(insertPos);
    FileOutputStream statusOut = null;
    try {
      statusOut = new FileOutputStream(webXML);
      statusOut.write(patchedXMLContent.getBytes());
    } finally {
      try {
        statusOut.close();
      } catch (Exception e) {
      }
    }
    FileOutputStream jbossOut = null;
    try {
      jbossOut = new FileOutputStream(new File(folder.getAbsolutePath() + File.separator
          + "jboss-web.xml"));
      jbossOut.write(patchJBossWeb.getBytes());
    } finally {
      try {
        jbossOut.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Probes three WEB-INF locations in order, and the first existing folder is used. If web.xml is
   * missing there, it throws. It returns null when a security-constraint element is already
   * present; otherwise it returns the folder for fixStatusPage.
   */
  public File getStatusPageFolder() throws Exception {
    String deployFolder = JBossUtils.getDeployFolder(getClass());
    File webINF = new File(deployFolder + File.separator + "jboss-web.deployer"
        + File.separator + "ROOT.war" + File.separator + "WEB-INF");
    if (!webINF.exists()) {
      webINF = new File(deployFolder + File.separator + "ROOT.war" + File.separator
          + "WEB-INF");
    }
    if (!webINF.exists()) {
      webINF = new File(deployFolder + File.separator + "jbossweb-tomcat55.sar"
          + File.separator + "ROOT.war" + File.separator + "WEB-INF");
    }
    File webXML = new File(webINF.getAbsolutePath() + File.separator + "web.xml");
    if (!webXML.exists()) {
      throw new RuntimeException(
          "Unable to apply patch for status page protection. JBOSS version not supported.");
    }
    byte[] contentBytes = FileUtils.readFile(webXML);
    ContainsSecurityConstraintParser dh = XMLUtils.getParsedContent(
        new ByteArrayInputStream(contentBytes), new ContainsSecurityConstraintParser());
    if (dh.containsSecurityConstraintMethod()) {
      return null;
    }
    return webINF;
  }

  /**
   * Finds the first param-value after the literal X-Powered-By param-name. It wraps the original
   * value in a comment and inserts a fixed replacement value followed by a marker comment; the
   * rest of the file is kept unchanged.
   */
  protected void fixXPoweredBy(File webXML) throws Exception {
    String webXMLContent = new String(FileUtils.readFile(webXML));
    int poweredByNameIdx = webXMLContent.indexOf(PoweredByTag);
    if (poweredByNameIdx < 0) {
      throw new RuntimeException("Patching of X-Powered-By failed: " + PoweredByTag
          + " not found.");
    }
    int insertCommStartIdx = webXMLContent.indexOf(ParamStart, poweredByNameIdx
        + PoweredByTag.length());
    int insertCommEndIdx = webXMLContent.indexOf(ParamEnd, insertCommStartIdx
        + ParamStart.length());
    String patchedXMLContent = webXMLContent.substring(0, insertCommStartIdx)
        + "<!-- "
        + webXMLContent.substring(insertCommStartIdx, insertCommEndIdx
            + ParamEnd.length()) + " -->\n" + "         " + ParamStart
        + "DALVELIA" + ParamEnd + "  <!-- DALVELIA Security Patch -->"
        + webXMLContent.substring(insertCommEndIdx + ParamEnd.length());

    FileOutputStream webOut = null;
    try {
      webOut = new FileOutputStream(webXML);
      webOut.write(patchedXMLContent.getBytes());
    } finally {
      try {
        webOut.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * When conf/web.xml under jboss-web.deployer is absent but jbossweb.sar/web.xml exists, it
   * returns null, so that layout is never patched. If neither file exists, it throws. Otherwise
   * the file is returned only while its value still contains "JBoss".
   */
  public File getXPoweredByFile() throws Exception {
    String deployFolder = JBossUtils.getDeployFolder(getClass());
    File webXML = new File(deployFolder + File.separator + "jboss-web.deployer"
        + File.separator + "conf" + File.separator + "web.xml");
    if (!webXML.exists()) {
      webXML = new File(deployFolder + File.separator + "jbossweb.sar"
          + File.separator + "web.xml");
      if (webXML.exists()) {
        return null;
      }
    }
    if (!webXML.exists()) {
      throw new RuntimeException(
          "Unable to apply patch X-Powered-By header. JBOSS version not supported.");
    }
    byte[] contentBytes = FileUtils.readFile(webXML);
    ContainsXPowerByParser dh = XMLUtils.getParsedContent(
        new ByteArrayInputStream(contentBytes), new ContainsXPowerByParser());
    if (dh.isXPoweredByPatched()) {
      return null;
    }
    return webXML;
  }

  /**
   * The status page and X-Powered-By checks catch their exceptions and add the message as ERROR
   * text, so the remaining lines are still reported. Failures in the file scan or invoker lookup
   * propagate.
   */
  public String checkSecurity() throws Exception {
    File relevantFiles[] = getRelevantFiles();
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < relevantFiles.length; i++) {
      buff.append(relevantFiles[i].getAbsolutePath() + "\n");
    }
    if (relevantFiles.length == 0) {
      buff.append("http-method GET and POST already patched in web.xml files.\n");
    }
    File invoker = getHttpInvokerFolder();
    buff
        .append(invoker != null ? "http-invoker.sar folder security hole detected!\n"
            : "http-invoker.sar already removed.\n");
    File status = null;
    try {
      status = getStatusPageFolder();
      buff.append(status != null ? "status page security hole detected!\n"
          : "status page already patched.\n");
    } catch (Exception re) {
      buff.append("\n\nERROR: " + re.getMessage() + "\n\n");
    }
    File powered = null;
    try {
      powered = getXPoweredByFile();
      buff
          .append(powered != null ? "X-Powered-By security hole detected!\n"
              : "X-Powered-By already patched.\n");
    } catch (Exception re) {
      buff.append("\n\nERROR: " + re.getMessage() + "\n\n");
    }
    // A check that threw leaves its variable null, so an error is not counted as an issue here.
    boolean issueExists = (relevantFiles.length > 0) | (invoker != null)
        | (status != null) | (powered != null);
    String infoText = issueExists ? "\n\nCritical security issue detected. Running applySecurity required."
        : "\n\nNo known security issues detected. \nMake sure to set a secure jmx-console password.\n\nSUCCESS.";

    buff.append(infoText);
    return buff.toString();
  }

  /**
   * Runs the same lookups and fixes each finding in order: http-method files, the invoker folder,
   * the status page, then X-Powered-By. Nothing is caught, so a failure stops the steps after it.
   */
  public String applySecurity() throws Exception {
    File[] relevantFiles = getRelevantFiles();
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < relevantFiles.length; i++) {
      buff.append("fixing " + relevantFiles[i].getAbsolutePath() + "\n");
      fixFile(relevantFiles[i]);
    }
    File invoker = getHttpInvokerFolder();
    if (invoker != null) {
      buff.append("fixing http-invoker.sar\n");
      fixFolder(invoker);
    }
    File status = getStatusPageFolder();
    if (status != null) {
      buff.append("fixing status page\n");
      fixStatusPage(status);
    }
    File powered = getXPoweredByFile();
    if (powered != null) {
      buff.append("fixing X-Powered-By header entry\n");
      fixXPoweredBy(powered);
    }
    // Only the http-method files and the invoker folder choose the closing message; status page
    // and X-Powered-By fixes do not change it.
    boolean issueExists = (relevantFiles.length > 0) | (invoker != null);
    String infoText = issueExists ? "\n\nSecurity patches applied (restart of jboss recommended).\n\nSUCCESS."
        : "\n\nNo known security issues detected. \nMake sure to set a secure jmx-console password.\n\nSUCCESS.";

    buff.append(infoText);
    return buff.toString();
  }

}
