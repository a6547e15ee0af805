/*
 * Wraps one DOM node so the code above can walk a parsed document in the .NET style: XmlDocument
 * wraps the parsed document, and each call to childNodes() or getNamedItem() creates fresh
 * wrappers rather than cached ones. Reads go straight through to the DOM, and no member changes
 * the node.
 */
package net.garvavex.monoHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Port of .NET's XmlNode: element, text or attribute of a parsed document
 */
public class XmlNode {

	private final Node m_node;

	XmlNode(Node node) {
		m_node = node;
	}

	public String name() {
		return m_node.getNodeName();
	}

	/**
	 * As in .NET, whitespace-only text between elements is not a child node
	 */
	public List<XmlNode> childNodes() {
		List<XmlNode> result = new ArrayList<XmlNode>();
		NodeList nodes = m_node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node node = nodes.item(i);
			// A formatting run such as "\n    " between two elements trims to length zero and is
			// dropped; text that holds anything else is kept whole, surrounding spaces included.
			if (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() == 0)
				continue;
			result.add(new XmlNode(node));
		}
		return result;
	}

	public XmlAttributes attributes() {
		NamedNodeMap attributes = m_node.getAttributes();
		// The DOM returns no attribute map for nodes other than elements, such as text nodes, so
		// null means "not an element" rather than "no attributes".
		return attributes == null ? null : new XmlAttributes(attributes);
	}

	public String value() {
		// Under the DOM this is null for elements and is the text itself for text and attribute
		// nodes; use innerText() to get an element's text.
		return m_node.getNodeValue();
	}

	public String innerText() {
		return m_node.getTextContent();
	}

	public static class XmlAttributes {
		private final NamedNodeMap m_attributes;

		XmlAttributes(NamedNodeMap attributes) {
			m_attributes = attributes;
		}

		public XmlNode getNamedItem(String name) {
			Node node = m_attributes.getNamedItem(name);
			return node == null ? null : new XmlNode(node);
		}
	}
}
