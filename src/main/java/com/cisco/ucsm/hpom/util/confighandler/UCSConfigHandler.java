package com.cisco.ucsm.hpom.util.confighandler;

import com.cisco.ucsm.hpom.util.crypt.CryptoUtils;
import com.cisco.ucsm.hpom.util.crypt.EncryptionFailedException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds one parsed UCSConfig.xml document in memory. Every read and edit works on that document,
 * and changes reach a file only through saveConfig. Each ucsnode element is identified by its name
 * attribute and sits under a UCS element below the config root.
 */
public class UCSConfigHandler {

	private DocumentBuilderFactory dbf;
    private DocumentBuilder           docBuilder;
    private Document configDoc;
    private TransformerFactory transfac ;
    private Transformer trans;
    
    private final String ROOT_TAG = "config";
    private final String UCS_TAG = "UCS";
    private final String UCSNODE_TAG = "ucsnode";
    private final String UCSNODE_NAME_ATTRIBUTE="name";
    private final String UCSNODE_STATUS_ATTRIBUTE="status";
    private final String USERNAME_TAG = "username";
    private final String PASSWORD_TAG = "password";
    private final String PROTOCOL_TAG = "protocol";
    private final String PORT_TAG = "port";
    private CryptoUtils cryptUtil;
    private final String ENV_INSTALLDIR = System.getenv("OvInstallDir");
    /**
     * Declared before the path constants below, because instance fields initialize in textual
     * order and those constants concatenate it.
     */
    private final String PATH_SEPARATOR = System.getProperty("file.separator");
    public final String WIN_INSTALL_RELATIVE_PATH = "install"+PATH_SEPARATOR+"CISCOUCS-INFRASPI";
    /**
     * Reads the same variable as ENV_INSTALLDIR. The Windows DTD path uses that one and the
     * other-OS path uses this one.
     */
    public final String OM_INSTALL_DIR = System.getenv("OvInstallDir");
    public final String LIN_INSTALL_RELATIVE_PATH = ".";

