package com.org.qustodian.model.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import java.math.BigDecimal;

/**
 * Bar with two thumbs that select a range between an absolute minimum and maximum. The user drags
 * the thumb nearest to the touch; the selected minimum never goes above the selected maximum. The
 * listener hears only the user's moves, not setSelectedMinValue or setSelectedMaxValue. A disabled
 * bar ignores touches; setActiveColor colours the selected range and the thumbs.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

	/**
	 * Colour of an enabled bar.
	 */
	public static final int ORANGE_COLOR = Color.rgb(208, 110, 36);
	/**
	 * Colour of a disabled bar.
	 */
	public static final int GREY_COLOR = Color.rgb(136, 136, 136);

	// colour of the bar outside the selected range
	private static final int BAR_COLOR = Color.rgb(204, 204, 204);
	private static final float THUMB_RADIUS_DP = 9f;
	private static final float PRESSED_THUMB_RADIUS_DP = 12f;
	private static final float LINE_HEIGHT_DP = 4f;
	private static final float HEIGHT_DP = 32f;
	private static final float DEFAULT_WIDTH_DP = 200f;
	private static final int INVALID_POINTER_ID = -1;

	/**
	 * Receives the selected values each time the user moves a thumb to a new value.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private enum Thumb {
		MIN, MAX
	}

	/**
	 * Number class of T, used to hand the values back as T.
	 */
	private enum NumberType {
		LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

		static NumberType fromNumber(Number value) {
			if (value instanceof Long) {
				return LONG;
			} else if (value instanceof Double) {
				return DOUBLE;
			} else if (value instanceof Integer) {
				return INTEGER;
			} else if (value instanceof Float) {
				return FLOAT;
			} else if (value instanceof Short) {
				return SHORT;
			} else if (value instanceof Byte) {
				return BYTE;
			} else if (value instanceof BigDecimal) {
				return BIG_DECIMAL;
			}
			throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
		}

		/**
		 * Whole number types are rounded, so that 3.9999 comes back as 4.
		 */
		Number toNumber(double value) {
			switch (this) {
			case LONG:
				return Long.valueOf(Math.round(value));
			case DOUBLE:
				return Double.valueOf(value);
			case INTEGER:
				return Integer.valueOf((int) Math.round(value));
			case FLOAT:
				return Float.valueOf((float) value);
			case SHORT:
				return Short.valueOf((short) Math.round(value));
			case BYTE:
				return Byte.valueOf((byte) Math.round(value));
			default:
				return BigDecimal.valueOf(value);
			}
		}
	}

	private final NumberType numberType;
	// absolute limits of the bar, in value units
	protected final double absoluteMinValuePrim;
	protected final double absoluteMaxValuePrim;
	// selected values, in value units
	private double selectedMinValuePrim;
	private double selectedMaxValuePrim;

	private OnRangeSeekBarChangeListener<T> listener = null;
	private int activeColor = ORANGE_COLOR;
	private Thumb pressedThumb = null;
	private int activePointerId = INVALID_POINTER_ID;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF lineRect = new RectF();
	private final float thumbRadius;
	private final float pressedThumbRadius;
	private final float lineHeight;
	private final float density;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		numberType = NumberType.fromNumber(absoluteMinValue);
		absoluteMinValuePrim = absoluteMinValue.doubleValue();
		absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
		selectedMinValuePrim = absoluteMinValuePrim;
		selectedMaxValuePrim = absoluteMaxValuePrim;

		density = context.getResources().getDisplayMetrics().density;
		thumbRadius = THUMB_RADIUS_DP * density;
		pressedThumbRadius = PRESSED_THUMB_RADIUS_DP * density;
		lineHeight = LINE_HEIGHT_DP * density;
		paint.setStyle(Paint.Style.FILL);
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Moves the minimum thumb without telling the listener. The value is kept inside the bar and
	 * not above the selected maximum.
	 */
	public void setSelectedMinValue(T value) {
		moveMin(value.doubleValue());
		invalidate();
	}

	/**
	 * Moves the maximum thumb without telling the listener. The value is kept inside the bar and
	 * not below the selected minimum.
	 */
	public void setSelectedMaxValue(T value) {
		moveMax(value.doubleValue());
		invalidate();
	}

	/**
	 * Colour of the selected range and the thumbs, e.g. ORANGE_COLOR or GREY_COLOR.
	 */
	public void setActiveColor(int color) {
		activeColor = color;
		invalidate();
	}

	/**
	 * Lets a subclass move a value picked by the user or by code, e.g. onto a step. The value
	 * given is already inside the absolute range, and the result must stay inside it.
	 */
	protected double adjustValue(double value) {
		return value;
	}

	/**
	 * Smallest distance allowed between the selected minimum and maximum, in value units.
	 */
	protected double getMinimumRange() {
		return 0d;
	}

	private double clamp(double value) {
		return Math.max(absoluteMinValuePrim, Math.min(absoluteMaxValuePrim, value));
	}

	private void moveMin(double value) {
		double v = adjustValue(clamp(value));
		v = Math.min(v, selectedMaxValuePrim - getMinimumRange());
		selectedMinValuePrim = Math.max(absoluteMinValuePrim, v);
	}

	private void moveMax(double value) {
		double v = adjustValue(clamp(value));
		v = Math.max(v, selectedMinValuePrim + getMinimumRange());
		selectedMaxValuePrim = Math.min(absoluteMaxValuePrim, v);
	}

	@SuppressWarnings("unchecked")
	private T toValue(double value) {
		return (T) numberType.toNumber(value);
	}

	// horizontal limits of the bar: the thumbs' centres never leave them
	private float barLeft() {
		return getPaddingLeft() + pressedThumbRadius;
	}

	private float barRight() {
		return getWidth() - getPaddingRight() - pressedThumbRadius;
	}

	private float valueToScreen(double value) {
		double range = absoluteMaxValuePrim - absoluteMinValuePrim;
		double normalized = range == 0 ? 0d : (value - absoluteMinValuePrim) / range;
		return (float) (barLeft() + normalized * (barRight() - barLeft()));
	}

	private double screenToValue(float x) {
		float width = barRight() - barLeft();
		if (width <= 0) {
			return absoluteMinValuePrim;
		}
		double normalized = Math.max(0d, Math.min(1d, (x - barLeft()) / width));
		return absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
	}

	/**
	 * The thumb nearest to x. When both sit at the same place, the side of the touch decides, so
	 * that the thumbs can be pulled apart again.
	 */
	private Thumb nearestThumb(float x) {
		float minX = valueToScreen(selectedMinValuePrim);
		float maxX = valueToScreen(selectedMaxValuePrim);
		if (minX == maxX) {
			if (x < minX) {
				return Thumb.MIN;
			} else if (x > maxX) {
				return Thumb.MAX;
			}
			return selectedMaxValuePrim >= absoluteMaxValuePrim ? Thumb.MIN : Thumb.MAX;
		}
		return Math.abs(x - minX) <= Math.abs(x - maxX) ? Thumb.MIN : Thumb.MAX;
	}

	/**
	 * Moves the pressed thumb to the active pointer, and tells the listener when a selected value
	 * has changed.
	 */
	private void trackTouchEvent(MotionEvent event) {
		int pointerIndex = event.findPointerIndex(activePointerId);
		if (pointerIndex < 0 || pressedThumb == null) {
			return;
		}
		T oldMin = toValue(selectedMinValuePrim);
		T oldMax = toValue(selectedMaxValuePrim);

		double value = screenToValue(event.getX(pointerIndex));
		if (pressedThumb == Thumb.MIN) {
			moveMin(value);
		} else {
			moveMax(value);
		}
		invalidate();

		T newMin = toValue(selectedMinValuePrim);
		T newMax = toValue(selectedMaxValuePrim);
		if (listener != null && (!newMin.equals(oldMin) || !newMax.equals(oldMax))) {
			listener.onRangeSeekBarValuesChanged(this, newMin, newMax);
		}
	}

	private void stopTracking() {
		pressedThumb = null;
		activePointerId = INVALID_POINTER_ID;
		setPressed(false);
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = event.getPointerId(0);
			pressedThumb = nearestThumb(event.getX(0));
			setPressed(true);
			// keep a scrolling parent from taking the drag
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			trackTouchEvent(event);
			break;

		case MotionEvent.ACTION_MOVE:
			trackTouchEvent(event);
			break;

		case MotionEvent.ACTION_UP:
			trackTouchEvent(event);
			stopTracking();
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// the finger dragging the thumb was lifted while another stays down
			if (event.getPointerId(event.getActionIndex()) == activePointerId) {
				stopTracking();
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			stopTracking();
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (DEFAULT_WIDTH_DP * density);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		int height = (int) (HEIGHT_DP * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	/**
	 * Draws the bar, the selected range in the active colour and a circle for each thumb; the
	 * pressed thumb is drawn larger.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float minX = valueToScreen(selectedMinValuePrim);
		float maxX = valueToScreen(selectedMaxValuePrim);

		// whole bar
		lineRect.set(barLeft(), centerY - lineHeight / 2, barRight(), centerY + lineHeight / 2);
		paint.setColor(BAR_COLOR);
		canvas.drawRect(lineRect, paint);

		// selected range
		lineRect.left = minX;
		lineRect.right = maxX;
		paint.setColor(activeColor);
		canvas.drawRect(lineRect, paint);

		drawThumb(canvas, minX, centerY, pressedThumb == Thumb.MIN);
		drawThumb(canvas, maxX, centerY, pressedThumb == Thumb.MAX);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setColor(activeColor);
		canvas.drawCircle(x, y, pressed ? pressedThumbRadius : thumbRadius, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(x, y, thumbRadius / 3, paint);
	}
}
