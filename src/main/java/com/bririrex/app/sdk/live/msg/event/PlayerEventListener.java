/*
 * Receives player events as an int type with an untyped extra, and turns mode strings into
 * PlayMode values. The position and listener fields sit on the enum constants themselves, so every
 * holder of a constant sees the latest values written by parse.
 */
package com.bririrex.app.sdk.live.msg.event;

import com.bririrex.app.sdk.bz.device.Device;

public interface PlayerEventListener {

	public static enum PlayMode {
		live, playback, unknown;
		public long position = 0;
		public Device listener;
		/**
		 * Anything unparsable yields unknown or a playback value with its position reset to 0.
		 */
		public static PlayMode parse(String mode, String param) {
			PlayMode value = unknown;
			try {
				value = PlayMode.valueOf(mode);
				if (value == playback) {
					// Cleared first so that a number that fails to parse leaves 0 rather than a
					// position from an earlier call.
					value.position = 0;
					value.position = Long.parseLong(param);
				}
			} catch (Exception e) {
			}
			return value;
		}
		
		public static PlayMode parseWithListener(String mode, String param, Device listener) {
			PlayMode value = parse(mode, param);
			value.listener = listener;
			return value;
		}
	}
	public void onEvent(int type, Object extra);
}
