package com.org.qustodian.run;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own shadow of ViewAnimator (and so of ViewFlipper) keeps the shown
 * child in a field of its own, which removeAllViews does not reset, unlike Android. This shadow
 * keeps Android's ViewAnimator.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
