/*
 * Shared helpers for ranking rows: a badge for a rank number, the user's avatar, and opening a
 * user's home page after reloading that user in the background. The static loadingUser flag is
 * shared by all callers, so while one load is in progress further open requests are ignored.
 */
package com.bririrex.app.ui.widget.rank;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.PersonalHomePageActivity;
import com.bririrex.app.ui.widget.CircleNetworkImageView;

public class RankUtils {

    private static boolean loadingUser = false;

    public static void setRankBadge(Context mContext, TextView tvBadge, int rank){
        // Cleared first so ranks 1 to 3 show only the drawable; other ranks get the number as text
        // and no background, e.g. 7 shows "7".
        tvBadge.setText(null);
        switch (rank) {
            case 1:
                tvBadge.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rank_first));
                break;
            case 2:
                tvBadge.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rank_second));
                break;
            case 3:
                tvBadge.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rank_third));
                break;
            default:
                tvBadge.setBackgroundDrawable(null);
                tvBadge.setText(String.valueOf(rank));
                break;
        }

    }

    public static void openPersonalHome(final Context context, final User user) {
        if (user != null && !loadingUser) {
            // Set before the task starts and cleared only in onUserLoaded, which runs on the main
            // thread after the background load.
            loadingUser = true;
            TaskExecutor.execute(new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return loadUser(params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onUserLoaded((User) result);
                }

                protected User loadUser(Object... params) {
                    // Runs on the background thread; only the id of the passed user is used, and
                    // the fresh copy is what gets shown.
                    return SdkCore.getInstance().userMgr.getUserById(user.id);
                }

                protected void onUserLoaded(User u) {
                    loadingUser = false;
                    if (u == null) return;
                    Intent intent = new Intent(context, PersonalHomePageActivity.class);
                    // The loaded user is sent under two extra keys, and the cast requires User to
                    // be Parcelable.
                    intent.putExtra("show_user", (Parcelable) u);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("extra_user", (Parcelable) u);
                    context.startActivity(intent);
                }
            });
        }
    }
    public static void setUserAvatar(CircleNetworkImageView imageView, User user){
        // TextUtils.isEmpty treats null and "" alike, so both show the placeholder image.
        if (TextUtils.isEmpty(user.coverPath)) {
            imageView.setImageResource(R.drawable.user_img_unknown_user);
        } else {
            imageView.setImageUrl(user.coverPath);
        }
    }

}
