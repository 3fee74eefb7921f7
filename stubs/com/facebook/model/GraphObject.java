// Stand-in for the Facebook SDK v3 (not the real SDK): a Graph API object over its JSON.
package com.facebook.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public interface GraphObject {

    JSONObject getInnerJSONObject();

    Map<String, Object> asMap();

    final class Factory {

        private Factory() {
        }

        public static GraphObject create(JSONObject json) {
            return new Json(json);
        }

        public static GraphUser createUser(JSONObject json) {
            return new Json(json);
        }

        private static final class Json implements GraphUser {

            private final JSONObject json;

            Json(JSONObject json) {
                this.json = json;
            }

            @Override
            public JSONObject getInnerJSONObject() {
                return json;
            }

            @Override
            public Map<String, Object> asMap() {
                // This is a copy, so writes to it don't reach the JSON, whereas the real SDK's map
                // is backed by it.
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.opt(key));
                }
                return map;
            }

            @Override
            public String getId() {
                return json.optString("id", null);
            }

            @Override
            public String getName() {
                return json.optString("name", null);
            }
        }
    }
}
