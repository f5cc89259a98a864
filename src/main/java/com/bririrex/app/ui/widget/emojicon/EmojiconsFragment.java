package com.bririrex.app.ui.widget.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bririrex.app.ui.widget.emojicon.emoji.Emojicon;

/**
 * Emoji panel: an EmojiconGridFragment above a backspace button that reports to the host
 * activity. The static helpers put a chosen emoji into, or delete back from, an EditText.
 */
public class EmojiconsFragment extends Fragment {
    public interface OnEmojiconBackspaceListener {
        void onEmojiconBackspaceClicked(View v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setId(View.generateViewId());
        ImageButton backspace = new ImageButton(getActivity());
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OnEmojiconBackspaceListener) {
                    ((OnEmojiconBackspaceListener) getActivity()).onEmojiconBackspaceClicked(v);
                }
            }
        });
        root.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getChildFragmentManager().beginTransaction().add(root.getId(), new EmojiconGridFragment()).commit();
        return root;
    }

    /** Replaces the selection with the emoji, or inserts it at the cursor. */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) return;
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
    }

    /** Deletes one character (a whole emoji) before the cursor, as the keyboard's delete key does. */
    public static void backspace(EditText editText) {
        editText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL));
    }
}
