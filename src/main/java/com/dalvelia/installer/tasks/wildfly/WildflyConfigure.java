/*
 * Edits WildFly's standalone.xml under the configured destination directory: run reads it once,
 * applies user-to-role mappings, the access control provider and the interface bind addresses to
 * the in-memory document, then writes it back. Each step checks its configuration or the elements
 * it needs and throws otherwise; because write is the last call, a failure in any step leaves the
 * file on disk unchanged.
 */
package com.dalvelia.installer.tasks.wildfly;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.WildflyCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.XmlFile;
import com.dalvelia.installer.util.XmlUtil;

import java.io.File;

import org.w3c.dom.Element;

public class WildflyConfigure extends Task {

  public WildflyConfigure() {
    super(WildflyConfigure.class.getSimpleName());
  }

  @Override
  public boolean isEnabled() {
    return (true);
  }

  @Override
  public void run() throws Exception {
    File wildflyStandaloneXmlFile = new File(OS.toPath(Cfg.getInstance().getWildfly().getDstDir()), OS.toPath("standalone/configuration/standalone.xml")).getAbsoluteFile();
    XmlFile xml = new XmlFile(wildflyStandaloneXmlFile);
    xml.read();
    configureUsers(xml);
    configureAccessControl(xml);
    configureBindAddresses(xml);
    log("writing " + wildflyStandaloneXmlFile);
    xml.write();
  }

  private void configureUsers(XmlFile xml) throws Exception {
    log("configuring users");

    WildflyCfg cfg = Cfg.getInstance().getWildfly();
    String usr = cfg.getUsr();
    String groups = cfg.getGroups();
    if ((usr == null) || (usr.length() == 0)) {
      throw new Exception("missing usr");
    }
    if ((groups == null) || (groups.length() == 0)) {
      throw new Exception("missing groups");
    }
    // Groups are comma separated and each part is trimmed, so "Administrator, Monitor" yields the
    // roles Administrator and Monitor.
    String[] groupsList = groups.split(",");

    Element roleMapping = XmlUtil.getChild(xml.getRoot(), "management", "access-control", "role-mapping");
    Element[] roles = XmlUtil.getChilds(roleMapping, "role");
    for (int i = 0; i < groupsList.length; i++) {
      String roleName = groupsList[i].trim();

      Element role = null;
      boolean roleExists = false;
      for (int j = 0; j < roles.length; j++) {
        String existingRoleName = roles[j].getAttribute("name");
        if (existingRoleName.equals(roleName)) {
          roleExists = true;
          role = roles[j];
          break;
        }
      }

      // A new role gets an empty include element, and roles is re-read so that a role name
      // repeated later in the list finds this element instead of creating a second one.
      if (!roleExists) {
        log("adding role '" + roleName + "'");
        role = xml.getDocument().createElement("role");
        role.setAttribute("name", roleName);
        roleMapping.appendChild(role);
        Element include = xml.getDocument().createElement("include");
        role.appendChild(include);
        roles = XmlUtil.getChilds(roleMapping, "role");
      } else {
        log("role  '" + roleName + "' already exists");
      }

      // Users are matched by their name attribute within the role's include element, so running
      // the task again adds no duplicate user entries.
      Element include = XmlUtil.getChild(role, "include");
      Element[] users = XmlUtil.getChilds(include);
      boolean usrExists = false;
      for (int j = 0; j < users.length; j++) {
        if (usr.equals(users[j].getAttribute("name"))) {
          usrExists = true;
          break;
        }
      }
      if (!usrExists) {
        log("adding user '" + usr + "' to role '" + roleName + "'");
        Element user = xml.getDocument().createElement("user");
        user.setAttribute("name", usr);
        include.appendChild(user);
      } else {
        log("user '" + usr + "' already exists in role '" + roleName + "'");
      }
    }
  }

  private void configureAccessControl(XmlFile xml) throws Exception {
    log("configuring access control");
    WildflyCfg cfg = Cfg.getInstance().getWildfly();
    String accessControlProvider = cfg.getAccessControl();
    log("setting access control provider to '" + accessControlProvider + "'");
    Element accessControl = XmlUtil.getChild(xml.getRoot(), "management", "access-control");
    // The configured value replaces the provider attribute as given, for example simple or rbac.
    accessControl.setAttribute("provider", accessControlProvider);
  }

  private void configureBindAddresses(XmlFile xml) throws Exception {
    log("configuring bind addresses");
    WildflyCfg cfg = Cfg.getInstance().getWildfly();
    String bindAddress = cfg.getBindAddress();
    String bindAddressUnsecure = cfg.getBindAddressUnsecure();
    String bindAddressManagement = cfg.getBindAddressManagement();
    // Each of the three interfaces must already exist in the file with an inet-address child; the
    // first one missing aborts the task before anything is written.
    configureInterfaceBindAddress(xml, "public", bindAddress);
    configureInterfaceBindAddress(xml, "unsecure", bindAddressUnsecure);
    configureInterfaceBindAddress(xml, "management", bindAddressManagement);
  }

  private void configureWebServicesBindAddress(XmlFile xml, String address) throws Exception {
    log("setting bind address of subsystem 'webservices' to " + address);
    // Finds the subsystem element under profile whose xmlns is the webservices 2.0 namespace, then
    // replaces the text of its wsdl-host child with the address.
    Element subSystemWebServices = XmlUtil.getChildWithAttribute(xml.getRoot(), "xmlns", "urn:jboss:domain:webservices:2.0", "profile", "subsystem");
    if (subSystemWebServices == null) {
      throw new Exception("subsystem(xmlns=\"urn:jboss:domain:webservices:2.0\") not exists");
    }
    Element wsdlHost = XmlUtil.getChild(subSystemWebServices, "wsdl-host");
    if (wsdlHost == null) {
      throw new Exception("wsdl-host not exists");
    }
    wsdlHost.setTextContent(address);
  }

  private void configureInterfaceBindAddress(XmlFile xml, String interfaceName, String address) throws Exception {
    log("setting bind address of interface '" + interfaceName + "' to " + address);
    // Looks under interfaces for the interface element whose name attribute matches, such as
    // public.
    Element interfaceElem = XmlUtil.getChildWithAttribute(xml.getRoot(), "name", interfaceName, "interfaces", "interface");
    if (interfaceElem == null) {
      throw new Exception("interface not exists: " + interfaceName);
    }
    Element inetAddressElem = XmlUtil.getChild(interfaceElem, "inet-address");
    if (inetAddressElem == null) {
      throw new Exception("interface inet-address not exists: " + interfaceName);
    }
    inetAddressElem.setAttribute("value", address);
  }

}
