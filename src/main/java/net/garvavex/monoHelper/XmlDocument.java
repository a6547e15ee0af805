package net.garvavex.monoHelper;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Port of .NET's XmlDocument over the platform's DOM parser
 */
public class XmlDocument {

	private XmlNode m_document;

	public XmlDocument() {
	}

	/**
	 * A malformed document throws
	 */
	public void loadXml(String xml) throws Exception {
		// Each call parses a fresh document and replaces any earlier one.
		m_document = new XmlNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))));
	}

	public List<XmlNode> childNodes() {
		// Before the first loadXml, m_document is null and this throws NullPointerException.
		return m_document.childNodes();
	}
}
