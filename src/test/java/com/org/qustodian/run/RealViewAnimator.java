package com.org.qustodian.run;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's shadow of ViewAnimator (ViewFlipper's base) keeps an index of the
 * shown child of its own, which removeAllViews does not reset as Android's does, so a refilled
 * inbox carousel showed another child than its gallery. This shadow keeps Android's class.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
