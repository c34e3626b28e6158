// Stand-in for the app's backend, used by tests and the start command (the real server cannot be
// had). This file: tiny XML, JSON and URL helpers, JDK only.
package com.org.qustodian.standin;

import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class Text {
    private Text() {
    }

    /** Parses an XML string (no DTDs, no external entities) and returns its root element. */
    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setExpandEntityReferences(false);
        f.setNamespaceAware(false);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** Direct child elements named {@code name}, or all child elements when name is null. */
    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || n.getNodeName().equals(name)))
                out.add((Element) n);
        return out;
    }

    static Element child(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Trimmed text of the first direct child named {@code name}; null when there is none. */
    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    /** Attribute value, or null when the attribute is absent. */
    static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** {@code <name>value</name>}, or "" when the value is null or empty (the app's handlers choke on some empty leaves). */
    static String el(String name, String value) {
        return value == null || value.isEmpty() ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /**
     * Writes the children of {@code e} on one line: whitespace-only text is dropped, other text has
     * its whitespace runs collapsed to one space, empty elements are written as {@code <x></x>}.
     */
    static String compactChildren(Element e) {
        StringBuilder b = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) write(n, b);
        return b.toString();
    }

    private static void write(Node n, StringBuilder b) {
        if (n instanceof Element) {
            b.append('<').append(n.getNodeName());
            NamedNodeMap a = n.getAttributes();
            for (int i = 0; i < a.getLength(); i++)
                b.append(' ').append(a.item(i).getNodeName()).append("=\"").append(esc(a.item(i).getNodeValue())).append('"');
            b.append('>');
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) write(c, b);
            b.append("</").append(n.getNodeName()).append('>');
        } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            String t = n.getNodeValue().replaceAll("\\s+", " ").trim();
            if (!t.isEmpty()) b.append(esc(t));
        }
    }

    /** A JSON string literal. */
    static String json(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** Decodes %XX escapes (UTF-8) and '+'; a malformed escape leaves the value as it came. */
    static String decode(String s) {
        if (s == null) return null;
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Decoded query parameters; the first value wins. */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            String v = i < 0 ? "" : decode(pair.substring(i + 1));
            m.putIfAbsent(k, v);
        }
        return m;
    }

    /** Parses the app's message date form {@code yyyy-MM-dd HH:mm:ss} in GMT. */
    static long parseGmt(String s) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        f.setLenient(false);
        return f.parse(s.trim()).getTime();
    }

    static Integer toInt(String s) {
        if (s == null) return null;
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Double toDouble(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
