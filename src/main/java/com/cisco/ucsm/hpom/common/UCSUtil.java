/*
 * Talks to a UCSM host over HTTP POST through a single HttpQuerySender fixed at construction and
 * aimed at the host's /nuova path. Each public call builds an XML query with QueryBuilder and
 * sends it. For login, logout and fault acknowledgement, the reply is parsed into a DOM, a
 * precompiled XPath picks the first element of the expected name, and that element's attributes
 * are copied into a model object. Login must come first, because logout, acknowledgement and event
 * subscription all need the cookie it returns. Parse and XPath failures surface as IOException,
 * while a reply lacking the expected element yields an unfilled model object instead of an error.
 */
package com.cisco.ucsm.hpom.common;

import com.cisco.ucsm.hpom.common.connect.HttpQuerySender;
import com.cisco.ucsm.hpom.common.connect.NotValidXMLException;
import com.cisco.ucsm.hpom.common.connect.RedirectionException;
import com.cisco.ucsm.hpom.common.model.AaaLogin;
import com.cisco.ucsm.hpom.common.model.AaaLogout;
import com.cisco.ucsm.hpom.common.model.ChannelType;
import com.cisco.ucsm.hpom.common.model.FaultAckFault;
import com.cisco.ucsm.hpom.common.model.FaultAckFaults;
import com.cisco.ucsm.hpom.common.query.QueryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * This Utility class executes queries to fetch results from UCSM using UCSHost.
 */
public class UCSUtil {
	private UCSHost ucsHost;
	private HttpQuerySender httpQuerySender;
	private XPathFactory xPathFactory;
	private XPath xpath;
	/**
	 * Compiled once in the constructor and reused for every reply, each expression selects the
	 * first element of that name anywhere in the document.
	 */
	private XPathExpression loginNodeXPath;
	private XPathExpression logoutNodeXPath;
	private XPathExpression faultAckFaultsNodePath;
	private XPathExpression faultAckFaultNodePath;

	/**
	 * The host must have protocol and port set: a null port fails when unboxed into an int, and a
	 * null protocol fails at the comparison. Any protocol other than https, in any letter case,
	 * gives a non-secure connection. Address and port are fixed here, so later changes to them on
	 * the UCSHost do not reach this sender.
	 */
	public UCSUtil(UCSHost ucsHost) {
		this.ucsHost = ucsHost;
		String protocol = ucsHost.getProtocol();
		Boolean secureFlag = false;
		int port = ucsHost.getPort();
		if (protocol.equalsIgnoreCase("https")) {
			secureFlag = true;
		}
		httpQuerySender = new HttpQuerySender(ucsHost.getHostIp(), "/nuova",
				secureFlag, port);
		xPathFactory = XPathFactory.newInstance();
		xpath = xPathFactory.newXPath();
		try {
			loginNodeXPath = xpath.compile("//aaaLogin");
			logoutNodeXPath = xpath.compile("//aaaLogout");
			faultAckFaultsNodePath = xpath.compile("//faultAckFaults");
			faultAckFaultNodePath = xpath.compile("//faultAckFault");
		} catch (XPathExpressionException e) {
		}

	}

	/**
	 * This method Subscribers to the Event Channel of the current host. Proper
	 * login and logout is done with the instance of UCSHost. If the user is not
	 * able to login this results in an IOException.
	 */
	public InputStream eventSubscribeUCS() throws SocketTimeoutException,
			IOException, NotValidXMLException, RedirectionException {
		InputStream eventStream = null;
		// Logging in is the first step; when it yields a null cookie, an IOException carrying the
		// server's error description is raised before any subscription is attempted.
		AaaLogin aaaLogin = loginToUCS();
		String cookie = aaaLogin.getOutCookie();
		if (cookie == null)
			throw new IOException("Error Description : "
					+ aaaLogin.getErrorDescr());
		String eventSubscribeQuery = QueryBuilder
				.createEventSubscribeQuery(cookie);
		try {
			// Logout runs right after the stream is obtained. If that logout throws, the catch
			// below sees a non-null stream, discards the error and the stream is still returned.
			eventStream = httpQuerySender.executePost(eventSubscribeQuery);
			logoutOfUCS(cookie);
		} catch (Exception e) {
			// Only a failure before the stream exists is logged out and reported with its cause
			// attached. The logout here can itself throw, and its exception then propagates
			// instead.
			if (eventStream == null) {
				logoutOfUCS(cookie);
				throw new IOException("Failed to subscribe : " + e.getMessage(), e);
			}
		}
		return eventStream;
	}

