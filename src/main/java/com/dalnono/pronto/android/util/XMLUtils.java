/*
 * Helpers for DOM elements: a descendant search by tag and namespace, text access, parsing an XML
 * fragment into an element's children, and serializing a node to text.
 */
package com.dalnono.pronto.android.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XMLUtils {

    /** The first descendant element with this tag, or null. */
    public static Element getElementByTag(Element parent, String tag) {
        return getElementByTag(parent, tag, null, 0);
    }

    /**
     * The index-th (from 0) descendant element with this tag and, unless namespace is null, this
     * namespace (the namespace URI or the xmlns attribute); null if there is none.
     */
    public static Element getElementByTag(Element parent, String tag, String namespace, int index) {
        if (parent == null) {
            return null;
        }
        // getElementsByTagName("*") lists every descendant in document order, so index counts
        // matches in that order.
        NodeList nodes = parent.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element x = (Element) nodes.item(i);
            // Elements built without namespace support have no local name, so the full tag name
            // stands in.
            String name = (x.getLocalName() != null) ? x.getLocalName() : x.getTagName();
            if (tag.equals(name) || tag.equals(x.getTagName())) {
                // The xmlns check covers elements built without namespace support, where
                // getNamespaceURI gives null.
                if (namespace == null || namespace.equals(x.getNamespaceURI()) || namespace.equals(x.getAttribute("xmlns"))) {
                    // index drops by one per match and the match seen at 0 is returned: index 1
                    // gives the second match, and a negative index gives null.
                    if (index-- == 0) {
                        return x;
                    }
                }
            }
        }
        return null;
    }

    public static String getTextContent(Node node) {
        return (node == null) ? null : node.getTextContent();
    }

    public static void setTextContent(Element element, String text) {
        element.setTextContent(text);
    }

    /** Parses the XML text and appends its nodes to the element. */
    public static void setTextContentAsNode(Element element, String xml) {
        try {
            String body = xml.trim();
            if (body.startsWith("<?xml")) {
                // A declaration cannot stand inside the wrapper element, so it is cut off first.
                body = body.substring(body.indexOf("?>") + 2);
            }
            // Wrapping in <root> lets a fragment with several top-level nodes or bare text parse
            // as one document.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<root>" + body + "</root>")))
                    .getDocumentElement();
            for (Node x = root.getFirstChild(); x != null; x = x.getNextSibling()) {
                // The parsed nodes belong to another document and must be imported; the deep
                // copies leave root's children in place, so the sibling walk goes on.
                element.appendChild(element.getOwnerDocument().importNode(x, true));
            }
        } catch (Exception err) {
            // Parse failures, and a null xml through trim, come out as IllegalArgumentException.
            throw new IllegalArgumentException("bad XML text: " + err.getMessage(), err);
        }
    }

    /** Serializes the node; omitDeclaration leaves out the leading XML declaration. */
    public static String getStringFromNode(Node node, boolean omitDeclaration) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception err) {
            DebugLog.err("cannot serialize XML", err);
            return null;
        }
    }
}
