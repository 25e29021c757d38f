package com.milalia.eptt.core.common;

/**
 * An OAuth token reply, read by Gson.
 */
public class OauthAccessToken {
	public String access_token;
}
