package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/**
 * A preset image subtitle in Chinese and English.
 */
public class ImgSubtitles implements Serializable {
    private static final long serialVersionUID = 1L;
    public String cn;
    public String en;
}
