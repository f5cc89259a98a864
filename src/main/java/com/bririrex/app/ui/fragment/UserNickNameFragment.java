/*
 * Lets the user edit their nickname and save it through the user manager. The User arrives through
 * onDataError and must be set before onCreateView, which fills the single-line, emoji-aware edit
 * box from user.nickName. Tapping the save menu item first runs updateTitle to reject blank input.
 * checkAppInitialized then writes the new name into the User and calls updateUser on a background
 * task. Back on the main thread, it either restores the old name or stores and dispatches the
 * change and restores the action bar.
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
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.emojicon.EmojiLengthFilter;

/**
 * 修改用户昵称
 */
public class UserNickNameFragment extends AbsFragment {

    /**
     * Shared with the background save: its nickName is overwritten before the save and rolled back
     * on failure.
     */
    private User          user;
    private EmojiconEditText nickNameEdit;
    
    @Override
    public void onDataError(Object data) {
        // The incoming data is cast to User without a check; onCreateView dereferences it, so this
        // must run first.
        user = (User) data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragLayout = inflater.inflate(R.layout.account_fragment_nick_name_layout, null);
        nickNameEdit = (EmojiconEditText)fragLayout.findViewById(R.id.nick_name_edit);
        nickNameEdit.setSingleLine();
        nickNameEdit.setString(user.nickName);
        nickNameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        nickNameEdit.setFilters(new InputFilter[]{new EmojiLengthFilter(activity, 25)});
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
        // The save runs only when validation passes; a blank entry leaves the error on the field
        // and starts no task.
        case R.id.action_save_btn://保存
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
        // Hides the soft keyboard before deferring to the base class; both references are
        // null-checked, as the edit box exists only after onCreateView.
        if(inputMethodManager != null && nickNameEdit != null){
            inputMethodManager.hideSoftInputFromWindow(nickNameEdit.getWindowToken(), 0);
        }
        return super.isLoadingRequired();
    }
    
    private boolean updateTitle() {
        boolean result = false;
        
        Editable title = nickNameEdit.getText();
        // Whitespace counts as blank: an entry of three spaces trims to empty, so the field shows
        // the cannot-be-blank error and false is returned.
        if (title == null || StringUtils.isEmpty(title.toString().trim())) {
            nickNameEdit.setError(getLocalizedString(R.string.comm_msg_input_cannot_blank));
        } else {
            result = true;
            inputMethodManager.hideSoftInputFromWindow(nickNameEdit.getWindowToken(), 0);
        }
        
        return result;
    }
    
    private void checkAppInitialized() {
        
        // The old nickname is captured so a failed save can put it back; the User is changed first
        // so updateUser sends the new value.
        final String oriNickName = user.nickName;
        user.nickName = nickNameEdit.getString();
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
                // Runs off the main thread; a result of 0 means success, and any other value is
                // treated as failure.
                return SdkCore.getInstance().userMgr.updateUser(user, true);
            }
            protected void onSaveResult(Integer result) {
                // A failed save always restores the previous nickname and says so; a success is
                // applied only while the activity is alive and resumed.
                if(result != 0){
                    user.nickName = oriNickName;
                    ToastUtil.showShortRes(R.string.comm_msg_save_failed);
                }
                if(getActivity() != null && !getActivity().isFinishing() && ((AbsActionbarActivity)getActivity()).isActivityResumed()){
                    if(result == 0){
                        // On success the User is written to the local userDao, then handed to
                        // userMgr.dispatch with code 655364, then the action bar is restored.
                        SdkCore.getInstance().userMgr.userDao.update(user);
                        SdkCore.getInstance().userMgr.dispatch(655364, user);
                        restoreActionBar();
                    }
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
        return getLocalizedString(R.string.user_title_set_nick_name);
    }
}
