/*
 * Tracks the path filter, init-param, param-name and param-value with one boolean per level, and
 * reports whether the value of an init-param named X-Powered-By omits "JBoss". Each level is
 * entered only while its parent flag is set. The param-name text sets inXPoweredBy, which makes
 * the next param-value count. External entities resolve to empty input.
 */
package com.dalvelia.web.admin.service.security;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContainsXPowerByParser extends DefaultHandler {

  protected final static String Filter = "filter";
  protected final static String InitParam = "init-param";
  protected final static String ParamName = "param-name";
  protected final static String ParamValue = "param-value";

  protected boolean inFilter = false;
  protected boolean inInitParam = false;
  protected boolean inParamName = false;
  protected boolean inParamValue = false;
  protected boolean inXPoweredBy = false;

  protected boolean found = false;

  protected boolean inValue = false;

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    // Tests run from the deepest state outward, so only the element expected at the current level
    // changes state; other nested elements are ignored.
    if (inXPoweredBy) {
      if (ParamValue.equals(qName)) {
        inParamValue = true;
      }
    } else if (inInitParam) {
      if (ParamName.equals(qName)) {
        inParamName = true;
      }
    } else if (inFilter) {
      if (InitParam.equals(qName)) {
        inInitParam = true;
      }
    } else if (Filter.equals(qName)) {
      inFilter = true;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException {
    if (inParamValue) {
      String cont = new String(ch, start, length);
      // Overwritten for each matching param-value, so the last one wins. For example, a value
      // containing "JBoss" gives false, and a replaced value without it gives true.
      found = !cont.contains("JBoss");
    } else if (inParamName && !inXPoweredBy) {
      String cont = new String(ch, start, length);
      if (cont.equals("X-Powered-By")) {
        inXPoweredBy = true;
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    // Leaving param-value ends the X-Powered-By entry, and leaving init-param clears the name
    // flag, so the next init-param must match its name again.
    if (inXPoweredBy) {
      if (ParamValue.equals(qName)) {
        inParamValue = false;
        inXPoweredBy = false;
      }
    } else if (inInitParam) {
      if (InitParam.equals(qName)) {
        inInitParam = false;
        inParamName = false;
      }
    } else if (Filter.equals(qName)) {
      inFilter = false;
    }
  }

  public boolean isXPoweredByPatched() {
    return found;
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId)
      throws IOException, SAXException {
    return new InputSource(new StringReader(""));
  }

}
