/*
 * Shows the app's language choices and switches the app to the one the user taps. onCreateView
 * pairs the code and name string arrays into a map and passes it to LanguageMgr.getLanguageItems.
 * The returned list feeds both the inner adapter and the click handler. initSelectedIndex finds
 * the row whose locale equals the one returned by dataMgr.init(), and getView draws a full
 * checkbox on that row and an empty one on every other row. A tap stores the chosen locale, reruns
 * AppInitializer and brings MainActivity to the front with CLEAR_TOP.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.service.locale.LanguageMgr.LanguageItem;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.helper.AppInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SettingAppLanguageFragment extends AbsFragment {
    /**
     * Filled once in onCreateView; the adapter, the click handler and initSelectedIndex all index
     * this same list, so positions mean the same row everywhere.
     */
    private ArrayList<LanguageItem>         languages;
    private Locale currentLocale;
    private ListView languageList;
    /**
     * Defaults to 0, so the first row is checked when the current locale is null or matches no
     * item.
     */
    private int selectedIndex          = 0;
    private LayoutInflater inflater;
    private LanguageAdapter languageAdapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        View v = this.inflater.inflate(
                R.layout.setting_fragment_app_language_layout, null);
        String[] localeCodes = getActivity().getResources().getStringArray(R.array.special_locale_codes);
        String[] localeNames = getActivity().getResources().getStringArray(R.array.special_locale_names);
        HashMap<String, String> speciallNames = new HashMap<String, String>();
        // Codes and names are paired by index and the loop stops at the shorter array: with 3
        // codes and 2 names only the first two codes get names. A repeated code keeps the name
        // paired with its last occurrence.
        for(int i=0;i<localeCodes.length;i++){
            if (i==localeNames.length) {break;}
            speciallNames.put(localeCodes[i], localeNames[i]);
        }
        languages = LanguageMgr.getLanguageItems(speciallNames);
        languageList = (ListView) v.findViewById(R.id.language_list);
        languageAdapter = new LanguageAdapter();
        languageList.setAdapter(languageAdapter);
        // Both the listener and the selected index are set after setAdapter; rows are built later,
        // when the list lays out, so the checkmark reflects the index found here.
        setupItemClick();
        initSelectedIndex();
        return v;
    }

    private void setupItemClick() {
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // position comes straight from the list, which shows languages in order through
                // the adapter, so it indexes the same item that was drawn.
                applyLocale(languages.get(position).getLocale());
            }
        });
    }

    private void initSelectedIndex() {
        // With a null locale the method returns early and selectedIndex keeps its default of 0.
        currentLocale = SdkCore.getInstance().dataMgr.init();
        if(currentLocale == null){
            return;
        }
        for (int i = 0; i < languages.size(); i++) {
            // Locale.equals compares language, country and variant, so a locale such as en_US does
            // not match an item holding plain en; the first equal item wins.
            if (languages.get(i).getLocale().equals(currentLocale)) {
                selectedIndex = i;
                break;
            }
        }
    }

    /**
     * Caches a row's views in its tag so a recycled row skips the findViewById calls; checked
     * mirrors the checkbox image that getView last set.
     */
    static class ViewHolder {
        ImageView   icon;
        TextView    label;
        boolean     checked = false;
    }

    private class LanguageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means the list has no row to recycle, so a new one is inflated
            // and tagged; otherwise the holder stored in the tag is reused.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.language_choice_line, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.dev_choice_cb);
                holder.label = (TextView) convertView.findViewById(R.id.dev_line_text);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText(languages.get(position).getName());
            // Both branches set the icon and the flag, so a recycled row never keeps the checkmark
            // of the row it was showing before.
            if (position == selectedIndex) {
                holder.icon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.comm_img_checkbox_full));
                holder.checked = true;
            }else{
                holder.icon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.comm_img_checkbox_empty_gray));
                holder.checked = false;
            }
            return convertView;
        }
    }

    private void applyLocale(Locale locale){
        // The locale is stored before AppInitializer runs, so that initialisation sees the new
        // choice. MainActivity is then started with CLEAR_TOP, which finishes any activities
        // stacked above an existing MainActivity in the task.
        SdkCore.getInstance().dataMgr.setLocale(locale);
        AppInitializer.init(getActivity());
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.setting_title_app_language);
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }
}
