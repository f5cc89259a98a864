/*
 * Serializable record of a watermark resource package. Its natural order puts higher weight first,
 * so sorting a list moves the heaviest packages to the front.
 */
package com.bririrex.app.sdk.bz.ddsport.model;

import java.io.Serializable;

/**
 * @ClassName: WatermarkRes
 * @Description: 水印资源包
 */
public class WatermarkRes implements Serializable, Comparable<WatermarkRes> {
    private static final long serialVersionUID = 5387295399895262902L;
    /**id*/
    public long id;
    public int status;  //状态
    public int weight;
    public String name;
    public String path;


    @Override
    public int compareTo(WatermarkRes another) {
        int result = 0;
        // Example: with weights 5 and 3, 5.compareTo(3) = -1, so the weight-5 entry sorts first.
        // Equal weights give 0.
        if (another.weight > this.weight) {
            result = 1;
        } else if (another.weight < this.weight) {
            result = -1;
        }
        return result;
    }

    @Override
    public String toString() {
        return "WatermarkRes{" +
                "id=" + id +
                ", status=" + status +
                ", weight=" + weight +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
