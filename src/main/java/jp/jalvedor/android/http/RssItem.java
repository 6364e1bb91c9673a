/*
 * Holds one RSS item's title, link and raw pubDate text. getPubDate parses the stored text into a
 * Date on every call.
 */
package jp.jalvedor.android.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * RSS アイテム
 */
public class RssItem {

    private String pubDateStr;
    private String title;
    private String link;

    public String getLink() {
        return link;
    }

    public Date getPubDate() {
        if (pubDateStr == null) {
            return null;
        }
        // The English locale lets day and month names parse whatever the device locale is, and the
        // pattern follows the RSS date layout with a named time zone.
        SimpleDateFormat parser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        Date date = null;
        try {
            date = parser.parse(pubDateStr);
        } catch (ParseException e) {
            String.format("Failed to parse: %s", pubDateStr);
        }
        // Null is returned both when no date was set and when the text does not match the pattern.
        return date;
    }

    public String getPubDateStr() {
        return pubDateStr;
    }

    public String getTitle() {
        return title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPubDate(String pubDateStr) {
        this.pubDateStr = pubDateStr;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
