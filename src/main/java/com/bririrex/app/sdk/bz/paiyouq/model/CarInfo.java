/*
 * Holds one vehicle's plate, engine and frame numbers, brand, series and an encoded list of cities
 * to query, plus an in-memory list of its violations that the getters tally into counts, points
 * and fines. Cities are kept as one comma-separated string of dash-separated fields:
 * getViolationCityString builds it from ReportCity objects, and getViolationCitys parses it back,
 * keeping only the id, province id and name. Fields marked JsonIgnore stay out of JSON, and user
 * and userSet are also left out of the Parcel. Two cars compare equal by engine number, else by
 * frame number, else by id.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.report.model.CarSeries;
import com.bririrex.app.sdk.bz.report.model.ReportCity;
import com.bririrex.app.sdk.bz.report.model.ViolationInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CarInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = 5498189643612144457L;
    /**
     * Plate colour codes; type is initialised to 0, the same value as BLUE_PLATE.
     */
    public final static int    BLUE_PLATE      = 0;
    public final static int    YELLOW_PLATE    = 1;
    
	/**
	 * Stays -1 until an id is assigned. Because equals falls back to id only when both cars lack
	 * engine and frame numbers, two unsaved cars with neither number are equal.
	 */
	public long                      id                   = -1;
	public String                    plate;
	public int                       type                 = 0;
	public int                       brandCode;
	public String                    brandDes;
	public String                    engineNum;
	public String                    frameNum;
	/**
	 * Holds comma-separated entries of the form id-provinceid-enginenumlen-framenumlen-cityname,
	 * as written by getViolationCityString.
	 */
	public String                    violationCitys;
	public CarSeries                 carSeries;
	/**
	 * Not sent in JSON, but copied by update and carried through the Parcel; isInfoValid reads it.
	 */
	@JsonIgnore
	public int                       status;
	@JsonIgnore
	public String                    msg;
	
    @JsonIgnore
	public Set<User> userSet;
    @JsonIgnore
    public User user;
    @JsonIgnore
    public List<ViolationInfo> violationInfoList;

	public CarInfo() {
	}

	/**
	 * Splits the plate into a two-character head and the rest: "AB1234" gives "AB" here and "1234"
	 * from getPlateNum. A plate of two characters or fewer has an empty head, and getPlateNum
	 * returns it whole.
	 */
	@JsonIgnore
	public String getPlateHead() {
		if (StringUtils.isEmpty(plate))
			return "";
		if (plate.length() > 2)
			return plate.substring(0, 2);
		else
			return "";
	}

	@JsonIgnore
	public String getPlateNum() {
		if (StringUtils.isEmpty(plate))
			return "";
		if (plate.length() > 2)
			return plate.substring(2, plate.length());
		else
			return plate;
	}

	/**
	 * Returns "" in place of any value StringUtils.isEmpty rejects, so callers can display the
	 * result directly.
	 */
	@JsonIgnore
	public String getShowEngineNum() {
		if (StringUtils.isEmpty(engineNum))
			return "";
		return engineNum;
	}

	@JsonIgnore
	public String getShowFrameNum() {
		if (StringUtils.isEmpty(frameNum))
			return "";
		return frameNum;
	}

	/**
	 * Counts violations whose hasOrder() is false; getUnHandlePoint and getUnHandleFine sum over
	 * that same set.
	 */
	@JsonIgnore
	public int getUnHandleNum() {
		int num = 0;
		if (violationInfoList != null) {
			for (ViolationInfo vio : violationInfoList) {
				if(!vio.hasOrder())num++;
			}
		}
		return num;
	}

	/**
	 * Uses a different test from getUnHandleNum, payable == 1 with handleStatus == 0, so its size
	 * need not equal that count. Each call returns a new list, which is empty when there are no
	 * violations.
	 */
	@JsonIgnore
	public List<ViolationInfo> getUnHandleList() {
		List<ViolationInfo> result = new ArrayList<>();
		if (violationInfoList != null) {
			for (ViolationInfo vio : violationInfoList) {
				if(vio.payable==1&&vio.handleStatus==0)result.add(vio);
			}
		}
		return result;
	}
	
	@JsonIgnore
	public int getHandleNum() {
		int num = 0;
		if (violationInfoList != null) {
			for (ViolationInfo vio : violationInfoList) {
				if(vio.isHandled())num++;
			}
		}
		return num;
	}
	
	/**
	 * Counts every violation except those whose isException() is true.
	 */
	@JsonIgnore
	public int getAllViolationNum() {
		int num = 0;
		if (violationInfoList != null) {
			for (ViolationInfo vio : violationInfoList) {
				if(!vio.isException())num++;
			}
		}
		return num;
	}

	@JsonIgnore
	public int getUnHandlePoint() {
		int point = 0;
		if (violationInfoList != null) {
			for (ViolationInfo vio : violationInfoList) {
				if(!vio.hasOrder())point += vio.violationPoints;
			}
		}
		return point;
	}

	/**
	 * Adds each violation's jkze into an int, skipping violations whose hasOrder() is true.
	 */
	@JsonIgnore
	public int getUnHandleFine() {
		int fine = 0;
		if (violationInfoList != null) {
			for (ViolationInfo vio : violationInfoList) {
				if(!vio.hasOrder())fine += vio.jkze;
			}
		}
		return fine;
	}

	@JsonIgnore
	public String getViolationCitysString() {
		return StringUtils.isEmpty(violationCitys) ? "" : violationCitys;
	}

	/**
	 * A status of 0 or 1, or any negative value, counts as valid.
	 */
	@JsonIgnore
	public boolean isInfoValid() {
		return this.status <= 1;
	}

	@JsonIgnore
	public String getViolationCitysShowString() {
		return getViolationCityShowString(violationCitys);
	}

	/**
	 * Parses the encoded string and joins the city names, each preceded by a space: two entries
	 * named X and Y give " X Y".
	 */
	@JsonIgnore
	public static String getViolationCityShowString(String cityString) {
		List<ReportCity> list = getViolationCitys(cityString);
		return getViolationCityShowString(list);
	}

	/**
	 * A null or empty list gives an empty string.
	 */
	@JsonIgnore
	public static String getViolationCityShowString(List<ReportCity> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null && !list.isEmpty()) {
			for (ReportCity city : list) {
				sb.append(" ").append(city.cityname);
			}
			return sb.toString();
		}
		return sb.toString();
	}

	private String removeNewline(String jsonStr) {
		if (!StringUtils.isEmpty(jsonStr)) {
			int lastIndex = jsonStr.length() - 1;
			while (jsonStr.charAt(lastIndex) == '\r'
					|| jsonStr.charAt(lastIndex) == '\n'
					|| jsonStr.charAt(lastIndex) == ' ') {
				if (lastIndex > 0)
					lastIndex--;
				else
					break;
			}
			int firstIndex = 0;
			while (jsonStr.charAt(firstIndex) == '\r'
					|| jsonStr.charAt(firstIndex) == '\n'
					|| jsonStr.charAt(firstIndex) == ' ') {
				if (lastIndex > firstIndex)
					firstIndex++;
				else
					break;
			}
			jsonStr = jsonStr.substring(firstIndex, lastIndex + 1);
		}
		return jsonStr;
	}
	
	/**
	 * Splits on commas and parses each piece. parserCity returns null for an empty piece, so that
	 * piece is skipped and ",A" yields one city. The method never returns null.
	 */
	@JsonIgnore
	public static ArrayList<ReportCity> getViolationCitys(String str){
		ArrayList<ReportCity> list = new ArrayList<>();
	    String cityString = str;
		if (!StringUtils.isEmpty(cityString)) {
			if (cityString.contains(",")) {
				String[] cityStrs = cityString.split(",");
				for (int i = 0; i < cityStrs.length; i++) {
					ReportCity city = parserCity(cityStrs[i]);
					if (city == null)
						continue;
					list.add(city);
				}
			} else {
				ReportCity city = parserCity(cityString);
				if (city != null)
					list.add(city);
			}
		} 
		return list;
	}

	/**
	 * Reads the id and province id only when there are at least five dash-separated fields:
	 * "12-3-6-17-X" gives id 12, provinceid 3 and name X. With fewer fields, or no dash, the whole
	 * text becomes the name. A non-numeric first or second field throws NumberFormatException.
	 */
	private static ReportCity parserCity(String cityStr) {
		if (StringUtils.isEmpty(cityStr))
			return null;
		ReportCity city = new ReportCity();
		if (cityStr.contains("-")) {
			String[] fStrings = cityStr.split("-");
			if (fStrings.length >= 5) {
				city.id = Integer.parseInt(fStrings[0]);
				city.provinceid = Integer.valueOf(fStrings[1]);
				city.cityname = fStrings[4];
			} else {
				city.cityname = cityStr;
			}
		} else {
			city.cityname = cityStr;
		}
		return city;
	}

	/**
	 * Writes all five fields for each city and joins cities with commas, leaving no trailing
	 * comma. Passing the result through getViolationCitys restores everything except the two
	 * length fields, which parserCity does not read.
	 */
	@JsonIgnore
	public static String getViolationCityString(List<ReportCity> cityList) {
		if (cityList == null || cityList.isEmpty())
			return "";
		String result = "";
		for (int i = 0; i < cityList.size(); i++) {
			ReportCity city = cityList.get(i);
			result += String.format("%s-%s-%s-%s-%s", city.id, city.provinceid,
					city.enginenumlen, city.framenumlen, city.cityname);
			if (i < cityList.size() - 1)
				result += ",";
		}
		return result;
	}
	
	/**
	 * Copies the fields one by one and leaves userSet untouched. The violation list and other
	 * objects become shared references, not duplicates. A null argument leaves this car unchanged.
	 */
	@JsonIgnore
	public void update(CarInfo carInfo){
		if(carInfo==null)return;
		id = carInfo.id;
		plate = carInfo.plate;
		type = carInfo.type;
		brandCode = carInfo.brandCode;
		brandDes = carInfo.brandDes;
		user = carInfo.user;
		engineNum= carInfo.engineNum;
		frameNum = carInfo.frameNum;
		violationCitys = carInfo.violationCitys;
		violationInfoList = carInfo.violationInfoList;
		carSeries = carInfo.carSeries;
		status = carInfo.status;
		msg = carInfo.msg;
	}
	
	
    /**
     * The engine number decides whenever either car has one, and the cars differ if only one side
     * has it. Otherwise the frame number decides in the same way. The ids are compared only when
     * all four numbers are empty.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (!(o instanceof CarInfo)) {
            return false;
        }
        CarInfo c = (CarInfo) o;
        if(StringUtils.isEmpty(engineNum)) {
            if(StringUtils.isEmpty(c.engineNum)){
                if(StringUtils.isEmpty(frameNum)) {
                    if(StringUtils.isEmpty(c.frameNum)) {
                        return id == c.id;
                    }else{
                        return false;
                    }
                }else{
                    if(StringUtils.isEmpty(c.frameNum)) {
                        return false;
                    }else{
                       return frameNum.equals(c.frameNum);
                    }
                }
            }else{
                return false;
            }
        }else {
            if(StringUtils.isEmpty(c.engineNum)){
                return false;
            }else{
                return engineNum.equals(c.engineNum);
            }
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares: engine number, else frame number, else id.
        if (!StringUtils.isEmpty(engineNum)) {
            return engineNum.hashCode();
        }
        if (!StringUtils.isEmpty(frameNum)) {
            return frameNum.hashCode();
        }
        return (int) (id ^ (id >>> 32));
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match createFromParcel exactly. user and userSet are not written,
     * so they are null after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(plate);
        dest.writeInt(type);
        dest.writeInt(brandCode);
        dest.writeString(brandDes);
        dest.writeString(engineNum);
        dest.writeString(frameNum);
        dest.writeString(violationCitys);
        dest.writeList(violationInfoList);
        dest.writeParcelable(carSeries, flags);
        dest.writeInt(status);
        dest.writeString(msg);
    }

    public static final Parcelable.Creator<CarInfo> CREATOR = new Parcelable.Creator<CarInfo>() {
        @Override
        public CarInfo createFromParcel(Parcel in) {
            CarInfo carInfo = new CarInfo();
            carInfo.id = in.readLong();
            carInfo.plate = in.readString();
            carInfo.type = in.readInt();
            carInfo.brandCode = in.readInt();
            carInfo.brandDes = in.readString();
            carInfo.engineNum = in.readString();
            carInfo.frameNum = in.readString();
            carInfo.violationCitys = in.readString();
            // ViolationInfo's class loader is passed so the list elements can be recreated from
            // the Parcel.
            carInfo.violationInfoList = in.readArrayList(ViolationInfo.class.getClassLoader());
            carInfo.carSeries =in.readParcelable(CarSeries.class.getClassLoader());
            carInfo.status = in.readInt();
            carInfo.msg = in.readString();
            return carInfo;
        }

        public CarInfo[] newArray(int size) {
            return new CarInfo[size];
        }
    };

}
