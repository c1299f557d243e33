/*
 * Parses one complete INDI element, as cut by XmlByteBufferFramer, into an IndiResponse
 * (DefBLOBVector and SetBLOBVector for BLOB vectors). Members of a defSwitchVector become DefSwitch,
 * oneBLOB members become OneBlob, all others IndiMember. Other elements are refused.
 */
package org.torretix.sfits.indi.client.model;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IndiXmlParser {
    /**
     * Each call to parse creates its own DocumentBuilder from this factory.
     */
    private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    /**
     * The declared type is Object, but the method either returns an IndiResponse or throws;
     * malformed XML raises the DOM parser's exception.
     */
    public Object parse(String xml) throws Exception {
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        String element = root.getTagName();
        // Only tags that start with def or set and end with Vector pass, such as setNumberVector;
        // elements like message or delProperty raise IllegalArgumentException.
        if (!element.endsWith("Vector") || !(element.startsWith("def") || element.startsWith("set"))) {
            throw new IllegalArgumentException("Unsupported INDI element " + element);
        }
        // Only the two BLOB vector tags get subclasses, so callers can recognise BLOB data by its
        // type.
        IndiResponse response = switch (element) {
            case "defBLOBVector" -> new DefBLOBVector();
            case "setBLOBVector" -> new SetBLOBVector();
            default -> new IndiResponse();
        };
        response.setElement(element);
        response.setDevice(attr(root, "device"));
        response.setName(attr(root, "name"));
        response.setLabel(attr(root, "label"));
        response.setState(attr(root, "state"));
        response.setMessage(attr(root, "message"));
        // Only direct children are walked, and whitespace text between members is skipped; any
        // deeper markup ends up in the member's value through getTextContent.
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) children.item(i);
            IndiMember member = switch (child.getTagName()) {
                case "defSwitch" -> new DefSwitch();
                case "oneBLOB" -> new OneBlob();
                default -> new IndiMember();
            };
            member.setName(attr(child, "name"));
            member.setLabel(attr(child, "label"));
            member.setFormat(attr(child, "format"));
            // The text is kept as it is, with surrounding whitespace and newlines untrimmed.
            member.setValue(child.getTextContent());
            if (member instanceof OneBlob blob) {
                blob.setSize(attr(child, "size"));
            }
            response.getMembers().add(member);
        }
        return response;
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so hasAttribute is checked
     * first to tell an absent attribute (null) from an empty one.
     */
    private static String attr(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
