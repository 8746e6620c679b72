// Stand-in for the Teads SDK (not served here): the settings of one in-read ad request.
package tv.teads.sdk.android;

public final class AdSettings {
    private final String pageUrl;

    private AdSettings(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public static final class Builder {
        private String pageUrl;

        public Builder pageUrl(String pageUrl) {
            this.pageUrl = pageUrl;
            return this;
        }

        public AdSettings build() {
            return new AdSettings(pageUrl);
        }
    }
}
