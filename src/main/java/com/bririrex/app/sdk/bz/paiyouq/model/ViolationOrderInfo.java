/*
 * Keeps one traffic-violation order and converts it to and from an Android Parcel. writeToParcel
 * and CREATOR.createFromParcel use the same fixed field sequence, so the two must be changed
 * together. equals and hashCode compare the same subset of fields. compareTo sorts orders newest
 * first by createTime.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.report.model.ViolationInfo;

import java.util.List;

public class ViolationOrderInfo implements Parcelable, Comparable<ViolationOrderInfo> {
    /**
     * Code values for the status field, 0 through 5; status is a plain int, and nothing in this
     * class checks that it stays within this range.
     */
    public static final int VIOLATION_ORDER_STATUS_UNTREATED = 0;
    public static final int VIOLATION_ORDER_STATUS_HANDLING = 1;
    public static final int VIOLATION_ORDER_STATUS_HANDLE_COMPLETED = 2;
    public static final int VIOLATION_ORDER_STATUS_APPLY_REFUND = 3;
    public static final int VIOLATION_ORDER_STATUS_REFUND_COMPLETED = 4;
    public static final int VIOLATION_ORDER_STATUS_EXCEPTION = 5;

    /**
     * Code values for payType; they are not consecutive, so compare them by exact value rather
     * than as a range or index.
     */
    public static final int PAY_TYPE_WECHAT = 11;
    public static final int PAY_TYPE_ALIPAY = 21;

    /**
     * Code values for canRefund.
     */
    public static final int REFUND_DISABLE = 0;
    public static final int REFUND_ENABLE = 1;

    public long id;
    public String orderId;
    public String payOrderId; // 支付订单号
    public String plate;        // 车牌号
    public long createTime;     // 下单时间
    public int status;          // 0 未处理; 1 处理中; 2处理完成; 3申请退款中; 4退款处理完成 5 异常
    public int payType;         // 11 微信支付; 21 支付宝支付;
    public int canRefund;       // 0 不可退款; 1 可退款
    public int amount;          // 订单费用
    public int orderType;
    public int favourable;
    public int favourableStatus;
    public ViolationInfo orderDetails; // 订单详情
    public float userPayNum;
    public String reason;
    public List<Refund> refundPath;  // 退款流程

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.orderId);
        dest.writeString(this.payOrderId);
        dest.writeString(this.plate);
        dest.writeLong(this.createTime);
        dest.writeInt(this.status);
        dest.writeInt(this.payType);
        dest.writeInt(this.canRefund);
        dest.writeInt(this.amount);
        dest.writeInt(this.orderType);
        // writeParcelable accepts a null orderDetails, and readParcelable then returns null.
        dest.writeParcelable(this.orderDetails, flags);
        // writeList stores each element with its type so it can be rebuilt; the matching
        // readArrayList needs Refund's class loader to find that class.
        dest.writeList(this.refundPath);
        dest.writeString(this.reason);
        dest.writeInt(this.favourable);
        dest.writeInt(this.favourableStatus);
        dest.writeFloat(this.userPayNum);
    }

    public static final Parcelable.Creator<ViolationOrderInfo> CREATOR = new Parcelable.Creator<ViolationOrderInfo>() {
        public ViolationOrderInfo createFromParcel(Parcel in) {
            // Builds an empty instance and fills it in exactly the sequence writeToParcel used.
            ViolationOrderInfo info = new ViolationOrderInfo();
            info.id = in.readLong();
            info.orderId = in.readString();
            info.payOrderId = in.readString();
            info.plate = in.readString();
            info.createTime = in.readLong();
            info.status = in.readInt();
            info.payType = in.readInt();
            info.canRefund = in.readInt();
            info.amount = in.readInt();
            info.orderType = in.readInt();
            // ViolationInfo's class loader is passed so the nested Parcelable can be found and
            // recreated.
            info.orderDetails = in.readParcelable(ViolationInfo.class.getClassLoader());
            info.refundPath = in.readArrayList(Refund.class.getClassLoader());
            info.reason=in.readString();
            info.favourable=in.readInt();
            info.favourableStatus=in.readInt();
            info.userPayNum=in.readFloat();
            return info;
        }

        public ViolationOrderInfo[] newArray(int size) {
            return new ViolationOrderInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViolationOrderInfo that = (ViolationOrderInfo) o;

        if (id != that.id) return false;
        if (status != that.status) return false;
        if (payType != that.payType) return false;
        if (canRefund != that.canRefund) return false;
        if (amount != that.amount) return false;
        if (orderType != that.orderType) return false;
        // This null-safe test treats two null values as equal and a null against a non-null as
        // different; the same pattern is used for the other references below.
        if (orderId != null ? !orderId.equals(that.orderId) : that.orderId != null) return false;
        if (payOrderId != null ? !payOrderId.equals(that.payOrderId) : that.payOrderId != null)
            return false;
        if (plate != null ? !plate.equals(that.plate) : that.plate != null) return false;
        if (createTime != that.createTime) return false;
        if (orderDetails != null ? !orderDetails.equals(that.orderDetails) : that.orderDetails != null)
            return false;
        return reason != null ? reason.equals(that.reason) : that.reason == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal orders hash alike. The long id is folded by xor
        // of its high and low halves; for example, id 0x100000002 gives 0x100000003, which becomes
        // 3 as an int.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + (payOrderId != null ? payOrderId.hashCode() : 0);
        result = 31 * result + (plate != null ? plate.hashCode() : 0);
        // The cast keeps only the low 32 bits of createTime.
        result = 31 * result + (int) createTime;
        result = 31 * result + status;
        result = 31 * result + payType;
        result = 31 * result + canRefund;
        result = 31 * result + amount;
        result = 31 * result + orderType;
        result = 31 * result + (orderDetails != null ? orderDetails.hashCode() : 0);
        result = 31 * result + (reason != null ? reason.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ViolationOrderInfo{" +
                "id=" + id +
                ", orderId='" + orderId + '\'' +
                ", plate='" + plate + '\'' +
                ", createTime='" + createTime + '\'' +
                ", status=" + status +
                ", payType=" + payType +
                ", amount=" + amount +
                ", orderType=" + orderType +
                ", favourable=" + favourable +
                ", favourableStatus=" + favourableStatus +
                ", orderDetails=" + orderDetails +
                ", userPayNum=" + userPayNum +
                ", reason='" + reason + '\'' +
                '}';
    }

    @Override
    public int compareTo(ViolationOrderInfo o) {
        // Orders are reversed by time: createTime 200 against 100 gives dValue 100 and returns -1,
        // so the newer order sorts first.
        long dValue = this.createTime - o.createTime;
        if (dValue > 0) {
            return -1;
        } else if (dValue < 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
