/*
 * Carries the same fields and accessors as FaultAckFault, here for acknowledging a list of faults.
 * The two classes share no supertype, so callers must handle each type separately.
 */
package com.cisco.ucsm.hpom.common.model;

public class FaultAckFaults {

	private String cookie;
	/**
	 * A primitive boolean, so a new instance reports false until setResponse is called.
	 */
	private boolean response;
	private Long errorCode;
	private String errorDescr;
	private String invocationResult;

	public String getCookie() {
		return cookie;
	}

	public boolean getResponse() {
		return response;
	}

	public Long getErrorCode() {
		return errorCode;
	}

	public String getErrorDescr() {
		return errorDescr;
	}

	public String getInvocationResult() {
		return invocationResult;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setResponse(boolean response) {
		this.response = response;
	}

	public void setErrorCode(Long errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorDescr(String errorDescr) {
		this.errorDescr = errorDescr;
	}

	public void setInvocationResult(String invocationResult) {
		this.invocationResult = invocationResult;
	}

}