    /**
     * Create a ConfigHandler. This class is used to interact
     * with UCSConfig.xml for adding or deleting cisco ucs nodes.
     * 
     * 
     * @throws ParserConfigurationException if document builder cant be instantiated
     * @throws TransformerConfigurationException if transformer instance cant be obtained
     */
    public UCSConfigHandler() throws ParserConfigurationException, TransformerConfigurationException
    {
        dbf = DocumentBuilderFactory.newInstance();
        // external general entities are never expanded when reading config files
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilder = dbf.newDocumentBuilder();
        configDoc = null;
        cryptUtil = new CryptoUtils();
        
		transfac = TransformerFactory.newInstance();
		trans = transfac.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		// Every saved document gets a DOCTYPE whose system id is the UCSConfig.dtd path under
		// OvInstallDir. For example, OvInstallDir=/opt/OV on Linux gives /opt/OV/./UCSConfig.dtd.
		if (getOsType().equals("Windows")) {
			trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, ENV_INSTALLDIR+PATH_SEPARATOR+WIN_INSTALL_RELATIVE_PATH+PATH_SEPARATOR+"UCSConfig.dtd");
			System.out.println("successfully added the doctype declaration");
		} else {
			trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, OM_INSTALL_DIR+PATH_SEPARATOR+LIN_INSTALL_RELATIVE_PATH+PATH_SEPARATOR+"UCSConfig.dtd");
		}
    }

    /**
     * Parse the given ConfigFile. Throws exception if file cant be read (IOException)
     * or the xml has format problems (SAXException)
     * 
     * @param configFile
     * @throws IOException
     * @throws SAXException
     */
    public void parseConfig(String configFile) throws IOException, SAXException
    {
        // Replaces any loaded document, so unsaved edits are discarded. DocumentBuilder.parse
        // takes this string as a URI.
        configDoc = docBuilder.parse(configFile);
    }

    /**
     * Parse the given ConfigFile. Throws exception if file cant be read (IOException)
     * or the xml has format problems (SAXException)
     * 
     * @param configFile
     * @throws IOException
     * @throws SAXException
     */
    public void parseConfig(File configFile) throws IOException, SAXException {
    	// Replaces any loaded document, so unsaved edits are discarded.
    	configDoc = docBuilder.parse(configFile);
    }

    /**
     * Gets ucsinfo list for all the cisco ucs's in the config file.
     * It creates UCSInfo objects for every ucsnode parsed in UCSConfig.xml
     * 
     * @return list of UCSInfo objects, empty if no config is loaded
     */
    public List<UCSInfo> getUCSInfoList() {
        List<UCSInfo> ucsInfoList = new ArrayList<UCSInfo>();
        NodeList ucsNodeList = null;
        if (configDoc == null) {
            return ucsInfoList;
        }
        
        // getElementsByTagName searches the whole tree, so ucsnode elements are found at any
        // depth, not only under UCS.
        ucsNodeList = configDoc.getElementsByTagName(UCSNODE_TAG);

        for (int i=0 ; i < ucsNodeList.getLength(); i++) {
            // nodeToUCSInfo throws if a ucsnode lacks its name or status attribute or has
            // non-numeric port text, and that aborts the whole list.
            UCSInfo ucsInfo = nodeToUCSInfo(ucsNodeList.item(i));

            if (ucsInfo != null) {
                ucsInfoList.add(ucsInfo);
            }
        }
        return ucsInfoList;
    }
    
    /**
     * Adds ucs node to ConfigFile. i.e. it creates nodes in the xml document
     * that contain all the information described in ucsInfo
     * 
     * @param ucsInfo UCSInfo object containing cisco ucs information
     * @throws ConfigException 
     * @throws EncryptionFailedException 
     */
    public void addToConfig(UCSInfo ucsInfo) throws ConfigException, EncryptionFailedException {
        Element rootElement = null;

        // With no document loaded, a new one with a config root is built first, so adding works
        // without a prior parseConfig.
        if (configDoc == null) {
            configDoc = docBuilder.newDocument();
            try {
			DOMSource source = new DOMSource(configDoc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			InputSource inpSrc = new InputSource (new StringReader (writer.toString()));
			trans.transform(source, result);
			configDoc = docBuilder.parse(inpSrc);
            }catch (Exception e) {
            }
            try {
                rootElement = configDoc.createElement(ROOT_TAG);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                configDoc.appendChild(rootElement);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Re-read so the root is the document's own element, whether it was just created or came
        // from a parsed file.
        rootElement = configDoc.getDocumentElement();
        
        // ucsInfoToNode returns the UCS container, not the new ucsnode.
        Node ucsNode = ucsInfoToNode(configDoc, ucsInfo);
        if (ucsNode != null) {
            try {
                // If the UCS element is already in the document, appending it again moves it to be
                // the root's last child instead of duplicating it. Hostnames are not checked, so
                // adding an existing one creates a second ucsnode.
                rootElement.appendChild(ucsNode);
            } catch(Exception e) {
                System.out.println( "caught in exception while appending the node element ");
                e.printStackTrace();
            }
        } else {
            throw new ConfigException("Failed to add node in config!!");
        }
    }

    /**
     * updates existing ucs node with the new passed information
     * 
     * @param ucsInfo
     * @return true if passed, false if failed
     * @throws EncryptionFailedException 
     */
    
    public boolean updateUCSInfo(UCSInfo ucsInfo) throws EncryptionFailedException {
        boolean successFlag = true;
        // The hostname is only the lookup key; neither it nor the status attribute is rewritten
        // here.
        Node ucsNode = getUCSNodeByHostname(ucsInfo.getHostName());

        if (ucsNode == null || configDoc == null)
        {
            return false;
        }

        // Only child elements already present are updated; missing ones are not created.
        NodeList childNodes = ucsNode.getChildNodes();

        for (int i=0; i < childNodes.getLength(); i++)
        {
            Node childNode = childNodes.item(i);

            if (childNode.getNodeType() == Node.ELEMENT_NODE)
            {
                if (childNode.getNodeName().equals(USERNAME_TAG))
                {
                    childNode.setTextContent(ucsInfo.getUserName());
                }
                else if (childNode.getNodeName().equals(PASSWORD_TAG))
                {
                    // The password is stored encrypted. If encryption throws, elements that come
                    // earlier in the node have already been changed.
                    childNode.setTextContent(cryptUtil.encrypt(ucsInfo.getPassword()));
                }
                else if (childNode.getNodeName().equals(PORT_TAG))
                {
                    childNode.setTextContent(String.valueOf(ucsInfo.getPort()));
                }
                else if (childNode.getNodeName().equals(PROTOCOL_TAG))
                {
                    childNode.setTextContent(ucsInfo.getProtocol());
                } 

            } //end of if nodetype == element_node
        } //end of for

        return successFlag;
    }
    
    /**
     * Updates the status of nodes. The map contains hostname to status mappings
     * 
     * @param statusMap containing host name as keys and the status as values
     * @return true if successful, false otherwise
     */
    public boolean updateStatus(Map<String,String> statusMap) {
        boolean operationStatus = true;
        // Entries are applied in the map's iteration order. An empty map returns true.
        Set<Map.Entry<String,String>> statusSet = statusMap.entrySet();
        for (Map.Entry<String, String> statusEntry : statusSet) {
            String host = statusEntry.getKey();
            String status = statusEntry.getValue();
            
            Node ucsNode = getUCSNodeByHostname(host);
            if (ucsNode == null || configDoc == null)
            {
                // Stopping at the first unknown host leaves the entries already processed applied.
                operationStatus = false;
                break;
            }
            
            NamedNodeMap hostAttributes = ucsNode.getAttributes();
            // Each ucsnode must carry a status attribute, otherwise this throws
            // NullPointerException.
            hostAttributes.getNamedItem(UCSNODE_STATUS_ATTRIBUTE).setNodeValue(status);
        }
                
        return operationStatus;
    }
    
    /** 
     * Deletes the ucs node with the given hostname from the Config xml document.
     * 
     * @param hostname the host name
     * @return true if successful. false otherwise
     */ 
    public boolean deleteUCSInfo(String hostname) {
        boolean successFlag = true;
        Node ucsNode = getUCSNodeByHostname(hostname);
        if (ucsNode == null || configDoc == null)
        {
            return false;
        }
        
        
        // Removal is from the first UCS element, which is also where ucsInfoToNode appends new
        // nodes. A ucsnode under any other parent makes removeChild throw DOMException.
        NodeList ucsList = configDoc.getElementsByTagName(UCS_TAG);
        Node ucsMain = null;
        
        if (ucsList.getLength() > 0) {
        	ucsMain = ucsList.item(0);
        }
        assert (ucsMain != null);
        ucsMain.removeChild(ucsNode);
        successFlag = true;
        
        return successFlag;
    }

    /** 
     * Gets the information(UCSInfo object) stored in the UCSConfig.xml for the 
     * given hostname.
     * 
     * @param hostname
     * @return ucs information say UCSInfo object representing the contents of the node matching given hostname
     */ 
    public UCSInfo getUCSInfoByHostname(String hostname) {
        Node ucsNode = null;
        UCSInfo ucsInfo = null;
        // Returns null when no document is loaded or no ucsnode has this name.
        ucsNode = getUCSNodeByHostname(hostname);
        if (ucsNode != null) {
            ucsInfo = nodeToUCSInfo(ucsNode);
        }
        
        return ucsInfo;
    }
    
    /**
     * Saves the xml into a given writer.
     * @throws TransformerException 
     * @throws IOException 
     */
    public void saveConfig(Writer outWriter) throws IOException, TransformerException {
        StreamResult result = new StreamResult(outWriter);
        // Output is indented and carries the DOCTYPE set in the constructor.
        DOMSource source = new DOMSource(configDoc);
        trans.transform(source, result);
    }
    
    /**
     * private method to convert node to UCSInfo object.
     * 
     * @param ucsNode node read from xml document
     * @return a ucsinfo object read from given ucs node from xml
     */
    private UCSInfo nodeToUCSInfo(Node ucsNode) throws DOMException {
        UCSInfo ucsInfo = null;
        String hostName = null;
        String userName = null;
        String password = null;
        String protocol = null;
        Integer port = null;
        String status = null;

        // A node with any other name yields a UCSInfo whose fields are all null.
        if (ucsNode.getNodeName().equals(UCSNODE_TAG)) {
            
            NamedNodeMap hostAttributes = ucsNode.getAttributes();
            // Both attributes are required; a missing one throws NullPointerException.
            hostName = hostAttributes.getNamedItem(UCSNODE_NAME_ATTRIBUTE).getNodeValue();
            status = hostAttributes.getNamedItem(UCSNODE_STATUS_ATTRIBUTE).getNodeValue();

            NodeList childList = ucsNode.getChildNodes();

            for (int j=0; j < childList.getLength(); j++) {
                Node childNode = childList.item(j);
                
                // Indentation text nodes are named #text, so they match no tag and are skipped.
                if (childNode.getNodeName().equals(USERNAME_TAG)) {
                    userName = childNode.getTextContent();
                }
                else if (childNode.getNodeName().equals(PROTOCOL_TAG)) {
                    protocol = childNode.getTextContent();
                }
                else if (childNode.getNodeName().equals(PORT_TAG)) {
                    // Integer.parseInt throws NumberFormatException on empty or non-numeric port
                    // text.
                    port = Integer.parseInt(childNode.getTextContent());
                }
                else if (childNode.getNodeName().equals(PASSWORD_TAG)) {
                    String encryptedPwd = childNode.getTextContent();
                    try {
                        password = cryptUtil.decrypt(encryptedPwd);
                    }
                    catch (EncryptionFailedException e) {
                        // A decryption failure still returns the entry, with a null password.
                        System.out.println("Error while decrypting");
                        password = null;
                    }
                }
            } //end of for loop
        }
        
        ucsInfo = new UCSInfo(hostName, userName, password, protocol, port, status);
        
        return ucsInfo;
    }
    
    /**
     * private method to convert ucsinfo object to xml node
     * 
     * @param configDoc
     * @param ucsInfo
     * @return Node in xml document generated from the given ucsinfo object
     */ 
    private Node ucsInfoToNode(Document configDoc, UCSInfo ucsInfo) throws EncryptionFailedException {
        if (configDoc == null) {
            return null;
        }
        Element ucsElement = null;
        // All ucsnode elements go under the first UCS element. If none exists, one is created, and
        // addToConfig attaches it to the root.
        NodeList ucsList = configDoc.getElementsByTagName(UCS_TAG);
        if (ucsList.getLength() == 0) {
        	ucsElement = configDoc.createElement(UCS_TAG);
        }
        else {
        	ucsElement = (Element) ucsList.item(0);
        }
        // Children are added in the order username, password, protocol, port.
        Element ucsNodeElement = configDoc.createElement(UCSNODE_TAG);
        Element userNameElement = configDoc.createElement(USERNAME_TAG);
        Element passwordElement = configDoc.createElement(PASSWORD_TAG);
        Element protocolElement = configDoc.createElement(PROTOCOL_TAG);
        Element portElement = configDoc.createElement(PORT_TAG);
        
        ucsNodeElement.appendChild(userNameElement);
        ucsNodeElement.appendChild(passwordElement);
        ucsNodeElement.appendChild(protocolElement);
        ucsNodeElement.appendChild(portElement);
        ucsElement.appendChild(ucsNodeElement);
        
        String hostname = ucsInfo.getHostName();
        String status = ucsInfo.getStatus();
        String username = ucsInfo.getUserName();
        String password = ucsInfo.getPassword();
        String protocol = ucsInfo.getProtocol();
        Integer port = ucsInfo.getPort();
        
        ucsNodeElement.setAttribute(UCSNODE_NAME_ATTRIBUTE, hostname);
        // Marks name as an ID attribute so Document.getElementById can find the node. Lookups in
        // this class still scan by tag.
        ucsNodeElement.setIdAttribute(UCSNODE_NAME_ATTRIBUTE,true);
        ucsNodeElement.setAttribute(UCSNODE_STATUS_ATTRIBUTE, status);
        userNameElement.setTextContent(username);
        protocolElement.setTextContent(protocol);
        portElement.setTextContent(String.valueOf(port));  
  
        // Encryption runs after the node is attached, so a failure leaves it under the UCS element
        // with an empty password element.
        String encryptedPassword = cryptUtil.encrypt(password);
        passwordElement.setTextContent(encryptedPassword);
        
        return ucsElement;
    }

    /**
     * private method, get a ucsnode element from configDoc
     * 
     * @param hostname name of the ucs node
     * @return node corresponding to the given hostname
     */
    private Node getUCSNodeByHostname(String hostname) {
        Node ucsNode = null;

        if (configDoc == null) {
            return null;
        }

        // There is no early exit, so with duplicate names the last match in document order is
        // returned.
        NodeList ucsNodes = configDoc.getElementsByTagName(UCSNODE_TAG);
        for (int i=0; i < ucsNodes.getLength(); i++) {
            Node tmpNode = ucsNodes.item(i);
            NamedNodeMap hostAttributes = tmpNode.getAttributes();
            // Every ucsnode needs a name attribute, or this throws NullPointerException.
            String hName = hostAttributes.getNamedItem(UCSNODE_NAME_ATTRIBUTE).getNodeValue();
            
            if (hName != null && hName.equals(hostname)) {
                ucsNode = tmpNode;
            }
        }

        return ucsNode;
    }
    /**
     * Classifies by os.name. Any name containing "win" in any case is "Windows", and every other
     * OS, e.g. "Mac OS X", is reported as "Linux".
     */
    public static String getOsType() {
	    final String os =  System.getProperty("os.name");
	    String osType = null;
	    int osIndex=os.toLowerCase().indexOf("win");

	    if (osIndex>-1) {
			osType = "Windows";
	    } else {
			osType = "Linux";
	    }
	    return osType;
    }
}
