/*
 * Keeps in-memory lists of the user's delivery addresses and orders, plus the current order and a
 * goods list key, in step with the remote GoodsService and AddressService. Each public method
 * calls one service method and treats a holder tag or return code of 0 as success. Only on success
 * does it update the matching cached list; on any other value the cache is left as it was. Orders
 * and addresses are merged by id, while the fetch methods replace a list wholesale. The lifecycle
 * and message hooks do nothing, so the cache lives as long as this object.
 */
package com.bririrex.app.sdk.bz.goodsmgr.order;

import android.content.Context;

import com.bririrex.app.sdk.bz.goodsmgr.model.GoodsInfo;
import com.bririrex.app.sdk.bz.goodsmgr.model.OrderInfo;
import com.bririrex.app.sdk.bz.goodsmgr.model.ReceiverAddr;
import com.bririrex.app.sdk.bz.goodsmgr.remote.AddressService;
import com.bririrex.app.sdk.bz.goodsmgr.remote.GoodsService;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 商品订单与收货地址管理
 *
 */
public class GoodsOrderManager extends AbsService implements MsgListener{

    public List<ReceiverAddr>       addresses;
    public List<OrderInfo>          orders;
    public OrderInfo                currentOrder;
    /**商品列表Key*/
    public String                   orderKey;

    private GoodsService            orderService;
    private AddressService          addressService;

    public GoodsOrderManager(Context context){
        super(context);
        addresses = new ArrayList<>();
        orders = new ArrayList<>();
        orderService = new GoodsService();
        addressService = new AddressService();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRelease() {

    }

    @Override
    public boolean onMessage(int type, Object obj) {
        return false;
    }

    public void init() {
        // orderKey keeps its previous value, null at first, unless the service returns tag 0.
        ValueHolder<String> retHolder = orderService.getGoodsList();
        if (retHolder.tag == 0) {
            orderKey = retHolder.value;
        }
    }

    /**
     * 提交 礼品 到 已有订单列表
     * @param goodsId 礼品ID
     * @param num 提交数量
     */
    public OrderInfo updateOrder(long goodsId, int num) {
        // The order type is always EXPENSE_GOLD here; on a nonzero tag neither orders nor
        // currentOrder changes and null is returned.
        ValueHolder<OrderInfo> retHolder = orderService.createGoldOrder(goodsId, OrderInfo.EXPENSE_GOLD, num);

        OrderInfo order = null;
        if (retHolder.tag == 0) {
            order = retHolder.value;
            // Replaces the entry with the same id, otherwise appends on the last pass; when orders
            // is empty the order is added first.
            if (orders.isEmpty()) {
                orders.add(order);
            }
            // Trace with orders holding ids 1 and 2: a new order with id 2 replaces index 1. One
            // with id 3 misses both and is appended at index 2 when i reaches the last index; the
            // loop's next pass then finds it, sets it again and breaks.
            for (int i = 0; i < orders.size(); i++) {
                OrderInfo info = orders.get(i);
                if (order.id == info.id) {
                    orders.set(i,order);
                    break;
                }

                if (i == orders.size() - 1) {
                    orders.add(order);
                }
            }
            currentOrder = order;
        }

        return order;
    }

    /**
     * <b>功能简介:</b>提交订单<br>
     *
     * @param orderInfo 传递确认兑换的礼品和配送信息
     */
    public ValueHolder<OrderInfo> submitOrder(OrderInfo orderInfo){
        ValueHolder<OrderInfo> valueHolder = orderService.createOrder(orderInfo);

        if (valueHolder.tag == 0) {
            OrderInfo order = valueHolder.value;
            // Same merge rule as updateOrder: an empty list gets the order added, and currentOrder
            // is not changed here.
            if (orders.isEmpty()) {
                orders.add(order);
            }
            for (int i = 0; i < orders.size(); i++) {
                OrderInfo info = orders.get(i);
                if (order.id == info.id) {
                    orders.set(i,order);
                    break;
                }

                if (i == orders.size() - 1) {
                    orders.add(order);
                }
            }
        }
        return valueHolder;
    }

    /**
     * @return 地址
     */
    public List<ReceiverAddr> fetchAddresses(){

        // Fixed arguments 1 and 20; on success the returned list itself becomes the cache, and on
        // failure the old cache stays and an empty immutable list is returned.
        ValueHolder<List<ReceiverAddr>> retHolder = addressService.getAddressList(1, 20);

        if (retHolder.tag == 0) {
            addresses = retHolder.value;
        }

        return retHolder.tag == 0 ? retHolder.value : Collections.<ReceiverAddr>emptyList();
    }


    /**
     * <b>功能简介:</b>删除地址<br>
     *
     * @param addrId
     */
    public int deleteAddress(long addrId){
        // On code 0 the first cached address with that id is removed; the service code is returned
        // either way.
        int ret = addressService.deleteAddress(addrId);
        if (ret == 0) {
            for (Iterator<ReceiverAddr> iterator = addresses.iterator(); iterator.hasNext(); ) {
                if (iterator.next().id != addrId) {
                    continue;
                }
                iterator.remove();
                break;
            }
        }

        return ret;
    }


    /**
     * 保存地址
     * @param receiverAddr 收货地址
     */
    public ReceiverAddr saveAddress(ReceiverAddr receiverAddr) {

        if (receiverAddr == null) {
            return null;
        }else {
            ValueHolder<ReceiverAddr> retHolder = addressService.saveAddress(receiverAddr);
            if (retHolder.tag == 0) {
                ReceiverAddr address = retHolder.value;
                if (addresses.isEmpty()) {
                    addresses.add(address);
                }else {

                    // contains uses ReceiverAddr.equals, which compares ids only, so a saved
                    // address whose id is already cached replaces that entry and a new id is
                    // appended.
                    if (addresses.contains(address)) {

                        for (int i = 0; i < addresses.size(); i++) {
                            ReceiverAddr mReceiverAddr = addresses.get(i);
                            if (address.id == mReceiverAddr.id) {
                                addresses.set(i,address);
                                break;
                            }
                        }

                    }else {
                        addresses.add(address);
                    }
                }
            }

            // The holder's value is returned whatever its tag, while the cache changes only on tag
            // 0.
            return retHolder.value;
        }
    }


    /**
     * <b>功能简介:</b>获取订单列表<br>
     *
     * @param type 订单类型
     */
    public List<OrderInfo> fetchOrders(int type, int page, int pageSize){

        // The service takes page, pageSize, type, not this method's type, page, pageSize order; on
        // success the returned list replaces orders and that same list is handed back.
        ValueHolder<List<OrderInfo>> retHolder = orderService.getOrderList(page,pageSize,type);

        if (retHolder.tag == 0) {
            orders = retHolder.value;
        }
        return retHolder.tag == 0 ? orders : Collections.<OrderInfo>emptyList();
    }

    /**
     * <b>功能简介:</b>根据ID获取商品 <br>
     *
     * @param id
     */
    public GoodsInfo fetchGoods(long id){
        ValueHolder<GoodsInfo> retHolder = orderService.getGoodsInfo(id);
        // A nonzero tag gives null, and nothing is cached either way.
        return retHolder.tag == 0 ? retHolder.value : null;
    }
}
