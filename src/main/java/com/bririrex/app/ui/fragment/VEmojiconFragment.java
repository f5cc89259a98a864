package com.bririrex.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.emojicon.EmojiconsFragment;

/**
 * Comment editor with an emoji panel: the edit field (contentSurface), a length status line
 * (statusView), an emoji toggle and a submit button. Showing the panel hides the soft keyboard
 * and the other way round; every switch is reported to the OnEmojiconFragmentListener.
 */
public class VEmojiconFragment extends Fragment implements View.OnClickListener {
    public interface OnEmojiconFragmentListener {
        void onEmojiconPanelChanged();
    }

    public TextView statusView;
    public EmojiconEditText contentSurface;
    private View panel;
    private OnEmojiconFragmentListener listener;
    private View.OnClickListener submitListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.emojicon_input_fragment, container, false);
        statusView = (TextView) root.findViewById(R.id.emojicon_status);
        contentSurface = (EmojiconEditText) root.findViewById(R.id.emojicon_edit);
        panel = root.findViewById(R.id.emojicon_panel);
        root.findViewById(R.id.emojicon_toggle).setOnClickListener(this);
        root.findViewById(R.id.emojicon_submit).setOnClickListener(this);
        if (getChildFragmentManager().findFragmentById(R.id.emojicon_panel) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.emojicon_panel, new EmojiconsFragment()).commit();
        }
        return root;
    }

    public void setOnEmojiconFragmentListener(OnEmojiconFragmentListener listener) {
        this.listener = listener;
    }

    public void setOnSubmitClickListener(View.OnClickListener listener) {
        submitListener = listener;
    }

    public boolean isEmojiconPanelShowing() {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    public void showEmojiconPanel() {
        inputMethod().hideSoftInputFromWindow(contentSurface.getWindowToken(), 0);
        setPanelShown(true);
    }

    public void showKeyboard() {
        setPanelShown(false);
        contentSurface.requestFocus();
        inputMethod().showSoftInput(contentSurface, 0);
    }

    private void setPanelShown(boolean shown) {
        panel.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (listener != null) listener.onEmojiconPanelChanged();
    }

    private InputMethodManager inputMethod() {
        return (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.emojicon_submit) {
            if (submitListener != null) submitListener.onClick(v);
        } else if (isEmojiconPanelShowing()) {
            showKeyboard();
        } else {
            showEmojiconPanel();
        }
    }
}
