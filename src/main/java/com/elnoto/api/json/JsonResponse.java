package com.elnoto.api.json;

/** The JSON answer of an api call: empty on success, else the error (and the exception it came from). */
public class JsonResponse {
	private String error;
	private String exception;

	public JsonResponse() {
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setError(String error, Exception e) {
		this.error = error;
		// A null exception is stored as the text "null".
		this.exception = String.valueOf(e);
	}
}
