/*
 * Wraps either a Baidu or a Google marker held as a plain Object, and checks its type with
 * instanceof in every method. A null marker or one of any other type turns each call into a no-op
 * or a default result. Key/value info is kept in a different form per platform. On Google it lives
 * in the snippet text as "key##value" entries joined by "&&", the same format joinInfo builds. On
 * Baidu it lives in the extraInfo Bundle. getInfo and hasInfo read back whichever form the marker
 * has.
 */
package com.bririrex.app.sdk.bz.cluster;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.Marker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.bririrex.app.sdk.map.coord.MapUtils;

/**
 * 封装google和百度的Marker
 */

public class MarkerWrapper implements Cloneable{

    /**
     * Only com.google.android.gms.maps.model.Marker and com.baidu.mapapi.map.Marker are recognised
     * by the methods below.
     */
    private Object marker;
    
    public MarkerWrapper(Marker baiduMarker){
        this.marker = baiduMarker;
    }
    
    public MarkerWrapper(com.google.android.gms.maps.model.Marker googleMarker){
        this.marker = googleMarker;
    }
    
    /**
     * 根据传进来的marker的类型构建
     * 
     */
    public MarkerWrapper(Object rmarker){
        // Any object is stored as given; an object of an unrecognised type stays inert, since
        // every method checks for the two marker types.
        this.marker = rmarker;
    }
    
    public void remove() {
        if (this.marker == null)return;
        if (this.marker instanceof com.google.android.gms.maps.model.Marker) {
            ((com.google.android.gms.maps.model.Marker)this.marker).remove();
        } else if(this.marker instanceof Marker){
            ((Marker)this.marker).remove();
        }
        return;
    }
    
    /**
     * 在Marker中添加一个信息key和值value
     * Google Marker在原snippet后以"&&"拼接"key##value"，百度Marker写入原有的extraInfo
     * 
     */
    public void addInfo(String key, String value){
        if (this.marker == null)return;
        // Null or empty keys are ignored, which matches joinInfo returning "" for them.
        if (key == null || key.equals(""))return;
        if (this.marker instanceof com.google.android.gms.maps.model.Marker) {
            String info = ((com.google.android.gms.maps.model.Marker)this.marker).getSnippet();
            // New entries are appended, e.g. snippet "a##1" plus addInfo("b","2") gives
            // "a##1&&b##2"; a repeated key is appended again, and getInfo then returns the later
            // value.
            if(info != null && !info.equals("")){
                ((com.google.android.gms.maps.model.Marker)this.marker).setSnippet(info + "&&" + key + "##" + value);
            }else{
                ((com.google.android.gms.maps.model.Marker)this.marker).setSnippet(key + "##" + value);
            }
        } else if(this.marker instanceof Marker){
            // Creates the extra-info bundle if the Baidu marker has none yet.
            Bundle bundle = ((Marker)this.marker).getExtraInfo();
            if (bundle == null) bundle = new Bundle();
            // putString replaces any earlier value stored under the same key.
            bundle.putString(key, value);
            ((Marker)this.marker).setExtraInfo(bundle);
        }
    }
    
    /**
     * 在Marker中设置一个信息，百度Marker原有的信息将被替换，Google Marker追加到snippet
     * 
     */
    public void setInfo(String key, String value){
        if (this.marker == null)return;
        if (key == null || key.equals(""))return;
        // The Google branch appends to the snippet exactly like addInfo; only the Baidu branch
        // replaces.
        if (this.marker instanceof com.google.android.gms.maps.model.Marker) {
            String info = ((com.google.android.gms.maps.model.Marker)this.marker).getSnippet();
            if(info != null && !info.equals("")){
                ((com.google.android.gms.maps.model.Marker)this.marker).setSnippet(info + "&&" + key + "##" + value);
            }else{
                ((com.google.android.gms.maps.model.Marker)this.marker).setSnippet(key + "##" + value);
            }
        } else if(this.marker instanceof Marker){
            // A fresh Bundle is written, so every earlier Baidu entry is dropped and only this key
            // remains.
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            ((Marker)this.marker).setExtraInfo(bundle);
        }
        return;
    }
    
    public void setVisible(boolean bl){
        if (this.marker == null)return;
        
        if (this.marker instanceof com.google.android.gms.maps.model.Marker) {
            ((com.google.android.gms.maps.model.Marker)this.marker).setVisible(bl);
        } else if(this.marker instanceof Marker){
            ((Marker)this.marker).setVisible(bl);
        }
        return;
    }
    
