/*
 * SAX handler that finds the first property or attribute element whose name attribute equals
 * deleteWorkDirOnContextDestroy, ignoring case, and reads its text as a boolean. The three flags
 * move one way: found, then delete, then done, after which both callbacks return immediately.
 * After parsing, the results are read through containsRelevantTag and
 * deleteWorkDirOnContextDestroy.
 */
package com.dalvelia.web.admin.service.caching;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a JBoss config file for the deleteWorkDirOnContextDestroy parameter.
 * 
 */
public class CachingParser extends DefaultHandler {

	public static final String Property = "property";
	public static final String Attribute = "attribute";
	public static final String CachingTag = "deleteWorkDirOnContextDestroy";

	/**
	 * Set once a matching element has started; it stays true for the rest of the parse.
	 */
	protected boolean found = false;
	protected boolean delete = false; 
	protected boolean done = false;

	/** @inheritDoc */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (done) {
			return;
		}
		if (Property.equalsIgnoreCase(qName) || Attribute.equalsIgnoreCase(qName)) {
			String name = attributes.getValue("name");
			if (name != null) {
				if (name.equalsIgnoreCase(CachingTag)) {
					found = true;
				}
			}
		}
	}

	/** @inheritDoc */
	public void characters(char ch[], int start, int length) throws SAXException {
		if (done) {
			return;
		}
		if (found) {
			String value = new String(ch, start, length).trim();
			// parseBoolean is true only for "true" in any case, so " TRUE " trimmed gives true
			// while "yes" or "1" gives false.
			delete = Boolean.parseBoolean(value);
			// Only the first character chunk after the match is read; done then freezes both
			// results.
			done = true;
		}
	}
	
	public boolean containsRelevantTag() {
		return found;
	}
	
	public boolean deleteWorkDirOnContextDestroy() {
		return delete;
	}
	
	/** @inheritDoc */
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		// resolve every external entity to empty content
		return new InputSource(new StringReader(""));
	}
}
