/*
 * Vertical index bar that draws one letter per equal slice of its height, A to Z by default or a
 * list given by setIndexText. A touch maps its y position to a slice index. Moving into a new
 * in-range slice highlights it, notifies the listener and shows the letter in an optional hint
 * TextView. ACTION_UP clears the highlight and hides the hint. Colors and text size come from the
 * SideBarList styleable attributes.
 */
package com.bririrex.app.ui.widget.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SideBarList extends View{
	private OnLetterChangedListener letterListener;
	
	
	private String[] letterArray = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T"
									,"U","V","W","X","Y","Z"};
	private List<String> letters;
	// 普通状态下Letter的颜色
	private int normalColor;
	// 选中后Letter的颜色
	private int selectedColor;
	// 提示View, 类似"A", "B"
	private TextView hintView;
	// 选中的Letter位置, -1表示未选中
	private int selectedIndex = -1;
	private float textSize;
	/**
	 * Fallback for sideBarTextSize; getDimension returns it unchanged, so it is taken as pixels by
	 * Paint.setTextSize.
	 */
	private float defaultTextSize = 39;
	
    private Paint paint = new Paint();
	private Context context;
	
	public SideBarList(Context context) {
        this(context, null);
    }
	
    public SideBarList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SideBarList(Context context, AttributeSet attrs, int flags) {
        super(context, attrs, flags);
        this.context = context;
        initAttrs(context, attrs);
        initLetters();
    }
    
    private void initAttrs(Context context, AttributeSet attrs){
    	// Recycling in finally releases the TypedArray even if reading an attribute throws.
    	TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SideBarList);
		try {
			this.normalColor = arr.getColor(R.styleable.SideBarList_sideBarNormalColor, Color.parseColor("#808080"));
			// 选中的Letter改变颜色
			this.selectedColor = arr.getColor(R.styleable.SideBarList_sideBarSelectedColor, Color.parseColor("#808080"));
			this.textSize = arr.getDimension(R.styleable.SideBarList_sideBarTextSize, this.defaultTextSize);
		} finally {
			arr.recycle();
		}
    }
    
    private void initLetters(){
    	// Arrays.asList gives a fixed-size list backed by letterArray.
    	letters = Arrays.asList(letterArray);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
		if (letters.isEmpty()) {
			return;
		}
		// Integer division below leaves any remainder unused at the bottom, e.g. height 800 with
		// 26 letters gives slices of 30 with 20px spare.
		int height = getHeight();// 获取对应高度
		int width = getWidth();// 获取对应宽度
		// 获取每一个Letter的高度
		int singleHeight = height / letters.size();
		for (int i = 0; i < letters.size(); i++) {
			paint.setColor(this.normalColor);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(this.textSize);
			// 如果选中了，改变画笔颜色
			if (i == this.selectedIndex) {
				paint.setColor(this.selectedColor);
				paint.setFakeBoldText(true);
			}
			// x坐标等于中间-字符串宽度的一半.
			float xPos = width / 2 - paint.measureText(letters.get(i)) / 2;
			// The baseline sits at the bottom of slice i, so in that example letter 0 has baseline
			// 30 and letter 25 has 780.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(letters.get(i), xPos, yPos, paint);
			// Clearing the paint drops the fake bold and selected color so the next letter starts
			// from the normal style.
			paint.reset();// 重置画笔
		}
	}  
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();// 点击y坐标
		final int oldSelected = this.selectedIndex;
		final OnLetterChangedListener listener = this.letterListener;
		// The cast truncates, e.g. height 780, 26 letters, y=100 gives 3.33 and index 3; a y at or
		// below the bottom gives letters.size() or more, which the range check drops.
		final int currentSelected =  (int)(y / getHeight() * letters.size());// 点击y坐标所占总高度的比例*列表长度就等于点击的位置.
		switch (action) {
		case MotionEvent.ACTION_UP:
			// Resetting to -1 makes the next touch on the same letter differ from oldSelected, so
			// it notifies again.
			this.selectedIndex = -1;
			invalidate();
			if (this.hintView != null) {
				this.hintView.setVisibility(View.GONE);
			}
			break;
		default:
			// Only a change of slice fires the callbacks, so sliding within one letter notifies
			// once.
			if (oldSelected != currentSelected) {
				if (currentSelected >= 0 && currentSelected < letters.size()) {
					if (listener != null) {
						// 触发点击的回调
						listener.onLetterChanged(letters.get(currentSelected));
					}
					if (this.hintView != null) {
						// 修改HintView
						this.hintView.setText(letters.get(currentSelected));
						this.hintView.setVisibility(View.VISIBLE);
					}

					this.selectedIndex = currentSelected;// 赋值
					invalidate();// 重新绘制
				}
			}
			break;
		}
		// 始终消费事件
        return true;
	}

    
	
	public void setIndexText(ArrayList<String> indexs) {
		// The caller's list is kept by reference, and an empty list makes onDraw draw nothing.
		this.letters = indexs; 
        invalidate();
    }
	
	public void setTextView(TextView textView) {
        // Optional; this class only sets its text and switches it between VISIBLE and GONE.
        this.hintView = textView;
    }
	
	public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
        this.letterListener = listener;
    }
	
	/**
     * 回调方法.
     */
    public interface OnLetterChangedListener {
        public void onLetterChanged(String letter);
    }

}
