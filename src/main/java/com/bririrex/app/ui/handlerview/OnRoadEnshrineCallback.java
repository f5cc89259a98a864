/*
 * Toggles the enshrine (like) state of one frag on a background task once the login gate answers.
 * The background step checks that the frag still exists locally, then calls setEnshrine with a new
 * ResEnshrine to add or with null to remove. The post step adjusts the frag's count and flag and
 * redraws the row only if the holder still shows the same position, or drops the frag from the
 * list, or shows an error. categoryView.updateLocked is raised while the task runs and is cleared
 * on every result path in onPostExecute.
 */
package com.bririrex.app.ui.handlerview;

import android.os.AsyncTask;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.ResEnshrine;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.handlerview.OnRoadCategoryView.ViewHolder;
import com.bririrex.app.ui.helper.LoginGate.LoginCallback;
import com.bririrex.app.ui.helper.ToastUtil;

    /**
     * 执行点赞或取消点赞
     */
    class OnRoadEnshrineCallback extends LoginCallback {
        final OnRoadCategoryView categoryView;
        /**
         * Row index at the moment the action started; it is compared with holder.position so that
         * a holder now showing another row is not redrawn.
         */
        final int position;
        /**
         * Holds the row views whose count text and icon are updated on success.
         */
        final ViewHolder holder;
        final Resfrag resfrag;

        OnRoadEnshrineCallback(OnRoadCategoryView categoryView, Resfrag resfrag, ViewHolder holder, int i) {
            this.categoryView = categoryView;
            this.resfrag = resfrag;
            this.holder = holder;
            position = i;
        }

        @Override
        public void onResult(boolean curUserLogon) {
            TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                int successCode = 618;

                @Override
               protected Integer doInBackground(Object... object) {
                    // Set on the background thread when the task starts and cleared on the UI
                    // thread in onPostExecute.
                    categoryView.updateLocked = true;
                    Integer retInt;
                    // A frag that resfragManager no longer has returns 196609 without calling the
                    // service, and the post step takes that code into its removal branch.
                    if (!SdkCore.getInstance().userMgr.paiyouqService.resfragManager.isFragExist(resfrag.id)) {
                        retInt = 196609;
                        return retInt;
                    }
                    // enshrineByMe picks the direction: an already-enshrined frag sends null with
                    // false, and otherwise a new ResEnshrine for this frag id is sent with true.
                    if (resfrag.enshrineByMe) {
                        retInt = SdkCore.getInstance().userMgr.paiyouqService.setEnshrine((ResEnshrine) null, false, resfrag.id);
                    } else {
                        ResEnshrine item = new ResEnshrine();
                        item.fragId = resfrag.id;
                        retInt = SdkCore.getInstance().userMgr.paiyouqService.setEnshrine(item, true, resfrag.id);
                    }
                    return retInt;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // The 618 result only shows the success toast; count and state stay unchanged
                    // and updateLocked is cleared before the early return.
                    if (successCode == result) {
                        ToastUtil.showShortRes(R.string.onroad_msg_enshrine_success);
                        categoryView.updateLocked = false;
                        return;
                    } else if (result == 0) {
                        if (resfrag.enshrineByMe) {
                            resfrag.enshrineCount--;
                            categoryView.removeFromEnshrine(resfrag);
                        } else {
                            resfrag.enshrineCount++;
                            ToastUtil.showShortRes(R.string.onroad_msg_enshrine_success);
                        }
                        resfrag.enshrineByMe = !resfrag.enshrineByMe;
                        // The model is updated either way; only the row still bound to the same
                        // index gets its count and icon redrawn.
                        if (holder.position == position) {
                            holder.enshrineNum.setText(String.valueOf(resfrag.enshrineCount));
                            if (resfrag.enshrineByMe) {
                                holder.enshrineImg.setImageResource(R.drawable.res_enshrine_on_btn);
                            } else {
                                holder.enshrineImg.setImageResource(R.drawable.res_enshrine_off_btn);
                            }
                        }
                    } else if (result == 196609) {
                        //删除记录
                        categoryView.adapter.notifyDataSetInvalidated();
                        categoryView.fragList.remove(resfrag);
                        categoryView.adapter.notifyDataSetChanged();
                        ToastUtil.showLongRes(R.string.svr_res_miss_err);
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                    categoryView.updateLocked = false;
                }

            });

        }
    };
