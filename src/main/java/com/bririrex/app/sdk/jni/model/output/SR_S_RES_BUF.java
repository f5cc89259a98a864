package com.bririrex.app.sdk.jni.model.output;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of SR_S_RES_INFO entries plus a length; add creates the list on first use, so
 * infoList stays null until then.
 */
public class SR_S_RES_BUF {
    public List<SR_S_RES_INFO> infoList;
    public int length;

    public void add(SR_S_RES_INFO file) {
        if(this.infoList != null) {
            this.infoList.add(file);
        } else {
            this.infoList = new ArrayList<SR_S_RES_INFO>();
            this.infoList.add(file);
        }
    }
}
