/*
 * Loads a cluster marker's thumbnail off the main thread and puts it into the marker popup's image
 * view. The file comes from holder.marker.tag, not from the task arguments, which are ignored.
 * Once the image is set, a delayed call asks the adapter to refresh that marker.
 */
package com.bririrex.app.ui.handlerview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.utils.Logger;

class MarkerImageTask extends AsyncTask<Object, Void, Bitmap> {
    final AlbumClusterAdapter adapter;
    final AlbumClusterAdapter.MarkerHolder           holder;

    MarkerImageTask(AlbumClusterAdapter adapter, AlbumClusterAdapter.MarkerHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    protected Bitmap doInBackground(Object... args) {
        return loadThumbnail(args);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showThumbnail(bitmap);
    }

    protected Bitmap loadThumbnail(Object... args) {
        try {
            // A null marker, a null tag or a tag that is not a FileItem throws here; the exception
            // is logged and null is returned, which leads to the placeholder image.
            FileItem photo = (FileItem) holder.marker.tag;
            if (photo.localUrl == null) {
                return null;
            }
            // As with the strip loader, only a non-video item calls prepare() before cacheImgUrl
            // is decoded.
            if(!photo.isVideo()) {
                photo.prepare();
            }
            Bitmap bm;
            bm = BitmapFactory.decodeFile(photo.cacheImgUrl);
            return bm;
        } catch (OutOfMemoryError e) {
            // Running out of memory requests a garbage collection and returns null, so the
            // placeholder is shown.
            System.gc();
        } catch (Exception e) {
            Logger.error("AlbumMapModeView", e);
        }
        return null;
    }

    protected void showThumbnail(Bitmap bitmap) {
        // AsyncTask's own onPostExecute does nothing with the bitmap; the display work is done
        // below.
        super.onPostExecute(bitmap);
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap);
        } else {
            holder.image.setImageResource(R.drawable.album_folder_null_cover_img);
        }
        // The 30 ms delay lets the image view take the bitmap before the marker is refreshed. The
        // handler belongs to the view, so release clears this pending call.
        adapter.albumView.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.refresh(holder.marker);
            }
        }, 30);
    }
}
