/*
 * A BaseManager subclass that adds only a no-argument constructor.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;

public class DefaultDao extends BaseManager {
    
    public DefaultDao(){
    	
    }
}
