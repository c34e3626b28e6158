package com.org.qustodian.model.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page of the ViewPager given to setViewPager, with the current page's dot
 * lit. It listens to the pager's page changes itself and passes every event on to the listener
 * set with setOnPageChangeListener.
 */
public class SimplePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final int LIT_COLOR = Color.rgb(208, 110, 36);
	private static final int UNLIT_COLOR = Color.rgb(204, 204, 204);
	private static final float DOT_RADIUS_DP = 4f;
	private static final float DOT_GAP_DP = 8f;

	private ViewPager viewPager = null;
	private ViewPager.OnPageChangeListener listener = null;
	private int currentPage = 0;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float dotRadius;
	private float dotGap;

	public SimplePageIndicator(Context context) {
		super(context);
		init(context);
	}

	public SimplePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		dotRadius = DOT_RADIUS_DP * density;
		dotGap = DOT_GAP_DP * density;
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Shows the pages of pager, starting at its current page, and follows its page changes.
	 */
	public void setViewPager(ViewPager pager) {
		if (viewPager == pager) {
			return;
		}
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(this);
			currentPage = viewPager.getCurrentItem();
		}
		notifyDataSetChanged();
	}

	/**
	 * Redraws the dots after the number of pages of the pager's adapter has changed.
	 */
	public void notifyDataSetChanged() {
		int count = getPageCount();
		if (currentPage >= count) {
			currentPage = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	/**
	 * Listener that gets every page change event of the pager, after the dots are updated.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	// 0 without a pager or an adapter
	private int getPageCount() {
		if (viewPager == null) {
			return 0;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		return adapter != null ? adapter.getCount() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		int width = getPaddingLeft() + getPaddingRight();
		if (count > 0) {
			width += (int) Math.ceil(count * 2 * dotRadius + (count - 1) * dotGap);
		}
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * dotRadius);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * Draws the dots centred in the view, the current page's in the lit colour.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int count = getPageCount();
		if (count == 0) {
			return;
		}
		float rowWidth = count * 2 * dotRadius + (count - 1) * dotGap;
		float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float x = getPaddingLeft() + (innerWidth - rowWidth) / 2 + dotRadius;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == currentPage ? LIT_COLOR : UNLIT_COLOR);
			canvas.drawCircle(x, y, dotRadius, paint);
			x += 2 * dotRadius + dotGap;
		}
	}
}
