package com.cisco.ucsm.hpom.hierarchygen;

import com.cisco.ucsm.hpom.common.UCSHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class CreateMOF.java.This class contains the steps for converting the UCS hierarchy xml doc
 * into a MOF document made of instance and relationship elements.
 */

public class CreateMOF {

	/**
	 * This method converts and returns the MOF document.
	 *
	 * @param xmlDoc :- The top level document for all xml objects.
	 * 
	 * @param ucsHost :- The UCS Host corresponding to the topSystem.
	 *  
	 * @return Document :- The top level document for MOF objects, or null if no document could be built.
	 */
	public static Document toCreateMOF(Document xmlDoc, UCSHost ucsHost) {

		// Stays null and is returned as null only when no DocumentBuilder can be configured. A
		// malformed xmlDoc is not handled here.
		Document docMOF = null;

		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			docMOF = builder.newDocument();

			Element rootNode = xmlDoc.getDocumentElement();

			// Every instance and relationship is appended flat under this single "Service" root.
			// None are nested, so links between them exist only through matching "ref" values.
			Element root = docMOF.createElement("Service");
			docMOF.appendChild(root);

			// dfs emits instances for the children of the node it visits, never for the node
			// itself. That is why the top system instance is built separately here.
			Element topSystemInstance = createTopSystemInstance(rootNode,
					ucsHost.getHostIp(), docMOF);

			root.appendChild(topSystemInstance);

			// Links the SystemServices parent to the top system instance. The ref read back here
			// already carries the "host:" prefix.
			Element topService = createServiceRelationshipElement(
					topSystemInstance.getAttribute("ref"), ucsHost.getHostIp(),
					docMOF);
			root.appendChild(topService);

			dfs(xmlDoc, docMOF, rootNode, ucsHost);

		} catch (ParserConfigurationException e) {
			
			e.printStackTrace();
			docMOF = null;
		}

