/*
 * Maps an integer format code to a concrete AbsMediaPlayer on the given surface and context; codes
 * 3, 6 and 7 also receive the renderThumbnail flag.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

public class PlayerFactory {

  public static AbsMediaPlayer create(SurfaceView surface, Context context, int format,
      boolean renderThumbnail) {
    AbsMediaPlayer player = null;
    switch (format) {
      case 8:
        player = new DualPlayer(surface, context);
        break;
      case 7:
        player = new TcpAndIjkPlayer(surface, context, renderThumbnail);
        break;
      case 6:
        player = new TcpAndMediaPlayer(surface, context, renderThumbnail);
        break;
      case 4:
        player = new IjkMediaPlayerAdapter(surface, context);
        break;
      case 3:
        player = new TcpDirectMediaPlayer(surface, context, renderThumbnail);
        break;
      case 2:
        player = new NativePlayer(surface, context);
        break;
      // Any other code, such as 0, 1 or 5, leaves player null, so callers must check the result.
      default:
        break;
    }
    return player;
  }
}
