/*
 * Media item (image or video, by type) that travels by Parcel, Java serialization and JSON, and
 * can be cloned. The location string packs an optional address and a formatted coordinate pair.
 * formatLocation writes it as address@lat////lng or lat////lng and also stores the raw
 * coordinates. getLatLng, getAddress and getShortAdress parse that string back. copyFromImagePath
 * and copyFromBaseFile build instances from a local image path or a cached FileItem, and both
 * route coordinates through formatLocation. isH265Video, resHeight, resWidth and resourcePathLocal
 * are not parcelled, so a parcelled copy gets their defaults.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;

/**媒体文件模型（视频、图片对象）
 */
public class ResObj implements Parcelable, Serializable, Cloneable {

    private static final long serialVersionUID = 1568613400197728872L;
    
    public static final int QUALITY_DEFUALT = 0;
    /**分辨率(0:super hd; 1:low; 2:mid; 3:hd)**/
    public static final int QUALITY_LOW = 1;
    public static final int QUALITY_MID = 2;
    public static final int QUALITY_HD = 3;
    public static final int QUALITY_UHD = 4;
    public static final int QUALITY_1296P = 5;
    public static final int QUALITY_1600P = 6;
    
    public static final String RESOLUTION_HD = "1080P";
    public static final String RESOLUTION_MID = "720P";
    public static final String RESOLUTION_UHD = "1440P";
    /**媒体id*/
    public long id = -1;
    /** 媒体服务器远程视频路径（视频是h264视频地址）**/
    public String remotePath;
    /**服务器远程视频路径(视频是h265视频地址)**/
    public String remotePathH265;
    /**媒体本地路径**/
    public String localPath;
    /**12560.mp4**/
    public String name;
    /**媒体类型（1图片，2视频）**/
    public int type;
    /**分辨率(0:super hd; 1:low; 2:mid; 3:hd)**/
    public int quality = QUALITY_DEFUALT;
    /**
     * Parcelled as an int, 1 for true and 0 for false.
     */
    public boolean isCompressed = true;
    /**是否为h265视频 */
    public boolean isH265Video;
    /**地点+经纬度**/
    public String location;
    /**存放时间 or 视频创建时间*/
    public long createTime;
    /**描述信息**/
    public String des;
    /**视频封面地址**/
    public String thumbPath;
    /**视频时长**/
    public long duration;
    // 经纬度坐标
    @JsonIgnore
    public double latitude;
    @JsonIgnore
    public double longitude;
    /** 高 **/
    @JsonIgnore
    public String resHeight;
    /** 宽 **/
    @JsonIgnore
    public String resWidth;
    public String averageColor;
    /**
     * 本地视频路径（若该地址为空 余alienSD功能相同）
     */
    @JsonIgnore
    public String resourcePathLocal;
    /**
     *  gps 类型（1：火星;0：84）*/
    public int gpsType = 0;
    
     /**视频资源地址**/
    public String resourcePath;
    
