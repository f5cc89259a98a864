/*
 * Stores and reads bought rate plans through a content provider at the BoughtRatePlan path under
 * ProviderContract.CONTENT_URI, keyed in practice by SIM ICCID. Inserts flatten a plan, with its
 * nested SIM info and rate plan, into rateplan_* columns. queryBySimCcid reads rows back through
 * readPlans, which rebuilds the same nested objects. The generic BaseDao insert and update cast
 * their argument to BoughtRatePlan and pass it to the typed methods.
 */
package com.bririrex.app.sdk.bz.vod.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public class BoughtRatePlanDao extends BaseDao{
    
    public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("BoughtRatePlan").build();

    public BoughtRatePlanDao(Context ctx){
        super(ctx);
    }
    
    public static List<ColumnDef> getColumns(){return null;}

    /**
     * Expects plan.getSimInfo() and plan.getSimRatePlan() to be non-null; the ICCID stored here is
     * what queryBySimCcid and deleteBySimCcid later match on.
     */
    public void insertPlan(BoughtRatePlan plan) {
        ContentValues values = new ContentValues();
        values.put("rateplan_simcard_iccid", plan.getSimInfo().simCcid);
        values.put("rateplan_effective_date", plan.getEffectiveDate());
        values.put("rateplan_expiry_date", plan.getExpiryDate());
        values.put("rateplan_flow", plan.getSimRatePlan().getRatePlanFlow());
        values.put("rateplan_price", plan.getSimRatePlan().getRatePlanPrice());
        values.put("rateplan_type", plan.getSimRatePlan().getRatePlanType());
        mContext.getContentResolver().insert(CONTENT_URI, values);
    }
    
    public void insertPlans(List<BoughtRatePlan> plans) {
        // Each plan becomes its own provider insert; a null list throws NullPointerException and
        // an empty list inserts nothing.
        for(BoughtRatePlan pl:plans){
            insertPlan(pl);
        }
    }
    
    public List<BoughtRatePlan> queryBySimCcid(String simCcid) {
        // Sorting by _id descending returns the most recently inserted rows first.
        Cursor myCursor = mContext.getContentResolver().query(CONTENT_URI, null, "rateplan_simcard_iccid=?",
                new String[] { simCcid }, "_id desc");
        return readPlans(myCursor);
    }
    
    @Override
    public List<BoughtRatePlan> queryAll() {
        return null;
    }
    
    @Override
    public void insert(Object obj) {
        // An argument that is not a BoughtRatePlan fails here with ClassCastException.
        insertPlan((BoughtRatePlan)obj);
    }

    public int updatePlan(BoughtRatePlan plan) {
        // No-op; always reports one updated row.
        return 1;
    }
    
    @Override
    public int update(Object obj) {
        return updatePlan((BoughtRatePlan)obj);
    }
    
    public int deleteBySimCcid(String simCcid) {
        // Returns the number of rows the provider reports as deleted, which is zero when no row
        // has that ICCID.
        int result = mContext.getContentResolver().delete(CONTENT_URI, 
                "rateplan_simcard_iccid=?", new String[] { simCcid });
        return result;
    }
    
    private List<BoughtRatePlan> readPlans(Cursor cursor){
        List<BoughtRatePlan> plans = new ArrayList<BoughtRatePlan>();
        // A null cursor yields an empty list; otherwise the cursor is closed after the last row is
        // read.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BoughtRatePlan plan = new BoughtRatePlan();
                // Column indexes are looked up by name for every row, so the order of columns in
                // the table does not matter.
                plan.setEffectiveDate(cursor.getLong(cursor.getColumnIndex("rateplan_effective_date")));
                plan.setExpiryDate(cursor.getLong(cursor.getColumnIndex("rateplan_expiry_date")));
                plan.getSimInfo().simCcid = cursor.getString(cursor.getColumnIndex("rateplan_simcard_iccid"));
                plan.getSimRatePlan().setRatePlanFlow(cursor.getDouble(cursor.getColumnIndex("rateplan_flow")));
                plan.getSimRatePlan().setRatePlanPrice(cursor.getDouble(cursor.getColumnIndex("rateplan_price")));
                plan.getSimRatePlan().setRatePlanType(cursor.getInt(cursor.getColumnIndex("rateplan_type")));
                plans.add(plan);
            }
            cursor.close();
        }
        return plans;
    }
}
