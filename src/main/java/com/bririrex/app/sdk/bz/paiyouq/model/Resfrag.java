/*
 * Holds one content fragment: text, counters, owner, resource objects, an optional motion track,
 * child fragments and a traffic event, on top of the location fields inherited from ResLocation.
 * It moves between components as a Parcelable, where writeToParcel and CREATOR must keep one field
 * order, and through Jackson JSON, which skips the @JsonIgnore members. Share title, cover and web
 * link are derived from whether the fragment has a remote link, a track or resource objects.
 * clone, copyToOther and createFragByResLocation each share a different amount of state with their
 * source, and compareTo puts the newer commitDate first.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.report.model.TrafficEvent;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 资源片段
 */
public class Resfrag extends ResLocation implements Parcelable, Serializable, Cloneable, Comparable<Resfrag>{
	private static final long	            serialVersionUID	= -697483427670199416L;
	/**
	 * 关键车辆
	 */
    public static final int     STROY_HEALTH       = 1;
    /**
	 * 违章上报
	 */
    public static final int     STROY_REPORT       = 2;
    /**
	 * 禁行
	 */
    public static final int     STROY_FORBIDDEN    = 3;
    /**
     * 草稿
     */
    public static final int     STROY_DRAFT        = 6;
    /**
     * 待审核
     */
    public static final int     STROY_AUDIT        = 7;
    /**
     * 征集中
     */
    public static final int     STROY_COLLECTING   = 8;
    /**
     * 征集已过期
     */
    public static final int     STROY_APPLY_OVER_TIME   = 9;
    /**
     * 审核拒绝
     */
    public static final int     STROY_AUDIT_REJECT   = 10;
    /**
     * 文章类型，文章标识
     */
    public static final int     STROY_TYPE_REPORT_ID = 2;

    /**
     * 2k视频标识
     */
    public static final int     STROY_TYPE_2K_ID = 3;
    
	/**
	 * Defaults to an empty string, so getShareTitle gives "" rather than null when no title was
	 * set and there is no track.
	 */
	public String                         title              = "";
	public String                         des;
	/**
	 * Starts empty. Writing to a parcel turns a null list into an empty one, so a fragment read
	 * back from a parcel always has a list here.
	 */
	public List<ResObj>                   resobjs            = new ArrayList<ResObj>();
	public MotionTrack                    track;
	public boolean                        favByMe            = false;
	public boolean                        enshrineByMe       = false;
	public String                         adLink;
	public String                         remoteLink;
	/**
	 * Left out of JSON by Jackson but still written to and read from the parcel.
	 */
	@JsonIgnore
	public boolean                        isDeleted          = false;
	public String                         activeReason;
	/**
	 * Used as the share title whenever a track is present.
	 */
	public String                         location           = "";
	public User                           user;
	public long                           favCount;
	/**
	 * 收藏数量
	 */
	public long                           enshrineCount;
	public long                           commentCount;
	public long                           viewedCount;
	public long                           showViewedCount;
	public long                           commitDate;
	public int                            typeId;
	public int                            weight;
	@JsonIgnore
	public long                           trackFileSize;
	/**
	 * 素材类型 0主动上报，1司机上报，2视频上报
	 */
	public int                            permissionType     = 0;
	/**
	 * 状态  //1正常 3-屏蔽 5-删除 6-草稿 7-待审 8-征集中 9-征集超时
	 */
	public int                            status             = 1;
	/**
	 * 关联数据，视图显示时用
	 */
	public long                           parentStoryId;
	/**
	 * Nested fragments. A non-empty list is enough on its own for isDataOk to report data.
	 */
	public List<Resfrag>                  childStorys;
	/**
	 * 视频监控信息
	 */
	public TrafficEvent trafficEvt;

