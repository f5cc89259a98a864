/*
 * Lets the user edit a Chinese and English subtitle pair and hands the pair back to the caller
 * through the intent that started the activity. The user can also pick a pair from a paged server
 * list, or machine-translate the Chinese text into English. The intent's "cn" and "en" extras
 * pre-fill the two fields. The save menu item writes the fields back with a "hasSubtitle" flag and
 * finishes with RESULT_OK. The server list and translation work only when
 * LocaleFeatures.isBeautifyTranslateAvailable(null) holds; otherwise their layouts are hidden and no page is
 * fetched.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.paiyouq.dao.SubtitlesDao;
import com.bririrex.app.sdk.bz.paiyouq.model.ImgSubtitles;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.List;

public class SubtitlesActivity extends InternetNeedActivity implements View.OnClickListener {

    private EmojiconEditText zhEditText;
    private EmojiconEditText enEditText;
    private Button           translateButton;
    private Button nextButton;
    private View            waitProgress;
    /**
     * The launching intent is reused as the result, so any extras it carried that are not
     * overwritten here go back to the caller as well.
     */
    private Intent resultIntent;
    /**
     * Lets only the first onNetworkChanged call decide whether page one is fetched automatically.
     */
    private boolean firstLoad = true;
    private ListView subtitlesList;
    private SubtitleAdapter subtitleAdapter;
    private SubtitlesDao subtitleService;
    /**
     * Backs the adapter and holds only the most recently fetched page; each load replaces its
     * contents instead of appending.
     */
    private List<ImgSubtitles> subtitles = new ArrayList<ImgSubtitles>();
    /**
     * Each request asks the server for six pairs.
     */
    private int pageSize = 6;
    /**
     * The 1-based page the next fetch will request; it moves forward only after a non-empty page
     * arrives.
     */
    private int currentPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置视图
        setContentView(R.layout.image_activity_subtitles_layout);
        getSupportActionBar().setTitle(R.string.comm_btn_subtitles);

        resultIntent = getIntent();

        // 获取界面控件对象或添加事件监听
        zhEditText = (EmojiconEditText) findViewById(R.id.etxt_subtitles_zh);
        enEditText = (EmojiconEditText) findViewById(R.id.etxt_subtitles_en);
        String cn = resultIntent.getStringExtra("cn");
        String en = resultIntent.getStringExtra("en");
        if (!StringUtils.isEmpty(cn)) {
            zhEditText.setString(cn);
        }
        if (!StringUtils.isEmpty(en)) {
            enEditText.setString(en);
        }
        translateButton = (Button) findViewById(R.id.btn_translate);
        nextButton = (Button) findViewById(R.id.btn_next_subtitles);
        waitProgress = findViewById(R.id.wait_progress);
        // The spinner stays visible from creation until the first network callback hides it.
        waitProgress.setVisibility(View.VISIBLE);
        subtitlesList = (ListView) findViewById(R.id.list_subtitles);
        subtitlesList.setVerticalScrollBarEnabled(false);
        subtitleAdapter = new SubtitleAdapter();
        subtitlesList.setAdapter(subtitleAdapter);
        subtitlesList.setEmptyView(findViewById(R.id.empty));
        // Clicks can only arrive after onCreate returns, so subtitleService is already assigned
        // when a click handler first uses it.
        onDeviceConfirmed();

        // 获取app对象和其他服务对象
        subtitleService = new SubtitlesDao();

        // 初始化和设置对象的初始状态
        if (!LocaleFeatures.isBeautifyTranslateAvailable(null)) {
            //隐藏相关按钮
            findViewById(R.id.subtitle_trans_layout).setVisibility(View.GONE);
            // With these layouts hidden only manual editing is left, and checkAppInitialized skips
            // fetching under the same check.
            findViewById(R.id.svr_subtitles_layout).setVisibility(View.GONE);
        }


    }

    /**
     * 注册按钮和列表的点击事件
     */
    private void onDeviceConfirmed() {

        nextButton.setOnClickListener(this);
        translateButton.setOnClickListener(this);

        subtitlesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The adapter maps row position straight to the index in subtitles, so arg2
                // selects the clicked pair.
                ImgSubtitles i = subtitles.get(arg2);
                zhEditText.setString(i.cn);
                enEditText.setString(i.en);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save_btn:
                saveRunningTime();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 保存字幕并返回
     */
    private void saveRunningTime() {
        String cn = zhEditText.getString();
        String en = enEditText.getString();
        // When both fields are empty, the flag is false and both extras are reset to empty
        // strings, so the caller does not get back stale pre-filled values. When only one field is
        // filled, the flag is true and the empty field is passed as is.
        if (StringUtils.isEmpty(cn) && StringUtils.isEmpty(en)) {
            resultIntent.putExtra("hasSubtitle", false);
            resultIntent.putExtra("cn", "");
            resultIntent.putExtra("en", "");

        }else {
            resultIntent.putExtra("hasSubtitle", true);
            resultIntent.putExtra("cn", cn);
            resultIntent.putExtra("en", en);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    /**
     * 加载字幕
     */
    private void checkAppInitialized() {
        // Example: page 1 returns six pairs, so currentPage becomes 2 and the list shows them. The
        // next press fetches page 2, and so on. If page 3 comes back empty, currentPage is reset
        // to 1 and page 1 is fetched again, so the list wraps around.
        if (LocaleFeatures.isBeautifyTranslateAvailable(null)) {
            TaskExecutor.execute(new AsyncTask<Object, Void, List<ImgSubtitles>>() {
                @Override
                protected void onPreExecute() {
                    waitProgress.setVisibility(View.VISIBLE);
                }

                @Override
                protected List<ImgSubtitles> doInBackground(Object... params) {
                    // Runs off the UI thread, but currentPage is only changed in onPostExecute on
                    // the UI thread.
                    return subtitleService.getSubtitles(currentPage, pageSize);
                }

                @Override
                protected void onPostExecute(List<ImgSubtitles> result) {
                    // A null result is treated as a network failure. currentPage is left
                    // unchanged, so the next press retries the same page.
                    if (result != null) {
                        if (result.size() > 0) {
                            currentPage++;
                            subtitleAdapter.notifyDataSetInvalidated();
                            subtitles.clear();
                            subtitles.addAll(result);
                            subtitleAdapter.notifyDataSetChanged();
                        }
                        else if (currentPage != 1) {
                            currentPage = 1;
                            checkAppInitialized();
                        }
                    }
                    else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }

                    waitProgress.setVisibility(View.GONE);
                }
            });
        }

    }


    /**翻译*/
    private void startVerifyPhoneActivity() {
        // The text is read on the UI thread before the task starts. An empty Chinese field does
        // nothing and shows no spinner.
        final String text = zhEditText.getString();
        if (!StringUtils.isEmpty(text)) {
            TaskExecutor.execute(new AsyncTask<Object, Void, String>() {
                @Override
                protected void onPreExecute() {
                    waitProgress.setVisibility(View.VISIBLE);
                }

                @Override
                protected String doInBackground(Object... params) {
                    return StringUtils.translate(text, "zh", "en");
                }

                @Override
                protected void onPostExecute(String result) {
                    // A null or empty translation leaves the English field as it was.
                    if (!StringUtils.isEmpty(result)) {
                        enEditText.setString(result);
                    }

                    waitProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_translate:
                startVerifyPhoneActivity();
                break;

            case R.id.btn_next_subtitles:
                checkAppInitialized();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNetworkChanged(boolean isConnect) {
        waitProgress.setVisibility(View.GONE);
        // Later callbacks only hide the spinner. If the first one reports no connection, nothing
        // is fetched until the next button is pressed.
        if (firstLoad) {
            firstLoad = false;
            if (isConnect) {
                checkAppInitialized();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }




    /**
     * Caches a row's two text views, so recycled rows skip the findViewById lookups.
     */
    public static class SubtitleViewHolder {
        /** 中文字幕 */
        public TextView cnText;

        /** 英文字幕*/
        public TextView enText;

    }

    private class SubtitleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return subtitles.size();
        }

        @Override
        public Object getItem(int position) {
            return subtitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, since the list has no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SubtitleViewHolder holder;
            // A new row is inflated and tagged with its holder; a recycled row reuses the holder
            // from its tag.
            if (convertView == null) {
                holder = new SubtitleViewHolder();
                convertView = View.inflate(getBaseContext(), R.layout.item_subtitles_layout, null);
                holder.cnText = (TextView) convertView.findViewById(R.id.txt_cn_item);
                holder.enText = (TextView) convertView.findViewById(R.id.txt_en_item);
                convertView.setTag(holder);
            }
            else {
                holder = (SubtitleViewHolder) convertView.getTag();
            }
            ImgSubtitles subtitle = subtitles.get(position);
            holder.cnText.setText(subtitle.cn);
            holder.enText.setText(subtitle.en);

            return convertView;
        }
    }
}
