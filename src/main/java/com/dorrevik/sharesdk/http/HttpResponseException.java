/*
 * Puts the status in its message, e.g. "HTTP status 404"; IOException handlers catch it too.
 */
package com.dorrevik.sharesdk.http;

import java.io.IOException;

/**
 * A reply whose HTTP status is not 200.
 */
public class HttpResponseException extends IOException {

	private static final long serialVersionUID = 1L;

	public HttpResponseException(int status) {
		super("HTTP status " + status);
	}
}
