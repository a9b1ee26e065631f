package com.cisco.ucsm.hpom.hierarchygen;

import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a DOM tree from cached managed objects. Each object is copied without its children and
 * regrouped under container nodes, with mofClass set to a suffix taken from org depth or from the
 * hardware the object sits in.
 */
public class SimpleHierarchy {

	private CacheHandler cacheHandler;
	private DocumentBuilderFactory dbf;
	private DocumentBuilder db;

	private final String DN = "dn";
	private final String MOFCLASS = "mofClass";

	private final String CHASSIS_SUFFIX = "_Chassis";
	private final String BLADE_SUFFIX = "_Blade";
	private final String FEX_SUFFIX = "_Fex";
	private final String RACK_SUFFIX = "_Rack";

	private final String WWNN_SUFFIX = "_wwnn";
	private final String WWPN_SUFFIX = "_wwpn";
	private final String[] spClassSuffix = { "_root", "_1", "_2", "_3", "_4",
			"_5" };
	private final String[] poolClassSuffix = { "_root", "_1", "_2", "_3", "_4",
			"_5" };
	private final String[] orgClassSuffix = { "_root", "_1", "_2", "_3", "_4",
			"_5" };
	private final String[] orgContainerSuffix = { "_root", "_1", "_2", "_3",
			"_4", "_5" };

	public SimpleHierarchy(CacheHandler cacheHandler)
			throws ParserConfigurationException {
		this.cacheHandler = cacheHandler;
		dbf = DocumentBuilderFactory.newInstance();
		// The builder is created once and reused by every createHierarchy call on this instance.
		db = dbf.newDocumentBuilder();
	}

	/*
	 * This method fetches organizations from cache, creates container
	 * structures of each objects and adds them to converted document.
	 */

	public Document createHierarchy() {
		// Each call starts a new document from the shared builder, so documents returned earlier
		// are not altered by later calls.
		Document convertedDoc = db.newDocument();
		// Create Top system of the hierarchy
		String parDn = "";
		// An empty DN asks the cache for the top system. If none is found, an empty document with
		// no root element is returned and nothing else is built.
		Node topSystem = cacheHandler.getTopSystemNode(parDn);
		if (topSystem == null)
			return convertedDoc;
		Node iparentNode = convertedDoc.importNode(topSystem, false);
		// The order of the calls below fixes the child order under the top system: logical
		// hierarchy, chassis, rack mounts, then fabric interconnects.
		convertedDoc.appendChild(iparentNode);

		// Creating Logical Hierarchy
		createLogicalHierarchy(convertedDoc, iparentNode);

		// Creating Chassis hierarchy
		createChassis(convertedDoc, iparentNode);

		// Creating Rack Mount Servers Hierarchy
		createRackMount(convertedDoc, iparentNode);

		// Create FIs
		createFabricInterconnects(convertedDoc, iparentNode);

		return convertedDoc;
	}

	/*
	 * This method will create Logical Hierarchy structure including service
	 * profiles, server pools, identity pools and sub organizations.
	 */
	private void createLogicalHierarchy(Document convertedDoc, Node iparentNode) {
		// Creating container for Logical Hierarchy children
		String rootOrgDn = "org-root";
		// The logical container is keyed on "org-root", which has depth 0, so everything directly
		// under it uses "_root".
		Node ilogicalContainerNode = ContainerFactory
				.createContainerNode(ContainerClassType.LOGICALHIERARCHY,
						rootOrgDn, convertedDoc);
		iparentNode.appendChild(ilogicalContainerNode);

		// Creating Service Profile Container Structure
		createServiceProfiles(convertedDoc, ilogicalContainerNode, rootOrgDn);

		// Creating Server Pools Container Structure
		createServerPools(convertedDoc, ilogicalContainerNode, rootOrgDn);

		// Creating UUID Pools Container Structure
		createUUIDSuffixpools(convertedDoc, ilogicalContainerNode, rootOrgDn);

		// Creating MAC Pools Container Structure
		createMacPools(convertedDoc, ilogicalContainerNode, rootOrgDn);

		// Creating WWNN Pools Container Structure
		createWWNNPools(convertedDoc, ilogicalContainerNode, rootOrgDn);

		// Creating WWPN Pools Container Structure
		createWWPNPools(convertedDoc, ilogicalContainerNode, rootOrgDn);

		// Creating Sub Org Container Structure
		createSubOrg(convertedDoc, ilogicalContainerNode, rootOrgDn);
	}

