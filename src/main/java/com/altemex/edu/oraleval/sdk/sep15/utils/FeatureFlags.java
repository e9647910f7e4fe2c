/*
 * Compile-time switches: logging on, debug off.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

public class FeatureFlags {

    public static final boolean ENABLE_LOGS = true;
    public static final boolean ENABLE_DEBUG = false;

    public static class TraceFlags {
        /**
         * Each trace and debug-log flag is ANDed with false, so it stays false even if
         * ENABLE_DEBUG is turned on.
         */
        public static final boolean TRACE_NET = ENABLE_DEBUG && false;
        public static final boolean TRACE_AUDIO = ENABLE_DEBUG && false;
        public static final boolean TRACE_ENGINE = ENABLE_DEBUG && false;
    }

    public static class LogFlags {
        public static final boolean DEBUG_LOG = ENABLE_DEBUG && false;
        public static final boolean DEBUG_DUMP = ENABLE_DEBUG && false;
    }
}
