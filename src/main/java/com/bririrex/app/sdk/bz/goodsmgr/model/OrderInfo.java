/*
 * Holds one user order: its goods list, delivery address, logistics numbers, status and time
 * fields, plus the constants that give meaning to its type and status ints. It is passed between
 * components as a Parcelable, nesting GoodsInfo and ReceiverAddr through their own CREATORs, and
 * can also be Java-serialized. Equality and hashing use id, type and code only. isOrderComplete
 * maps the status constants to a single yes or no.
 */
package com.bririrex.app.sdk.bz.goodsmgr.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * 用户订单信息
 *
 */
public class OrderInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = -1778597726946016883L;

    /**id	*/
    public long id;
    /**用户id*/
    public long userId;
    /**类型 0 奖品,1金币兑换 */
    public int type;
    /**订单号 */
    public String code;
    /**ems物流单号*/
    public String ems;
    /**快递单号*/
    public String logistics;
    /**创建时间*/
    public long createTime;
    /**兑换的礼品*/
    public List<GoodsInfo> goldItem;
    /**收货地址*/
    public ReceiverAddr receiverAddr;
    /**状态*/
    public int status;
    /**备注*/
    public String remark;
    /**礼品活动开始时间*/
    public long startTime;
    /**礼品活动结束时间*/
    public long endTime;

    /**类型 0：奖品 1：兑换中心{@link GoodsInfo#type}*/
    public static final int PRIZE_ORDER = 0;
    /**
     * Passed as the order type by GoodsOrderManager.updateOrder when it creates an order.
     */
    public static final int EXPENSE_GOLD = 1;

    /**状态:信息未填写完整,无法提交*/
    public static final int ORDER_INFO_UNCOMPLETE = 0;
    /**金币不足*/
    public static final int ORDER_GOLD_NOTENOUGH = 1;
    /**生成订单*/
    public static final int ORDER_GENERATE = 2;
    /**已付款*/
    public static final int ORDER_ALREADY_PAY = 3;
    /**物流配送中*/
    public static final int ORDER_DELIVERY = 4;
    /**已签收*/
    public static final int ORDER_SIGN = 5;
    /** 取消订单 */
    public static final int ORDER_CANCEL = 6;
    /** 正在退货 */
    public static final int ORDER_RETURNING = 7;
    /** 退货完成 */
    public static final int ORDER_RETURN_COMPLETE = 8;
    /** 过期 */
    public static final int ORDER_EXPIRY_OUTDATE = 9;
    /**错误信息*/
    public static final int ORDER_ERROR = -1;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the Parcel format read back by the Parcel constructor; the nested goods
        // list and address go through their own writeToParcel.
        dest.writeLong(this.id);
        dest.writeLong(this.userId);
        dest.writeInt(this.type);
        dest.writeString(this.code);
        dest.writeString(this.ems);
        dest.writeString(this.logistics);
        dest.writeLong(this.createTime);
        dest.writeTypedList(this.goldItem);
        // writeParcelable records the class name before the fields, and a null address is written
        // as a marker that readParcelable turns back into null.
        dest.writeParcelable(this.receiverAddr, flags);
        dest.writeInt(this.status);
        dest.writeString(this.remark);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
    }

    public OrderInfo() {
    }

    /**
     * Sets only type, status and goods list; id, code and the remaining fields keep their defaults
     * of 0 or null until filled.
     */
    public OrderInfo(int type, int status, List<GoodsInfo> goldItem) {
        this.type = type;
        this.status = status;
        this.goldItem = goldItem;
    }

    protected OrderInfo(Parcel in) {
        this.id = in.readLong();
        this.userId = in.readLong();
        this.type = in.readInt();
        this.code = in.readString();
        this.ems = in.readString();
        this.logistics = in.readString();
        this.createTime = in.readLong();
        this.goldItem = in.createTypedArrayList(GoodsInfo.CREATOR);
        // Uses ReceiverAddr's own class loader so the class name written by writeParcelable can be
        // resolved.
        this.receiverAddr = in.readParcelable(ReceiverAddr.class.getClassLoader());
        this.status = in.readInt();
        this.remark = in.readString();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
    }

    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        public OrderInfo createFromParcel(Parcel source) {
            return new OrderInfo(source);
        }

        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };

    @Override
    public String toString() {
        return "OrderInfo{" +
                "id=" + id +
                ", userId=" + userId +
                ", type=" + type +
                ", code='" + code + '\'' +
                ", ems='" + ems + '\'' +
                ", logistics='" + logistics + '\'' +
                ", createTime=" + createTime +
                ", goldItem=" + goldItem +
                ", receiverAddr=" + receiverAddr +
                ", status=" + status +
                ", remark='" + remark + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderInfo orderInfo = (OrderInfo) o;

        // Two orders match when id, type and code agree; status, goods and address are ignored, so
        // an updated copy of an order still equals the older one.
        if (id != orderInfo.id) return false;
        if (type != orderInfo.type) return false;
        return code != null ? code.equals(orderInfo.code) : orderInfo.code == null;

    }

    @Override
    public int hashCode() {
        // Hashes id, type and code, the same fields that equals compares.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + type;
        result = 31 * result + (code != null ? code.hashCode() : 0);
        return result;
    }

    public boolean isOrderComplete() {
        // Only ORDER_ALREADY_PAY returns true; ORDER_DELIVERY, later statuses such as ORDER_SIGN,
        // and any unknown value all fall to false, so status 3 gives true and status 5 gives
        // false.
        switch (status) {
            case ORDER_ALREADY_PAY:
                return true;
            case ORDER_DELIVERY:
            default:
                return false;
        }
    }
}
