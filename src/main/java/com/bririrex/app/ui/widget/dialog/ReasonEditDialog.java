/*
 * Builds a dialog where the user either picks one reason from a fixed list or types a free-text
 * reason of up to 80 characters, and getReason returns the choice. The list and the text field
 * exclude each other: selectedIndex holds the chosen row or NO_SELECTION, touching the field drops
 * the row, and picking a row clears the field. The confirm button is enabled only while a row is
 * selected or the field has text, and the caller attaches its own confirm action with
 * setConfirmListener. show, showWithGravity and dismiss run directly on the main thread; from any
 * other thread they are forwarded through messageHandler.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

import java.text.MessageFormat;
import java.util.List;

public class ReasonEditDialog extends BaseDialog{
    /**
     * Sentinel for selectedIndex meaning no list row is chosen, so getReason falls back to the
     * typed text and confirm depends on the field's length.
     */
    private static int NO_SELECTION = -1;
    
    private int dialogWidth;
    private int dialogHeight;
    private TextView titleView,cancelButton,confirmButton,wordCountView;
    private EmojiconEditText inputText;
    private String wordCountHint;
    private List<String> reasons;
    private ListView reasonList;
    private ReasonAdapter reasonAdapter;
    private int selectedIndex = NO_SELECTION;
    private DisplayMetrics displayMetrics;
    /**
     * Cleared by the cancel button's click handler.
     */
    private boolean confirmed;
    /**
     * Created with the no-argument Handler constructor, so it runs messages on the looper of the
     * thread that built the dialog. Messages 2, 3 and 4 carry dismiss, show and showWithGravity
     * (gravity in arg1) over from other threads; 0 sets the field text from a String obj and 1
     * sets the cancel button's clickability from a Boolean obj. Exceptions thrown while handling a
     * message are caught and dropped.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        inputText.setString((String) msg.obj);
                        break;
                    case 1:
                        boolean clickable = (Boolean) msg.obj;
                        cancelButton.setClickable(clickable);
                        break;
                    case 2:
                        // super is called so the message does not loop back into the overridden
                        // dismiss, which would post again when not on the main thread.
                        ReasonEditDialog.super.dismiss();
                        break;
                    case 3:
                        BaseDialog.prepareShow("waiting_cancel_dlg");
                        ReasonEditDialog.super.show();
                        inputText.setSelection(inputText.length());
                        break;
                    case 4:
                        BaseDialog.prepareShow("waiting_cancel_dlg");
                        ReasonEditDialog.super.showWithGravity(msg.arg1);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {}
        };
    };
    
    /**
     * width becomes the content width and the height wraps the content; list may be null, in which
     * case the adapter reports no rows.
     */
    public ReasonEditDialog(Context context,String title,int width,int height,List<String> list) {
        super(context, "waiting_cancel_dlg");
        dialogWidth = width;
        dialogHeight = height;
        reasons = list;
        displayMetrics = context.getResources().getDisplayMetrics();
        setContentView(View.inflate(context, R.layout.reason_edit_dialog, null),new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView = findViewById(R.id.title);
        if(!StringUtils.isEmpty(title))
            titleView.setText(title);
        cancelButton = findViewById(R.id.cancel_btn);
        confirmButton = findViewById(R.id.confirm_btn);
        inputText = findViewById(R.id.info_text);
        inputText.setMovementMethod(ScrollingMovementMethod.getInstance());
        wordCountView = findViewById(R.id.info_word_num_text);
        wordCountHint = getContext().getString(R.string.comm_word_num_hint);
        // The counter starts at the full allowance, matching the 80-character LengthFilter set in
        // setupListeners.
        wordCountView.setText(MessageFormat.format(wordCountHint, "80/80"));
        reasonList = findViewById(R.id.reason_list);
        reasonAdapter = new ReasonAdapter();
        reasonList.setAdapter(reasonAdapter);
        // Must follow setAdapter, because adjustListHeight returns early when the list has no
        // adapter.
        adjustListHeight(reasonList);
        setupListeners();
    }
    
    private void setupListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                confirmed = false;
                dismiss();
            }
        });
        // Caps input at 80 characters, so 80 - length in the counter never goes below zero.
        inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        
        // Confirm starts disabled because nothing is selected or typed yet.
        confirmButton.setEnabled(false);
        inputText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence arg0, int start, int before, int count) {            }
            
            @Override
            public void beforeTextChanged(CharSequence arg0, int start, int count, int after) {            }
            
            @Override
            public void afterTextChanged(Editable text) {
                // Shows the remaining allowance, e.g. 25 typed characters give 80 - 25 = 55 and
                // the hint is formatted with "55/80".
                wordCountView.setText(MessageFormat.format(wordCountHint, 80 - text.length() + "/80"));
                // With no row selected, confirm follows whether any text is present; with a row
                // selected it stays enabled, which matters when a row click clears the field.
                if(selectedIndex == NO_SELECTION){
                    if(text.length() > 0){
                        confirmButton.setTextColor(context.getResources().getColor(R.color.comm_theme_color));
                        confirmButton.setEnabled(true);
                    } else {
                        confirmButton.setTextColor(context.getResources().getColor(R.color.gray_80));
                        confirmButton.setEnabled(false);
                    }
                } else {
                    confirmButton.setTextColor(context.getResources().getColor(R.color.comm_theme_color));
                    confirmButton.setEnabled(true);
                }
            }
        });
        inputText.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press switches to free text: the row selection is dropped, confirm
                // follows whether the field has text, and the rows are redrawn.
                // Returning false lets the field still take focus and place the cursor.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    selectedIndex = NO_SELECTION;
                    boolean hasText = inputText.length() > 0;
                    confirmButton.setTextColor(context.getResources().getColor(hasText ? R.color.comm_theme_color : R.color.gray_80));
                    confirmButton.setEnabled(hasText);
                    reasonAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        
        reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedIndex is set before the field is cleared so that the afterTextChanged
                // fired by setText("") sees a selection and keeps confirm enabled instead of
                // disabling it.
                selectedIndex = position;
                confirmButton.setTextColor(context.getResources().getColor(R.color.comm_theme_color));
                confirmButton.setEnabled(true);
                inputText.clearFocus();
                inputText.setText("");
                reasonAdapter.notifyDataSetChanged();
            }
        });
    }
    
    /**
     * Sizes the list to show every row without scrolling: rows times the item-height dimension
     * plus one divider between each pair, e.g. 4 rows of 48 px with 2 px dividers give 4 * 48 + 3
     * * 2 = 198 px.
     */
    public void adjustListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        
        int totalHeight = context.getResources().getDimensionPixelSize(R.dimen.reason_list_item_height) * adapter.getCount();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int dividerHeight = listView.getDividerHeight();
        params.height = Math.max(0, totalHeight + (adapter.getCount() - 1) * dividerHeight);
        
        Logger.verbose("VDialog", "totalHeight = " + params.height);
        listView.setLayoutParams(params);
    }
    
    /**
     * Returns the list entry at selectedIndex when a row is chosen, otherwise the typed text.
     */
    public String getReason(){
        if(selectedIndex == NO_SELECTION){
            return inputText.getString();            
        } else{
            return reasons.get(selectedIndex);
        }
    }
    
    /**
     * Renders reasons as rows whose checkbox icon is filled only for the row at selectedIndex; it
     * reads the dialog's reasons field directly, so each notifyDataSetChanged redraws from the
     * current list and selection.
     */
    class ReasonAdapter extends BaseAdapter{

        @Override
        public Object getItem(int position) {
            return getReasonAt(position);
        }

        @Override
        public int getCount() {
            return reasons == null?0:reasons.size();
        }
        
        public String getReasonAt(int position){
            return reasons == null?"":reasons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReasonViewHolder viewHolder;
            // Rows are inflated once and then recycled, with the holder cached in the view tag so
            // findViewById runs only on inflation.
            if (convertView == null) {
                viewHolder = new ReasonViewHolder();
                convertView = View.inflate(context, R.layout.reason_list_item, null);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.reason_select_iv);
                viewHolder.reasonText = (EmojiconTextView) convertView.findViewById(R.id.reason_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder =  (ReasonViewHolder) convertView.getTag();
            }
            // The position is rewritten on every bind because a recycled view may have shown a
            // different row before.
            viewHolder.position = position;
            bindViewHolder(viewHolder);
            return convertView;
        }
        private void bindViewHolder(ReasonViewHolder viewHolder) {
            if(viewHolder.position == selectedIndex){
                viewHolder.selectIcon.setImageResource(R.drawable.comm_img_checkbox_full);
            } else{
                viewHolder.selectIcon.setImageResource(R.drawable.comm_img_checkbox_empty_gray);
            }
            viewHolder.reasonText.setString(getReasonAt(viewHolder.position));
        }
    };
    
    public static class ReasonViewHolder {
        public int position;
        public ImageView selectIcon;
        public EmojiconTextView reasonText;
    }
    
    /**
     * Replaces the confirm button's click listener; since confirm is disabled until a row is
     * selected or text is entered, the listener only fires once one of these holds.
     */
    public void setConfirmListener(View.OnClickListener listener){
        confirmButton.setOnClickListener(listener);
    }
    
    /**
     * Confirm hook, empty here so subclasses can override it; the cancel button does not call it.
     */
    public void onConfirm(){}

    @Override
    public void dismiss() {
        // Window operations are done on the main thread; other callers hand the dismissal to
        // messageHandler as message 2.
        if(Looper.myLooper() == Looper.getMainLooper()){
            super.dismiss();
        } else{
            Message msg = messageHandler.obtainMessage(2);
            messageHandler.sendMessage(msg);
        }
    }
    
    @Override
    public void show() {
        if(Looper.myLooper() == Looper.getMainLooper()){
            BaseDialog.prepareShow("waiting_cancel_dlg");
            super.show();
        } else{
            Message msg = messageHandler.obtainMessage(3);
            messageHandler.sendMessage(msg);
            return;
        }
        
        // After showing, the cursor is moved to the end of any existing text; a failure from
        // setSelection is logged and ignored.
        int len = 0;
        if (inputText.getString() != null && inputText.getString().length() > 0) {
            len = inputText.getString().length();
        }
        
        try {
            inputText.setSelection(len);
        } catch (Exception e) {
            Logger.debug("VDialog", e);
        }
    }
    
    @Override
    public void showWithGravity(int gravity) {
        // From another thread the gravity travels in arg1 of message 4.
        if(Looper.myLooper() == Looper.getMainLooper()){
            BaseDialog.prepareShow("waiting_cancel_dlg");
            super.showWithGravity(gravity);
        } else{
            Message msg = messageHandler.obtainMessage(4);
            msg.arg1=gravity;
            messageHandler.sendMessage(msg);
        }
    }
}
