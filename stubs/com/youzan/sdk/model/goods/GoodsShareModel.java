package com.youzan.sdk.model.goods;

/** Stand-in for the Youzan shop SDK's goods share data (no registry serves the SDK). */
public class GoodsShareModel {
    private String title, desc, link;

    public String getTitle() { return title; }
    public String getDesc() { return desc; }
    public String getLink() { return link; }
}
