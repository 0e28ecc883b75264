package com.ixvoro.mp3.video.play.free.models;

/**
 * The converter's "getStatusVideo" reply, {"result": {"status": ...}}, read through Gson.
 */
public class ProccessDownload {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