    /**照片拍摄时间*/
    public long occurrenceTime;
    /**模板类型（1：gps模板，2：无gps模板，3：运动版型模板）*/
    public int templateType;

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a new field must go in the
	 * same position in both methods.
	 */
	public static final Parcelable.Creator<ResObj> CREATOR = new Parcelable.Creator<ResObj>() {

        @Override
        public ResObj createFromParcel(Parcel source) {
            ResObj model = new ResObj();
            model.id = source.readLong();
            model.remotePath = source.readString();
            model.remotePathH265 = source.readString();
            model.localPath = source.readString();
            model.name = source.readString();
            model.type = source.readInt();
            model.location = source.readString();
            model.des = source.readString();
            model.createTime = source.readLong();
            model.gpsType = source.readInt();
            model.thumbPath = source.readString();
            model.duration = source.readLong();
            model.latitude = source.readDouble();
            model.longitude = source.readDouble();
            model.averageColor = source.readString();
            model.quality = source.readInt();
            // Any value other than 1 restores as false.
            model.isCompressed = source.readInt() == 1 ? true : false;
            model.resourcePath = source.readString();
            model.occurrenceTime = source.readLong();
            model.templateType = source.readInt();
            return model;
        }

        @Override
        public ResObj[] newArray(int size) {
            return new ResObj[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Returns null when location is null or empty. When location contains @, only the text after
     * the first @ is used; it is split on ////. Exactly two parts give a VLatLng built from those
     * strings with this gpsType. Any other count falls back to the raw latitude and longitude
     * fields. For example, Park@A////B yields VLatLng("A", "B", gpsType).
     */
    @JsonIgnore
	public VLatLng getLatLng() {
    	if(StringUtils.isEmpty(location)){
    		return null;
    	}
    	
    	String[] locationData = null;
    	if(location.contains("@")){
			locationData = location.split("@")[1].split("////");
		}else{
			locationData = location.split("////");
		}
    	VLatLng latlng = new VLatLng(latitude, longitude, gpsType);
    	if(locationData.length == 2){
    		latlng = new VLatLng(locationData[0], locationData[1], gpsType);
    	}
		return  latlng;
	}
   @JsonIgnore
	public String getAddress() {
    	if(location == null){
    		return "";
    	}
    	if( location.contains("@") ){
			return new VLocationInfo(location.split("@")[0]).getShortAddress();
    	}
		return "";
	}
    @JsonIgnore
	public String getShortAdress(int level, String address) {
    	if (location == null) {
    		return "";
    	}
    	if( location.contains("@") ){
    		return new VLocationInfo(location.split("@")[0]).getAddressWithLevel(level, address);
    	}
    	return "";
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(remotePath);
        dest.writeString(remotePathH265);
        dest.writeString(localPath);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(location);
        dest.writeString(des);
        dest.writeLong(createTime);
        dest.writeInt(gpsType);
        dest.writeString(thumbPath);
        dest.writeLong(duration);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(averageColor);
        dest.writeInt(quality);
        dest.writeInt(isCompressed ? 1 : 0);
        dest.writeString(resourcePath);
        dest.writeLong(occurrenceTime);
        dest.writeInt(templateType);
    }
    
    @Override
    public ResObj clone() {
    	ResObj obj = null;
    	try {
    		obj = (ResObj) super.clone();
		} catch (Exception e) {
			Logger.error("ResObj.clone()", e);
		}
		return obj != null ? obj : this;
    }

    /**
     * 由本地图片路径创建图片对象
     */
    public static ResObj copyFromImagePath(String path, JpegGpsInfo gpsInfo, long createTime) {
        ResObj obj = new ResObj();
        obj.name = FileUtils.getFileName(path);
        obj.createTime = createTime;
        obj.localPath = path;
        obj.type = 1;
        obj.des = ""; 
        if (gpsInfo == null) {
            formatLocation(obj, null, new VLatLng("0000.00000", "00000.00000", 0));
        } else {
            formatLocation(obj, null, new VLatLng(gpsInfo.latitude, gpsInfo.longitude, gpsInfo.status));
        }
        return obj;
    }

    /**
     * file must not be null. When file.location is just the bare separator ////, no address is
     * passed. Otherwise file.location, which may be null, becomes the address prefix. The gps type
     * is always 0. type is copied first and then overridden for ImageFile (1, duration 0) and
     * VideoFile (2, duration and thumbnail); other FileItem kinds keep file.type.
     */
    public static ResObj copyFromBaseFile(FileItem file) {
        ResObj obj = new ResObj();
        obj.name = file.name;
        obj.localPath = file.localUrl;
        obj.isH265Video = SportFileUtils.isMarkedSportFile(FileUtils.getFileName(obj.localPath));
        obj.createTime = file.createTime;
        if("////".equals(file.location)){
        	formatLocation(obj, null, new VLatLng(file.latitude, file.longitude, 0));
        }else{
        	VLatLng latLng = new VLatLng(file.latitude, file.longitude, 0);
        	formatLocation(obj, file.location, latLng);
        }
        obj.type = file.type;
        obj.des = file.tag;
        if (file instanceof ImageFile) {
            obj.type = 1;
            obj.duration = 0;
        } else if (file instanceof VideoFile) {
            obj.type = 2;
            obj.duration = ((VideoFile) file).duration;
            obj.thumbPath = ((VideoFile) file).getThumbIfExists();
        }
        return obj;
    }

	public static void formatLocation(ResObj obj, String location,  VLatLng latLng) {
		// Does nothing when obj or latLng is null. The coordinate pair is formatted by
		// CoordinateUtil.formatDms, and the two results are joined with ////. For example, address
		// Park with results X and Y gives Park@X////Y, and a null address gives X////Y. The raw
		// values and gpsType are stored as well, so getLatLng's fallback has them.
		if(obj == null || latLng == null) return;
		String dms[] = CoordinateUtil.formatDms(new double[] {latLng.latitude, latLng.longitude}, null);
		String latStr = dms[0] +"////" + dms[1];
		obj.location = location != null ? location + "@" + latStr : latStr;
		obj.latitude = latLng.latitude;
		obj.longitude = latLng.longitude;
		obj.gpsType = latLng.gpsType;
	}

    @Override
    public String toString() {
        return "ResObj{" +
                "id=" + id +
                ", remotePath='" + remotePath + '\'' +
                ", averageColor='" + averageColor + '\'' +
                ", localPath='" + localPath + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", quality=" + quality +
                ", isCompressed=" + isCompressed +
                ", location='" + location + '\'' +
                ", createTime=" + createTime +
                ", des='" + des + '\'' +
                ", thumbPath='" + thumbPath + '\'' +
                ", duration=" + duration +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", gpsType=" + gpsType +
                '}';
    }
}
