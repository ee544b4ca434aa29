/*
 * Stand-in for the vendor's XML reader, which no registry serves: it holds one DOM document,
 * built and parsed with the JDK's own DocumentBuilder.
 */
package com.dassault_systemes.xmlparser.xmlutils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLReader {
	private final DocumentBuilder builder;
	private Document document;

	/** Starts with a new empty document. */
	public XMLReader() {
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		document = builder.newDocument();
	}

	/** Parses the source; the result replaces the held document. */
	public void parse(InputSource source) throws IOException, SAXException {
		document = builder.parse(source);
	}

	public Document getDocument() {
		return document;
	}
}
