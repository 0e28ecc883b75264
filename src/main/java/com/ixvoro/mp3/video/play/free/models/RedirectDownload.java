package com.ixvoro.mp3.video.play.free.models;

/**
 * The converter's "processVideo" and "getDownloadVideoFilename" reply, {"result": {"dPageId": ...}},
 * read through Gson.
 */
public class RedirectDownload {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String dPageId;

        public String getDPageId() {
            return dPageId;
        }
    }
}
