/*
 * Flags whether a parsed XML document contains at least one security-constraint element; the flag
 * is set on the first match and never cleared, so each instance answers for one parse.
 */
package com.dalvelia.web.admin.service.security;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContainsSecurityConstraintParser extends DefaultHandler {

  protected boolean found = false;

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    if ("security-constraint".equals(qName)) {
      found = true;
    }
  }

  public boolean containsSecurityConstraintMethod() {
    return found;
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId)
      throws IOException, SAXException {
    // External entities resolve to empty input, so a DOCTYPE reference is never read from its
    // system id.
    return new InputSource(new StringReader(""));
  }

}