		return docMOF;

	}

	/**
	 * This method is used create the top system Instance object for converted MOF document
	 *
	 * @param topSystem :- The top level system element in the un-converted XML.
	 * 
	 * @param hostName :- The host name from the UCS config.
	 *  
	 * @param docMOF :- The top level document for converted MOF objects.
	 * 
	 * @return newInstanceElement:- The converted top level instance element from UCS under the root node in MOF.
	 */
	
	public static Element createTopSystemInstance(Element topSystem,
			String hostName, Document docMOF) {
		// getAttribute returns "" when "dn" is absent, so the ref then becomes just "host:".
		String ref = topSystem.getAttribute("dn");
		String std = topSystem.getNodeName();
		String nodeGuid = hostName;
		Map<String, String> attributeMap = new HashMap<String, String>();

		NamedNodeMap attrs = topSystem.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attribute = (Attr) attrs.item(i);
			attributeMap.put(attribute.getName(), attribute.getValue());
		}
		return createNewInstanceElement(ref, std, nodeGuid, attributeMap,
				hostName, docMOF);
	}
	
	/**
	 * This method is used to traverse the XML doc using DFS and creation of the instance and relationship objects for MOF document.
	 *
	 * @param xmlDoc :- The top level document for unconverted XML objects.
	 * 
	 * @param docMOF :- The top level document for converted MOF objects.
	 * 
	 * @param rootNode :- The current node of the unconverted XML.
	 * 
	 * @param  ucsHost :- The UCS Host object.
	 */
	public static void dfs(Document xmlDoc, Document docMOF, Node rootNode,
			UCSHost ucsHost) {
		int i = 0;
		int j = 0;
		String host = ucsHost.getHostIp();

		String parentRef = "";
		String std = "";
		String nodeGuid = ucsHost.getHostIp();

		String ref = "";
		Map<String, String> attributeMap = null;

		NodeList childnodes = rootNode.getChildNodes();

		// to create massive relationship
		parentRef = ((Element) rootNode).getAttribute("dn");

		attributeMap = new HashMap<String, String>();

		NamedNodeMap attrs = rootNode.getAttributes();

		for (j = 0; j < attrs.getLength(); j++) {
			Attr attribute = (Attr) attrs.item(j);
			attributeMap.put(attribute.getName(), attribute.getValue());
		}

		Element toAppend = docMOF.getDocumentElement();

		List<String> childRef = new ArrayList<String>();

		// Every child node gets a name for Std, but only element nodes have a non-null attribute
		// map. Text and comment children are therefore skipped when instances are created.
		for (int index = 0; index < childnodes.getLength(); index++) {
			Node childNode = childnodes.item(index);
			Element convertedNodeChild;

			// With no mofClass attribute, getAttribute yields "", so a "computeBlade" node gets
			// std "computeBlade" and Std text "UCSM_computeBlade".
			std = childNode.getNodeName()
					+ getAttributeFromNode(childNode, "mofClass");

			// A fresh map for each child keeps one sibling's attributes from leaking into the
			// next.
			attributeMap = new HashMap<String, String>();

			NamedNodeMap childAttrs = childNode.getAttributes();

			// creation of all instances
			if (childAttrs != null) {
				for (j = 0; j < childAttrs.getLength(); j++) {
					Attr attribute = (Attr) childAttrs.item(j);
					attributeMap.put(attribute.getName(), attribute.getValue());
				}

				// When the child has no "dn", this is null, and string concatenation later turns
				// the ref into "host:null".
				ref = attributeMap.get("dn");
				convertedNodeChild = createNewInstanceElement(ref, std,
						nodeGuid, attributeMap, host, docMOF);

				toAppend.appendChild(convertedNodeChild);

				// These are the prefixed refs taken from the created instances, so the
				// relationship's Components match the instance refs exactly.
				childRef.add(convertedNodeChild.getAttribute("ref"));
			}

		}

		// True even when every child is a text node, in which case the relationship has an empty
		// Components element.
		if (rootNode.hasChildNodes()) {
			Element createdMassiveRelationship = createRelationshipElement(parentRef,
					childRef, host, docMOF);

			toAppend.appendChild(createdMassiveRelationship);
		}

		// descend into each child
		for (i = 0; i < childnodes.getLength(); i++) {
			Node childNode = childnodes.item(i);
			dfs(xmlDoc, docMOF, childNode, ucsHost);
		}
	}
	
	/**
	 * This method is used to create a relationship between Services node and a instance object.
	 *
	 * @param ref :- The reference object.
	 * 
	 * @param host :- The host.
	 * 
	 * @param docMOF :- The top level document for converted MOF objects.
	 */

	public static Element createServiceRelationshipElement(String ref,
			String host, Document docMOF) {
		Element relationshipElement = docMOF
				.createElement("NewRelationship");
		Element parentElement = docMOF.createElement("Parent");
		
		Element pInstanceElement = docMOF.createElement("Instance");
		Element keyElement = docMOF.createElement("Key");
		keyElement.appendChild(docMOF.createTextNode("SystemServices"));
		// The NodeGuid element is left without text content.
		Element nodeGuidElement = docMOF.createElement("NodeGuid");

		Element stdElement = docMOF.createElement("Std");
		stdElement.appendChild(docMOF.createTextNode("SystemServices"));

		pInstanceElement.appendChild(keyElement);
		pInstanceElement.appendChild(nodeGuidElement);
		pInstanceElement.appendChild(stdElement);
		parentElement.appendChild(pInstanceElement);

		Element componentsElement = docMOF.createElement("Components");
		Element cInstanceElement = docMOF.createElement("Instance");

		// Not prefixed here, unlike createRelationshipElement, because the caller passes a ref
		// that is already "host:"-prefixed.
		cInstanceElement.setAttribute("ref", ref);

		componentsElement.appendChild(cInstanceElement);

		relationshipElement.appendChild(parentElement);
		relationshipElement.appendChild(componentsElement);
		return relationshipElement;
	}

	
	/**
	 * This method is used to create a new instance object rooted at a node/subnode.
	 *
	 * @param ref :- The reference object.
	 * 
	 * @param std :- The converted instance element.
	 * 
	 * @param nodeGuid :- The unique Guid for rooted node.
	 * 
	 * @param attributeMap :- The map for attributes of the instance.
	 * 
	 * @param docMOF :- The top level document for converted MOF objects.
	 */
	
	public static Element createNewInstanceElement(String ref,
			String std, String nodeGuid, Map<String, String> attributeMap,
			String host, Document docMOF) {

		// Host "ucs1" and dn "sys/chassis-1" give the ref "ucs1:sys/chassis-1".
		ref = host + ":" + ref;

		Element newInstanceElement = docMOF
				.createElement("NewInstance");
		newInstanceElement.setAttribute("ref", ref);

		Element stdElement = docMOF.createElement("Std");
		stdElement.appendChild(docMOF.createTextNode("UCSM_" + std));

		Element nodeGuidElement = docMOF.createElement("NodeGuid");
		nodeGuidElement.appendChild(docMOF.createTextNode(nodeGuid));

		Element attributesElement = docMOF
				.createElement("Attributes");

		// attributeMap is a HashMap from the callers shown, so the order of the Attribute elements
		// is unspecified.
		Set<Map.Entry<String, String>> entrySet = attributeMap.entrySet();
		Iterator<Map.Entry<String, String>> mapIterator = entrySet.iterator();

		while (mapIterator.hasNext()) {
			Map.Entry<String, String> entry = mapIterator.next();

			Element attributeElement = docMOF
					.createElement("Attribute");
			attributeElement.setAttribute("name", entry.getKey());
			attributeElement.setAttribute("value", entry.getValue());

			attributesElement.appendChild(attributeElement);
		}
		
		//host value
		Element hostElement = docMOF.createElement("Attribute");
		hostElement.setAttribute("name", "host");
		hostElement.setAttribute("value", host);

		attributesElement.appendChild(hostElement);
		
		newInstanceElement.appendChild(stdElement);
		newInstanceElement.appendChild(nodeGuidElement);
		newInstanceElement.appendChild(attributesElement);

		return newInstanceElement;
	}

	
	/**
	 * This method is used to create a new massive relationship.
	 *
	 * @param parentRef :- The parent reference object of the relationship.
	 * 
	 * @param childRefList :- The children reference object list of the same relationship.
	 * 
	 * @param host :- The host.
	 *  
	 * @param docMOF :- The top level document for converted MOF objects.
	 */

	public static Element createRelationshipElement(String parentRef,
			List<String> childRefList, String host, Document docMOF) {

		// Only the parent is prefixed here. The child refs arrive already prefixed by
		// createNewInstanceElement. An empty list yields an empty Components element.
		parentRef = host + ":" + parentRef;

		Element relationshipElement = docMOF
				.createElement("NewRelationship");
		Element parentElement = docMOF.createElement("Parent");
		Element pInstanceElement = docMOF.createElement("Instance");

		pInstanceElement.setAttribute("ref", parentRef);

		parentElement.appendChild(pInstanceElement);

		Element componentsElement = docMOF
				.createElement("Components");
		Element cInstanceElement;

		for (String ref : childRefList) {
			cInstanceElement = docMOF.createElement("Instance");
			cInstanceElement.setAttribute("ref", ref);
			componentsElement.appendChild(cInstanceElement);
		}

		relationshipElement.appendChild(parentElement);
		relationshipElement.appendChild(componentsElement);
		return relationshipElement;
	}

	// returns the attribute value for element nodes, an empty string otherwise
	private static String getAttributeFromNode(Node node, String attrName) {
		String attrValue = "";
		// Only element nodes carry attributes; every other node type yields "".
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			attrValue = ((Element) node).getAttribute(attrName);
		}
		return attrValue;
	}

}
