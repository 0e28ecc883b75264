package com.ixvoro.mp3.video.play.free.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update service's reply: the latest version, its description, the page to get it from, and
 * whether it is a test release.
 */
public class Update {
    private String version;
    private String text;
    private String site;
    private boolean test;

    /**
     * Returns null when the reply is not JSON or lacks one of the four keys.
     */
    public static Update parseJSON(String data) {
        try {
            JSONObject o = new JSONObject(data);
            Update update = new Update();
            update.version = o.getString("version");
            update.text = o.getString("text");
            update.site = o.getString("site");
            update.test = o.getBoolean("test");
            return update;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getVersion() {
        return version;
    }

    public String getText() {
        return text;
    }

    public String getSite() {
        return site;
    }

    public boolean isTest() {
        return test;
    }
}
