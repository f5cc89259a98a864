/*
 * Two public string-keyed maps, one for strings, one for integers.
 */
package com.bririrex.app.sdk.bz.device;

import java.util.HashMap;

public class DeviceMaps {

    public HashMap<String,String> stringValues = new HashMap<>();
    
    public HashMap<String,Integer> intValues = new HashMap<>();
    
}