	/**
	 * This method gets the results for Login Queries The following method
	 * returns an aaaLogin
	 */
	public AaaLogin loginToUCS() throws SocketTimeoutException,
			NotValidXMLException, UnknownHostException, RedirectionException,
			IOException {
		AaaLogin aaaLogin = new AaaLogin();
		// Credentials are read from the host on every call, so values changed through its setters
		// apply to the next login.
		String loginQuery = QueryBuilder.createLoginQuery(ucsHost.getUsername(),
				ucsHost.getPassword());
		String response = httpQuerySender.sendPostQuery(loginQuery);
		StringReader sr = new StringReader(response);
		InputSource inputSource = new InputSource(sr);
		Node aaaLoginNode = null;
		try {
			// A reply that fails to parse, or a null pointer during evaluation, is rethrown as
			// IOException; only the parse error's message is kept.
			aaaLoginNode = (Node) loginNodeXPath.evaluate(
					parseSecurely(inputSource), XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new IOException("Not a valid response : " + e.getMessage());
		} catch (NullPointerException npe) {
			throw new IOException("Input Source is Null");
		}
		// With no aaaLogin element, the fresh AaaLogin is returned as is, and eventSubscribeUCS
		// treats a null cookie on it as a failed login.
		if (aaaLoginNode != null) {
			aaaLogin = convertNodeToAaaLogin(aaaLoginNode);
		}
		return aaaLogin;
	}

	/**
	 * This method gets the results for Logout Queries The following method
	 * returns an aaaLogout
	 */
	public AaaLogout logoutOfUCS(String cookie) throws SocketTimeoutException,
			IOException, NotValidXMLException {
		// Follows the same flow as loginToUCS but for the aaaLogout element. The cookie goes into
		// the query unchecked, and a reply without the element returns an unfilled AaaLogout.
		AaaLogout aaaLogout = new AaaLogout();
		String logoutQuery = QueryBuilder.createLogoutQuery(cookie);
		String response = httpQuerySender.sendPostQuery(logoutQuery);
		StringReader sr = new StringReader(response);
		InputSource inputSource = new InputSource(sr);
		Node aaaLogoutNode = null;
		try {
			aaaLogoutNode = (Node) logoutNodeXPath.evaluate(
					parseSecurely(inputSource), XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new IOException("Not a valid response : " + e.getMessage());
		} catch (NullPointerException npe) {
			throw new IOException("Input Source is Null");
		}

		if (aaaLogoutNode != null) {
			aaaLogout = convertNodeToAaaLogout(aaaLogoutNode);
		}
		return aaaLogout;
	}

	/**
	 * This method acknowledges the Fault Id specified.
	 * Returns a FaultAckFault
	 */
	public FaultAckFault acknowledgeFault(String faultId, String cookie)
			throws SocketTimeoutException, IOException, NotValidXMLException {
		// Acknowledges a single fault within the session named by the cookie, mapping the reply's
		// first faultAckFault element into the result.
		FaultAckFault faultAckFault = new FaultAckFault();
		String faultAckFaultQuery = QueryBuilder.createFaultAckFaultQuery(
				faultId, cookie);
		String response = httpQuerySender.sendPostQuery(faultAckFaultQuery);
		StringReader sr = new StringReader(response);
		InputSource inputSource = new InputSource(sr);
		Node faultAckFaultNode = null;
		try {
			faultAckFaultNode = (Node) faultAckFaultNodePath.evaluate(
					parseSecurely(inputSource), XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new IOException("Not a valid response : " + e.getMessage());
		} catch (NullPointerException npe) {
			throw new IOException("Input Source is Null");
		}
		if (faultAckFaultNode != null) {
			faultAckFault = convertNodeToFaultAckFault(faultAckFaultNode);
		}
		return faultAckFault;
	}

	/**
	 * This method acknowledges the Fault Ids specified.
	 * Returns a FaultAckFaults
	 */
	public FaultAckFaults acknowledgeFaults(List<String> faultIds,
			String cookie) throws SocketTimeoutException, IOException,
			NotValidXMLException {
		// All ids are sent in one query, and one faultAckFaults element of the reply describes the
		// outcome for the whole batch. How the list is encoded, including an empty one, is decided
		// by QueryBuilder.
		FaultAckFaults faultAckFaults = new FaultAckFaults();
		String faultAckFaultsQuery = QueryBuilder.createFaultAckFaultsQuery(
				faultIds, cookie);
		String response = httpQuerySender.sendPostQuery(faultAckFaultsQuery);
		StringReader sr = new StringReader(response);
		InputSource inputSource = new InputSource(sr);
		Node faultAckFaultsNode = null;
		try {
			faultAckFaultsNode = (Node) faultAckFaultsNodePath.evaluate(
					parseSecurely(inputSource), XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new IOException("Not a valid response : " + e.getMessage());
		} catch (NullPointerException npe) {
			throw new IOException("Input Source is Null");
		}
		if (faultAckFaultsNode != null) {
			faultAckFaults = convertNodeToFaultAckFaults(faultAckFaultsNode);
		}
		return faultAckFaults;
	}

	/**
	 * This method Execute the query specified on the specified UCSHost and
	 * returns the String response
	 */
	public String executeQuery(String query) throws SocketTimeoutException,
			IOException, NotValidXMLException {
		// Returns the raw reply text without parsing it, so the query must already contain any
		// cookie and the caller must read error attributes from the XML itself.
		return httpQuerySender.sendPostQuery(query);
	}

	/**
	 * Parses a response without resolving external entities or DTDs. Parse
	 * failures are reported as XPathExpressionException.
	 */
	private Document parseSecurely(InputSource inputSource)
			throws XPathExpressionException {
		try {
			// A new factory is built on each call, so no parser configuration is shared between
			// replies. Namespace awareness is on, so the unprefixed XPath names match only
			// elements that are in no namespace.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Switching off external general and parameter entities and external DTD loading keeps
			// the parser from reading anything beyond the reply text.
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			// This feature name is understood by Apache-based parsers; a parser that rejects it
			// throws ParserConfigurationException, which the catch below wraps.
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(inputSource);
		} catch (Exception e) {
			// Every failure is wrapped, including an unsupported feature or malformed XML, so
			// callers report it as an IOException starting with "Not a valid response".
			throw new XPathExpressionException(e);
		}
	}

	/**
	 * This method converts the Dom aaaLogin Node Object specified to
	 * AaaLoginObject. Expects the Input Node to be non-Null and of type ELEMENT
	 * Node. Returns the equivalent AaaLogin object
	 */

	private AaaLogin convertNodeToAaaLogin(Node aaaLoginNode) {
		AaaLogin aaaLogin = new AaaLogin();
		// The assert only runs when assertions are enabled; otherwise a non-element node fails at
		// the cast below with ClassCastException.
		assert aaaLoginNode.getNodeType() == Node.ELEMENT_NODE;
		Element element = (Element) aaaLoginNode;
		// In DOM, getAttribute returns an empty string for a missing attribute, so the
		// isNullOrEmpty checks below leave the matching field unset.
		String outCookie = element.getAttribute("outCookie");
		String outRefreshPeriod = element.getAttribute("outRefreshPeriod");
		String outPriv = element.getAttribute("outPriv");
		String outDomain = element.getAttribute("outDomain");
		String outChannel = element.getAttribute("outChannel");
		String outEvtChannel = element.getAttribute("outEvtChannel");
		String cookie = element.getAttribute("cookie");
		String response = element.getAttribute("response");
		String errorCode = element.getAttribute("errorCode");
		String errorDescr = element.getAttribute("errorDescr");
		String invocationResult = element.getAttribute("invocationResult");

		if (!isNullOrEmpty(outCookie)) {
			aaaLogin.setOutCookie(outCookie);
		}
		if (!isNullOrEmpty(outRefreshPeriod)) {
			// A non-numeric value stores null instead of failing the whole login; for example
			// "600" stores 600, while "10m" stores null.
			try {
				aaaLogin.setOutRefreshPeriod(Long.parseLong(outRefreshPeriod));
			} catch (NumberFormatException nfe) {
				aaaLogin.setOutRefreshPeriod(null);
			}
		}
		if (!isNullOrEmpty(outPriv)) {
			aaaLogin.setOutPriv(outPriv);
		}
		if (!isNullOrEmpty(outDomain)) {
			aaaLogin.setOutDomain(outDomain);
		}
		if (!isNullOrEmpty(outChannel)) {
			aaaLogin.setOutChannel(ChannelType.get(outChannel));
		}
		if (!isNullOrEmpty(outEvtChannel)) {
			aaaLogin.setOutEvtChannel(ChannelType.get(outEvtChannel));
		}
		if (!isNullOrEmpty(cookie)) {
			aaaLogin.setCookie(cookie);
		}
		if (!isNullOrEmpty(response)) {
			// Only the exact text Yes gives true; "yes" or "YES" give false.
			aaaLogin.setResponse(response.equals("Yes"));
		}
		if (!isNullOrEmpty(errorCode)) {
			try {
				aaaLogin.setErrorCode(Long.parseLong(errorCode));
			} catch (NumberFormatException nfe) {
				aaaLogin.setErrorCode(null);
			}
		}
		if (!isNullOrEmpty(errorDescr)) {
			aaaLogin.setErrorDescr(errorDescr);
		}
		if (!isNullOrEmpty(invocationResult)) {
			aaaLogin.setInvocationResult(invocationResult);
		}
		return aaaLogin;
	}

	/**
	 * This method converts the Dom aaaLogout Node Object specified to
	 * AaaLogoutObject. Expects the Input Node to be non-Null and of type ELEMENT
	 * Node. Returns the equivalent AaaLogout object
	 */
	private AaaLogout convertNodeToAaaLogout(Node aaaLogoutNode) {
		AaaLogout aaaLogout = new AaaLogout();
		assert aaaLogoutNode.getNodeType() == Node.ELEMENT_NODE;
		Element element = (Element) aaaLogoutNode;
		String outStatus = element.getAttribute("outStatus");
		String cookie = element.getAttribute("cookie");
		String response = element.getAttribute("response");
		String errorCode = element.getAttribute("errorCode");
		String errorDescription = element.getAttribute("errorDescr");
		String invocationResult = element.getAttribute("invocationResult");
		if (!isNullOrEmpty(outStatus)) {
			// Only the exact text success gives true; any other non-empty value, such as "failure"
			// or "Success", gives false.
			aaaLogout.setOutStatus(outStatus.equals("success"));
		}
		if (!isNullOrEmpty(cookie)) {
			aaaLogout.setCookie(cookie);
		}
		if (!isNullOrEmpty(response)) {
			aaaLogout.setResponse(response.equals("Yes"));
		}
		if (!isNullOrEmpty(errorCode)) {
			try {
				aaaLogout.setErrorCode(Long.parseLong(errorCode));
			} catch (NumberFormatException nfe) {
				aaaLogout.setErrorCode(null);
			}
		}
		if (!isNullOrEmpty(errorDescription)) {
			aaaLogout.setErrorDescr(errorDescription);
		}
		if (!isNullOrEmpty(invocationResult)) {
			aaaLogout.setInvocationResult(invocationResult);
		}
		return aaaLogout;
	}

	/**
	 * This method converts the Dom faultAckFault Node Object specified to
	 * FaultAckFault. Expects the Input Node to be non-Null and of type ELEMENT
	 * Node. Returns the equivalent FaultAckFault object
	 */
	private FaultAckFault convertNodeToFaultAckFault(Node faultAckFaultNode) {
		// Maps the common reply attributes (cookie, response, errorCode, errorDescr and
		// invocationResult) using the same rules as the login mapping.
		FaultAckFault faultAckFault = new FaultAckFault();
		assert faultAckFaultNode.getNodeType() == Node.ELEMENT_NODE;
		Element element = (Element) faultAckFaultNode;
		String cookie = element.getAttribute("cookie");
		String response = element.getAttribute("response");
		String errorCode = element.getAttribute("errorCode");
		String errorDescription = element.getAttribute("errorDescr");
		String invocationResult = element.getAttribute("invocationResult");
		if (!isNullOrEmpty(cookie)) {
			faultAckFault.setCookie(cookie);
		}
		if (!isNullOrEmpty(response)) {
			faultAckFault.setResponse(response.equals("Yes"));
		}
		if (!isNullOrEmpty(errorCode)) {
			try {
				faultAckFault.setErrorCode(Long.parseLong(errorCode));
			} catch (NumberFormatException nfe) {
				faultAckFault.setErrorCode(null);
			}
		}
		if (!isNullOrEmpty(errorDescription)) {
			faultAckFault.setErrorDescr(errorDescription);
		}
		if (!isNullOrEmpty(invocationResult)) {
			faultAckFault.setInvocationResult(invocationResult);
		}
		return faultAckFault;
	}

	/**
	 * This method converts the Dom faultAckFaults Node Object specified to
	 * FaultAckFaults. Expects the Input Node to be non-Null and of type ELEMENT
	 * Node. Returns the equivalent FaultAckFaults object
	 */
	private FaultAckFaults convertNodeToFaultAckFaults(Node faultAckFaultsNode) {
		// Uses the same attribute mapping as convertNodeToFaultAckFault; only the target type
		// differs.
		FaultAckFaults faultAckFaults = new FaultAckFaults();
		assert faultAckFaultsNode.getNodeType() == Node.ELEMENT_NODE;
		Element element = (Element) faultAckFaultsNode;
		String cookie = element.getAttribute("cookie");
		String response = element.getAttribute("response");
		String errorCode = element.getAttribute("errorCode");
		String errorDescription = element.getAttribute("errorDescr");
		String invocationResult = element.getAttribute("invocationResult");
		if (!isNullOrEmpty(cookie)) {
			faultAckFaults.setCookie(cookie);
		}
		if (!isNullOrEmpty(response)) {
			faultAckFaults.setResponse(response.equals("Yes"));
		}
		if (!isNullOrEmpty(errorCode)) {
			try {
				faultAckFaults.setErrorCode(Long.parseLong(errorCode));
			} catch (NumberFormatException nfe) {
				faultAckFaults.setErrorCode(null);
			}
		}
		if (!isNullOrEmpty(errorDescription)) {
			faultAckFaults.setErrorDescr(errorDescription);
		}
		if (!isNullOrEmpty(invocationResult)) {
			faultAckFaults.setInvocationResult(invocationResult);
		}
		return faultAckFaults;
	}

	/**
	 * This is a Helper method used to test if a string is Null or Empty.
	 */
	private boolean isNullOrEmpty(String str) {
		// A string of only spaces is not empty, so it still counts as a value.
		return str == null || str.isEmpty();
	}

	/**
	 * Sends a login query to find the port the host redirects to.
	 */
	public Integer getRedirectionPort() throws IOException,
			NotValidXMLException, SocketTimeoutException {
		// Builds the same login query as loginToUCS from the host's current credentials, but the
		// port is taken from HttpQuerySender.getPort; no reply is parsed and no logout is sent
		// here.
		String loginQuery = QueryBuilder.createLoginQuery(ucsHost.getUsername(),
				ucsHost.getPassword());
		return httpQuerySender.getPort(loginQuery);
	}
}
