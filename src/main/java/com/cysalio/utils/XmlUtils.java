package com.cysalio.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lookups of DOM child nodes by element name.
 */
public class XmlUtils {

	/**
	 * @return the first node named {@code name} in {@code nodes}, or null
	 */
	public static Node getNode(String name, NodeList nodes) {
		// A null list counts as empty. Only the listed nodes are checked, not their descendants.
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// getNodeName is the qualified name, so "ns:item" does not match "item".
			if (node.getNodeName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * @return every node named {@code name} in {@code nodes}, in document order
	 */
	public static List<Node> getListOfNode(String name, NodeList nodes) {
		List<Node> result = new ArrayList<>();
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeName().equals(name)) {
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * @return the text of the first node named {@code name} in {@code nodes}, or null when there is none
	 */
	public static String getNodeValue(String name, NodeList nodes) {
		Node node = getNode(name, nodes);
		// An element with no text gives "", not null.
		return node == null ? null : getNodeValue(node);
	}

	/**
	 * @return the text held by the node (its text children, trimmed)
	 */
	public static String getNodeValue(Node node) {
		if (node == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct text and CDATA children count. Text inside child elements and comments
			// is left out.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString().trim();
	}

	/**
	 * @return the value of the attribute {@code attrName} of the node, or null when it is absent
	 */
	public static String getNodeAttr(String attrName, Node node) {
		// Nodes other than elements have no attributes map.
		if (node == null || node.getAttributes() == null) {
			return null;
		}
		Node attr = node.getAttributes().getNamedItem(attrName);
		return attr == null ? null : attr.getNodeValue();
	}
}
