/*
 * Lets the user edit their signature, kept in the User's des field, and save it through the user
 * manager. The User arrives through onDataError and must be set before onCreateView fills the edit
 * box. Saving runs updateTitle to reject blank input, then checkAppInitialized writes the new text
 * into the User and calls updateUser in the background. Back on the main thread, it either stores
 * the User in userDao and restores the action bar, or restores the old signature and shows a
 * save-failed toast.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;

/**
 * 修改用户签名
 */
public class UserSignatureFragment extends AbsFragment {

    /**
     * Shared with the save task: des is overwritten before updateUser and put back on failure.
     */
    private User          user;
    private EmojiconEditText signatureEdit;
    
    @Override
    public void onDataError(Object data) {
        // Cast to User without a check; onCreateView reads user.des, so this must run first.
        user = (User) data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragLayout = inflater.inflate(R.layout.account_fragment_signature_layout, null);
        signatureEdit = (EmojiconEditText)fragLayout.findViewById(R.id.signature_edit);
        signatureEdit.setString(user.des);
        // The filter is set after the initial text, so it limits later edits to 40 characters.
        signatureEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        return fragLayout;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.action_save_btn://保存
            // Only non-blank input starts a save.
            if (updateTitle()) {
                checkAppInitialized();
            }
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    
    @Override
    public boolean isLoadingRequired() {
        if(inputMethodManager != null && signatureEdit != null){
            inputMethodManager.hideSoftInputFromWindow(signatureEdit.getWindowToken(), 0);
        }
        return super.isLoadingRequired();
    }
    
    private boolean updateTitle() {
        boolean result = false;
        
        Editable title = signatureEdit.getText();
        // Whitespace-only input counts as blank and shows the cannot-be-blank error on the field.
        if (title == null || StringUtils.isEmpty(title.toString().trim())) {
            signatureEdit.setError(getLocalizedString(R.string.comm_msg_input_cannot_blank));
        } else {
            result = true;
            inputMethodManager.hideSoftInputFromWindow(signatureEdit.getWindowToken(), 0);
        }
        
        return result;
    }

    private void checkAppInitialized() {
        
        // The old signature is kept for rollback; the User is changed first so updateUser sends
        // the new text.
        final String oriSignature = user.des;
        user.des = signatureEdit.getString();
        TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return saveInBackground(params);
            }
            @Override
            protected void onPostExecute(Integer result) {
                onSaveResult(result);
            }
            
            protected Integer saveInBackground(Object... params) {
                return SdkCore.getInstance().userMgr.updateUser(user, true);
            }
            protected void onSaveResult(Integer result) {
                // The result is applied with no check on the activity state; 0 means success, and
                // any other value restores the old signature.
                if(result == 0){
                    SdkCore.getInstance().userMgr.userDao.update(user);
                    restoreActionBar();
                } else {
                    user.des = oriSignature;
                    ToastUtil.showShortRes(R.string.comm_msg_save_failed);
                }
            }
        });
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }
    
    @Override
    public String getTitle() {
        return getLocalizedString(R.string.user_title_set_signature);
    }
}
