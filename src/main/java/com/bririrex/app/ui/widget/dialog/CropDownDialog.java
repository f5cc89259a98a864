/*
 * Lets the user choose between a high-bitrate and a low-bitrate download of one video clip,
 * showing an estimated size and time for each. The constructor needs the video and the device up
 * front. It runs initViews to inflate and size the layout, bindData to compute the estimates from
 * the clip duration and the device's two bitrates, and bindClicks to route the four clickable
 * views to one shared listener. The choice stays in the public selectedIndex. The download button
 * only notifies the OnDownListener, which must be set before it is pressed.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

public class CropDownDialog extends BaseDialog {

    private View contentView;

    private ImageView closeButton;

    private Button downButton;

    private TextView fhdSizeText;

    private TextView fhdDurationText;

    private ImageView fhdSelectIcon;

    private TextView ndSizeText;

    private TextView ndDurationText;

    private ImageView ndSelectIcon;

    private RelativeLayout firstOption;

    private RelativeLayout secondOption;

    // 0表示选中的是高清，1表示选中的是标清，默认为第一项选中
    public int selectedIndex = 0;

    /**
     * bindData divides each estimated size by this and multiplies by 1000 before formatElapsed;
     * for example, a size of 10240000 becomes 10000 and then 10000000.
     */
    public int divisor = 1024;

    private Context context;

    private VideoFile cropVideo;

    private Device device;

    private OnDownListener listener;

    public CropDownDialog(Context context, VideoFile video, Device device) {
        super(context, "video_crop_down_dlalog");
        this.cropVideo = video;
        this.device = device;
        this.context = context;
        initViews();
        bindData();
        bindClicks();
    }

    public void setOnDownListener(OnDownListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        contentView = getLayoutInflater().inflate(R.layout.video_crop_2k_select_down_dialog_layout, null);
        closeButton = (ImageView) contentView.findViewById(R.id.dialog_close);
        downButton = (Button) contentView.findViewById(R.id.down_btn);
        fhdSizeText = (TextView) contentView.findViewById(R.id.fhd_video_size);
        fhdDurationText = (TextView) contentView.findViewById(R.id.fhd_video_down_duration);
        fhdSelectIcon = (ImageView) contentView.findViewById(R.id.fhd_select_state);
        ndSizeText = (TextView) contentView.findViewById(R.id.nd_video_size);
        ndDurationText = (TextView) contentView.findViewById(R.id.nd_video_down_duration);
        ndSelectIcon = (ImageView) contentView.findViewById(R.id.nd_select_state);
        firstOption = (RelativeLayout) contentView.findViewById(R.id.first_content);
        secondOption = (RelativeLayout) contentView.findViewById(R.id.second_content);
        // Content fills the parent's width and wraps its height.
        setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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

    /**
     * 绑定数据
     */
    private void bindData() {
        Logger.log("VideoCropDownDialog", "curCropVideo.duration:" + cropVideo.duration);
        Logger.log("VideoCropDownDialog", "device.params.hbBitrate:" + device.params.hbBitrate);
        Logger.log("VideoCropDownDialog", "device.params.lbBitrate:" + device.params.lbBitrate);
        // 初始化数据
        long fhdCache = (cropVideo.duration / 1000L) * device.params.hbBitrate / 8L;
        String fhdSizeStr = StringUtils.formatFileSize(fhdCache);
        fhdSizeText.setText(fhdSizeStr);
        // All operands are long, so both the division by divisor and the multiplication are
        // integer arithmetic.
        String fhdDurationStr = TimeUtils.formatElapsed(fhdCache / divisor * 1000L);
        fhdDurationText.setText(fhdDurationStr);

        // The low-bitrate estimate divides by 10 rather than 8, so a duration of 60000 with
        // lbBitrate 8000000 gives 48000000.
        long ndCache = (cropVideo.duration / 1000L) * device.params.lbBitrate / 10L;
        String ndSizeStr = StringUtils.formatFileSize(ndCache);
        ndSizeText.setText(ndSizeStr);

        String ndDurationStr = TimeUtils.formatElapsed(ndCache / divisor * 1000L);
        ndDurationText.setText(ndDurationStr);
        // 默认选项
        updateSelection();
    }

    /**
     * 更新选择状态
     */
    private void updateSelection() {
        // Only 0 and 1 change the icons. Any other selectedIndex leaves both icons as they were.
        if (selectedIndex == 0) {
            fhdSelectIcon.setImageResource(R.drawable.setting_front_carmera_selected_icon);
            ndSelectIcon.setImageResource(R.drawable.setting_front_carmera_select_icon);
        } else if (selectedIndex == 1) {
            ndSelectIcon.setImageResource(R.drawable.setting_front_carmera_selected_icon);
            fhdSelectIcon.setImageResource(R.drawable.setting_front_carmera_select_icon);
        }
    }

    /**
     * 绑定点击事件
     */
    private void bindClicks() {
        firstOption.setOnClickListener(clickListener);
        secondOption.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        downButton.setOnClickListener(clickListener);
    }

    /** 点击事件监听 **/
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.first_content:
                    selectedIndex = 0;
                    updateSelection();
                    break;
                case R.id.dialog_close:
                    dismiss();
                    break;
                case R.id.second_content:
                    selectedIndex = 1;
                    updateSelection();
                    break;
                case R.id.down_btn:
                    // Unlike the close button, the listener is notified before dismiss is called.
                    listener.onDown();
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void show() {
        super.show();
        // Cancelling by the back key and by touching outside is enabled after each super.show
        // call.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * 用来接收下载回调的接口
     */
    public interface OnDownListener {
        void onDown();
    }
}
