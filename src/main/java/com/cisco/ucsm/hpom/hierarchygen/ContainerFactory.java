package com.cisco.ucsm.hpom.hierarchygen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * Class to help in creating container nodes
 *
 */
public class ContainerFactory {

	/**
	 * Method to create a container node in convertedDoc. The node is returned and not appended to any parent.
	 * 
	 * @param containerType
	 * @param parDn
	 * @param convertedDoc
	 * @return
	 */
	public static Element createContainerNode(ContainerClassType containerType,String parDn,Document convertedDoc)
	{
		// The dn uses the enum constant name, not its tag: parent "sys" with CHASSIS gives
		// "sys/CHASSIS", while the element is named ChassisContainer.
		String dn = parDn + "/" + containerType;		
		Element newElement = convertedDoc.createElement(containerType.getName());
		
		//Setting dn,nodeType,parentDn attributes
		newElement.setAttribute("dn", dn);
		newElement.setAttribute("nodeType", "Container");
		newElement.setAttribute("parentDn", parDn);
		
		return newElement;
	}

}
