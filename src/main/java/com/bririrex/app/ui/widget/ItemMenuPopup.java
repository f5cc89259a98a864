/*
 * Builds a horizontal strip of icon-over-label buttons and shows it next to an anchor view through
 * the inherited showAtAnchor placement. show stores the label ids, icon ids and listener in fields
 * first, because createMenuView reads them while it builds one vertical cell per icon, with thin
 * dividers between cells. Each cell carries its index as a tag, and the shared click handler turns
 * a tap into an onItemClick call with that index as the position.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.ui.helper.DisplayUtils;

public class ItemMenuPopup extends PopupHelper{
    
    /**
     * Indexed in step with iconResIds, so it must hold at least as many entries as iconResIds,
     * because each cell reads the label at its own index.
     */
    private int[] labelResIds;
    private int[] iconResIds;
    private AdapterView.OnItemClickListener itemClickListener;
    
    /**
     * Shared by every cell. The adapter-view argument is always null, the position is the Integer
     * tag set in createMenuView, and the id is the cell's view id, which is never assigned here.
     */
    private View.OnClickListener itemClickHandler = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(null, v, (Integer)v.getTag(), v.getId());
        }
    };
    
    public void show(Context mContext, View parent, int[] labelResIds, int[] iconResIds, AdapterView.OnItemClickListener itemClickListener, int position) {
        this.labelResIds = labelResIds;
        this.iconResIds = iconResIds;
        this.itemClickListener = itemClickListener;
        View contentView = createMenuView(mContext);
        showAtAnchor(mContext, parent, contentView, position);
    }
    
    private View createMenuView(Context mContext){
        int size = mContext.getResources().getDimensionPixelSize(R.dimen.font_size_12);
        
        LinearLayout contentView = new LinearLayout(mContext);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView.setOrientation(LinearLayout.HORIZONTAL);
        contentView.setBackgroundResource(R.drawable.pop_menu);
        
        // One params object is reused for every cell, and weight 1 lets the cells share any spare
        // row width evenly.
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        vp.gravity = Gravity.CENTER;
        vp.weight = 1;
        
        LinearLayout.LayoutParams lvp = new LinearLayout.LayoutParams(mContext.getResources()
                .getDimensionPixelOffset(R.dimen.pop_menu_img), mContext.getResources()
                .getDimensionPixelOffset(R.dimen.pop_menu_img));
        lvp.gravity = Gravity.CENTER;

        // The divider is 1 px wide and 20 dp tall, with 5 px (not dp) margins on every side.
        LinearLayout.LayoutParams dividerParms = new LinearLayout.LayoutParams(1, DisplayUtils.dpToPx(mContext, 20.0f));
        dividerParms.gravity = Gravity.CENTER_VERTICAL;
        dividerParms.setMargins(5, 5, 5, 5);

        LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpa.gravity = Gravity.CENTER;

        // At density 2.0 this is 20 px, so each cell gets 20 px of side padding and 5 px at the
        // top and bottom.
        int p = DisplayUtils.dpToPx(mContext, 10.0f);
        for (int i = 0; i < iconResIds.length; i++) {
            LinearLayout imLayout = new LinearLayout(mContext);
            imLayout.setBackgroundResource(R.drawable.setting_sel_item_bg_null);
            imLayout.setOrientation(LinearLayout.VERTICAL);
            imLayout.setPadding(p, p/4, p, p/4);
            imLayout.setLayoutParams(vp);
            
            ImageView iv = new ImageView(mContext);
            iv.setImageResource(iconResIds[i]);
            imLayout.addView(iv, lvp);

            TextView tv = new TextView(mContext);
            tv.setText(labelResIds[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            tv.setTextColor(mContext.getResources().getColor(R.color.comm_text_color_black));
            imLayout.addView(tv, lpa);
            
            contentView.addView(imLayout);
            
            // Dividers go only between cells, so three icons give two dividers and a single icon
            // gives none.
            if(i != iconResIds.length - 1) {
                ImageView lineIv = new ImageView(mContext);
                lineIv.setBackgroundColor(mContext.getResources().getColor(R.color.comm_view_divider_color));
                contentView.addView(lineIv, dividerParms);
            }
            
            imLayout.setTag(i);
            imLayout.setOnClickListener(itemClickHandler);
        }
        
        return contentView;
    }

}
