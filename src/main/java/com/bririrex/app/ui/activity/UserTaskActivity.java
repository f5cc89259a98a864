/*
 * Shows task rules in two expandable lists, split by rule code into a daily list and a one-time
 * list, with each rule's progress loaded from the task database. onCreate binds the views,
 * attaches both adapters to the shared rule lists and then fills those lists. Each onResume
 * reloads progress on a background thread, merges it into one list, hands it to both adapters and
 * shows the gold total. Each group row shows a rule's name, score, icon and progress. Its single
 * child row shows condition text and an action that opens another screen chosen by the rule's
 * code. On finish, the last loaded gold total is returned as the activity result.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.bz.usermgr.model.task.TaskInfo;
import com.bririrex.app.sdk.bz.usermgr.model.task.TaskProgress;
import com.bririrex.app.sdk.utils.AsyncTaskUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class UserTaskActivity extends AbsActionbarActivity {

    private ActionBar actionBar;
    private TextView scoreText;
    /**
     * Last task info loaded by fetchTasks. It stays null until a load succeeds with a value, and
     * finish only sets a result once it is set.
     */
    private TaskInfo taskInfo;
    private ExpandableListView dailyTaskList;
    private ExpandableListView freshmanTaskList;
    private TaskListAdapter dailyAdapter;
    private TaskListAdapter freshmanAdapter;
    /**
     * Starts empty so the adapters have a list to scan before the first load. fetchTasks replaces
     * it with a new list instead of filling this one, so each adapter must receive the new list
     * through setProgresses.
     */
    private List<TaskProgress> progressList = new ArrayList<TaskProgress>();
    /**
     * Both rule lists are passed by reference to the adapters, so rules added to them later appear
     * once notifyDataSetChanged is called.
     */
    private List<AddRule> dailyRules = new ArrayList<AddRule>();
    private List<AddRule> freshmanRules = new ArrayList<AddRule>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_task);
        // Configures the action bar with up navigation and the task title.
        onDeviceConfirmed();
        // The views must be found before saveRunningTime runs, because it attaches the adapters to
        // these two lists.
        bindViews();
        saveRunningTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Progress is reloaded on every resume, so returning from a task screen shows updated
        // counts and gold.
        fetchTasks();
    }

    private void onDeviceConfirmed() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.task_title_text);
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    private void saveRunningTime() {
        // Both adapters start with the same progress list; only their rule lists differ.
        dailyAdapter = new TaskListAdapter(UserTaskActivity.this, dailyRules, progressList);
        freshmanAdapter = new TaskListAdapter(UserTaskActivity.this, freshmanRules, progressList);
        dailyTaskList.setAdapter(dailyAdapter);
        freshmanTaskList.setAdapter(freshmanAdapter);
        // Fills the rule lists only after the adapters are attached, then notifies both adapters.
        checkAppInitialized();
    }

    private void checkAppInitialized() {
        startVerifyPhoneActivity();
    }

    private void startVerifyPhoneActivity() {
        List<AddRule> rules = SdkCore.getInstance().userMgr.taskMgr.getAddRules();
        if (rules != null) {
            // codes between 1000 and 2000 are daily tasks, between 2000 and 3000 one-time tasks
            for (AddRule rule : rules) {
                // Both bounds are exclusive. Codes of exactly 1000, 2000 or 3000, and codes
                // outside both ranges, go into neither list; for example 1035 is daily and 2024 is
                // one-time.
                if (rule.code > 1000 && rule.code < 2000) {
                    dailyRules.add(rule);
                } else if (rule.code > 2000 && rule.code < 3000) {
                    freshmanRules.add(rule);
                }
            }
        }
        // Runs even when the task manager returns null, which leaves both lists empty.
        dailyAdapter.notifyDataSetChanged();
        freshmanAdapter.notifyDataSetChanged();
    }

    private void fetchTasks() {
        AsyncTaskUtils.execute(new AsyncTask<Object, Void, ValueHolder<TaskInfo>>() {
            @Override
            protected ValueHolder<TaskInfo> doInBackground(Object... params) {
                // Runs off the main thread; the holder's tag and value are read back in
                // onPostExecute on the main thread.
                return SdkCore.getInstance().userMgr.taskMgr.taskDb.queryAllUserTask();
            }

            @Override
            protected void onPostExecute(ValueHolder<TaskInfo> resp) {
                // A tag of 0 counts as success. Any other tag shows the network error toast and
                // keeps the previous progress and score on screen.
                if (resp.tag == 0) {
                    taskInfo = resp.value;
                    // A successful result with a null value changes nothing on screen.
                    if (taskInfo != null) {
                        List<TaskProgress> uniqueTaskProgresses = taskInfo.uniqueTask;
                        List<TaskProgress> normalTaskProgresses = taskInfo.normalTasks;
                        // One-time entries are added before normal ones, so when both hold the
                        // same code, bindProgress finds the one-time entry first.
                        List<TaskProgress> unionPrgress = new ArrayList<TaskProgress>();
                        unionPrgress.addAll(uniqueTaskProgresses);
                        unionPrgress.addAll(normalTaskProgresses);
                        progressList = unionPrgress;
                        dailyAdapter.setProgresses(progressList);
                        freshmanAdapter.setProgresses(progressList);
                        // Concatenating with an empty string turns the numeric gold value into
                        // text for setText.
                        scoreText.setText(taskInfo.gold + "");
                    }
                } else {
                    ToastUtil.showShortRes(R.string.svr_network_err);
                }
            }
        });
    }

    private void bindViews() {
        scoreText = (TextView) findViewById(R.id.user_score);
        dailyTaskList = (ExpandableListView) findViewById(R.id.daily_task_list);
        freshmanTaskList = (ExpandableListView) findViewById(R.id.freshman_task_list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // The up button finishes the activity, which also sets the gold result; other items go
            // to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    public void finish() {
        // A caller that started this activity for a result gets RESULT_OK with the gold extra only
        // after a successful load. Otherwise no result is set here.
        if (taskInfo != null) {
            Intent data = new Intent();
            data.putExtra("gold", taskInfo.gold);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    /**
     * Builds one group per rule and one child per group. It reads the rule list it was given and
     * whichever progress list was set last.
     */
    private class TaskListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<AddRule> rules;
        private List<TaskProgress> progresses;

        public TaskListAdapter(Context context, List<AddRule> rules, List<TaskProgress> progresses) {
            this.context = context;
            this.rules = rules;
            this.progresses = progresses;
        }

        @Override
        public int getGroupCount() {
            // A null rule list yields no groups.
            return rules == null ? 0 : rules.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every rule has exactly one child row, which holds its conditions and its action
            // button.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getRule(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // No child object is returned; getChildView reads the rule from the group position
            // instead.
            return null;
        }

        public AddRule getRule(int groupPosition) {
            return rules.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are list positions, so they match a rule only while the rule list keeps its
            // order.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TaskGroupHolder groupHolder;
            // The first call inflates the row and caches its views in a holder; recycled rows take
            // the holder back from the tag.
            if (convertView == null) {
                groupHolder = new TaskGroupHolder();
                convertView = View.inflate(context, R.layout.task_expandlist_parentitem, null);
                groupHolder.nameText = (TextView) convertView.findViewById(R.id.daily_task_name);
                groupHolder.icon = (ImageView) convertView.findViewById(R.id.daily_task);
                groupHolder.scoreLabel = (TextView) convertView.findViewById(R.id.task_score);
                groupHolder.progressText = (TextView) convertView.findViewById(R.id.task_complete_progress);
                groupHolder.indicator = (ImageView) convertView.findViewById(R.id.group_indictor);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (TaskGroupHolder) convertView.getTag();
            }
            // The indicator arrow follows the expanded state, so it is set on every bind to suit
            // recycled rows.
            if (isExpanded) {
                groupHolder.indicator.setImageResource(R.drawable.list_icon_indictor_top);
            } else {
                groupHolder.indicator.setImageResource(R.drawable.list_icon_indictor_down);

            }
            AddRule rule = getRule(groupPosition);
            groupHolder.nameText.setText(rule.des);
            // maxNumber is cast to int before it goes into the score format, which drops any
            // fraction.
            groupHolder.scoreLabel.setText(String.format(getString(R.string.task_score_text), (int) rule.maxNumber));
            bindProgress(groupHolder, rule);
            bindIcon(groupHolder, rule);
            return convertView;
        }

        private void bindProgress(TaskGroupHolder groupHolder, AddRule rule) {
            if (rule == null) {
                return;
            }
            int ruleCode = rule.code;
            // Example: maxNumber 30 with rule 10 gives maxCount 3. The cast truncates, so
            // maxNumber 25 would give 2.
            int maxCount = (int) (rule.maxNumber / rule.rule);
            TaskProgress progress = null;
            // The first progress entry with a matching code wins; a rule with no entry shows no
            // progress text.
            for (TaskProgress taskProgress : progresses) {
                if (ruleCode == taskProgress.code) {
                    progress = taskProgress;
                    break;
                }
            }
            if (progress == null) {
                groupHolder.progressText.setText("");
                return;
            }
            // With rule 10 and maxCount 3, progress 20 gives 2 and is shown through the progress
            // format with 2 and 3 in gray. Progress 30 or more gives 3 or above and shows the
            // complete text in red.
            int curCount = (int) (progress.progress / rule.rule);
            if (curCount >= maxCount) {
                groupHolder.progressText.setText(getString(R.string.task_complete_text));
                groupHolder.progressText.setTextColor(getResources().getColor(R.color.red_f36858));
            } else {
                groupHolder.progressText.setText(String.format(getString(R.string.task_progress_text), curCount, maxCount));
                groupHolder.progressText.setTextColor(getResources().getColor(R.color.gray_80));
            }
        }

        private void bindIcon(TaskGroupHolder groupHolder, AddRule rule) {
            if (rule == null) {
                return;
            }
            // Codes not listed leave the icon as inflated, or on a recycled row as the previous
            // rule's icon.
            switch (rule.code) {
                case 1035:
                    groupHolder.icon.setImageResource(R.drawable.icon_task_everylogin);
                    break;
                case 1036:
                    groupHolder.icon.setImageResource(R.drawable.icon_task_comment);
                    break;
                case 1028:
                    groupHolder.icon.setImageResource(R.drawable.icon_task_video);
                    break;
                case 1037:
                    groupHolder.icon.setImageResource(R.drawable.icon_task_shareimg);
                    break;
                case 1029:
                    groupHolder.icon.setImageResource(R.drawable.icon_task_share);
                    break;
                case 2025:
                    groupHolder.icon.setImageResource(R.drawable.icon_task_update_avtion);
                    break;
                case 2027:
                    groupHolder.icon.setImageResource(R.drawable.icon_task_sign);
                    break;
                case 2024:
                    groupHolder.icon.setImageResource(R.drawable.icon_task_bindphone);
                    break;
                case 2026:
                    groupHolder.icon.setImageResource(R.drawable.icon_task_update_location);
                    break;

            }
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            TaskChildHolder childHolder;
            // The first call inflates the child row and gives its action button one listener. The
            // button's tag is set to the holder so the listener can reach the current rule.
            if (convertView == null) {
                childHolder = new TaskChildHolder();
                convertView = View.inflate(context, R.layout.task_expandlist_childitem, null);
                childHolder.condition1 = (TextView) convertView.findViewById(R.id.task_condition1);
                childHolder.condition2 = (TextView) convertView.findViewById(R.id.task_condition2);
                childHolder.actionButton = (LinearLayout) convertView.findViewById(R.id.doAction);
                childHolder.actionButton.setOnClickListener(new DoActionClickListener());
                childHolder.actionText = (TextView) convertView.findViewById(R.id.actionTv);
                convertView.setTag(childHolder);
                childHolder.actionButton.setTag(childHolder);
            } else {
                childHolder = (TaskChildHolder) convertView.getTag();
            }
            AddRule rule = getRule(groupPosition);
            // Updated on every bind, so a recycled row's button acts for the rule it now shows.
            childHolder.rule = rule;
            bindCondition(childHolder, rule.detailDes);
            bindAction(childHolder, rule);
            return convertView;
        }

        private void bindAction(TaskChildHolder childHolder, AddRule rule) {
            if (rule == null) {
                return;
            }
            String actionText = null;
            // Only six codes get action text; others such as 1035, 1036 and 1029 get none.
            switch (rule.code) {
                case 1037:
                    actionText = getString(R.string.task_action_img_text);
                    break;
                case 1028:
                    actionText = getString(R.string.task_action_video_text);
                    break;
                case 2024:
                    actionText = getString(R.string.task_action_bindphone_text);
                    break;
                case 2025:
                    actionText = getString(R.string.task_action_upload_text);
                    break;
                case 2027:
                    actionText = getString(R.string.task_action_fill_text);
                    break;
                case 2026:
                    actionText = getString(R.string.task_action_update_text);
                    break;
            }
            if (!StringUtils.isEmpty(actionText)) {
                childHolder.actionText.setVisibility(View.VISIBLE);
                childHolder.actionText.setText(String.format(getString(R.string.task_doaction_text), actionText));
            } else {
                // INVISIBLE hides the text but keeps its layout space.
                childHolder.actionText.setVisibility(View.INVISIBLE);
            }
        }

        private void bindCondition(TaskChildHolder childHolder, String detailDes) {
            // A null description leaves both condition fields as they were.
            if (detailDes != null) {
                // Example: "a/b" sets condition1 to a and condition2 to b, and "a/b/c" ignores c.
                // "a/" splits into one piece because trailing empty strings are dropped, so
                // condition2 keeps its old text.
                if (detailDes.contains("/")) {
                    String[] condition = detailDes.split("/");
                    if (condition[0] != null) {
                        childHolder.condition1.setText(condition[0]);
                    }
                    if (condition.length > 1 && condition[1] != null) {
                        childHolder.condition2.setText(condition[1]);
                    }
                } else {
                    childHolder.condition1.setText(detailDes);
                }
            }
        }

        /**
         * Replaces the list reference instead of copying it, then redraws; fetchTasks calls this
         * after each successful load.
         */
        public void setProgresses(List<TaskProgress> progresses) {
            this.progresses = progresses;
            this.notifyDataSetChanged();
        }
    }

    class DoActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only the doAction button is handled; any other view id is ignored.
            switch (v.getId()) {
                case R.id.doAction:
                    onTaskAction(v);
                    break;
            }
        }

    }

    private void onTaskAction(View v) {
        // The tag is the row's holder set in getChildView, whose rule was refreshed on the latest
        // bind.
        TaskChildHolder holder = (TaskChildHolder) v.getTag();
        // Codes with no case here, such as 1035, 1036 and 1029, do nothing when tapped.
        switch (holder.rule.code) {
            case 1037:
                // For codes 1037 and 1028, the selection screen is started from the callback given
                // to ShareUtils, with the edit-page extra set and CLEAR_TOP.
                ShareUtils.shareFromActivity(UserTaskActivity.this, new LoginGate.LoginCallback() {
                    @Override
                    public void onResult(boolean isOk) {
                        Intent intent = new Intent(UserTaskActivity.this, SharingImageSelectActivity.class);
                        intent.putExtra("select_inter_editpage", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                break;
            case 1028:
                ShareUtils.shareFromActivity(UserTaskActivity.this, new LoginGate.LoginCallback() {
                    @Override
                    public void onResult(boolean isOk) {
                        Intent intent = new Intent(UserTaskActivity.this, SharingVedioSelectActivity.class);
                        intent.putExtra("select_inter_editpage", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                break;
            case 2027:
            case 2025:
            case 2026:
                // Codes 2027, 2025 and 2026 all open the same user info screen.
                Intent intent = new Intent(getAppContext(), UserInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case 2024:
                // Reuses the intent variable declared in the case above, because Java scopes it to
                // the whole switch block. The phone screen receives an empty number, an empty area
                // code and type 3.
                intent = new Intent(this, VerfyPhoneActivity.class);
                intent.putExtra("extra_number", "");
                intent.putExtra("extra_area_code", "");
                intent.putExtra("extra_bind_phone_type", 3);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

        }
    }

    /**
     * Per-child view cache stored as the row's tag; rule is the bound rule that onTaskAction
     * reads.
     */
    static class TaskChildHolder {
        AddRule rule;
        LinearLayout actionButton;
        TextView actionText;
        TextView condition1;
        TextView condition2;
    }

    /**
     * Per-group view cache stored as the row's tag so recycled rows skip the view lookups.
     */
    static class TaskGroupHolder {
        TextView nameText;
        ImageView icon;
        TextView scoreLabel;
        TextView progressText;
        ImageView indicator;
    }

}