	/**
	 * 擦除id等本地数据信息
	 */
	public Resfrag cleanLocalIds(){
		// Resets this fragment, its track, every track point and every resource object to id -1,
		// and returns this so the call can be chained.
		id = -1;
		if(track != null){
			track.id = -1;
			if(track.trackPointDatas != null){
				for(TrackPointData info : track.trackPointDatas){
					info.id = -1;
				}
			}
		}
		if(resobjs != null){
			for(ResObj info : resobjs){
				info.id = -1;
			}
		}
		
		return this;
	}
	
	@JsonIgnore
	public boolean isLocalResFrag(){
		// A fragment with a null or empty remote link counts as local, which makes getWebLink
		// return null.
		return StringUtils.isEmpty(remoteLink);
	}
	
	@JsonIgnore
	public boolean isDataOk(){
		// Reports data if any one of these holds, checked in this order: a non-empty resource
		// list, a track, or a non-empty child list.
		boolean isData = resobjs != null && !resobjs.isEmpty();
		if(!isData){
			isData = track != null;
			if(!isData){
				isData = childStorys != null && !childStorys.isEmpty();
			}
		}
		return isData;
	}

	public ResObj getResObjByTrackPoint(TrackPointData tpData){
		if(resobjs == null){
			return null;
		}
		for(ResObj obj : resobjs){
			// Returns the first resource whose name equals the point's image name, ignoring case.
			// It returns null when nothing matches or there is no list.
			if(obj.name.equalsIgnoreCase(tpData.imgName)){
				return obj;
			}
		}
		return null;
	}

	@JsonIgnore
	public boolean isEnshrine(){
		// True as soon as the collection count is positive, whatever enshrineByMe holds.
		return enshrineCount > 0;
	}

	@JsonIgnore
	public String getWebLink() {
		if (isLocalResFrag()) {
			return null;
		}
		String webLink;
		// Two app variants build links on the secondary web URL and all others on the main one.
		// Either way the base is simply prepended to remoteLink.
		if (GlobalConfig.AppVariant.BelteTix == GlobalConfig.variant
				|| GlobalConfig.AppVariant.Youmera == GlobalConfig.variant){// 这两个版本使用二级域名
			webLink = ServerUrls.webSecondaryUrl + remoteLink;
		}else {
			webLink = ServerUrls.webUrl + remoteLink;
		}
		return webLink;
	}

	@JsonIgnore
	public String getShareTitle() {
		String title = this.title;
		if (track != null) {//有轨迹显示地址
			title = location;
		}
		return title;
	}

	@JsonIgnore
	public String getShareCover() {
		String cover = "";
		// Articles (storyShowType 2) take the inherited coverPath before any track or resource is
		// looked at.
		if (storyShowType == STROY_TYPE_REPORT_ID){
			cover = coverPath;
		}else if (track != null) {
			cover = track.thumbUrl;
		} else if (resobjs != null && !resobjs.isEmpty()) {
			// For a fragment that is neither an article nor a track, this takes the first resource
			// object. A null or empty list leaves the cover empty. Type 2 objects use their thumbnail and all others
			// use the remote path.
			ResObj obj = resobjs.get(0);
			cover = obj.type == 2 ? obj.thumbPath : obj.remotePath;
		}
		return cover;
	}

	@JsonIgnore
	public String getShowDes(){
		return removeNewline(des);
	}

	/**
	 * Trims carriage returns, newlines and spaces from both ends, while tabs and other whitespace
	 * stay. Example: for " ab\n", end walks from 3 to 2 and start from 0 to 1, then end becomes 3
	 * and substring(1, 3) gives "ab". Null or empty input comes back unchanged.
	 */
	private String removeNewline(String str){
		if(!StringUtils.isEmpty(str)){
			int start = 0, end = str.length()-1;
			while (str.charAt(end) == '\r' || str.charAt(end) == '\n' || str.charAt(end) == ' ') {
				if(end > 0)
					end--;
				else
					break;
			}
			while (str.charAt(start) == '\r' || str.charAt(start) == '\n' || str.charAt(start) == ' ') {
				if(end >start)
					start++;
				else
					break;
			}
			end++;
			return str.substring(start, end);
		}
		return str;
	}

