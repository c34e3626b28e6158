package com.org.qustodian.run;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host part: Android's default SAX parser reports localName, the JDK's only when namespace-aware.
 * Named by the system property javax.xml.parsers.SAXParserFactory, so that
 * SAXParserFactory.newInstance() in the app parses as on a device.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		jdk.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
