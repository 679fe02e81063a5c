/*
 * Builds service endpoints from one host, taken from a system property or its default. Only
 * config, configAuto and five string fields are set here. The other fields keep their null
 * default.
 */
package com.obrirel.player;

import java.net.MalformedURLException;
import java.net.URL;

public class Urls {
	
	public URL	config,
				configAuto,
				status,
				currentStream,
				playlist,
				currentRss,
				newsRss,
				sportsRss,
				entertainmentRss,
				podcastRss,
				blackoutBed,
				blackoutCheck,
				brandImage,
				youtube,
				facebook,
				twitter,
				appStore;

	public String	adRequest,
					adRenderUrl,
					albumArtDefault,
					songAlert,
					logo,
					shoutout,
					mediaRate,
					customAlarmSound,
					backgroundImage,
					albumArtGeneric,
					liveStream,
					songRequest,
					geoCheck,
					webService;

	public Urls() {
		// The system property obrirel.host replaces the station's host, e.g. with a replacement server.
		String host = System.getProperty("obrirel.host", "https://radio.example");
		// If the URL is malformed, config stays null. configAuto is then never built, and the
		// exception is only printed.
		try {
			config = new URL(host + "/dx/native/config_app.cfm?stationcallsign=ABCD&authtoken=YOUR_AUTH_TOKEN");
			// This inserts the platform parameter ahead of the existing query, for example
			// "config_app.cfm?stationcallsign=X" becomes
			// "config_app_carplay.cfm?platform=androidauto&stationcallsign=X".
			configAuto = new URL(config.toString().replace("config_app.cfm?", "config_app_carplay.cfm?platform=androidauto&"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		albumArtGeneric = host + "/images/album-art.png";
		liveStream = "";
		songRequest = host + "/v5/scripts/song_request.cfm";
		geoCheck = host + "/dx/stream_restriction_geo_check.cfm";
		webService = host + "/v5/scripts/web_service_interchange.cfm";
	}
}