	/*
	 * Sub Organization Structure
	 */
	private void createSubOrg(Document convertedDoc, Node iparentNode,
			String parDn) {
		int depth = getDepth(parDn);

		// Represents a container structure for Sub Organizations
		Node isubOrgContainer = ContainerFactory.createContainerNode(
				ContainerClassType.SUBORGANIZATIONS, parDn, convertedDoc);
		// setAttribute replaces any mofClass value the node already carries with the depth suffix
		// alone.
		setAttributeInNode(isubOrgContainer, MOFCLASS,
				orgContainerSuffix[depth]);
		iparentNode.appendChild(isubOrgContainer);

		// Fetching organizations from CacheHandler for parentDN provided.
		NodeList subOrgNodes = cacheHandler.getSubOrgs(parDn);

		// The recursion stops when the cache returns no sub orgs for a DN. Each sub org gets the
		// same six containers as org-root, plus its own sub-org container.
		for (int index = 0; index < subOrgNodes.getLength(); index++) {
			// importNode with deep=false copies the element and its attributes but no children.
			// The DN read below is therefore present, and the subtree is rebuilt only from cache
			// lookups.
			Node isubOrgNode = convertedDoc
					.importNode(subOrgNodes.item(index), false);
			// A sub organization is labelled one level below its parent, so this needs depth + 1
			// to be at most 5. Any sub org returned for a parent DN that already holds five
			// slashes cannot be labelled.
			setAttributeInNode(isubOrgNode, MOFCLASS, orgClassSuffix[depth + 1]);
			isubOrgContainer.appendChild(isubOrgNode);

			// Get the DN of the new parent node
			String newParDn = getAttributeFromNode(isubOrgNode, DN);

			// Creating Service Profile Container Structure
			createServiceProfiles(convertedDoc, isubOrgNode, newParDn);

			// Creating Server Pools Container Structure
			createServerPools(convertedDoc, isubOrgNode, newParDn);

			// Creating UUID Pools Container Structure
			createUUIDSuffixpools(convertedDoc, isubOrgNode, newParDn);

			// Creating MAC Pools Container Structure
			createMacPools(convertedDoc, isubOrgNode, newParDn);

			// Creating WWNN Pools Container Structure
			createWWNNPools(convertedDoc, isubOrgNode, newParDn);

			// Creating WWPN Pools Container Structure
			createWWPNPools(convertedDoc, isubOrgNode, newParDn);

			// Creating Suborg structure again if there any sub org.
			createSubOrg(convertedDoc, isubOrgNode, newParDn);
		}
	}

	/*
	 * Service Profiles Structure
	 */
	private void createServiceProfiles(Document convertedDoc, Node iparentNode,
			String parDn) {
		int depth = getDepth(parDn);
		// Service profiles and their container share one suffix, taken from the org's depth.
		String suffix = spClassSuffix[depth];

		// Represents a container structure for Service Profiles
		Node ispContainerNode = ContainerFactory.createContainerNode(
				ContainerClassType.SERVICEPROFILES, parDn, convertedDoc);
		setAttributeInNode(ispContainerNode, MOFCLASS, suffix);
		iparentNode.appendChild(ispContainerNode);

		/*
		 * Get Service Profiles under each Org(includes Org Root as well).
		 */
		NodeList orgServiceProfiles = cacheHandler.getServiceProfiles(parDn);

		for (int index = 0; index < orgServiceProfiles.getLength(); index++) {
			Node ispNode = convertedDoc.importNode(
					orgServiceProfiles.item(index), false);
			setAttributeInNode(ispNode, MOFCLASS, suffix);
			ispContainerNode.appendChild(ispNode);
		}
	}

