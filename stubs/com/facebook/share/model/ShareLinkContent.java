package com.facebook.share.model;

import android.net.Uri;

/** Stand-in for the Facebook SDK's link share content. */
public final class ShareLinkContent {
    public final String contentTitle, contentDescription;
    public final Uri contentUrl, imageUrl;

    private ShareLinkContent(Builder b) {
        contentTitle = b.contentTitle;
        contentDescription = b.contentDescription;
        contentUrl = b.contentUrl;
        imageUrl = b.imageUrl;
    }

    public static final class Builder {
        private String contentTitle, contentDescription;
        private Uri contentUrl, imageUrl;

        public Builder setContentTitle(String v) { contentTitle = v; return this; }

        public Builder setContentDescription(String v) { contentDescription = v; return this; }

        public Builder setContentUrl(Uri v) { contentUrl = v; return this; }

        public Builder setImageUrl(Uri v) { imageUrl = v; return this; }

        public ShareLinkContent build() { return new ShareLinkContent(this); }
    }
}
