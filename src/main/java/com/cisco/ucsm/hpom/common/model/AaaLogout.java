/*
 * Mutable holder for the result of a logout call. It has the same cookie, response and error
 * fields as the login holder, plus an outStatus flag. Each field is a nullable wrapper or String,
 * so unset values read as null.
 */
package com.cisco.ucsm.hpom.common.model;

public class AaaLogout {

	/**
	 * A Boolean wrapper, so it has three states: true, false, or null when never set.
	 */
	private Boolean outStatus;
	private String cookie;
	private Boolean response;
	private Long errorCode;
	private String errorDescr;
	private String invocationResult;

	public Boolean getOutStatus() {
		return outStatus;
	}

	public void setOutStatus(Boolean outStatus) {
		this.outStatus = outStatus;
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
