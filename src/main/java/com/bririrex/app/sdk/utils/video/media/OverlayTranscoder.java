package com.bririrex.app.sdk.utils.video.media;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Transcoder that also lays a picture (watermark, time stamp) over the whole video, scaled to
 * the output size; without a picture it converts like VideoLogSwitch.
 */
public class OverlayTranscoder extends VideoLogSwitch {

    private File overlayFile;

    public void setOverlayBitmap(Bitmap bitmap) {
        release();
        if (bitmap == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            overlayFile = File.createTempFile("overlay", ".png");
            out = new FileOutputStream(overlayFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            overlayFile = null;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    protected String overlayPath() {
        return overlayFile != null ? overlayFile.getAbsolutePath() : null;
    }

    @Override
    public void release() {
        if (overlayFile != null) {
            overlayFile.delete();
            overlayFile = null;
        }
    }
}