	public static Resfrag createFragByResLocation(ResLocation resLocation) {
		Resfrag resFrag;
		// An existing Resfrag is returned as the same object, not a copy, so changes to the result
		// reach the caller's instance.
		if (resLocation instanceof Resfrag) {
			resFrag = (Resfrag) resLocation;
		} else {
			resFrag = new Resfrag();
			resFrag.id = resLocation.id;
			resFrag.coverPath = resLocation.coverPath;
			resFrag.averageColor = resLocation.averageColor;
			resFrag.latitude = resLocation.latitude;
			resFrag.longitude = resLocation.longitude;
			resFrag.gpsType = resLocation.gpsType;
			resFrag.storyShowType = resLocation.storyShowType;
			resFrag.contentType = resLocation.contentType;

			// Only the base location fields are carried over. The new fragment gets an empty
			// resource list and keeps every other default.
			resFrag.resobjs = new ArrayList<>();
		}

		return resFrag;
	}

	@Override
	public Resfrag clone(){
		Resfrag frag = null;
		try {
			// Object.clone is shallow, so the clone shares resobjs, childStorys, user and the
			// other references. Only the track is swapped for its own clone, so edits to the
			// copy's track stay separate.
			frag = (Resfrag) super.clone();
			if (this.track != null){
				frag.track = this.track.clone();
			}
		}catch (Exception e){
			Logger.error("Resfrag.clone()", e);
		}

		// If cloning throws, the error is logged and this same instance is returned instead of
		// null.
		return frag != null ? frag : this;
	}

	public void copyToOther(Resfrag other){
		// Assigns references, so other ends up sharing this fragment's user, track, resource list
		// and child list rather than copies of them.
		other.id = this.id;
		other.user = this.user;
		other.title = this.title;
		other.des = this.des;
		other.favCount = this.favCount;
		other.enshrineCount = this.enshrineCount;
		other.commentCount = this.commentCount;
		other.viewedCount = this.viewedCount;
		other.weight = this.weight;
		other.typeId = this.typeId;
		other.adLink = this.adLink;
		other.coverPath = this.coverPath;
		other.averageColor = this.averageColor;
		other.latitude = this.latitude;
		other.longitude = this.longitude;
		other.gpsType = this.gpsType;
		other.resobjs = this.resobjs;
		other.track = this.track;
		other.commitDate = this.commitDate;
		other.remoteLink = this.remoteLink;
		other.favByMe = this.favByMe;
		other.enshrineByMe = this.enshrineByMe;
		other.location = this.location;
		other.isDeleted = this.isDeleted;
		other.trackFileSize = this.trackFileSize;
		other.storyShowType = this.storyShowType;
		other.parentStoryId = this.parentStoryId;
		other.childStorys = this.childStorys;
		other.showViewedCount = this.showViewedCount;
		other.contentType = this.contentType;
		other.status = this.status;
		other.activeReason = this.activeReason;
	}

