/*
 * Mutable holder for the result of a login call, with a plain getter and setter per field. Every
 * field is a wrapper or reference type, so a value never set stays null. CacheHandler.createCache
 * takes the session cookie from getOutCookie. When that cookie is null or empty, it reports the
 * failure using getErrorDescr and getErrorCode, and it also logs getOutEvtChannel.
 */
package com.cisco.ucsm.hpom.common.model;

public class AaaLogin {

	/**
	 * CacheHandler passes this cookie into the resolve query and the logout call; it treats null
	 * or empty as a failed login.
	 */
	private String outCookie;
	private Long outRefreshPeriod;
	private String outPriv;
	private String outDomain;
	/**
	 * Held as the enum constant rather than its text; ChannelType.get maps the text back and gives
	 * null for unrecognised text.
	 */
	private ChannelType outChannel;
	private ChannelType outEvtChannel;
	private String cookie;
	private Boolean response;
	private Long errorCode;
	private String errorDescr;
	private String invocationResult;

	public String getOutCookie() {
		return outCookie;
	}

	public void setOutCookie(String outCookie) {
		this.outCookie = outCookie;
	}

	public Long getOutRefreshPeriod() {
		return outRefreshPeriod;
	}

	public void setOutRefreshPeriod(Long outRefreshPeriod) {
		this.outRefreshPeriod = outRefreshPeriod;
	}

	public String getOutPriv() {
		return outPriv;
	}

	public void setOutPriv(String outPriv) {
		this.outPriv = outPriv;
	}

	public String getOutDomain() {
		return outDomain;
	}

	public void setOutDomain(String outDomain) {
		this.outDomain = outDomain;
	}

	public ChannelType getOutChannel() {
		return outChannel;
	}

	public void setOutChannel(ChannelType outChannel) {
		this.outChannel = outChannel;
	}

	public ChannelType getOutEvtChannel() {
		return outEvtChannel;
	}

	public void setOutEvtChannel(ChannelType outEvtChannel) {
		this.outEvtChannel = outEvtChannel;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public Boolean getResponse() {
		return response;
	}

	public void setResponse(Boolean response) {
		this.response = response;
	}

	public Long getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Long errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDescr() {
		return errorDescr;
	}

	public void setErrorDescr(String errorDescr) {
		this.errorDescr = errorDescr;
	}

	public String getInvocationResult() {
		return invocationResult;
	}

	public void setInvocationResult(String invocationResult) {
		this.invocationResult = invocationResult;
	}
}
