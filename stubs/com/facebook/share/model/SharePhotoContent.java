package com.facebook.share.model;

/** Stand-in for the Facebook SDK's photo share content (named only as a type). */
public final class SharePhotoContent {
}
