// Stand-in for the maker's XML helper: hands on to dom4j.
package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Dom4jHelper {
	private final Document document;

	public Dom4jHelper(InputStream in) throws Exception {
		this.document = new SAXReader().read(in);
	}

	/**
	 * 从根节点起按路径(如configs/limit-hosts/limit-host)取各节点的属性，无则为空列表
	 */
	public List<Map<String, String>> getAttributes(String path) {
		String[] names = path.split("/");
		List<Element> elements = new ArrayList<Element>();
		Element root = document.getRootElement();
		if (root.getName().equals(names[0])) {
			elements.add(root);
		}
		for (int i = 1; i < names.length; i++) {
			List<Element> children = new ArrayList<Element>();
			for (Element element : elements) {
				children.addAll(element.elements(names[i]));
			}
			elements = children;
		}
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Element element : elements) {
			result.add(attributesOf(element));
		}
		return result;
	}

	/**
	 * {根节点名: [{"子节点名_attr": 属性}, ...]}
	 */
	public Map<String, Object> getAll() {
		Element root = document.getRootElement();
		List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
		for (Element element : root.elements()) {
			Map<String, Object> child = new HashMap<String, Object>();
			child.put(element.getName() + "_attr", attributesOf(element));
			children.add(child);
		}
		Map<String, Object> all = new HashMap<String, Object>();
		all.put(root.getName(), children);
		return all;
	}

	private static Map<String, String> attributesOf(Element element) {
		Map<String, String> attrs = new HashMap<String, String>();
		for (Attribute attribute : element.attributes()) {
			attrs.put(attribute.getName(), attribute.getValue());
		}
		return attrs;
	}
}
