/*
 * Fixed strings for the tracking SDK, grouped in two enums: server endpoint paths and the JSON key
 * names used in event payloads and requests.
 */
package cc.selvozo.linktrack.model;

public class TrackConstants {
    /**
     * Each constant carries its URL path, and toString returns that path, so a constant can be
     * concatenated straight into a URL string.
     */
    public enum Endpoint {
        LOGIN("/sdk/track/login"),
        TRACK("/sdk/track/report"),
        USER_PROFILE_SET("/sdk/track/user/profile/set"),
        USER_PROFILE_UNSET("/sdk/track/user/profile/unset"),
        USER_PROFILE_DEL("/sdk/track/user/profile/del"),
        FIRST_INSTALL_CHANNEL("/sdk/track/first/install/channel");

        private String path;

        Endpoint(String path) {
            this.path = path;
        }

        public String getPath() {
            return this.path;
        }

        @Override
        public String toString() {
            return path;
        }
    }

    /**
     * Each constant carries a JSON key; toString returns the key, so a constant can stand in
     * directly where a key string is expected.
     */
    public enum ParamKey {
        EVENTS("events"),
        EVENT_ID("event_id"),
        EVENT("event"),
        EVENT_TIME("event_time"),
        PROPERTIES("properties"),
        USER_ID("user_id"),
        FIXED("fixed"),
        USER_PROP("user_prop"),
        CHANNEL("channel"),
        ;

        private String name;

        ParamKey(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
