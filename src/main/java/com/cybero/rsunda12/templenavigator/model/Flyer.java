/*
 * Holds one settings record as plain strings filled through setters, and works out from those
 * strings which optional links exist. Each is-available check passes its fields to isGiven, so a
 * null or empty string hides the link and any other text, even a single space, shows it. Because
 * it is Serializable, a whole flyer can be passed through Java serialization.
 */
package com.cybero.rsunda12.templenavigator.model;

import java.io.Serializable;

/**
 * One entry of the settings service: the home screen's image, its text in each language and its
 * links. Empty or missing links are not shown.
 */
public class Flyer implements Serializable {
    private String video;
    private String wiki;
    private String url;
    private String englishTrans;
    private String hindiTrans;
    private String tamilTrans;
    /**
     * Latitude and longitude stay as text and nothing here parses them, so a value that is not a
     * number still counts as given.
     */
    private String lat;
    private String lng;
    private String image;

    public String getVideo() { return video; }

    public void setVideo(String video) { this.video = video; }

    public String getWiki() { return wiki; }

    public void setWiki(String wiki) { this.wiki = wiki; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getEnglishTrans() { return englishTrans; }

    public void setEnglishTrans(String englishTrans) { this.englishTrans = englishTrans; }

    public String getHindiTrans() { return hindiTrans; }

    public void setHindiTrans(String hindiTrans) { this.hindiTrans = hindiTrans; }

    public String getTamilTrans() { return tamilTrans; }

    public void setTamilTrans(String tamilTrans) { this.tamilTrans = tamilTrans; }

    public String getLat() { return lat; }

    public void setLat(String lat) { this.lat = lat; }

    public String getLng() { return lng; }

    public void setLng(String lng) { this.lng = lng; }

    public String getImage() { return image; }

    public void setImage(String image) { this.image = image; }

    /**
     * Both coordinates must be given; a lat with an empty lng reports no location.
     */
    public boolean isLocationAvailable() { return isGiven(lat) && isGiven(lng); }

    public boolean isYoutubeAvailable() { return isGiven(video); }

    public boolean isWikiAvailable() { return isGiven(wiki); }

    public boolean isWebsiteAvailable() { return isGiven(url); }

    /**
     * Checks length() > 0 without trimming, so " " counts as given.
     */
    private static boolean isGiven(String value) { return value != null && value.length() > 0; }
}
