// Stand-in for Google Mobile Ads (not served here): the older ad request with its content URL and
// custom targeting; the stand-in views answer every request with "no fill".
package com.google.android.gms.ads.doubleclick;

import java.util.HashMap;
import java.util.Map;

public final class PublisherAdRequest {
    private final String contentUrl;
    private final Map<String, String> customTargeting;

    private PublisherAdRequest(Builder builder) {
        contentUrl = builder.contentUrl;
        customTargeting = new HashMap<>(builder.customTargeting);
    }

    public static final class Builder {
        private String contentUrl;
        private final Map<String, String> customTargeting = new HashMap<>();

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