    public boolean isVisible(){
        if (this.marker == null)return false;
        
        // An unrecognised marker type reports false.
        boolean visible = false;
        if (this.marker instanceof com.google.android.gms.maps.model.Marker) {
            visible = ((com.google.android.gms.maps.model.Marker)this.marker).isVisible();
        } else if(this.marker instanceof Marker){
            visible = ((Marker)this.marker).isVisible();
        }
        return visible;
    }
    
    /**
     * 创建信息的String类型
     * 
     */
    public static String joinInfo(String key, String value){
        if (key == null || key.equals(""))return "";

        // A null value is concatenated as the text "null", e.g. joinInfo("k", null) gives
        // "k##null".
        return key + "##" + value;
    }
    
    
    /**
     * 如果信息不存在或无key对应的value则返回null
     * 
     */
    public String getInfo(String key){
        if (this.marker == null)return null;

        String info;
        String value = null;
        if (this.marker instanceof com.google.android.gms.maps.model.Marker) {
            info = ((com.google.android.gms.maps.model.Marker)this.marker).getSnippet();
            if (info != null && !info.equals("")) {
                // Splits the snippet into "key##value" entries; the loop does not stop at a match,
                // so with "a##1&&a##2" the result for "a" is "2".
                String[] infos = ((com.google.android.gms.maps.model.Marker)this.marker).getSnippet().split("&&");
                String[] ivalues;
                for(String fvalue: infos){
                    // The -1 limit keeps a trailing empty field, so an entry "k##" yields the
                    // value "" instead of dropping it.
                    ivalues = fvalue.split("##", -1);
                    if(ivalues[0] != null && ivalues[0].equals(key))
                        value = ivalues[1];
                }
            } else{
                return null;
            }
        } else if(this.marker instanceof Marker){
            Bundle bundle = ((Marker)this.marker).getExtraInfo();
            if (bundle == null) return null;
            // Returns null when the Bundle has no entry under the key.
            value = bundle.getString(key);
        }
        return value;
    }
    
    /**
     * Checks only whether any info exists, not any key. A Baidu marker with a non-null but empty
     * Bundle counts as having info.
     */
    public boolean hasInfo(){
        if(this.marker == null)return false;
        
        if (this.marker instanceof com.google.android.gms.maps.model.Marker) {
            String info = ((com.google.android.gms.maps.model.Marker)this.marker).getSnippet();
            if(info == null || info.equals(""))
                return false;
        } else if(this.marker instanceof Marker){
            Bundle info = ((Marker)this.marker).getExtraInfo();
            if (info == null) return false;
        }
        
        return true;
    }

    public VLatLng getPosition() {
        if (this.marker == null) return null;
        
        VLatLng point = null;
        if (this.marker instanceof com.google.android.gms.maps.model.Marker) {
            // The VLatLng constructors work out the coordinate type from the platform point.
            point = new VLatLng(((com.google.android.gms.maps.model.Marker)this.marker).getPosition());
        } else if(this.marker instanceof Marker){
            point = new VLatLng(((Marker)this.marker).getPosition());
        }
        return point;
    }
    
    public void setPosition(VLatLng point){
        if(this.marker == null)return;
        if(point == null)return;
        
        if (this.marker instanceof com.google.android.gms.maps.model.Marker) {
            ((com.google.android.gms.maps.model.Marker)this.marker).setPosition(point.toGoogle());
        } else if(this.marker instanceof Marker){
            ((Marker)this.marker).setPosition(point.toBaidu());
        }
        
        return;
    }
    
    public void setIcon(View view){
        if(this.marker == null)return;
        
        if (this.marker instanceof com.google.android.gms.maps.model.Marker) {
            // Google needs a Bitmap rendered from the view, and that bitmap is recycled once the
            // icon is set. Baidu builds its descriptor straight from the view.
            Bitmap bitmap = MapUtils.viewToBitmap(view);
            ((com.google.android.gms.maps.model.Marker)this.marker).setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            bitmap.recycle();
        } else if(this.marker instanceof Marker){
            ((Marker)this.marker).setIcon(com.baidu.mapapi.map.BitmapDescriptorFactory.fromView(view));
        }
        
        return;
    }
}
