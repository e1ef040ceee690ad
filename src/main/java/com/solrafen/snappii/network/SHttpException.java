/*
 * Checked exception for a failed server call, built either from a plain message or by parsing an
 * XML error body into a numeric code, a message and any further named fields. getMessage prefers
 * the parsed message when it is not blank.
 */
package com.solrafen.snappii.network;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SHttpException extends Exception {
	public final static String TAG = SHttpException.class.getSimpleName();
	private Integer snappiiCode;
	private int httpCode;
	private String snappiiMessage;
	private HashMap<String, String> nodes;

	{
		nodes = new HashMap<String, String>();
	}

	public SHttpException(String msg) {
		super(msg);
	}

	/**
	 * Reads only the first error element. The code child is parsed as an Integer and the message
	 * child is kept as text, while every other child, including whitespace text nodes named #text,
	 * goes into the extra-node map. Any failure, such as no error element or a non-numeric code,
	 * is logged and yields null.
	 */
	public static SHttpException parseXml(InputStream response) {
		SHttpException result = null;
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setValidating(false);
			// reject DOCTYPE declarations so external entities cannot be resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support this feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(response);
			result = new SHttpException("");
			Integer code = 0;
			String message = "";
			Node el = doc.getElementsByTagName("error").item(0);
			for(int i = 0; i < el.getChildNodes().getLength(); i++) {
				Node node = el.getChildNodes().item(i);
				String nodeName = node.getNodeName();
				if("code".equals(nodeName)) {
					code = Integer.valueOf(node.getTextContent());
				}else if("message".equals(nodeName)) {
					message = node.getTextContent();
				} else {
					result.nodes.put(nodeName, node.getTextContent());
				}
			}
			result.setSnappiiCode(code);
			result.setSnappiiMessage(message);
		} catch (Exception e) {
			result = null;
			Log.e(TAG, "on Parse SHttpException", e);
		}

		return result;
	}

	@Override
	public String getMessage() {
		return StringUtils.isNotBlank(getSnappiiMessage()) ? getSnappiiMessage() : super.getMessage();
	}

	public Integer getSnappiiCode() {
		return snappiiCode;
	}

	public void setSnappiiCode(int snappiiCode) {
		this.snappiiCode = snappiiCode;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public String getSnappiiMessage() {
		return snappiiMessage;
	}

	public void setSnappiiMessage(String snappiiMessage) {
		this.snappiiMessage = snappiiMessage;
	}

	public HashMap<String, String> getExtendedNodes() {
		return nodes;
	}

}
