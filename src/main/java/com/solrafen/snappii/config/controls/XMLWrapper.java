package com.solrafen.snappii.config.controls;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns the rows of an XML answer into maps. The row XPath selects the row elements; each rule maps
 * a result key to an XPath relative to the row (usually a child element name), whose text becomes
 * the value. Keys whose element is absent are left out of the row.
 * <p>
 * Example: for {@code <questions><question><id>3</id></question></questions>}, row path
 * "questions/question" and rule id→id give one row {id=3}.
 * <p>
 * Text that is not well-formed XML, or a malformed XPath, throws IllegalArgumentException.
 */
public class XMLWrapper {

    public static ArrayList<Map> parseXml(String xml, String xpath, Map<String, String> rules) {
        return parseXml(xml, xpath, rules, null, null);
    }

    /**
     * As the three-argument form; in addition total[0] receives the integer text found at
     * totalXpath (left unchanged when that text is empty).
     */
    public static ArrayList<Map> parseXml(String xml, String xpath, Map<String, String> rules, String totalXpath, int[] total) {
        ArrayList<Map> result = new ArrayList<Map>();
        Document document = parseDocument(xml);
        XPath evaluator = XPathFactory.newInstance().newXPath();
        try {
            NodeList rows = (NodeList) evaluator.evaluate(xpath, document, XPathConstants.NODESET);
            for (int i = 0; i < rows.getLength(); i++) {
                Node row = rows.item(i);
                HashMap<String, String> values = new HashMap<String, String>();
                for (Map.Entry<String, String> rule : rules.entrySet()) {
                    Node valueNode = (Node) evaluator.evaluate(rule.getValue(), row, XPathConstants.NODE);
                    if (valueNode != null) {
                        values.put(rule.getKey(), valueNode.getTextContent());
                    }
                }
                result.add(values);
            }

            if (totalXpath != null && total != null && total.length > 0) {
                String totalText = evaluator.evaluate(totalXpath, document).trim();
                if (StringUtils.isNotEmpty(totalText)) {
                    total[0] = Integer.parseInt(totalText);
                }
            }
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Cannot evaluate " + xpath, e);
        }
        return result;
    }

    private static Document parseDocument(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            // reject DOCTYPE declarations so external entities cannot be resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not support this feature
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // errors are thrown to the caller, not printed
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an XML document", e);
        }
    }
}
