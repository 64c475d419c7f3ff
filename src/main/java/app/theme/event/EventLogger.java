package app.theme.event;

import java.util.LinkedHashMap;

public class EventLogger {

    /**
     * An event's key-value parameters, in the order they were put.
     */
    public static class EventParams {
        /**
         * Keeps insertion order. Putting an existing key again replaces the value but keeps the
         * key's first position.
         */
        private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

        public EventParams put(String key, String value) {
            values.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            // For example, "{position=popup, package=com.x}".
            return values.toString();
        }
    }
}
