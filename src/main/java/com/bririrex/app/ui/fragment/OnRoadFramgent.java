package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragCategory;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.activity.OnRoadCategoryActivity;
import com.bririrex.app.ui.handlerview.OnRoadAttentionsView;
import com.bririrex.app.ui.handlerview.OnRoadCategoryView;
import com.bririrex.app.ui.handlerview.OnRoadNearbyHandlerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's road tab: the hot list (show mode 2) and the list of followed users' shares
 * (show mode 1), switched by the tab texts; show mode 3 is the map of nearby live cameras. The
 * server's categories are listed under the tabs; each opens OnRoadCategoryActivity.
 */
public class OnRoadFramgent extends AbsTabFragment implements View.OnClickListener {
    /** What OnRoadCategoryActivity shows: set before it is started. */
    public static CategoryHolder holder;
    public OnRoadAttentionsView nearbyView;
    public OnRoadCategoryView categoryView;
    public OnRoadNearbyHandlerView nearbyCamerasView;
    private FrameLayout content;
    private TextView hotTab;
    private TextView attentionTab;
    private TextView nearbyTab;
    private LinearLayout categoryStrip;
    private int showMode = 2;

    public static class CategoryHolder {
        public int type;
        public ArrayList<Resfrag> topResFrag;
        public String title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_onroad, container, false);
        bindRootView(root);
        content = (FrameLayout) root.findViewById(R.id.onroad_content);
        hotTab = (TextView) root.findViewById(R.id.onroad_tab_hot);
        attentionTab = (TextView) root.findViewById(R.id.onroad_tab_attention);
        hotTab.setOnClickListener(this);
        attentionTab.setOnClickListener(this);
        nearbyTab = (TextView) root.findViewById(R.id.onroad_tab_nearby);
        nearbyTab.setOnClickListener(this);
        categoryView = new OnRoadCategoryView(activity, this, -1, null);
        content.addView(categoryView);
        setShowMode(2);
        categoryStrip = (LinearLayout) root.findViewById(R.id.onroad_categories);
        loadCategories();
        return root;
    }

    private void loadCategories() {
        new BackgroundTask<Object, List<ResfragCategory>>() {
            @Override
            protected List<ResfragCategory> doInBackground(Object params) {
                try {
                    return SdkCore.getInstance().accountMgr.paiyouqService.resfragManager.getCategories();
                } catch (TransportException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<ResfragCategory> categories) {
                if (categories == null || getActivity() == null) {
                    return;
                }
                categoryStrip.removeAllViews();
                for (final ResfragCategory category : categories) {
                    TextView name = (TextView) View.inflate(activity, R.layout.onroad_category_tab, null);
                    name.setText(category.name);
                    name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCategory(category);
                        }
                    });
                    categoryStrip.addView(name);
                }
            }
        };
    }

    private void openCategory(ResfragCategory category) {
        holder = new CategoryHolder();
        holder.type = (int) category.id;
        holder.title = category.name;
        startActivity(new Intent(activity, OnRoadCategoryActivity.class));
    }

    @Override
    public void onClick(View v) {
        setShowMode(v.getId() == R.id.onroad_tab_attention ? 1 : v.getId() == R.id.onroad_tab_nearby ? 3 : 2);
    }

    /** 1: followed users' shares, 2: hot list, 3: nearby cameras. Those views are made on first use. */
    public void setShowMode(int mode) {
        if (mode == 1 && nearbyView == null) {
            nearbyView = new OnRoadAttentionsView(activity, this);
            content.addView(nearbyView.getView());
        }
        if (mode == 3 && nearbyCamerasView == null) {
            nearbyCamerasView = new OnRoadNearbyHandlerView(activity);
            content.addView(nearbyCamerasView);
        }
        if (nearbyCamerasView != null) {
            nearbyCamerasView.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
        }
        showMode = mode;
        categoryView.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        if (nearbyView != null) {
            nearbyView.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            nearbyView.setUserVisible(mode == 1);
        }
        hotTab.setSelected(mode == 2);
        attentionTab.setSelected(mode == 1);
        nearbyTab.setSelected(mode == 3);
    }

    public int getShowMode() {
        return showMode;
    }

    /** An upload's average colour ("0xRRGGBB", or none) as the hex after '#'; grey when unset. */
    public static String toColorHex(String averageColor) {
        if (averageColor == null || averageColor.trim().isEmpty()) {
            return "e5e5e5";
        }
        String hex = averageColor.trim();
        return hex.startsWith("0x") || hex.startsWith("0X") ? hex.substring(2) : hex.replace("#", "");
    }

    public static String formatColor(String averageColor) {
        return toColorHex(averageColor);
    }

    public static String getAveColorHex(String averageColor) {
        return toColorHex(averageColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        categoryView.onResume();
        if (nearbyCamerasView != null) {
            nearbyCamerasView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        categoryView.onPause();
        if (nearbyCamerasView != null) {
            nearbyCamerasView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (categoryView != null) {
            categoryView.onDestroy();
        }
        if (nearbyView != null) {
            nearbyView.onDetach();
        }
        if (nearbyCamerasView != null) {
            nearbyCamerasView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        categoryView.onActivityResult(requestCode, resultCode, data);
        if (nearbyView != null) {
            nearbyView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.main_fragment_onroad);
    }
}
