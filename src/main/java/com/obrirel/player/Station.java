/*
 * Groups a station's call sign, auth token, slogan and logo URL as public, mutable fields.
 */
package com.obrirel.player;

import java.net.URL;

public class Station {

	public String callSign, authToken, slogan;
	public URL logoUrl;

	public Station(String callSign, String authToken, String slogan, URL logoUrl) {
		this.callSign = callSign;
		this.authToken = authToken;
		this.slogan = slogan;
		this.logoUrl = logoUrl;
	}
}
