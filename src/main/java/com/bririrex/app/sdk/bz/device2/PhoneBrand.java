/*
 * Keeps a static list of brand/model pairs read from a bundled asset and answers whether a given
 * pair is on that list. loadSupportedModels must run before isSupported, or every lookup returns
 * false. Each asset line is parsed on its own as a JSON object through the string constructor.
 */
package com.bririrex.app.sdk.bz.device2;

import android.content.Context;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class PhoneBrand {
    private static String TAG = "VPhoneBrand";

    /**
     * Shared by every caller and only ever appended to. Loading twice adds duplicate entries,
     * which does not change lookups.
     */
    public static final ArrayList<PhoneBrand> SUPPORTED_MODELS = new ArrayList();

    public String model;
    public String brand;

    /**
     * 是否支持，默认支持
     */
    private boolean supported = true;

    public PhoneBrand() {

    }

    /**
     * Missing keys become empty strings through optString. Input that is not a JSON object,
     * including a blank line, marks the entry unsupported so the loader drops it.
     */
    public PhoneBrand(String jsonStr) {
        Logger.v(TAG, "jsonStr=" + jsonStr);
        try {
            JSONObject obj = new JSONObject(jsonStr);
            brand = obj.optString("brand");
            model = obj.optString("model");
        } catch (Exception e) {
            supported = false;
        }
        Logger.v(TAG, toString());
    }

    /**
     * Reads the asset line by line. If an IOException is thrown, the lines read before it stay in
     * the list, the error is logged, and the reader is closed either way.
     */
    public static void loadSupportedModels(Context context) {
        Logger.i(TAG, "init:support_media_codec_model");

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("support_media_codec_model")));

            String val;
            PhoneBrand phoneBrand;
            while((val = br.readLine()) != null) {
                phoneBrand = new PhoneBrand(val);
                if (!phoneBrand.supported) {
                    continue;
                }
                SUPPORTED_MODELS.add(phoneBrand);
            }
        } catch (IOException e) {
            Logger.e(TAG, e);
        }finally {
            IoUtils.closeQuietly(br);
        }
    }

    /**
     * Needs both values non-empty. It scans the list for an exact, case-sensitive match on both
     * brand and model, so entries whose brand or model is empty can never match.
     */
    public static boolean isSupported(String brand, String model) {

        if (StringUtils.isEmpty(brand) || StringUtils.isEmpty(model))
            return false;
        
        
        Logger.v(TAG, "brand=" + brand + ",model=" + model);
        Iterator<PhoneBrand> iterator = SUPPORTED_MODELS.iterator();
        PhoneBrand b;
        while (iterator.hasNext()) {
            b = iterator.next();
            if (brand.equals(b.brand) && model.equals(b.model))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "VPhoneBrand{" +
                "model='" + model + '\'' +
                ", brand='" + brand + '\'' +
                '}';
    }
}
