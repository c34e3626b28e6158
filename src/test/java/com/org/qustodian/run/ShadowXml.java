package com.org.qustodian.run;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Host part: android.util.Xml.parse runs Android's native Expat parser, which Robolectric lacks.
 * This parses with the JDK's namespace-aware parser, which reports localName as Expat does.
 */
@Implements(android.util.Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (IOException | ParserConfigurationException e) {
			throw new AssertionError(e);
		}
	}
}
