/*
 * A form row that shows a divider in one of three looks. By default it is a 1-pixel line with 5dp
 * of padding above and below. After setBubble it is a 10dp-high line with a triangular peak at a
 * given distance from one edge, and after setEmpty it is only blank padding. Each setter empties
 * the inner container before adding anything, so the last one called decides the look.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;

public class FormSeparator extends FormView {
	private LinearLayout container;

	public FormSeparator(Context context) {
		super(context);
		init();
	}

	public FormSeparator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FormSeparator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		container = new LinearLayout(getContext());
		addView(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		container.addView(new SeparatorView(getContext()), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		AndroidHelper.setPaddingTopDp(container, 5);
		AndroidHelper.setPaddingBottomDp(container, 5);
	}

	/**
	 * The left flag chooses which edge bubblePosDp is measured from; the other offset is passed as
	 * 0.
	 */
	public void setBubble(int bubblePosDp, boolean left) {
		container.removeAllViews();
		container.addView(new SeparatorView(getContext(), left ? bubblePosDp : 0, !left ? bubblePosDp : 0, 10), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		AndroidHelper.setPaddingTopDp(container, 2);
		AndroidHelper.setPaddingBottomDp(container, 5);
	}

	public void setEmpty(int heightDp) {
		container.removeAllViews();
		AndroidHelper.setPaddingTopDp(container, heightDp);
		AndroidHelper.setPaddingBottomDp(container, 0);
	}

	private class SeparatorView extends View {
		private int bubbleHeight;
		private int bubblePosLeft;
		private int bubblePosRight;

		public SeparatorView(Context context) {
			super(context);
		}

		public SeparatorView(Context context, int bubblePosLeft, int bubblePosRight, int bubbleHeight) {
			super(context);
			this.bubblePosLeft = bubblePosLeft;
			this.bubblePosRight = bubblePosRight;
			this.bubbleHeight = bubbleHeight;
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int h = 1;
			// Without a bubble the view is 1 pixel high; with one it is bubbleHeight dp converted
			// to pixels.
			if (bubbleHeight > 0) {
				h = (int) (bubbleHeight * getResources().getDisplayMetrics().density);
			}
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);
		}

		protected void onDraw(Canvas canvas) {
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.text_separator));
			paint.setStrokeWidth(1.0f);
			if (bubbleHeight > 0) {
				int pos;
				// A left offset of 0 falls to the right-edge branch, so setBubble(0, true) puts
				// the peak at the right edge.
				if (bubblePosLeft > 0) {
					pos = (int) (bubblePosLeft * getResources().getDisplayMetrics().density);
				} else {
					pos = getWidth() - (int) (bubblePosRight * getResources().getDisplayMetrics().density);
				}
				// With density 2, bubbleHeight 10 and bubblePosLeft 30, h is 20 and pos is 60. The
				// base line runs at y 19 up to x 41, rises to the peak at (60, 0), falls to (79,
				// 19) and then runs on to the right edge.
				int h = (int) (bubbleHeight * getResources().getDisplayMetrics().density);
				canvas.drawLine(0, h - 1, pos - h + 1, h - 1, paint);
				canvas.drawLine(pos - h + 1, h - 1, pos, 0, paint);
				canvas.drawLine(pos, 0, pos + h - 1, h - 1, paint);
				canvas.drawLine(pos + h - 1, h - 1, getWidth(), h - 1, paint);
			} else {
				canvas.drawLine(0, 0, getWidth(), 0, paint);
			}
		}
	}

}
