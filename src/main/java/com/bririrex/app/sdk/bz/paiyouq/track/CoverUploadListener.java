/*
 * Wraps a caller's upload callback so that a finished cover-image upload is recorded on the user
 * before the caller hears of it. onStart, onSuccess and onError pass straight to the delegate when
 * one is set. onFinish acts only on an UploadInfo result: it copies the remote path into the
 * user's cover path, then on a pool thread pushes the user through the user manager. A nonzero
 * update result turns completion into onError; any other object passed to onFinish reaches no one.
 */
package com.bririrex.app.sdk.bz.paiyouq.track;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.usermgr.callback.ResultCallback;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.ThreadPoolManager;

/**
 * 用户封面上传监听
 *
 */
public class CoverUploadListener implements ResultCallback{
    
    /**
     * May be null; every forward checks it first.
     */
    private ResultCallback delegate;
    private User user;
    
    public CoverUploadListener(User user, ResultCallback delegate){
        this.delegate = delegate;
        this.user = user;
    }
    
    @Override
    public void onSuccess(Object obj) {
        if(delegate != null){
            delegate.onSuccess(obj);
        }
    }

    @Override
    public void onStart(Object obj) {
        if(delegate != null){
            delegate.onStart(obj);
        }
    }

    @Override
    public void onError(Object obj, Exception e) {
        if(delegate != null){
            delegate.onError(obj, e);
        }
    }

    @Override
    public void onFinish(final Object obj) {
        if(obj instanceof UploadInfo){
            UploadInfo uploadInfo = (UploadInfo) obj;
            // Set before the server update, so the in-memory user keeps the new path even when the
            // update later fails.
            user.coverPath = uploadInfo.remotePath;
            ThreadPoolManager.submitTask(new NamedTask("cover_finish") {
                @Override
                public void execute() {
                    int result = SdkCore.getInstance().userMgr.updateUser(user);
                    // On failure the delegate gets onError instead of onFinish.
                    if (result != 0) {
                        Logger.d("ISvrUploadListener", "update avatar to b server failed.");
                        if (delegate != null) {
                            delegate.onError(obj, new Exception("update user cover failed, result " + result));
                        }
                        return;
                    }
                    if (delegate != null) {
                        // The delegate receives the same UploadInfo that the upload produced.
                        delegate.onFinish(obj);
                    }
                }
            });
        }
    }
}