	/*
	 * This Method will create Server Pool structure.
	 */
	private void createServerPools(Document convertedDoc, Node iparentNode,
			String parDn) {
		int depth = getDepth(parDn);
		String suffix = poolClassSuffix[depth];

		// Represents a container structure for Server Pools
		Node ipoolContainer = ContainerFactory.createContainerNode(
				ContainerClassType.SERVERPOOLS, parDn, convertedDoc);
		setAttributeInNode(ipoolContainer, MOFCLASS, suffix);
		iparentNode.appendChild(ipoolContainer);

		/*
		 * Get Server Pools under each Org(includes Org Root as well).
		 */
		NodeList serverPoolNodes = cacheHandler.getServerPools(parDn);

		for (int index = 0; index < serverPoolNodes.getLength(); index++) {
			Node iserverPoolNode = convertedDoc.importNode(
					serverPoolNodes.item(index), false);
			setAttributeInNode(iserverPoolNode, MOFCLASS, suffix);
			ipoolContainer.appendChild(iserverPoolNode);

			/*
			 * Add servers under each Server pool .
			 */
			NodeList serverPoolServerNodes = cacheHandler
					.getServerPoolServers(getAttributeFromNode(
							iserverPoolNode, DN));

			for (int i = 0; i < serverPoolServerNodes.getLength(); i++) {
				Node iserverPoolServerNode = convertedDoc.importNode(
						serverPoolServerNodes.item(i), false);
				// Servers inside a pool carry the same depth suffix as the pool and its container.
				setAttributeInNode(iserverPoolServerNode, MOFCLASS, suffix);
				iserverPoolNode.appendChild(iserverPoolServerNode);
			}
		}
	}

	/*
	 * This Method will create UUID Suffix Pools structure
	 */
	private void createUUIDSuffixpools(Document convertedDoc,
			Node iparentNode, String parDn) {
		int depth = getDepth(parDn);
		String suffix = poolClassSuffix[depth];

		// Represents a container structure for UUID Pools
		Node ipoolContainer = ContainerFactory.createContainerNode(
				ContainerClassType.UUIDSUFFIXPOOLS, parDn, convertedDoc);
		setAttributeInNode(ipoolContainer, MOFCLASS, suffix);
		iparentNode.appendChild(ipoolContainer);

		/*
		 * Get UUID Suffix Pools under each Org(includes Org Root as well).
		 */
		NodeList uuidPoolNodes = cacheHandler.getUUIDSuffixPools(parDn);

		for (int index = 0; index < uuidPoolNodes.getLength(); index++) {
			Node iuuidPoolNode = convertedDoc.importNode(
					uuidPoolNodes.item(index), false);
			setAttributeInNode(iuuidPoolNode, MOFCLASS, suffix);
			ipoolContainer.appendChild(iuuidPoolNode);

			/*
			 * Get Uuids under each pool.
			 */
			NodeList uuidPoolUuidNodes = cacheHandler
					.getUUIDPoolUuids(getAttributeFromNode(iuuidPoolNode, DN));
			for (int i = 0; i < uuidPoolUuidNodes.getLength(); i++) {
				Node iuuidPoolUuidNode = convertedDoc.importNode(
						uuidPoolUuidNodes.item(i), false);
				setAttributeInNode(iuuidPoolUuidNode, MOFCLASS, suffix);
				iuuidPoolNode.appendChild(iuuidPoolUuidNode);
			}
		}
	}

	/*
	 * MAC Pool Policy structure
	 */
	private void createMacPools(Document convertedDoc, Node iparentNode,
			String parDn) {
		int depth = getDepth(parDn);
		String suffix = poolClassSuffix[depth];

		// Represents a container structure for MAC Pools
		Node ipoolContainer = ContainerFactory.createContainerNode(
				ContainerClassType.MACPOOLS, parDn, convertedDoc);
		setAttributeInNode(ipoolContainer, MOFCLASS, suffix);
		iparentNode.appendChild(ipoolContainer);

		/*
		 * Get Mac Pools under each Org(includes Org Root as well).
		 */
		NodeList macPoolNodes = cacheHandler.getMacPools(parDn);

		for (int index = 0; index < macPoolNodes.getLength(); index++) {
			Node imacPoolNode = convertedDoc.importNode(
					macPoolNodes.item(index), false);
			setAttributeInNode(imacPoolNode, MOFCLASS, suffix);
			ipoolContainer.appendChild(imacPoolNode);

			/*
			 * Get MACs under each pool.
			 */
			NodeList macPoolMacsNodes = cacheHandler
					.getMacPoolMacs(getAttributeFromNode(imacPoolNode, DN));
			for (int i = 0; i < macPoolMacsNodes.getLength(); i++) {
				Node imacPoolMacsNode = convertedDoc.importNode(
						macPoolMacsNodes.item(i), false);
				setAttributeInNode(imacPoolMacsNode, MOFCLASS, suffix);
				imacPoolNode.appendChild(imacPoolMacsNode);
			}
		}
	}

