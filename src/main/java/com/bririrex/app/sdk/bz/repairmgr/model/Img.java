/*
 * Serializable holder for a single image string, with an empty constructor and one that sets it.
 */
package com.bririrex.app.sdk.bz.repairmgr.model;

import java.io.Serializable;

public class Img implements Serializable {
    private static final long serialVersionUID = -1114483910866794599L;
    public String img;

    public Img() {}

    public Img(String img) {
        this.img = img;
    }

    @Override
    public String toString() {
        return "Img{" +
                "img='" + img + '\'' +
                '}';
    }
}
