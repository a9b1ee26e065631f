package com.cisco.ucsm.hpom.hierarchygen;

import com.cisco.ucsm.hpom.common.UCSHost;
import com.cisco.ucsm.hpom.common.UCSUtil;
import com.cisco.ucsm.hpom.common.connect.HttpQuerySender;
import com.cisco.ucsm.hpom.common.connect.NotValidXMLException;
import com.cisco.ucsm.hpom.common.model.AaaLogin;
import com.cisco.ucsm.hpom.common.query.QueryBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.util.List;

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
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds one DOM cache under a Cache root, rebuilt from scratch by each createCache call. The query
 * methods search it by class name and dn substring through one shared XPath object, which is not
 * thread-safe.
 */
public class CacheHandler 
{
    
	private UCSUtil ucsUtil;
	//Handling configuration information in DOM.
	private Document cacheDocument;
	
	//Object to get xpaths and evaluate their values
	private XPathFactory factory = XPathFactory.newInstance();
	private XPath xpath = factory.newXPath();
	
 
	
	/**
	 * Function which does the following:
	 * 1. Logs into UCS using ucsHost params like hostIP, port, username, password & channel type
	 * 2. Forms the query required to get information on FIs, FI Modules etc... into query string as per UCS's SDK
	 * 3. Sends HTTP post query after accepting ucsHost and query string
	 * 4. Parses output received from UCS for nodes and creates a DOM document
	 * 
	 * @param classIds : class IDs whose nodes are fetched into the cache
	 * @param ucsHost : UI to pass UCS parameters for XML API call
	 * @throws SocketTimeoutException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws TransformerException
	 * @throws NotValidXMLException 
	 * 
	 */
	public void createCache(List<String> classIds, UCSHost ucsHost) throws SocketTimeoutException,IOException,ParserConfigurationException,SAXException,TransformerException,NotValidXMLException
	{
		//Flag to check whetehr it is http or https
		boolean secureFlag = false;
		// Any protocol other than https, including http, gives a plain connection. A null protocol
		// throws NullPointerException.
		if(ucsHost.getProtocol().equalsIgnoreCase("https"))
		{
			secureFlag = true;
		}
		else
			secureFlag = false;
				
		//Accepting instance of factory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        //Accepting instance of builder
        DocumentBuilder db = dbf.newDocumentBuilder();
        
        //Creating a new document for containing all hierarchy point
        cacheDocument = db.newDocument();
        
        //Adding a Cache as the master node
        Element rootElement = cacheDocument.createElement("Cache");
        // The root is appended before login, so every early return still leaves an empty but
        // serializable document.
        cacheDocument.appendChild(rootElement);
        
        
		//Getting cookie information for authentication
		ucsUtil = new UCSUtil(ucsHost);
		if(HierarchyGenerator.debug)
			HierarchyGenerator.logMessage("Logging in to the UCS...");
		
		String cookie = null;
		AaaLogin aaaLogin = null;
		//Logging into the UCS
		try
		{
			// A login exception is not rethrown. It sets failedForUCS and returns with an empty
			// cache, so the caller can go on to the next host.
			aaaLogin = ucsUtil.loginToUCS();
		}
		catch(Exception e)
		{
			HierarchyGenerator.failedForUCS = true;
			if(HierarchyGenerator.debug)
				HierarchyGenerator.logMessage("Failed to login! Moving on to next UCS in list...");
			return;
		}
		
		// A login that returns normally but has no cookie is raised as an IOException carrying the
		// server's description.
		cookie = aaaLogin.getOutCookie();
		
		if(HierarchyGenerator.debug)
			HierarchyGenerator.logMessage("Logged into the UCS successfully! \n aaalogin object :\n outcookie : ****"
					+ ";\n out event channel : " + aaaLogin.getOutEvtChannel());
		
		//Returning to user the error generated during connection setup
		if(cookie==null || cookie.isEmpty())
		{
			if(HierarchyGenerator.debug)
				HierarchyGenerator.logMessage("Failed to login to the UCS : " + aaaLogin.getErrorDescr() + ";\n error code : " + aaaLogin.getErrorCode() +
						"\n Cookie is :" + cookie + "\n");
			throw new IOException("Failed to login : " + aaaLogin.getErrorDescr());
		}
		
		//Generating the query for getting details of UCS
		String query = QueryBuilder.createConfigResolveClassesQuery(classIds, cookie,false);
		
		//Message to user
		if(HierarchyGenerator.debug)
		{
			// replace masks every occurrence of the cookie. The non-empty check above matters
			// here: replacing an empty string would insert the mask between every character.
			HierarchyGenerator.logMessage("Sending the below query... \n" + query.replace(cookie, "****") + " \n");
		}
		//Connecting to UCS and firing query
		HttpQuerySender sendQuery = new HttpQuerySender(ucsHost.getHostIp(),"/nuova",secureFlag,ucsHost.getPort().intValue());
		// Queries are posted to /nuova on the host. getPort is unboxed, so a null port throws
		// NullPointerException.
		String queryResponse = sendQuery.sendPostQuery(query);
		
		if(HierarchyGenerator.debug)
			HierarchyGenerator.logMessage("Fetched the hierarchy details successfully from UCSM !\n" + queryResponse.replace(cookie, "****"));
		
		//Logging out of UCS
		try
		{
			// Logout comes before parsing, so a bad response no longer holds the session. Its
			// failures are ignored because the data is already fetched.
			ucsUtil.logoutOfUCS(cookie);
		}
		catch(Exception e)
		{}
		
		StringReader sr = new StringReader(queryResponse);
		InputSource is = new InputSource(sr);
		
		Node outConfig = null;
		try
		{
			//Parsing the response without DOCTYPE so that no external entities are resolved
			DocumentBuilderFactory responseFactory = DocumentBuilderFactory.newInstance();
			responseFactory.setNamespaceAware(true);
			// Refusing any DOCTYPE stops external entity and entity expansion processing, and such
			// a response surfaces as IOException. If the parser lacks this feature, setFeature
			// throws, the generic catch prints it, and the cache stays empty.
			responseFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document responseDocument = responseFactory.newDocumentBuilder().parse(is);
			// Only the first outConfigs element is used. If there is none, outConfig is null and
			// the cache keeps only its root.
			outConfig = (Node)xpath.evaluate("//outConfigs", responseDocument,
			                   XPathConstants.NODE);
		}
		catch(XPathExpressionException | SAXException e)
		{
			throw new IOException("Not a valid response from UCS : " + e.getMessage());
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		
		if(outConfig == null)
		{
			return;
		}
		
		NodeList nodeList = outConfig.getChildNodes();
		
		// topRoot, with an empty dn, is added only when classes were requested. It sits beside the
		// imported nodes, not above them.
		if(classIds.size() != 0)
		{
			//Creating topRoot
			Element topRoot = cacheDocument.createElement("topRoot");
			
			//Setting dn attribute
			topRoot.setAttribute("dn", "");
			
			//Adding this root to cacheDocument
			rootElement.appendChild(topRoot);
		}
		
		//Enumerating and adding top-order nodes
		for(int i = 0;i < nodeList.getLength();i++)
		{
			// Only element children are copied, which skips whitespace text. A node from the
			// response document cannot be appended directly, so importNode with deep=true copies
			// each subtree into cacheDocument.
			if(nodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
				rootElement.appendChild(cacheDocument.importNode(nodeList.item(i), true));
		}
		
	}
	
	/**
	 * Returns classId nodes anywhere in the cache whose dn contains parentDn as a substring, not
	 * only as a prefix. An empty parentDn matches every node of that class. It returns null when
	 * the expression is invalid, e.g. a parentDn holding a double quote.
	 */
	public NodeList queryFor(String classId,String parentDn)
	{
		// The assert runs only with assertions enabled, so createCache must be called first.
		assert cacheDocument != null;
		
		NodeList nodeList = null;
		//A dn stands for its children: sys/chassis-1/ but not sys/chassis-10
		if(!parentDn.isEmpty() && !parentDn.endsWith("/") && !parentDn.endsWith("-"))
			parentDn = parentDn + "/";
		// A dn ending in "-", such as the ".../compute-pool-" prefix from getServerPools, is kept
		// as is so it matches any name after the dash.
		try
		{
			String query = new StringBuilder("//").append(classId).append("[contains(@dn,").append("\"").append(parentDn).append("\")]").toString();
			nodeList = (NodeList)xpath.evaluate(query, cacheDocument, XPathConstants.NODESET);
		}
		catch(XPathExpressionException e)
		{
		}
		return nodeList;
	}
	
	/**
	 * Unlike the two-argument form, parentDn is used exactly as given with no slash added, and the
	 * filter attribute must equal filterValue exactly.
	 */
	public NodeList queryFor(String classId,String parentDn,String filterKey,String filterValue)
	{
		assert cacheDocument != null;
		
		NodeList nodeList = null;
		try
		{
			String query = new StringBuilder("//").append(classId).append("[contains(@dn,").append("\"").append(parentDn).append("\")").append(" and @").append(filterKey).append("=\"").append(filterValue).append("\"]").toString();
			nodeList = (NodeList)xpath.evaluate(query, cacheDocument, XPathConstants.NODESET);
		}
		catch(XPathExpressionException e)
		{
		}
		return nodeList;
	}
	
	/**
	 * Method to serialize the document to output stream
	 * 
	 */
	public void serialize(Writer output) throws TransformerConfigurationException,TransformerException
	{
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		DOMSource source = new DOMSource(cacheDocument);
		StreamResult result = new StreamResult(output);
		transformer.transform(source, result);
	}
	
	/**
	 *  Method to get the top system node from the configResolveClass output
	 * @param parentDn
	 * @return
	 */
	public Node getTopSystemNode(String parentDn)
	{
		// Searches the whole cache. item(0) is null when no topSystem exists, and a failed query
		// throws NullPointerException here.
		NodeList nodeList = queryFor("topSystem","");
		//Getting the top system node. There's only one TopSystem Node always
		return nodeList.item(0);
	}
	/**
	 * Method to get the list of Interconnects.
	 * @return
	 */
	public NodeList getFIs()
	{
		NodeList nodeList = queryFor("networkElement","");
		return nodeList;
	}
	
	public NodeList getFIModules(String parentDn)
	{
		NodeList nodeList = queryFor("equipmentSwitchCard",parentDn);
		return nodeList;
	}
	
	public NodeList getFIPorts(String parentDn)
	{
		NodeList nodeList = queryFor("etherPIo",parentDn);
		return nodeList;
	}
	
	public NodeList getChassis(String parentDn)
	{
		NodeList nodeList = queryFor("equipmentChassis",parentDn);
		return nodeList;
	}
	
	public NodeList getInterfaceCards(String parentDn)
	{
		NodeList nodeList = queryFor("adaptorUnit",parentDn);
		return nodeList;
	}	
	public NodeList getBladeServers(String parentDn)
	{
		NodeList nodeList = queryFor("computeBlade",parentDn);
		return nodeList;
	}
	
	public NodeList getIOModules(String parentDn)
	{
		NodeList nodeList = queryFor("equipmentIOCard",parentDn);
		return nodeList;
	}

	public NodeList getMemory(String parentDn)
	{
		NodeList nodeList = queryFor("memoryArray",parentDn);
		return nodeList;
	}
	
	public NodeList getMemoryUnit(String parentDn)
	{
		NodeList nodeList = queryFor("memoryUnit",parentDn);
		return nodeList;
	}	
	
	public NodeList getProcessors(String parentDn)
	{
		NodeList nodeList = queryFor("processorUnit",parentDn);
		return nodeList;
	}
	
	public NodeList getFanModules(String parentDn)
	{
		NodeList nodeList = queryFor("equipmentFanModule",parentDn);
		return nodeList;
	}
	
	public NodeList getFan(String parentDn)
	{
		NodeList nodeList = queryFor("equipmentFan",parentDn);
		return nodeList;
	}
	
	public NodeList getIOMServerPorts(String parentDn)
	{
		NodeList nodeList = queryFor("etherServerIntFIo",parentDn);
		return nodeList;
	}
	
	public NodeList getIOMSwitchPorts(String parentDn)
	{
		NodeList nodeList = queryFor("etherSwitchIntFIo",parentDn);
		return nodeList;
	}
	
	public NodeList getPSU(String parentDn)
	{
		NodeList nodeList = queryFor("equipmentPsu",parentDn);
		return nodeList;
	}
	
	/**
	 * Methods that return service profile information belonging to parent org
	 */
	public NodeList getServiceProfiles(String parentDn)
	{
		// Only dns with an ls- segment under parentDn match, and only lsServer nodes whose type is
		// instance.
		NodeList nodeList = queryFor("lsServer",parentDn + "/ls-","type","instance");
		return nodeList;
	}
	
	/**
	 *  Method to get sub-organizations of parent org
	 * @param parentDn
	 * @return
	 */
	public NodeList getSubOrgs(String parentDn)
	{
		parentDn = parentDn + "/org-";
		int depth = getDepth(parentDn);
		String filterValue = "root";
		if(depth > 0)
			filterValue = String.valueOf(depth);
		// Example: "org-root/org-A" becomes "org-root/org-A/org-", which has two slashes, so
		// sub-orgs with level "2" are returned.
		NodeList nodeList = queryFor("orgOrg",parentDn,"level",filterValue);
		return nodeList;
	}
	
	public NodeList getServerPools(String parentDn)
	{
		NodeList nodeList = queryFor("computePool",parentDn + "/compute-pool-");
		return nodeList;
	}
	
	public NodeList getServerPoolServers(String parentDn)
	{
		// The appended slash limits matches to children of this dn, so pool-1 does not match the
		// slots of pool-10.
		NodeList nodeList = queryFor("computePooledSlot",parentDn + "/");
		return nodeList;
	}
	
	public NodeList getUUIDSuffixPools(String parentDn)
	{
		NodeList nodeList = queryFor("uuidpoolPool",parentDn + "/uuid-pool-");
		return nodeList;
	}

	public NodeList getUUIDPoolUuids(String parentDn)
	{
		NodeList nodeList = queryFor("uuidpoolBlock",parentDn + "/");
		return nodeList;
	}	
	
	public NodeList getMacPools(String parentDn)
	{
		NodeList nodeList = queryFor("macpoolPool",parentDn + "/mac-pool-");
		return nodeList;
	}	
	
	public NodeList getMacPoolMacs(String parentDn)
	{
		NodeList nodeList = queryFor("macpoolBlock",parentDn + "/");
		return nodeList;
	}		
	
	public NodeList getWWNNSuffixPools(String parentDn)
	{
		// WWNN and WWPN pools share the class fcpoolInitiators and the wwn-pool- prefix. Only the
		// purpose attribute tells them apart.
		NodeList nodeList = queryFor("fcpoolInitiators",parentDn + "/wwn-pool-","purpose","node-wwn-assignment");
		return nodeList;
	}		
	
	public NodeList getWWNNPoolWwnns(String parentDn)
	{
		NodeList nodeList = queryFor("fcpoolBlock",parentDn + "/");
		return nodeList;
	}		

	public NodeList getWWPNSuffixPools(String parentDn)
	{
		NodeList nodeList = queryFor("fcpoolInitiators",parentDn + "/wwn-pool-","purpose","port-wwn-assignment");
		return nodeList;
	}		

	public NodeList getWWPNPoolWwpns(String parentDn)
	{
		NodeList nodeList = queryFor("fcpoolBlock",parentDn + "/");
		return nodeList;
	}			
	
	public NodeList getRackServers(String parDn)
	{
		NodeList nodeList = queryFor("computeRackUnit",parDn);
		return nodeList;
	}	
	
	public NodeList getFex(String parDn)
	{
		NodeList nodeList = queryFor("equipmentFex",parDn);
		return nodeList;
	}		
	
	
	
	/**
	 * Counts every slash in the dn, e.g. "org-root/org-" gives 1.
	 */
	private int getDepth(String dn)
	{
		char[] charArray = dn.toCharArray();
		int count = 0;
		for(int index = 0;index < charArray.length;index++)
		{
			if(charArray[index] == '/')
			{
				count = count + 1;
			}
		}
		return count;
	}
}