	/*
	 * WWNN Pools structure
	 */
	private void createWWNNPools(Document convertedDoc, Node iparentNode,
			String parDn) {
		int depth = getDepth(parDn);
		String containerSuffix = poolClassSuffix[depth];
		// Pools and their WWNN members carry "_wwnn" plus the depth suffix, e.g. "_wwnn_1" under a
		// first-level sub org. The container keeps the plain depth suffix ("_1").
		String suffix = WWNN_SUFFIX + poolClassSuffix[depth];

		// Represents a container structure for WWNN Pools
		Node ipoolContainer = ContainerFactory.createContainerNode(
				ContainerClassType.WWNNPOOLS, parDn, convertedDoc);
		setAttributeInNode(ipoolContainer, MOFCLASS, containerSuffix);
		iparentNode.appendChild(ipoolContainer);

		/*
		 * Get WWNN Pools under each Org(includes Org Root as well).
		 */
		NodeList wwnnPoolNodes = cacheHandler.getWWNNSuffixPools(parDn);

		for (int index = 0; index < wwnnPoolNodes.getLength(); index++) {
			Node iwwnnPoolNode = convertedDoc.importNode(
					wwnnPoolNodes.item(index), false);
			setAttributeInNode(iwwnnPoolNode, MOFCLASS, suffix);
			ipoolContainer.appendChild(iwwnnPoolNode);

			/*
			 * Get WWNNs under each WWNN pool.
			 */
			NodeList wwnnPoolwwnnsNodes = cacheHandler
					.getWWNNPoolWwnns(getAttributeFromNode(iwwnnPoolNode, DN));
			for (int i = 0; i < wwnnPoolwwnnsNodes.getLength(); i++) {
				Node wwnnPoolwwnnsNode = convertedDoc.importNode(
						wwnnPoolwwnnsNodes.item(i), false);
				setAttributeInNode(wwnnPoolwwnnsNode, MOFCLASS, suffix);
				iwwnnPoolNode.appendChild(wwnnPoolwwnnsNode);
			}
		}
	}

	/*
	 * WWPN Pools Structure
	 */
	private void createWWPNPools(Document convertedDoc, Node iparentNode,
			String parDn) {
		int depth = getDepth(parDn);
		String containerSuffix = poolClassSuffix[depth];
		// Pools and their WWPN members carry "_wwpn" plus the depth suffix, e.g. "_wwpn_2" two
		// levels below org-root. The container keeps the plain "_2".
		String suffix = WWPN_SUFFIX + poolClassSuffix[depth];

		// Represents a container structure for WWPN Pools
		Node ipoolContainer = ContainerFactory.createContainerNode(
				ContainerClassType.WWPNPOOLS, parDn, convertedDoc);
		setAttributeInNode(ipoolContainer, MOFCLASS, containerSuffix);
		iparentNode.appendChild(ipoolContainer);

		/*
		 * Get WWPN Pools under each Org(includes Org Root as well).
		 */
		NodeList wwpnPoolNodes = cacheHandler.getWWPNSuffixPools(parDn);

		for (int index = 0; index < wwpnPoolNodes.getLength(); index++) {
			Node iwwpnPoolNode = convertedDoc.importNode(
					wwpnPoolNodes.item(index), false);
			setAttributeInNode(iwwpnPoolNode, MOFCLASS, suffix);
			ipoolContainer.appendChild(iwwpnPoolNode);

			/*
			 * Get WWPNs under each WWPN pool.
			 */
			NodeList wwpnPoolwwpnsNodes = cacheHandler
					.getWWPNPoolWwpns(getAttributeFromNode(iwwpnPoolNode, DN));
			for (int i = 0; i < wwpnPoolwwpnsNodes.getLength(); i++) {
				Node wwpnPoolwwpnsNode = convertedDoc.importNode(
						wwpnPoolwwpnsNodes.item(i), false);
				setAttributeInNode(wwpnPoolwwpnsNode, MOFCLASS, suffix);
				iwwpnPoolNode.appendChild(wwpnPoolwwpnsNode);
			}
		}
	}

