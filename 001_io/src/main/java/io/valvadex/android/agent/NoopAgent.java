/*
 * Accepts the same configuration calls as ValvadexAgent.Builder through a static getBuilder entry
 * point, but build ignores every stored value and the Context and returns an agent with no state,
 * so nothing is collected or sent. Only the two URL fields can be read back.
 */
package io.valvadex.android.agent;

import android.content.Context;

public final class NoopAgent {
    private NoopAgent() {
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String projectKey;
        private int pCode;
        private String traceServerUrl;
        private String logServerUrl;
        private double sampling = 1.0;
        private String appVersion;
        private String osVersion;
        private String deviceName;
        private String sessionId;
        private String userId;

        public Builder setProjectKey(String projectKey) {
            this.projectKey = projectKey;
            return this;
        }

        public Builder setPCode(int pCode) {
            this.pCode = pCode;
            return this;
        }

        /**
         * No separator is added or trimmed: a base of "x" gives "x/trace" and "x/log". A later
         * setTraceServerUrl or setLogServerUrl call overrides only its own field.
         */
        public Builder setServerUrl(String baseUrl) {
            this.traceServerUrl = baseUrl + "/trace";
            this.logServerUrl = baseUrl + "/log";
            return this;
        }

        public Builder setTraceServerUrl(String traceServerUrl) {
            this.traceServerUrl = traceServerUrl;
            return this;
        }

        public Builder setLogServerUrl(String logServerUrl) {
            this.logServerUrl = logServerUrl;
            return this;
        }

        public Builder setSampling(double sampling) {
            this.sampling = sampling;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public String getTraceServerUrl() {
            return traceServerUrl;
        }

        public String getLogServerUrl() {
            return logServerUrl;
        }

        /**
         * Each call returns a new, separate instance, and the builder keeps its values so it can
         * be reused.
         */
        public NoopAgent build(Context context) {
            return new NoopAgent();
        }
    }
}
