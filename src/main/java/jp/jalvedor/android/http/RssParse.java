/*
 * Opens a URL as a stream and pulls RSS items out of it with an XmlPullParser. openRssStream
 * returns the raw connection stream, and the caller passes it to parseRss. An item is added when
 * its closing item tag is reached, with title, pubDate and link taken from the text that directly
 * follows each opening tag. Errors are caught, and whatever items were already complete are
 * returned.
 */
package jp.jalvedor.android.http;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * RSS データ
 */
public class RssParse {

    public static InputStream openRssStream (String urlStr) throws IOException {
        String.format("getRss urlStr=%s", urlStr);
        URL url = new URL(urlStr);
        URLConnection con = url.openConnection();
        // The caller owns this stream; parseRss reads it but does not close it.
        return con.getInputStream();
    }

    public static List<RssItem> parseRss (InputStream inputStream) {

        String.format("parse");

        List<RssItem> rssItems = new ArrayList<RssItem>();
        // Replaced at each opening item tag, so this initial object is only used if text arrives
        // before any item.
        RssItem rssItem = new RssItem();

        // パースするxml
        XmlPullParser parser = Xml.newPullParser();
        try {
            // A null encoding lets the parser work out the encoding from the document itself.
            parser.setInput(inputStream, null);
        } catch (XmlPullParserException e) {
        }

        try {
            int eventType = parser.getEventType();
            // XmlPullParser.END_DOCUMENT は　parser.nextが終わりになったら返る定数を
            // 表します　つまりこのwhile文はparser.nextがEND_DOCUMENTからになるまで
            // 繰り返します
            String startTag = null;
            // True only between <item> and </item>, so the channel-level title and link are
            // ignored.
            boolean isItem = false;


            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT
                        || eventType == XmlPullParser.END_DOCUMENT)
                {

                } else if (eventType == XmlPullParser.START_TAG) {
                    // Records the most recent opening tag so the next TEXT event can be assigned
                    // to the right field.
                    startTag = parser.getName();
                    if (startTag.equals("item")) {
                        isItem = true;
                        rssItem = new RssItem();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {

                    String name = parser.getName();
                    if (name.equals("item")) {
                        isItem = false;
                        // The same object that was filled since the opening tag is added, and the
                        // next opening tag starts a new one.
                        rssItems.add(rssItem);
                    }
                } else if (eventType == XmlPullParser.TEXT) {

                    String text = parser.getText();
                    if (isItem) {
                        if (startTag.equals("title")) {
                            rssItem.setTitle(text);
                            // Clearing the tag stops later text from overwriting the field. In
                            // "<title>A</title>\n<link>", the newline text after </title> would
                            // otherwise replace the title "A".
                            startTag = "";
                        }
                        if (startTag.equals("pubDate")) {
                            rssItem.setPubDate(text);
                            startTag = "";
                        }
                        if (startTag.equals("link")) {
                            rssItem.setLink(text);
                            startTag = "";
                        }
                    }
                }
                //次の要素へ移動
                eventType = parser.next();
            }
        } catch (Exception e) {
        }

        // After an exception, items completed before the error are kept and a partly read item is
        // dropped.
        return rssItems;
    }

}