	/*
	 * Fabric Interconnects Structure.
	 */
	private void createFabricInterconnects(Document convertedDoc,
			Node iparentNode) {
		// Creating Container node for the FIs under root system
		String parDn = "sys";
		// Unlike chassis and rack servers, fabric interconnects sit inside their own container
		// under the top system.
		Node fiContainerNode = ContainerFactory.createContainerNode(
				ContainerClassType.FI, parDn, convertedDoc);
		iparentNode.appendChild(fiContainerNode);

		// Get FI's from cache
		NodeList fiList = cacheHandler.getFIs();
		for (int index = 0; index < fiList.getLength(); index++) {
			Node iNode = convertedDoc.importNode(fiList.item(index), false);
			fiContainerNode.appendChild(iNode);

			// Getting FI's DN
			parDn = getAttributeFromNode(fiList.item(index), DN);

			// Add Modules of the FI
			NodeList fiModuleNodes = cacheHandler.getFIModules(parDn);
			for (int i = 0; i < fiModuleNodes.getLength(); i++) {
				Node ifiModule = convertedDoc.importNode(
						fiModuleNodes.item(i), false);
				// The match is an exact, case-insensitive "1"; every other id, e.g. "2", becomes
				// "Expansion Module 2". A module without an id yields "" here, giving "Expansion
				// Module " with nothing after it.
				String idValue = getAttributeFromNode(ifiModule, "id");
				if (idValue.equalsIgnoreCase("1"))
					setAttributeInNode(ifiModule, "moduleType", "Fixed Module");
				else
					setAttributeInNode(ifiModule, "moduleType",
							"Expansion Module " + idValue);
				iNode.appendChild(ifiModule);
				// The DN is read from the cache node. The shallow import copies the same
				// attribute, so the imported node would give the same value.
				parDn = getAttributeFromNode(fiModuleNodes.item(i), DN);

				// Add Ports of Module
				NodeList portNodes = cacheHandler.getFIPorts(parDn);
				for (int j = 0; j < portNodes.getLength(); j++) {
					ifiModule.appendChild(convertedDoc.importNode(
							portNodes.item(j), false));
				}
			}
		}
	}

	/*
	 * Chassis Structure.
	 */
	private void createChassis(Document convertedDoc, Node iparentNode) {
		String parDn = "sys";
		NodeList chassisNodes = cacheHandler.getChassis(parDn);
		for (int index = 0; index < chassisNodes.getLength(); index++) {
			Node iChassisNode = convertedDoc.importNode(
					chassisNodes.item(index), false);
			// Chassis are appended straight under the top system with no container node. Their
			// fans, IO modules, PSUs and blades follow in that order.
			iparentNode.appendChild(iChassisNode);

			String chassisDn = getAttributeFromNode(iChassisNode, DN);

			// Add fans under chassis
			chassisFans(convertedDoc, iChassisNode, chassisDn);

			// Add IO Modules under chassis
			createIOModules(convertedDoc, iChassisNode, chassisDn);

			// Add PowerSupplyUnit under chassis
			chassisPSU(convertedDoc, iChassisNode, chassisDn);

			// Add Blade Servers under chassis
			createBladeServers(convertedDoc, iChassisNode, chassisDn);
		}
	}

	/*
	 * This Method will create the Chassis fans structure.
	 */
	private void chassisFans(Document convertedDoc, Node iChassisNode,
			String parDn) {
		final String SUFFIX = CHASSIS_SUFFIX;
		Node fanContainer = ContainerFactory.createContainerNode(
				ContainerClassType.FAN, parDn, convertedDoc);
		setAttributeInNode(fanContainer, MOFCLASS, SUFFIX);
		iChassisNode.appendChild(fanContainer);
		NodeList fanModuleNodes = cacheHandler.getFanModules(parDn);
		for (int i = 0; i < fanModuleNodes.getLength(); i++) {
			Node ifanModule = convertedDoc.importNode(fanModuleNodes.item(i),
					false);
			setAttributeInNode(ifanModule, MOFCLASS, SUFFIX);
			fanContainer.appendChild(ifanModule);
			// parDn is overwritten with each fan module's DN. The fan container must therefore be
			// created, with the chassis DN, before this loop.
			parDn = getAttributeFromNode(ifanModule, DN);

			// Getting Fan Nodes under every module
			NodeList fanNodes = cacheHandler.getFan(parDn);
			for (int k = 0; k < fanNodes.getLength(); k++) {
				Node ifanNode = convertedDoc.importNode(fanNodes.item(k),
						false);
				setAttributeInNode(ifanNode, MOFCLASS, SUFFIX);
				ifanModule.appendChild(ifanNode);
			}
		}
	}

