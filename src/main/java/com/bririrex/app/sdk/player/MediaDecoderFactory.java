/*
 * Picks the H.264 decoder for playback: a shared MediaCodec-based decoder when thumbnails are
 * drawn and hardware decoding is both available and enabled, otherwise a new H264Decoder. The
 * chosen decoder is also stored in currentDecoder.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.decoder.AbstractH264Decoder;
import com.bririrex.app.sdk.utils.decoder.H264Decoder;
import com.bririrex.app.sdk.utils.decoder.MediaCodecDecoder;

public class MediaDecoderFactory {

  public static AbstractH264Decoder currentDecoder;
  private static String tag = "MediaDecoderFactory";
  public static String supportStatusAction = "mdcode_suport_status";
  public static String supportExtraKey = "mdcode_is_suport";
  public static MediaCodecDecoder mediaCodecDecoder;

  /**
   * MediaCodecDecoder is created once and reused by later calls, and the synchronized method keeps
   * two callers from creating it twice. The support check runs only when drawThumb is true, and
   * any exception from the toast is ignored.
   */
  public synchronized static AbstractH264Decoder getDecoder(Context context, boolean drawThumb) {
    if (drawThumb && isMediaCodecSupported(context)) {
      if (mediaCodecDecoder == null) {
        mediaCodecDecoder = new MediaCodecDecoder();
      }
      currentDecoder = mediaCodecDecoder;
    } else {
      if (PlayerConfig.enableLog && drawThumb) {
        try {
          String msg_s;
          msg_s = "此机器不支持预览硬解，需定位！！！";
          Toast.makeText(context, msg_s, Toast.LENGTH_LONG).show();
        } catch (Exception e) {

        }
      }
      currentDecoder = new H264Decoder();
    }
    return currentDecoder;
  }

  private static boolean isMediaCodecSupported(Context context) {
    boolean isMediaCodec = false;
    try {
      Class.forName("android.media.MediaCodec");
      isMediaCodec = true;
    } catch (ClassNotFoundException e) {
      Logger.debug(tag, "isSupportMediaCodec:ClassNotFoundException");
    }
    // The broadcast carries raw class availability before the decodeState gate, so receivers can
    // see true while this method returns false.
    Intent intent = new Intent(supportStatusAction);
    intent.putExtra(supportExtraKey, isMediaCodec);
    context.sendBroadcast(intent);
    isMediaCodec = isMediaCodec && PlayerConfig.decodeState == 1;
    Logger.debug(tag, "isSupportMediaCodec=" + isMediaCodec);
    return isMediaCodec;
  }
}
