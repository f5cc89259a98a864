package com.bririrex.app.ui.widget.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.bririrex.app.ui.widget.emojicon.emoji.Emojicon;

/** Grid of the emoticons block (U+1F600..U+1F64F); a tap reports the emoji to the host activity. */
public class EmojiconGridFragment extends Fragment {
    public interface OnEmojiconGridClickListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    static final int FIRST = 0x1F600, LAST = 0x1F64F;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Emojicon[] emojis = new Emojicon[LAST - FIRST + 1];
        for (int i = 0; i < emojis.length; i++) emojis[i] = new Emojicon(FIRST + i);
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(7);
        grid.setAdapter(new ArrayAdapter<Emojicon>(getActivity(), 0, emojis) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(24);
                tv.setText(emojis[position].getEmoji());
                return tv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof OnEmojiconGridClickListener) {
                    ((OnEmojiconGridClickListener) getActivity()).onEmojiconClicked(emojis[position]);
                }
            }
        });
        return grid;
    }
}
