/*
 * Serializable record for one repairable device, holding its identity, guarantee flag as an int
 * and nested Quality data. isSelected is left out of toString.
 */
package com.bririrex.app.sdk.bz.repairmgr.model;

import java.io.Serializable;

public class Repair implements Serializable {
    private static final long serialVersionUID = -4685674240669839661L;
    public String uuid;
    public String name;
    public String model;
    public int isGuaranteed;
    public Quality quality;
    public boolean isSelected;

    @Override
    public String toString() {
        return "Repair{" +
                "uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", model='" + model + '\'' +
                ", isGuaranteed=" + isGuaranteed +
                ", quality=" + quality +
                '}';
    }
}
