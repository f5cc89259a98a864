/*
 * Holds one goods record that moves between Android components as a Parcelable and through Java
 * serialization. It is annotated for Jackson so that the JSON key itemObj fills the list of
 * ItemObj entries. Identity rests on id, code and name alone, which equals and hashCode both use,
 * so two records that differ only in price or stock compare equal. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them. getPrize reads the price string as a
 * JSON object, and isPrize compares type with the order type constants in OrderInfo.
 */
package com.bririrex.app.sdk.bz.goodsmgr.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品基本信息
 *
 */
public class GoodsInfo implements Parcelable, Serializable {

    /**
     * Pins the Java serialization identity; changing it makes instances serialized with the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = -2255024314481177409L;

    /**主键*/
    public long id;
    /**编号*/
    public String code;
    /**名称*/
    public String name;
    /**描述*/
    public String des;
    /**封面*/
    public String coverPath;
    /**剩余数量*/
    public int surplus;
    /**价格*/
    public String price;
    /**等级*/
    public int level;
    /**类型*/
    public int type;
    @JsonProperty("itemObj")
    public List<ItemObj> itemObj;

    public double winPrize;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GoodsInfo goodsInfo = (GoodsInfo) o;

        if (id != goodsInfo.id) return false;
        if (code != null ? !code.equals(goodsInfo.code) : goodsInfo.code != null) return false;
        return name != null ? name.equals(goodsInfo.name) : goodsInfo.name == null;

    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GoodsInfo{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", des='" + des + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", surplus=" + surplus +
                ", price='" + price + '\'' +
                ", level=" + level +
                ", type='" + type + '\'' +
                ", itemObj=" + itemObj +
                ", winPrize=" + winPrize +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the Parcel format, and the Parcel constructor reads the same
        // sequence, so adding or moving a field means changing both in step.
        dest.writeLong(this.id);
        dest.writeString(this.code);
        dest.writeString(this.name);
        dest.writeString(this.des);
        dest.writeString(this.coverPath);
        dest.writeInt(this.surplus);
        dest.writeString(this.price);
        dest.writeInt(this.level);
        dest.writeInt(this.type);
        // A null list is written as a length of -1, which createTypedArrayList turns back into
        // null rather than an empty list.
        dest.writeTypedList(this.itemObj);
        dest.writeDouble(this.winPrize);
    }

    public GoodsInfo() {
    }

    public GoodsInfo(long id) {
        this.id = id;
    }

    protected GoodsInfo(Parcel in) {
        this.id = in.readLong();
        this.code = in.readString();
        this.name = in.readString();
        this.des = in.readString();
        this.coverPath = in.readString();
        this.surplus = in.readInt();
        this.price = in.readString();
        this.level = in.readInt();
        this.type = in.readInt();
        this.itemObj = in.createTypedArrayList(ItemObj.CREATOR);
        this.winPrize = in.readDouble();
    }

    public static final Creator<GoodsInfo> CREATOR = new Creator<GoodsInfo>() {
        public GoodsInfo createFromParcel(Parcel source) {
            return new GoodsInfo(source);
        }

        public GoodsInfo[] newArray(int size) {
            return new GoodsInfo[size];
        }
    };

    /**
     * True only when type equals OrderInfo.PRIZE_ORDER, which is 0, so a default-constructed
     * instance counts as a prize.
     */
    public boolean isPrize() {
        return type == OrderInfo.PRIZE_ORDER;
    }

    /**
     * @return 获取 gold + rmb
     * data format :  int[] array = {gold, rmb};
     */
    public int[] getPrize() {
        // Both slots start at 0 and stay 0 when price is empty, is not a JSON object, or lacks a
        // key, since optInt returns 0 for missing keys; for example a price of
        // {"gold":100,"rmb":5} yields {100, 5}.
        int array[] = new int[2];

        if (!StringUtils.isEmpty(price)) {
            try {
                JSONObject jsonObject = new JSONObject(price);
                int gold = jsonObject.optInt("gold");
                int rmb = jsonObject.optInt("rmb");
                array[0] = gold;
                array[1] = rmb;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return array;
    }

}
