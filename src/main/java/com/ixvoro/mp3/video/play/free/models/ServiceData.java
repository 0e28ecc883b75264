/*
 * Reads the converter's reply by field name: each field is named after its JSON key, so renaming a
 * field stops that key from being read, and any key absent from the reply leaves its field null.
 */
package com.ixvoro.mp3.video.play.free.models;

/**
 * The converter's "validate" reply, {"result": {...}}, read through Gson.
 */
public class ServiceData {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        /**
         * The underscore matches the reply's key, and the getter keeps the same spelling.
         */
        private String id_process;
        private String serverId;
        private String dPageId;
        private String title;
        private String keyHash;
        private String serverUrl;

        public String getId_process() {
            return id_process;
        }

        public String getServerId() {
            return serverId;
        }

        public String getDPageId() {
            return dPageId;
        }

        public String getTitle() {
            return title;
        }

        public String getKeyHash() {
            return keyHash;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }
}
