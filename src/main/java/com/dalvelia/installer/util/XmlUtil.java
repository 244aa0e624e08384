package com.dalvelia.installer.util;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil
{
    /**
     * Follows the path of element names, taking the first child of each name; null where a step
     * is missing.
     */
    public static final Element getChild(Element parent, String ... path)
    {
        Element e = parent;
        // An empty path returns parent itself. The loop stops at the first missing step, which
        // leaves null.
        for ( int i = 0; i < path.length && e != null; ++i ) {
            Element[] childs = getChilds(e, path[i]);
            // Only the first of same-named siblings is followed, so the children of later ones are
            // never reached.
            e = childs.length > 0 ? childs[0] : null;
        }
        return e;
    }
    
    /**
     * The direct child elements of that name; an empty array where there are none.
     */
    public static final Element[] getChilds(Element parent, String name)
    {
        ArrayList<Element> list = new ArrayList<>();
        for ( Element e : getChilds(parent) ) {
            // getTagName is the name as written, so a prefixed element only matches its full
            // "prefix:name".
            if ( name.equals(e.getTagName()) ) {
                list.add(e);
            }
        }
        return list.toArray(new Element[list.size()]);
    }
    
    /**
     * All direct child elements.
     */
    public static final Element[] getChilds(Element parent)
    {
        ArrayList<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        // Text, comments and other non-element nodes are skipped.
        for ( int i = 0; i < nodes.getLength(); ++i ) {
            Node n = nodes.item(i);
            if ( n.getNodeType() == Node.ELEMENT_NODE ) {
                list.add((Element)n);
            }
        }
        return list.toArray(new Element[list.size()]);
    }
    
    /**
     * Follows the path like getChild, and of the elements named by its last step returns the first
     * whose attribute attrName is attrValue; null where none is.
     */
    public static final Element getChildWithAttribute(Element parent, String attrName, String attrValue, String ... path)
    {
        Element e = parent;
        // Path must hold at least one name, since the last one is read by index. All names but the
        // last are followed here.
        for ( int i = 0; i < path.length - 1 && e != null; ++i ) {
            e = getChild(e, path[i]);
        }
        if ( e == null ) {
            return null;
        }
        for ( Element child : getChilds(e, path[path.length - 1]) ) {
            // attrValue must not be null. The first match in document order wins.
            if ( attrValue.equals(child.getAttribute(attrName)) ) {
                return child;
            }
        }
        return null;
    }
}