	public static final Parcelable.Creator<Resfrag> CREATOR = new Parcelable.Creator<Resfrag>(){

		@Override
		public Resfrag createFromParcel(Parcel in) {
			ClassLoader loader = getClass().getClassLoader();
			Resfrag info = new Resfrag();
			// Reads fields in exactly the order writeToParcel writes them. Any change to one side
			// needs the same change on the other.
			info.id = in.readLong();
			info.user = in.readParcelable(loader);
			info.title = in.readString();
			info.des = in.readString();
			info.activeReason = in.readString();
			info.favCount = in.readLong();
			info.enshrineCount = in.readLong();
			info.commentCount = in.readLong();
			info.viewedCount = in.readLong();
			info.weight = in.readInt();
			info.typeId = in.readInt();
			info.adLink = in.readString();
			info.coverPath = in.readString();
			info.averageColor = in.readString();
			info.latitude = in.readDouble();
			info.longitude = in.readDouble();
			info.gpsType = in.readInt();
			Parcelable[] objs = in.readParcelableArray(loader);
			info.resobjs = new ArrayList<ResObj>();
			// Converts the parcelable array to a ResObj array and then into a fresh ArrayList, so
			// resobjs is a modifiable list after reading.
			info.resobjs.addAll(Arrays.asList(Arrays.asList(objs).toArray(new ResObj[objs.length])));
			info.track = in.readParcelable(loader);
			info.commitDate = in.readLong();
			info.remoteLink = in.readString();
			// The booleans go through writeValue/readValue, which store a type tag with each
			// value, hence the cast back to Boolean.
			info.favByMe = (Boolean)in.readValue(loader);
			info.enshrineByMe = (Boolean)in.readValue(loader);
			info.location = in.readString();
			info.isDeleted = (Boolean)in.readValue(loader);
			info.trackFileSize = in.readLong();
			info.contentType = in.readInt();
			info.storyShowType = in.readInt();
			info.parentStoryId = in.readLong();
			Parcelable[] storyObjs = in.readParcelableArray(loader);
			info.childStorys = new ArrayList<Resfrag>();
			info.childStorys.addAll(Arrays.asList(Arrays.asList(storyObjs).toArray(new Resfrag[storyObjs.length])));
			info.showViewedCount = in.readLong();
			info.status = in.readInt();
			info.trafficEvt = in.readParcelable(loader);
			return info;
		}

		@Override
		public Resfrag[] newArray(int size) {
			return new Resfrag[size];
		}
		
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeParcelable(user, 0);
		dest.writeString(title);
		dest.writeString(des);
		dest.writeString(activeReason);
		dest.writeLong(favCount);
		dest.writeLong(enshrineCount);
		dest.writeLong(commentCount);
		dest.writeLong(viewedCount);
		dest.writeInt(weight);
		dest.writeInt(typeId);
		dest.writeString(adLink);
		dest.writeString(coverPath);
		dest.writeString(averageColor);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(gpsType);
		// A null list is replaced on this object by an empty one before writing. The field stays
		// non-null afterwards, and the reader gets an empty array.
		if(resobjs == null){
			resobjs = new ArrayList<ResObj>();
		}
		dest.writeParcelableArray(resobjs.toArray(new ResObj[resobjs.size()]), 0);
		dest.writeParcelable(track, 0);
		dest.writeLong(commitDate);
		dest.writeString(remoteLink);
		dest.writeValue(favByMe);
		dest.writeValue(enshrineByMe);
		dest.writeString(location);
		dest.writeValue(isDeleted);
		dest.writeLong(trackFileSize);
		dest.writeInt(contentType);
		dest.writeInt(storyShowType);
		dest.writeLong(parentStoryId);
		if(childStorys == null){
			childStorys = new ArrayList<Resfrag>();
		}
		dest.writeParcelableArray(childStorys.toArray(new Resfrag[childStorys.size()]), 0);
		dest.writeLong(showViewedCount);
		dest.writeInt(status);
		dest.writeParcelable(trafficEvt, 0);
	}

	@Override
	public int compareTo(Resfrag another) {
		// Maps the long difference to -1, 0 or 1 before the int cast, so large time gaps can't
		// overflow, and a later commitDate sorts first. Example: 2000 against 1000 gives 1000,
		// which is returned as -1.
		long result = this.commitDate - another.commitDate;
		if(result > 0){
			result = -1;
		}else if(result < 0){
			result = 1;
		}else{
			result = 0;
		}
		return (int) result;
	}

	@Override
	public String toString() {
		return "Resfrag [id=" + id + ", user=" + user + ", title=" + title + ", des=" + des + ", favCount=" + favCount
				+ ", enshrineCount=" + enshrineCount + ", commentCount=" + commentCount + ", resobjs="
				+ resobjs + ", track=" + track + ", commitDate=" + commitDate + ", remoteLink=" + remoteLink + ", favByMe="
				+ favByMe + ", enshrineByMe=" + enshrineByMe + ", isDeleted=" + isDeleted + ", location=" + location + ",childStorys="+childStorys+"]";
	}
	
}