	/*
	 * This Method will create IO Modules structure.
	 */
	private void createIOModules(Document convertedDoc, Node iparentNode,
			String parDn) {
		String suffix = "";

		// "chassis" is tested before "fex", so a DN containing both is labelled "_Chassis". A DN
		// with neither sets mofClass to an empty string.
		if (parDn.contains("chassis"))
			suffix = CHASSIS_SUFFIX;
		else if (parDn.contains("fex"))
			suffix = FEX_SUFFIX;

		// Representing a container structure for IO Modules
		Node ioMContainer = ContainerFactory.createContainerNode(
				ContainerClassType.IOMODULE, parDn, convertedDoc);
		setAttributeInNode(ioMContainer, MOFCLASS, suffix);
		iparentNode.appendChild(ioMContainer);

		NodeList ioModuleNodes = cacheHandler.getIOModules(parDn);
		for (int i = 0; i < ioModuleNodes.getLength(); i++) {
			// The module is appended to its container only after its ports are attached, server
			// ports first, then switch ports.
			Node iioModule = convertedDoc.importNode(ioModuleNodes.item(i),
					false);
			setAttributeInNode(iioModule, MOFCLASS, suffix);

			// Getting DN of IO Module
			parDn = getAttributeFromNode(iioModule, DN);

			// Getting Server Ports attached to IO Box
			NodeList serverPortNodes = cacheHandler.getIOMServerPorts(parDn);
			// Getting Switch Ports attached to IO Box
			NodeList switchPortNodes = cacheHandler.getIOMSwitchPorts(parDn);

			for (int k = 0; k < serverPortNodes.getLength(); k++) {
				Node iserverPortNode = convertedDoc.importNode(
						serverPortNodes.item(k), false);
				setAttributeInNode(iserverPortNode, MOFCLASS, suffix);
				iioModule.appendChild(iserverPortNode);
			}

			for (int k = 0; k < switchPortNodes.getLength(); k++) {
				Node iswitchPortNode = convertedDoc.importNode(
						switchPortNodes.item(k), false);
				setAttributeInNode(iswitchPortNode, MOFCLASS, suffix);
				iioModule.appendChild(iswitchPortNode);
			}

			ioMContainer.appendChild(iioModule);
		}
	}

	/*
	 * This Method creates the PowerSupplyUnit Structure inside the Chassis
	 * node.
	 */
	private void chassisPSU(Document convertedDoc, Node iparentNode,
			String parDn) {
		String suffix = "";

		if (parDn.contains("chassis"))
			suffix = CHASSIS_SUFFIX;

		// Representing a container structure for Power Supply units
		Element psuContainer = ContainerFactory.createContainerNode(
				ContainerClassType.PSU, parDn, convertedDoc);
		setAttributeInNode(psuContainer, MOFCLASS, suffix);
		iparentNode.appendChild(psuContainer);

		// Fetching PowerSupply Nodes under the chassis
		NodeList psuNodes = cacheHandler.getPSU(parDn);

		for (int i = 0; i < psuNodes.getLength(); i++) {
			Node ipsuNode = convertedDoc.importNode(psuNodes.item(i), false);
			setAttributeInNode(ipsuNode, MOFCLASS, suffix);
			psuContainer.appendChild(ipsuNode);

		}
	}

	/*
	 * Blade Servers Structure
	 */
	private void createBladeServers(Document convertedDoc, Node iparentNode,
			String parDn) {
		NodeList bladeServerNodes = cacheHandler.getBladeServers(parDn);
		for (int index = 0; index < bladeServerNodes.getLength(); index++) {
			Node iBladeServerNode = convertedDoc.importNode(
					bladeServerNodes.item(index), false);
			// Blade servers sit directly under the chassis node. Each gets its inventory container
			// keyed on the blade's own DN.
			iparentNode.appendChild(iBladeServerNode);

			createServerInventory(convertedDoc, iBladeServerNode,
					getAttributeFromNode(iBladeServerNode, DN));
		}
	}

