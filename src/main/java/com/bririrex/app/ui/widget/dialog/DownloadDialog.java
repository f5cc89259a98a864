/*
 * Downloads one remote file to a local path on a background task, while this progress dialog shows
 * the bytes received. HttpDownloader reports through a TransferListener from the worker. Each
 * callback posts a numbered message to the WeakHandler, which updates the bar, runs the
 * OnCompleteListener or shows a failure toast. totalBytes is the shared state: the size callback
 * sets it, and the progress display, the success check and the cleanup in onPostExecute all read
 * it. showFor(180) is called before the download task starts.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;

import java.io.File;
import java.text.MessageFormat;

/**
 * 下载进度对话框
 */
public class DownloadDialog extends ProgressBarDialog {

    public interface OnCompleteListener {
        void onComplete(String path);
    }

    /**
     * Called with the local path only after a successful download whose file exists on disk. It
     * may be left null.
     */
    public OnCompleteListener callback;
    private long totalBytes = 0;
    private String remoteUrl;
    /**
     * Copied into the downloader's bufferMode field on each download call. The default is 2.
     */
    private int retryCount = 2;

    public DownloadDialog(Context context, int style, String message) {
        super(context, style, message);
    }

    protected com.bririrex.app.sdk.handler.WeakHandler<DownloadDialog> handler = new com.bririrex.app.sdk.handler.WeakHandler<DownloadDialog>(this) {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Message codes: 4097 means the size is known, 4098 carries the bytes done as
                    // a Long, 4099 carries the local path, and 4100 carries the file name for the
                    // failure toast. The obj types must match these casts.
                    case 4097:
                        initViews();
                        break;
                    case 4098:
                        updateProgress((Long) msg.obj);
                        break;
                    case 4099:
                        onDownloadSucceeded((String) msg.obj);
                        break;
                    case 4100:
                        onDownloadFailed((String) msg.obj);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Callers must not send progress before the total size has set totalBytes: with totalBytes at 0 the
     * long division throws, and handleMessage swallows the exception. Example: 100 * 2500 / 10000
     * gives 25.
     */
    protected void updateProgress(long getBytes) {
        int progress = (int) (100 * getBytes / totalBytes);
        String desc = formatProgress(totalBytes, getBytes);
        setProgress(progress, desc);
    }

    private void initViews() {
        setProgress(0, formatProgress(totalBytes, 0));
    }

    private void onDownloadSucceeded(String localPath) {
        // Forces the bar to 100% even if the last progress message reported less.
        setProgress(100, formatProgress(totalBytes, totalBytes));

        if (callback != null) {
            File localFile = new File(localPath);
            // The callback fires only if the file is really on disk; dismiss runs either way.
            if (localFile.exists()) {
                callback.onComplete(localPath);
            }
        }
        dismiss();
    }

    private void onDownloadFailed(String fileName) {
        dismiss();

        ToastUtil
                .showLong(MessageFormat
                        .format(
                                context.getString(R.string.down_remote_file_failed),
                                fileName));
    }

    public void download(String url, String savePath, final boolean isRep,
                         final Device dev) {
        showFor(180);

        final HttpDownloader downloader = new HttpDownloader(true, 25);
        downloader.bufferMode = retryCount;
        this.remoteUrl = url;
        final String fileName = FileUtils.getFileName(savePath);
        final File file = new File(savePath);
        final TransferListener listener = new TransferListener() {
            // HttpDownloader hands the total size to onProgress first, then the bytes done to onTotal
            @Override
            public void onProgress(long total) {
                totalBytes = total;// total bytes
                handler.sendEmptyMessage(4097);
            }

            @Override
            public void onTotal(long offset) {
                Message msg = Message.obtain();
                msg.what = 4098;
                msg.obj = offset;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(String localPath) {
                // Success is rejected when totalBytes is below 1000, or when the file on disk
                // differs in size from totalBytes. In that case the listener reports an error and
                // deletes the file. Example: a total of 5000 with a 4800-byte file takes this
                // path.
                if (totalBytes < 1000 || (file.exists() && file.length() != totalBytes)) {
                    this.onError(null);
                    if (file.exists())
                        file.delete();
                    return;
                }
                Message msg = handler.obtainMessage(4099, localPath);
                handler.sendMessage(msg);
                // Registers the finished file with SdkCore's mediaCacheManager, passing on the
                // isRep flag and the device.
                SdkCore.getInstance().mediaCacheManager.addFile(file, isRep, dev);
            }

            @Override
            public void onError(TransportError error) {
                Message msg = Message.obtain();
                msg.what = 4100;
                msg.obj = fileName;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(String msg) {

            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };

        TaskExecutor.execute(new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                return downloadInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                finishDownload((Boolean) result);
            }

            protected Boolean downloadInBackground(Object... params) {
                try {
                    // Runs synchronously on the worker thread, and the listener callbacks arrive
                    // from inside it. The returned boolean tells onPostExecute whether an
                    // exception ended the download.
                    downloader.download(url, file, listener, false);
                } catch (Exception e) {
                    Logger.error("VDialog", e);
                    return false;
                }
                return true;
            }

            protected void finishDownload(Boolean result) {
                dismiss();

                // Deletes the file and shows the toast when the download threw while under 1000
                // bytes were known, or when the file size disagrees with totalBytes. Example: an
                // exception with totalBytes 0 deletes and toasts. A normal return with a 5000-byte
                // file and a totalBytes of 5000 does nothing more.
                if ((!result.booleanValue() && totalBytes < 1000)
                        || (file.exists() && file.length() != totalBytes)) {
                    file.delete();

                    ToastUtil.showLong(MessageFormat.format(context.getString(R.string.down_remote_file_failed), fileName));
                }
            }
        });
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }
}
