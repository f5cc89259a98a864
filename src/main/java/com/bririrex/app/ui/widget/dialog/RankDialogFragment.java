/*
 * A DialogFragment that shows the user's rank in score, mileage and time, taken from an
 * AllTrackRank passed as the parcelable argument "All_Rank". onCreateView reads the argument,
 * clears the window title and background, inflates the layout, finds the views and fills each one
 * with a styled rank. onStart then stretches the window to full width with wrapped height, and the
 * close button dismisses the fragment.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.trackRank.model.AllTrackRank;

public class RankDialogFragment extends DialogFragment{


    private AllTrackRank trackRank;
    private TextView scoreText;
    private TextView mileageText;
    private TextView timeText;
    private Button closeButton;




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments must carry this key before the fragment is shown; if getArguments() returns
        // null, this line throws.
        trackRank = getArguments().getParcelable("All_Rank");


        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        final View inflate = inflater.inflate(R.layout.dialog_track_rank, container);
        initViews(inflate);
        bindRankTexts();
        return inflate;
    }

    /**
     * Each category uses only the first entry's rank. A null or empty list is passed as 0, which
     * setRankText shows as the no-rank text.
     */
    private void bindRankTexts() {
        if (trackRank.scoreRank != null && trackRank.scoreRank.size() > 0) {
            setRankText(scoreText, trackRank.scoreRank.get(0).rank, R.string.track_rank_dialog_rank_unit);
        } else {
            setRankText(scoreText, 0, R.string.track_rank_dialog_rank_unit);
        }

        if (trackRank.mileageRank != null && trackRank.mileageRank.size() > 0) {
            setRankText(mileageText, trackRank.mileageRank.get(0).rank, R.string.track_rank_dialog_rank_unit);
        } else {
            setRankText(mileageText, 0, R.string.track_rank_dialog_rank_unit);
        }

        if (trackRank.timeRank != null && trackRank.timeRank.size() > 0) {
            setRankText(timeText, trackRank.timeRank.get(0).rank, R.string.track_rank_dialog_rank_unit);
        } else {
            setRankText(timeText, 0, R.string.track_rank_dialog_rank_unit);
        }
    }

    /**
     * Rank 0 means unranked. Otherwise the number is styled at 18dp in the theme color and the
     * unit at 12dp in black_2f. For rank 3, the text reads "3" followed by the unit string.
     */
    private void setRankText(TextView tv, int rank, int unitId) {
        if (rank == 0) {
            tv.setText(R.string.track_rank_dialog_no_rank);
        } else {
            final SpannableStringBuilder span = new SpannableStringBuilder();
            appendSpan(span, String.valueOf(rank), new Object[]{
                    new ForegroundColorSpan(getContext().getResources().getColor(R.color.comm_theme_color)),
                    new AbsoluteSizeSpan(18, true)
            }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            appendSpan(span, getString(unitId), new Object[]{
                    new ForegroundColorSpan(getContext().getResources().getColor(R.color.black_2f)),
                    new AbsoluteSizeSpan(12, true)
            }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv.setText(span);

        }
    }

    /**
     * Spans cover only the newly appended text. With "3" already present and a two-character unit,
     * start is 1, so the spans cover 1 to 3.
     */
    private void appendSpan(SpannableStringBuilder span, CharSequence s, Object[] spans, int flag) {
        int length = span.length();
        span.append(s);
        for (Object sp : spans) {
            span.setSpan(sp, length, span.length(), flag);
        }
    }

    private void initViews(View inflate) {
        scoreText = (TextView) inflate.findViewById(R.id.tv_score);
        mileageText = (TextView) inflate.findViewById(R.id.tv_mileage);
        timeText = (TextView) inflate.findViewById(R.id.tv_time);
        closeButton = (Button) inflate.findViewById(R.id.bt_i_know);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);


    }

    /**
     * The dialog exists by onStart, so its window can be resized here: width matches the screen
     * and height wraps the content.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);

        }
    }
}