	/*
	 * Rack Servers Structure
	 */
	private void createRackServers(Document convertedDoc, Node iparentNode,
			String parDn) {
		NodeList rackServerNodes = cacheHandler.getRackServers(parDn);
		for (int index = 0; index < rackServerNodes.getLength(); index++) {
			Node iRackServerNode = convertedDoc.importNode(
					rackServerNodes.item(index), false);
			iparentNode.appendChild(iRackServerNode);

			createServerInventory(convertedDoc, iRackServerNode,
					getAttributeFromNode(iRackServerNode, DN));
		}
	}

	/*
	 * This Method will create the Inventory Structure
	 */
	private void createServerInventory(Document convertedDoc,
			Node iparentNode, String parDn) {
		String suffix = "";
		// "blade" is tested before "rack", so a DN containing both gets "_Blade", and a DN
		// containing neither gets an empty suffix. interfaceCards, processors and memory repeat
		// the same rule. Changing it here alone would make the inventory container disagree with
		// its contents.
		if (parDn.contains("blade"))
			suffix = BLADE_SUFFIX;
		else if (parDn.contains("rack"))
			suffix = RACK_SUFFIX;

		Node inventoryContainerNode = ContainerFactory.createContainerNode(
				ContainerClassType.INVENTORY, parDn, convertedDoc);
		setAttributeInNode(inventoryContainerNode, MOFCLASS, suffix);
		iparentNode.appendChild(inventoryContainerNode);

		// Add Interface Cards of Server
		interfaceCards(convertedDoc, inventoryContainerNode, parDn);

		// Add Processors of Server
		processors(convertedDoc, inventoryContainerNode, parDn);

		// Add Memory of Server
		memory(convertedDoc, inventoryContainerNode, parDn);
	}

	/*
	 * This Method will create the Interface Card Structure.
	 */
	private void interfaceCards(Document convertedDoc, Node iparentNode,
			String parDn) {
		String suffix = "";
		if (parDn.contains("blade"))
			suffix = BLADE_SUFFIX;
		else if (parDn.contains("rack"))
			suffix = RACK_SUFFIX;

		// Representing a container structure for Interface Cards
		Node ifCardContainer = ContainerFactory.createContainerNode(
				ContainerClassType.INTERFACECARD, parDn, convertedDoc);
		setAttributeInNode(ifCardContainer, MOFCLASS, suffix);
		iparentNode.appendChild(ifCardContainer);

		NodeList ifCardNodes = cacheHandler.getInterfaceCards(parDn);

		for (int i = 0; i < ifCardNodes.getLength(); i++) {
			Node iifCardNode = convertedDoc.importNode(ifCardNodes.item(i),
					false);
			setAttributeInNode(iifCardNode, MOFCLASS, suffix);
			ifCardContainer.appendChild(iifCardNode);
		}
	}

	/*
	 * This Method will create the Processor Structure.
	 */
	private void processors(Document convertedDoc, Node iparentNode,
			String parDn) {
		String suffix = "";
		if (parDn.contains("blade"))
			suffix = BLADE_SUFFIX;
		else if (parDn.contains("rack"))
			suffix = RACK_SUFFIX;

		// Representing a container structure for Processor
		Node processorContainer = ContainerFactory.createContainerNode(
				ContainerClassType.PROCESSOR, parDn, convertedDoc);
		setAttributeInNode(processorContainer, MOFCLASS, suffix);
		iparentNode.appendChild(processorContainer);

		NodeList processorNodes = cacheHandler.getProcessors(parDn);

		for (int i = 0; i < processorNodes.getLength(); i++) {
			Node iprocessorNode = convertedDoc.importNode(
					processorNodes.item(i), false);
			setAttributeInNode(iprocessorNode, MOFCLASS, suffix);
			processorContainer.appendChild(iprocessorNode);
		}
	}

