package com.obrirel.player;

import org.w3c.dom.Element;

/**
 * The station's ad settings from the config, and the ad requests. An answer's empty parts come
 * back as null.
 */
public class Advertising {

    public String adMode = "";
    /** Seconds before a preroll may be skipped; -1 means no skip. */
    public int allowPrerollSkip = -1;
    /** Seconds a PRB stays up, and between banners (0 = one banner on each song change). */
    public int prbDisplayFor, bnrDisplayFor;
    public String prebidRequestJsString = "";
    public String jsStringToRender = "";

    /** The PRB's display HTML, or null. */
    public String getPrb(GlobalAppClass appConfig) {
        return request(appConfig, "PRB")[0];
    }

    /** {display HTML, audio URL, video URL}. */
    public String[] getPrvPra(GlobalAppClass appConfig) {
        String[] ad = request(appConfig, "PRV");
        return new String[]{ad[0], ad[1], ad[2]};
    }

    /** Banner code, "resetToADN", or null. */
    public String getBanner(GlobalAppClass appConfig) {
        return request(appConfig, "BNR")[3];
    }

    /** {display, audio, video, banner} of one ad request. */
    private String[] request(GlobalAppClass appConfig, String type) {
        String[] ad = new String[4];
        if (appConfig.urls.adRequest == null) return ad;
        Element answer = Util.parseXml(new Util(appConfig).get(appConfig.urls.adRequest + "?type=" + type
                + "&stationCallSign=" + appConfig.callSign + "&playSessionId=" + appConfig.playSessionId));
        String[] parts = {"display", "audio", "video", "banner"};
        for (int i = 0; answer != null && i < parts.length; i++) {
            String value = Util.text(answer, parts[i]);
            ad[i] = value == null || value.isEmpty() ? null : value;
        }
        return ad;
    }
}
