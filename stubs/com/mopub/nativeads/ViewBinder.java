// Stand-in for MoPub native ads (not served here): places no ad; the binding is kept but unused.
package com.mopub.nativeads;

public class ViewBinder {
    public final int layoutId, titleId, mainImageId, iconImageId, privacyInformationIconImageId, callToActionId;

    private ViewBinder(Builder b) {
        layoutId = b.layoutId;
        titleId = b.titleId;
        mainImageId = b.mainImageId;
        iconImageId = b.iconImageId;
        privacyInformationIconImageId = b.privacyInformationIconImageId;
        callToActionId = b.callToActionId;
    }

    /**
     * Unlike MoPub's builder, this one has no textId or addExtra; an id never set stays 0.
     */
    public static class Builder {
        private final int layoutId;
        private int titleId, mainImageId, iconImageId, privacyInformationIconImageId, callToActionId;

        public Builder(int layoutId) { this.layoutId = layoutId; }

        public Builder titleId(int id) { titleId = id; return this; }

        public Builder mainImageId(int id) { mainImageId = id; return this; }

        public Builder iconImageId(int id) { iconImageId = id; return this; }

        public Builder privacyInformationIconImageId(int id) { privacyInformationIconImageId = id; return this; }

        public Builder callToActionId(int id) { callToActionId = id; return this; }

        public ViewBinder build() { return new ViewBinder(this); }
    }
}