	/*
	 * This Method will create the Memory Structure.
	 */
	private void memory(Document convertedDoc, Node iparentNode, String parDn) {
		String suffix = "";
		if (parDn.contains("blade"))
			suffix = BLADE_SUFFIX;
		else if (parDn.contains("rack"))
			suffix = RACK_SUFFIX;

		// Representing a container structure for Memory
		Node memoryContainer = ContainerFactory.createContainerNode(
				ContainerClassType.MEMORY, parDn, convertedDoc);
		setAttributeInNode(memoryContainer, MOFCLASS, suffix);
		iparentNode.appendChild(memoryContainer);

		NodeList memoryNodes = cacheHandler.getMemory(parDn);

		for (int i = 0; i < memoryNodes.getLength(); i++) {
			Node imemoryNode = convertedDoc.importNode(memoryNodes.item(i),
					false);
			setAttributeInNode(imemoryNode, MOFCLASS, suffix);
			memoryContainer.appendChild(imemoryNode);
			// Memory units carry the same server suffix as their memory array and its container.
			NodeList memoryUnitNodes = cacheHandler.getMemoryUnit(getAttributeFromNode(imemoryNode, DN));
			for (int index = 0; index < memoryUnitNodes.getLength(); index++) {
				Node imemoryUnitNode = convertedDoc.importNode(
						memoryUnitNodes.item(index), false);
				setAttributeInNode(imemoryUnitNode, MOFCLASS, suffix);
				imemoryNode.appendChild(imemoryUnitNode);
			}
		}
	}

	/*
	 * Method for creating standalone Rack Mounts Structure.
	 */
	private void createRackMount(Document convertedDoc, Node iparentNode) {
		// FEX units and standalone rack servers are both looked up under "sys" and share one rack
		// mount container, FEX first.
		String parDn = "sys";

		Node iRackMountContainer = ContainerFactory.createContainerNode(
				ContainerClassType.RACKMOUNT, parDn, convertedDoc);
		iparentNode.appendChild(iRackMountContainer);

		// Create Rack Mount FEX Structure
		createRackMountFEX(convertedDoc, iRackMountContainer, parDn);

		// Create Rack Servers Structure
		createRackServers(convertedDoc, iRackMountContainer, parDn);
	}

	private void createRackMountFEX(Document convertedDoc, Node iparentNode,
			String parDn) {
		NodeList fexNodes = cacheHandler.getFex(parDn);
		for (int i = 0; i < fexNodes.getLength(); i++) {
			Node iFexNode = convertedDoc.importNode(fexNodes.item(i), false);
			iparentNode.appendChild(iFexNode);
			String chassisDn = getAttributeFromNode(iFexNode, DN);
			// The FEX DN decides the IO module suffix. It becomes "_Fex" only if the DN contains
			// "fex" and not "chassis".
			createIOModules(convertedDoc, iFexNode, chassisDn);
		}
	}

	/**
	 * Counts the '/' separators in the DN to choose an entry of the suffix arrays. For example,
	 * "org-root" gives 0 ("_root") and "org-root/org-A/org-B" gives 2 ("_2"). The arrays hold six
	 * entries, so callers throw ArrayIndexOutOfBoundsException for a DN with more than five
	 * slashes. A null DN throws NullPointerException.
	 */
	private int getDepth(String dn) {
		// Find the Depth of the tree to create appropriate mofClass
		char[] charArray = dn.toCharArray();
		int count = 0;

		for (int index = 0; index < charArray.length; index++) {
			if (charArray[index] == '/')
				count++;
		}
		return count;
	}

	/*
	 * Helper methods to retrieve attribute value based on attribute name
	 * provided.
	 */
	private String getAttributeFromNode(Node node, String attrName) {
		// Non-element nodes give "", and Element.getAttribute also returns "" for an absent
		// attribute. Callers therefore pass "" to the cache, never null.
		String attrValue = "";
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			attrValue = ((Element) node).getAttribute(attrName);
		}
		return attrValue;
	}

	/*
	 * Method to Add attributes in nodes.
	 */
	private void setAttributeInNode(Node node, String attrName, String attrValue) {
		// Non-element nodes are left unchanged and no error is raised.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element) node;
			e.setAttribute(attrName, attrValue);
		}
	}

	/* Method to serialize Document Object to the given Writer. */
	public void serialize(Writer output, Document doc)
			throws TransformerConfigurationException, TransformerException {
		// configure transformer
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		// Only the XML declaration is suppressed. No indentation is requested, so the output keeps
		// the DOM's whitespace as it is. A new factory and transformer are created on every call.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(output);
		// Serialize Dom to the output writer
		transformer.transform(source, result);
	}

}
