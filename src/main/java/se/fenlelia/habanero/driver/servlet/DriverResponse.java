/*
 * Holds one remote call's result for the JSON wire format: the remote object id, the proxied type
 * and return type as class names, and the return value. The public fields and no-argument
 * constructor let Jackson build instances in applyJson.
 */
package se.fenlelia.habanero.driver.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class DriverResponse {

	public String objectId;

	public String proxyType;

	public String returnType;

	public Object returnValue;

	public DriverResponse() {
	}

	/**
	 * Stores class names rather than Class objects so they serialize as plain strings; a null
	 * class argument throws NullPointerException.
	 */
	DriverResponse(final String objectId, final Class<?> proxyType, final Class<?> returnType,
			final Object returnValue) {
		this.objectId = objectId;
		this.proxyType = proxyType.getName();
		this.returnType = returnType.getName();
		this.returnValue = returnValue;
	}

	String toJson() throws IOException {
		final ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(this);
	}

	/**
	 * A new ObjectMapper is created on each call.
	 */
	static DriverResponse applyJson(final String json) throws IOException {
		final ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(json, DriverResponse.class);
	}

	@Override
	public String toString() {
		return "DriverResponse [objectId=" + objectId + ", proxyType=" + proxyType
				+ ", returnType=" + returnType + ", returnValue=" + returnValue + "]";
	}
}
