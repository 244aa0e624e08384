/*
 * Static helpers that parse XML with SAX into a caller's handler, read a file into a DOM, and
 * write a DOM to a file. Each call builds a fresh factory and parser.
 */
package com.dalvelia.web.admin.service;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XMLUtils {

	/**
	 * Parses the file with SAX and returns the handler, which holds what it found.
	 */
	public static <T extends DefaultHandler> T getParsedContent(File f, T handler) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(f, handler);
		return handler;
	}

	public static <T extends DefaultHandler> T getParsedContent(InputStream in, T handler) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		return handler;
	}

	/**
	 * External entities (the DTDs that JBoss files name) resolve to empty input.
	 */
	public static Document readXML(File f) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		// The default factory is not namespace aware, so prefixed element names stay as written in
		// their tag names.
		return builder.parse(f);
	}

	public static void storeXML(Document doc, File f) throws Exception {
		// Uses the transformer's defaults, with no encoding or indent set, and overwrites f.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f));
	}
}
