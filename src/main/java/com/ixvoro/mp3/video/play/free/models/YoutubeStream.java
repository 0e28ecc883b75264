/*
 * Builds downloadable stream entries from a JSON array of stream objects. Every entry shares the
 * given id and title. Quality and extension are both derived from the "format" label, not from the
 * "quality" field.
 */
package com.ixvoro.mp3.video.play.free.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeStream extends Model {
    private String id;
    private String title;
    private String quality;
    private String format;
    private String url;

    /**
     * The id and title stay null here; the id is set only through getVideoStreamsList, since setId
     * is private.
     */
    public YoutubeStream(String quality, String format, String url) {
        this.quality = quality;
        this.format = format;
        this.url = url;
    }

    /**
     * Returns null if quality, format or url is missing, and the caller then skips that element.
     */
    private static YoutubeStream fromJSON(String item, String title) {
        YoutubeStream stream = null;
        try {
            JSONObject jsonObject = new JSONObject(item);
            // This field is required, even though it is overwritten below from format.
            String quality = jsonObject.getString("quality");
            String format = jsonObject.getString("format");
            String url = jsonObject.getString("url");
            stream = new YoutubeStream(quality, format, url);
            stream.setTitle(title);
            // Quality takes the whole format label; the format keeps only its last word
            if (stream.format != null) {
                stream.quality =stream.format.toLowerCase();
                // E.g. "HD 720 MP4" gives quality "hd 720 mp4" and extension "mp4"; a label with
                // no space keeps the whole string, because lastIndexOf returns -1 and +1 makes 0.
                stream.format = (stream.format.substring(stream.format.lastIndexOf(" ") + 1)).toLowerCase();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * Elements that fail to parse are dropped. A non-object element throws and ends the loop, but
     * the streams gathered so far are still returned.
     */
    public static ArrayList<YoutubeStream> getVideoStreamsList(String id, JSONArray streams, String title) {
        ArrayList<YoutubeStream> list = new ArrayList<YoutubeStream>();
        try {
            for (int i = 0; i < streams.length(); i++) {
                JSONObject jsonObject = streams.getJSONObject(i);
                // Each element is turned back into text, because fromJSON parses strings.
                YoutubeStream stream = YoutubeStream.fromJSON(jsonObject.toString(), title);
                if (stream != null) {
                    stream.setId(id);
                    list.add(stream);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getQuality() {
        return quality;
    }

    /**
     * Returns the last word of the format label, lowercased.
     */
    public String getExtension() {
        return format;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return " title: "+title+" \n"+
                "  quality: "+quality+" \n"+
                "  format: "+format+" \n"+
                "  url: "+url+" \n"+
                "  id: "+id+" \n"+
                " ";
    }
}
