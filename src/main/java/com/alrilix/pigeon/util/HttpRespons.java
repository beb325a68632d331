package com.alrilix.pigeon.util;

/**
 * The answer of an HTTP request sent by HttpRequester.
 */
public class HttpRespons {

	private final String content;

	/**
	 * The constructor is package-private, so only code in com.alrilix.pigeon.util creates
	 * responses.
	 */
	HttpRespons(String content) {
		this.content = content;
	}

	/**
	 * The response body, decoded with the requester's default content encoding.
	 */
	public String getContent() {
		return content;
	}
}
