package com.bririrex.app.sdk.bz.usermgr.model.device;

import java.io.Serializable;

/**
 * The product of a terminal device: its model name and device type. TerminalDevice compares
 * devices by it, so it compares by value.
 */
public class Product implements Serializable {
    private static final long serialVersionUID = 1L;
    public String innerName;
    public int type;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Product)) return false;
        Product other = (Product) o;
        return type == other.type && (innerName == null ? other.innerName == null : innerName.equals(other.innerName));
    }

    @Override
    public int hashCode() {
        return 31 * type + (innerName == null ? 0 : innerName.hashCode());
    }
}
