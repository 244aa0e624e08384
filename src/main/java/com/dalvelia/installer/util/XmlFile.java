/*
 * Holds one XML file's DOM. read parses the file into the document, callers change it through
 * getDocument or getRoot, and write serializes it back over the same file. read must run before
 * the other methods, because document stays null until then.
 */
package com.dalvelia.installer.util;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * An XML file read into a DOM and written back into the same file. Names are not namespace
 * aware, so "xmlns" reads as a plain attribute; external entities resolve to nothing.
 */
public class XmlFile
{
    private File file;
    private Document document;
    
    public XmlFile(File file)
    {
        this.file = file;
    }
    
    public void read() throws Exception
    {
        log("reading " + file.getAbsolutePath());
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // Each call replaces the document, so changes not yet written are dropped.
        document = builder.parse(file);
    }
    
    public void write() throws Exception
    {
        log("writing " + file.getAbsolutePath());
        // This is an identity transformer with no indent setting, so the text between elements is
        // written as the DOM holds it; only the encoding is set.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }
    
    public Document getDocument()
    {
        return document;
    }
    
    public Element getRoot()
    {
        return document.getDocumentElement();
    }
    
    private static void log(Object o)
    {
        System.out.println(XmlFile.class.getSimpleName() + ": " + o);
    }
}
