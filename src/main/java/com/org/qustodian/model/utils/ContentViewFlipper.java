package com.org.qustodian.model.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper holding the message previews of the inbox, one child per message. It is declared
 * by its full class name in the messages_inbox layout and never flips by itself.
 */
public class ContentViewFlipper extends ViewFlipper {

	public ContentViewFlipper(Context context) {
		super(context);
	}

	public ContentViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
