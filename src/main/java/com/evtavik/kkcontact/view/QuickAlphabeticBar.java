/*
 * Draws a vertical index of '#' and A to Z and turns touches on it into list jumps. The host must
 * call init with an activity that holds fast_position, then supply the ListView and a
 * letter-to-position map. A touch picks a letter by its height, shows the letter in that text view
 * and selects its mapped position. updateViewingAlpha highlights the group currently in view.
 */
package com.evtavik.kkcontact.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavik.kkcontact.R;

import java.util.HashMap;

/**
 * 联系人列表右侧的字母索引条：按住某个字母，列表跳到该字母分组，
 * 同时在屏幕中间（fast_position）显示这个字母
 */
public class QuickAlphabeticBar extends View {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private TextView mDialogText;
	private ListView mList;
	/**
	 * Maps a letter to the list position to select; letters absent from the map are still drawn
	 * but do not move the list.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private int mHight;
	// 列表当前显示的分组字母，画成高亮
	private String viewingAlpha;
	private final Paint paint = new Paint();

	public QuickAlphabeticBar(Context context) {
		super(context);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(Activity ctx) {
		mDialogText = (TextView) ctx.findViewById(R.id.fast_position);
		mDialogText.setVisibility(View.INVISIBLE);
	}

	public void setListView(ListView mList) {
		this.mList = mList;
	}

	public void setHight(int mHight) {
		this.mHight = mHight;
	}

	public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	public void updateViewingAlpha(String alpha) {
		if (!alpha.equals(viewingAlpha)) {
			viewingAlpha = alpha;
			invalidate();
		}
	}

	// 高度变化时(如弹出输入法)跟着更新; setHight 在高度确定之前调用时也能用
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mHight = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int act = event.getAction();
		float y = event.getY();
		// 按住的是第几个字母
		int idx = (int) (y / ((float) mHight / LETTERS.length));
		if (idx < 0) {
			idx = 0;
		}
		if (idx >= LETTERS.length) {
			idx = LETTERS.length - 1;
		}
		String letter = LETTERS[idx];

		if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE) {
			mDialogText.setText(letter);
			mDialogText.setVisibility(View.VISIBLE);
			if (alphaIndexer != null && alphaIndexer.containsKey(letter) && mList != null) {
				mList.setSelection(alphaIndexer.get(letter));
			}
		} else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
			mDialogText.setVisibility(View.INVISIBLE);
		}
		// Always consumes the event so that MOVE and UP keep arriving after DOWN.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		float singleHeight = (float) height / LETTERS.length;
		paint.setAntiAlias(true);
		// Text is 70% of one slot and its baseline sits 80% down the slot, so each letter stays
		// within its slice; for example, a height of 540 gives 20-pixel slots and 14-pixel text.
		paint.setTextSize(singleHeight * 0.7f);
		for (int i = 0; i < LETTERS.length; i++) {
			if (LETTERS[i].equals(viewingAlpha)) {
				paint.setColor(Color.parseColor("#1565C0"));
				paint.setFakeBoldText(true);
			} else {
				paint.setColor(Color.parseColor("#757575"));
				paint.setFakeBoldText(false);
			}
			float x = width / 2 - paint.measureText(LETTERS[i]) / 2;
			float y = singleHeight * i + singleHeight * 0.8f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

}
