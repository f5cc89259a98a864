/*
 * Volume control built from a 0 to 100 seek bar, minus and plus step buttons, a sound on/off
 * switch and a hidden mic switch. Each switch keeps its on/off state as a Boolean in its view tag,
 * and the update*Icon methods toggle that tag while swapping the icon. User changes reach
 * VoiceChangeListener as getVoice(), which reports 0 whenever sound is off. VoiceTrackingListener
 * hears when a drag starts and ends.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;

/**
 * 对讲语音控件
 */
public class VoiceSeekBar extends LinearLayout {

	private SeekBar voiceBar;
	private ImageView cutButton;
	private ImageView addButton;
	private ImageView micSwitch;
	private ImageView soundSwitch;
	private TextView titleView;
	private VoiceTrackingListener seekBarCallback;
	private int voiceLevel = 0;
	private View rootView;
	private Context context;
	private String label;
	private View.OnClickListener clickListener;
	private VoiceChangeListener voiceChangeListener;

	public VoiceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// When GlobalConfig.isBeltetixCar() is true a different layout is inflated; both layouts
		// must provide every id looked up in initViews.
		int id = GlobalConfig.isBeltetixCar() ? R.layout.widget_voice_seekbar_car : R.layout.widget_voice_seekbar;
		rootView = mInflater.inflate(id, this);
		initViews();
		initListeners();
	}

	public void setSeekBarCallback(VoiceTrackingListener callback) {
		this.seekBarCallback = callback;
	}

	private void initViews() {
		label = context.getString(R.string.widget_lable_device_voice);
		titleView = (TextView) rootView.findViewById(R.id.tittle);
		voiceBar = (SeekBar) rootView.findViewById(R.id.voice_my_seekbar);
		soundSwitch = (ImageView) rootView.findViewById(R.id.sound_swtich);
		micSwitch = (ImageView) rootView.findViewById(R.id.mic_switch);
		cutButton = (ImageView) rootView.findViewById(R.id.voice_btn_cut);
		addButton = (ImageView) rootView.findViewById(R.id.voice_btn_add);
		voiceBar.setMax(100);
		updateVoiceText(voiceLevel);
		// The tags must hold Booleans before isSoundOn or isMicOn is called, since those methods
		// cast the tag directly.
		soundSwitch.setTag(true);
		micSwitch.setTag(true);
		micSwitch.setVisibility(GONE);
	}

	private void initListeners() {
		voiceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// The drag end is reported to seekBarCallback only when a voice listener is also
				// set.
				if (voiceChangeListener != null) {
					int value = getVoice();
					voiceChangeListener.onVoiceChanged(value);
					if (seekBarCallback != null) {
						seekBarCallback.onTrackingStop();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				if (seekBarCallback != null) {
					seekBarCallback.onTrackingStart();
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also runs for programmatic changes such as setStep and setVoice, so the title
				// always follows the bar; only user drags switch sound on.
				updateVoiceText(progress);
				if (fromUser) {
					setSoundState(true);
				}
			}
		});

		clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
					case R.id.sound_swtich :
						updateSoundIcon();
						break;
					case R.id.mic_switch :
						updateMicIcon();
						break;
					case R.id.voice_btn_cut :
						setStep(false);
						break;
					case R.id.voice_btn_add :
						setStep(true);
						break;
				}
				// Every handled click, including a sound toggle, reports the resulting voice, e.g.
				// switching sound off sends 0.
				if (voiceChangeListener != null) {
					int value = getVoice();
					voiceChangeListener.onVoiceChanged(value);
				}
			}
		};
		soundSwitch.setOnClickListener(clickListener);
		micSwitch.setOnClickListener(clickListener);
		cutButton.setOnClickListener(clickListener);
		addButton.setOnClickListener(clickListener);
	}

	private void updateVoiceText(int value) {
		titleView.setText(String.format(label, value));
	}

	/**
	 * Moves the bar by one and turns sound on; a step past 0 or 100 changes only the sound state,
	 * e.g. plus at 100 stays at 100.
	 */
	private void setStep(boolean isAdd) {
		int voice = voiceBar.getProgress();
		voice += (isAdd ? 1 : -1);
		setSoundState(true);
		if (voice >= 0 && voice <= 100) {
			voiceBar.setProgress(voice);
		}
	}

	public int getVoice() {
		int voice = 0;
		if (isSoundOn()) {
			voice = voiceBar.getProgress();
		}
		return voice;
	}

	/**
	 * Negative input becomes 0. The tag is first set to the opposite of the wanted state because
	 * updateSoundIcon toggles it, so 0 ends with sound off and any positive value ends with sound
	 * on.
	 */
	public void setVoice(int voice) {
		if (voice < 0) {
			voice = 0;
		}
		voiceBar.setProgress(voice);
		if (voice == 0) {
			soundSwitch.setTag(true);
			updateSoundIcon();
		} else {
			soundSwitch.setTag(false);
			updateSoundIcon();
		}
	}
	
	public void setOnVoiceChangeListener(VoiceChangeListener listener) {
		voiceChangeListener = listener;
	}

	public void setMicState(boolean isOn) {

		micSwitch.setTag(!isOn);
		updateMicIcon();
	}

	/**
	 * Same inverse-then-toggle step as setVoice: the tag ends equal to isOn, showing the open icon
	 * for on and the close icon for off.
	 */
	public void setSoundState(boolean isOn) {

		soundSwitch.setTag(!isOn);
		updateSoundIcon();
	}

	private void updateMicIcon() {
		if (isMicOn()) {
			micSwitch.setBackgroundResource(R.drawable.widget_voice_mic_close);
			micSwitch.setTag(false);
		} else {
			micSwitch.setBackgroundResource(R.drawable.widget_voice_mic_open);
			micSwitch.setTag(true);
		}
	}

	private void updateSoundIcon() {
		if (isSoundOn()) {
			soundSwitch.setBackgroundResource(R.drawable.widget_voice_sound_close);
			soundSwitch.setTag(false);
		} else {
			soundSwitch.setBackgroundResource(R.drawable.widget_voice_sound_open);
			soundSwitch.setTag(true);
		}
	}

	public interface VoiceTrackingListener {

		void onTrackingStart();

		void onTrackingStop();
	}

	public interface VoiceChangeListener {
		void onVoiceChanged(int voice);
	}

	public boolean isSoundOn() {
		return (Boolean) soundSwitch.getTag();
	}

	public boolean isMicOn() {
		return (Boolean) micSwitch.getTag();
	}
}
