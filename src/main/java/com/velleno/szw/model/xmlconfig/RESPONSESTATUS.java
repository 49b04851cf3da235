package com.velleno.szw.model.xmlconfig;

/**
 * The device's ResponseStatus reply to a PUT; each field holds the text of the child element of
 * the same name.
 */
public class RESPONSESTATUS {
	public String requestURL = "";
	public String statusCode = "";
}
