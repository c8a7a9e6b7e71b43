/*
 * Callback that parserAccessToken calls once per exchange with whether a token was stored.
 */
package com.dorrevik.sharesdk.api;

/**
 * Result of exchanging an authorization code for a token; called on the thread that made the
 * request.
 */
public interface ParserAccessTokenListener {
	void onState(boolean isSuccessed);
}
