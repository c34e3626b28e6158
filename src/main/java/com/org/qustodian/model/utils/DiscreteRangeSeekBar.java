package com.org.qustodian.model.utils;

import android.content.Context;

/**
 * RangeSeekBar whose thumbs stop only on the values absoluteMin + n * step, e.g. (0, 10, 1, 0)
 * gives the eleven positions 0 to 10. minimumRange is the smallest distance kept between the
 * selected minimum and maximum (0 lets both thumbs meet); it is rounded up to whole steps.
 */
public class DiscreteRangeSeekBar<T extends Number> extends RangeSeekBar<T> {

	private final double step;
	private final double minimumRange;

	public DiscreteRangeSeekBar(T absoluteMinValue, T absoluteMaxValue, T step, T minimumRange, Context context) {
		super(absoluteMinValue, absoluteMaxValue, context);
		if (step.doubleValue() <= 0) {
			throw new IllegalArgumentException("step must be above 0: " + step);
		}
		this.step = step.doubleValue();
		this.minimumRange = Math.ceil(Math.max(0d, minimumRange.doubleValue()) / this.step) * this.step;

		// put the starting thumbs on steps too (the maximum may not be a whole number of steps away)
		setSelectedMinValue(absoluteMinValue);
		setSelectedMaxValue(absoluteMaxValue);
	}

	/**
	 * The step nearest to value, but never beyond the absolute maximum.
	 */
	@Override
	protected double adjustValue(double value) {
		double snapped = absoluteMinValuePrim + Math.round((value - absoluteMinValuePrim) / step) * step;
		// the small margin keeps rounding errors of fractional steps from dropping the last step
		if (snapped > absoluteMaxValuePrim + step / 1000) {
			snapped -= step;
		}
		return Math.max(absoluteMinValuePrim, Math.min(absoluteMaxValuePrim, snapped));
	}

	@Override
	protected double getMinimumRange() {
		return minimumRange;
	}
}
