/*
 * Shows a full-screen summary when sharing stops: share duration, used flow, viewer count and
 * remaining flow as text, plus a three-slice pie chart. Every value is read once from the Device
 * in bindData during construction, so later changes to that device do not appear. show passes 4000
 * to BaseDialog's show(int) and then enables cancelling. dismiss drops the device reference before
 * closing.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.ui.widget.CustomChartView;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享停止
 */
public class ShareStopDialog extends BaseDialog {

    private View contentView;

    private Context context;

    private Device device;

    /** 分享时长**/
    private TextView durationText;

    /** 当前消耗流量**/
    private TextView flowText;

    /** 观看用户**/
    private TextView shareNumText;

    /** 自定义的饼状图 **/
    private CustomChartView chartView;

    /** 起始角度 **/
    private int startAngle = 0;

    /** 分块信息 **/
    private List<CustomChartView.PieceInfo> pieces = new ArrayList<CustomChartView.PieceInfo>();

    private TextView spareFlowText;

    public ShareStopDialog(Context context, Device device) {
        super(context, "share_camera_stop_dialog");
        this.context = context;
        this.device = device;
        initViews();
        bindData();
        // Content fills the parent in both directions.
        setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 初始化ui
     */
    private void initViews() {
        contentView = getLayoutInflater().inflate(R.layout.dialog_share_camera_stop, null);
        durationText = contentView.findViewById(R.id.time_duration_realtime);
        flowText = contentView.findViewById(R.id.network_flow_realdata);
        shareNumText = contentView.findViewById(R.id.share_usernum_realdata);
        chartView = contentView.findViewById(R.id.flow_statistic_chart);
        spareFlowText = contentView.findViewById(R.id.spare_flow);
    }

    /**
     * 绑定数据
     */
    private void bindData() {
        // device.vodDevice.shareInfo must already be non-null when the dialog is constructed.
        durationText.setText(device.vodDevice.shareInfo.getShareDurationStr());
        flowText.setText(device.vodDevice.shareInfo.getCurUsedFlowStr());
        shareNumText.setText(String.valueOf(device.vodDevice.shareInfo.watchedTotalNum));
        spareFlowText.setText(device.vodDevice.shareInfo.currentSpareDataFlowStr());

        // 分享流量统计
        CustomChartView.PieceInfo pieceTotal = new CustomChartView.PieceInfo();
        // The first slice is the sum of the device's two traffic totals from params, while the
        // other two slices come from shareInfo.
        pieceTotal.value = device.params.totalDirTraffic + device.params.totalFreeTraffic;
        pieceTotal.color = context.getResources().getColor(R.color.yellow_f5bd42);
        CustomChartView.PieceInfo pieceCurUsed = new CustomChartView.PieceInfo();
        pieceCurUsed.value = device.vodDevice.shareInfo.currentUsed;
        pieceCurUsed.color = context.getResources().getColor(R.color.flow_cur_used);
        CustomChartView.PieceInfo pieceSpare = new CustomChartView.PieceInfo();
        pieceSpare.value = device.vodDevice.shareInfo.currentSpareDataFlow;
        pieceSpare.color = context.getResources().getColor(R.color.flow_spare);

        // bindData runs only from the constructor, so the list holds exactly these three pieces in
        // the order total, used, spare.
        pieces.add(pieceTotal);
        pieces.add(pieceCurUsed);
        pieces.add(pieceSpare);

        chartView.setPieceInfos(pieces);
        chartView.setStartAngle(startAngle);
        // The pieces and start angle are set before invalidate, so the redraw uses the new data.
        chartView.invalidate();
    }

    /**
     * 重新设置布局大小
     * 
     * @param width
     * @param height
     */
    public void setLayoutSize(int width, int height) {
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }

    @Override
    public void show() {
        super.show(4000);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    };

    @Override
    public void dismiss() {
        // 释放资源
        device = null;
        // Nothing in this class reads device after construction, so clearing it only drops the
        // reference held by the dialog.
        super.dismiss();
    }
}
