/*
 * Declares the conversion between webservice text and the core's model objects: one method packs a
 * request into a string, parse methods turn response text into configuration, location, message,
 * list, list management and access token objects, and packListFile turns a list back into text.
 */
package com.milalia.eptt.core.internal;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public interface WebserviceSerializer {
	String packWebserviceRequest(WebserviceRequest request);

	WebserviceFailureResponse.Failure parseConfigurationFile(Configuration config, String data);

	LocationManagerResponse parseLocationManagerResponse(String data);

	MessageManagerResponse parseMessageManagerResponse(String data);

	List parseListFile(String data, int subsId);

	String packListFile(List list);

	List parseListResponse(String data, int subsId);

	ListManagementResponse parseListManagerResponse(String data);

	/**
	 * Returns a Failure, the same type parseConfigurationFile returns.
	 */
	WebserviceFailureResponse.Failure getLastError();

	OauthAccessToken parseAccessTokenResponse(String data);
}
