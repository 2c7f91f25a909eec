/*
 * Draws the 26 letters in equal rows down the view and turns each touch's y position into a row
 * index. The listener hears a letter only when the touched row changes. Lifting the finger resets
 * the remembered row, so the same letter fires again on the next touch.
 */
package info.britenix.cqmetro.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical bar of the letters A to Z. Touching or sliding over a letter tells the listener
 * which one, matching the first letter of a station's pinyin name.
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener;
	/**
	 * Index of the last reported letter, or -1 when none; it stops repeat calls while the finger
	 * moves within one row.
	 */
	private int mChoose = -1;
	private final Paint mPaint = new Paint();

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: a height of 520 px gives 20 px rows and 16 px text, and letter i's baseline
		// sits at 20(i+1)-4, so "A" is drawn at y 16.
		float singleHeight = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(singleHeight * 0.8f);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, singleHeight * (i + 1) - singleHeight * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Maps y to a row by proportion: y 250 of 520 gives 250/520*26 = 12.5, truncated to 12,
		// which is "M". Touches above or below the view give rows outside 0..25 and are dropped by
		// the range check.
		int c = (int) (event.getY() / getHeight() * LETTERS.length);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mChoose = -1;
		} else if (c != mChoose && c >= 0 && c < LETTERS.length) {
			mChoose = c;
			if (mListener != null)
				mListener.onTouchingLetterChanged(LETTERS[c]);
		}
		// Returning true claims the gesture, so MOVE and UP events keep arriving here.
		return true;
	}
}
