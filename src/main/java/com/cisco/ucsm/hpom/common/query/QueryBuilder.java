package com.cisco.ucsm.hpom.common.query;

import java.util.List;

/**
 * 
 * Class which contains various methods to create XMl queries required for UCS
 * XML APIs
 * 
 */
public class QueryBuilder {

	/**
	 * Name and password are escaped, so quotes, ampersands or angle brackets in them still give a
	 * well-formed attribute.
	 */
	public static String createLoginQuery(String inName, String inPassword) {
		return new StringBuilder("<aaaLogin inName=\"").append(escape(inName))
				.append("\" inPassword=\"").append(escape(inPassword)).append("\"/>")
				.toString();
	}

	/** Escapes a value for an XML attribute in double quotes. */
	private static String escape(String value) {
		// String.valueOf turns null into the text "null" instead of throwing. The ampersand must
		// be replaced first, or the entities added later get escaped again: "<" would end as
		// "&amp;lt;".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String createConfigResolveDnQuery(String dn, String cookie,
			boolean inHierarchical) {
		// The inHierarchical flag is sent as the text yes or no.
		String hrcStr = inHierarchical ? "yes" : "no";
		return new StringBuilder("<configResolveDn cookie=\"")
				.append(cookie).append("\" dn=\"").append(dn)
				.append("\" inHierarchical=\"").append(hrcStr).append("\"/>")
				.toString();
	}

	public static String createEventSubscribeQuery(String cookie) {

		return new StringBuilder("<eventSubscribe cookie=\"").append(cookie)
				.append("\"/>").toString();
	}

	public static String createLogoutQuery(String inCookie) {
		return new StringBuilder("<aaaLogout inCookie=\"").append(inCookie)
				.append("\"/>").toString();
	}

	public static String createConfigResolveClassQuery(String classId,
			String cookie, boolean inHierarchical) {
		String hrcStr = inHierarchical ? "yes" : "no";
		return new StringBuilder("<configResolveClass cookie=\"").append(cookie)
				.append("\" classId=\"").append(classId)
				.append("\" inHierarchical=\"").append(hrcStr).append("\"/>")
				.toString();
	}

	/**
	 * Method to create query string from list of class IDs to get list of nodes
	 * associated with these class IDs
	 * 
	 * @param classIds
	 * @param cookie
	 * @param inHierarchical
	 *            : parameter to specify type of XML output needed from UCS for
	 *            input Class IDs - whether output is flattened or hierarchical
	 * @return
	 * 
	 */
	public static String createConfigResolveClassesQuery(
			List<String> classIds, String cookie, boolean inHierarchical) {
		// A null list throws NullPointerException. An empty list still yields an empty inIds
		// element.
		String hrcStr = inHierarchical ? "yes" : "no";
		String partQuery = "<inIds>";
		// One Id element per class ID, e.g. [a, b] gives <inIds><Id value="a"/><Id
		// value="b"/></inIds>.
		for (String classId : classIds) {
			partQuery = new StringBuilder(partQuery).append("<Id value=\"")
					.append(classId).append("\"/>").toString();
		}
		partQuery = new StringBuilder(partQuery).append("</inIds>").toString();
		String queryToUCS = new StringBuilder(
				"<configResolveClasses cookie=\"").append(cookie)
				.append("\" inHierarchical=\"").append(hrcStr).append("\">")
				.append(partQuery).append("</configResolveClasses>")
				.toString();
		return queryToUCS;
	}

	/**
	 * 
	 * Method to create query string from list of FaultIDs to get acknowledged
	 * nodes
	 * 
	 * @param faultIds
	 * @param cookie
	 * @return
	 */
	public static String createFaultAckFaultsQuery(List<String> faultIds,
			String cookie) {
		// Same shape as the class query: one id element per fault ID, and an empty inIds when the
		// list is empty.
		String partQuery = "<inIds>";

		for (String faultId : faultIds) {
			partQuery = new StringBuilder(partQuery).append("<id value=\"")
					.append(faultId).append("\"/>").toString();
		}

		partQuery = new StringBuilder(partQuery).append("</inIds>").toString();
		String queryToUCS = new StringBuilder("<faultAckFaults cookie=\"")
				.append(cookie).append("\">").append(partQuery)
				.append("</faultAckFaults>").toString();
		return queryToUCS;
	}

	/**
	 * 
	 * Method to create query string from list of faultID to get acknowledged
	 * node
	 * 
	 * @param faultId
	 * @param cookie
	 * @return
	 */

	public static String createFaultAckFaultQuery(String faultId, String cookie) {

		return new StringBuilder("<faultAckFault cookie=\"").append(cookie)
				.append("\" inId=\"").append(faultId).append("\"/>").toString();
	}

}
