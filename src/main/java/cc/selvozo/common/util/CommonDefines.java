package cc.selvozo.common.util;

public class CommonDefines {
    /**
     * Property keys that the SDK adds to events itself.
     */
    public enum PresetPropKey {
        $PAGE_URL("$page_url"),
        $PAGE_TITLE("$page_title");

        private String key;

        PresetPropKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }

    /**
     * Keys of the request body that every module's requests share.
     */
    public enum CommonParamKey {
        REMOVE_PRESET_PROP("remove_preset_prop"),
        SESSION_ID("session_id"),
        LKME_USER_ID("lkme_user_id");

        private String key;

        CommonParamKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }

    /**
     * Keys of the server's reply: {"header":{"code":N,"msg":"..."},"body":{...}}.
     */
    public enum CommonRespKey {
        HEADER("header"),
        CODE("code"),
        BODY("body"),
        LKME_USER_ID("lkme_user_id");

        private String key;

        CommonRespKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }
}
