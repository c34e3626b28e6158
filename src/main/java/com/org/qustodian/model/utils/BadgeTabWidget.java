/*
 * Extends the tab bar so each tab can show a numeric badge drawn over its top-right corner. Counts
 * live in a sparse map keyed by tab index. setBadgeAtIndex stores a count and forces that tab to
 * redraw. drawChild runs for each child as the bar paints, looks up that child's index and, when
 * the count is positive, scales a badge image and centers the count text on it. Badge size, text
 * size and offsets come from fixed tables chosen by screen density and by whether the count has
 * one digit or more.
 */
package com.org.qustodian.model.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.TabWidget;

import com.org.qustodian.activities.R;

public class BadgeTabWidget extends TabWidget {

	Context context = null;
	/**
	 * Maps tab index to its badge holder. An entry is created the first time a count is set and is
	 * never removed, so setting a count of 0 is how a badge is hidden.
	 */
	SparseArray<Badge> map;

	/**
	 * Mutable holder for one tab's count, kept in the map so later sets update it in place.
	 */
	private class Badge{
		int num = 0;

		public Badge() {

		}
		public void setNum(int num) {
			this.num = num;
		}

		public int getNum() {
			return num;
		}
	}

	public BadgeTabWidget(Context context) {
		super(context);
		this.context = context;
		map = new SparseArray<Badge>();
	}

	public BadgeTabWidget(Context c, AttributeSet attrs) {
		super(c, attrs);
		this.context = c;
		map = new SparseArray<Badge>();
	}

	/**
	 * Returns 0 for a tab that was never given a badge, and drawChild treats 0 as nothing to draw.
	 */
	public int getBadgeNumAtIndex(int index){
		Badge b = map.get(index);
		return b == null ? 0 : b.getNum();
	}

	/**
	 * Precondition: index must name an existing tab child, because getChildAt returns null past
	 * the end and the visibility calls would then throw. Any num at or below 0 hides the badge on
	 * the next draw.
	 */
	public void setBadgeAtIndex(int num, int index){
		Badge b = map.get(index);
		if(b == null){
			b = new Badge();
			map.put(index, b);
		}
		b.setNum(num);
		// toggle visibility to force the tab to redraw its badge
		getChildAt(index).setVisibility(INVISIBLE);
		getChildAt(index).setVisibility(VISIBLE);
	}

	@Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The tab is drawn first so the badge painted afterwards sits on top of it. The parent's
        // result is returned unchanged.
        final boolean b = super.drawChild(canvas, child, drawingTime);

        // Finds which tab this child is by identity comparison. index stays 0 when the child
        // matches none of the tabs.
        int index = 0;
        for (int i = 0; i < getTabCount(); i++) {
            if (getChildAt(i) == child) {
                index = i;
                break;
            }
        }

        final int num = getBadgeNumAtIndex(index);
        if (num > 0) {
        	Bitmap badge = null;
        	int xIcon = 0;
        	int xText = 0;
        	int yText = 0;
        	int y = 0;
        	int textSize = 0;
        	// A quarter of the full screen width in pixels, used only as tabWidthDp/5 in the x
        	// offset. For example, 1080 px gives 270, so the badge moves 54 px left of the tab's
        	// right edge.
        	int tabWidthPixels=getResources().getDisplayMetrics().widthPixels;
        	int tabWidthDp = tabWidthPixels/4;
        	float density = getResources().getDisplayMetrics().density;
        	//si cambia el tamaño de ancho de las tab, tendrian que cambiar estos parametros
        	 if (density < 1.0F)
             {
        		 // Each density bucket sets the text size, the badge's top offset y, the scaled
        		 // bitmap size and small nudges: xIcon moves the badge right, and xText and yText
        		 // move the digits.
        		 textSize = 10;
        		 y = 2;
        		 xText = 0;
        		 yText = 2;
                 // A count below 10 uses the square single-digit image. Counts of 10 and more use
                 // the wider image so two or more digits fit.
                 if (num < 10) {
                     Bitmap src1 = BitmapFactory.decodeResource(getResources(), R.drawable.badge1);
                     badge = Bitmap.createScaledBitmap(src1, 19, 19, true);
                     xIcon = 6;
                 } else {
                     Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.badge2);
                     badge = Bitmap.createScaledBitmap(src, 26, 19, true);
                     xIcon = 13;
                 }

             }
        	 else if (density == 1.0F)
             {
        		 textSize = 14;
        		 y = 3;
                 if (num < 10) {
                     Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.badge1);
                     badge = Bitmap.createScaledBitmap(src, 25, 25, true);
                     xIcon = 7;
                     // A lone 1 is moved one pixel left, unlike other single digits at this
                     // density.
                     xText = (num == 1) ? -1 : 0;
                     yText = 2;
                 } else {
                     Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.badge2);
                     badge = Bitmap.createScaledBitmap(src, 34, 25, true);
                     xIcon = 15;
                     xText = 0;
                     yText = 3;
                 }

             }
        	 else if (density > 1.0F && density < 2.0F)
             {
        		 textSize = 22;
        		 y = 3;
                 if (num < 10) {
                     Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.badge1);
                     badge = Bitmap.createScaledBitmap(src, 38, 38, true);
                     xIcon = 10;
                     xText = (num == 1) ? -3 : -1;
                     yText = 1;
                 } else {
                     Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.badge2);
                     badge = Bitmap.createScaledBitmap(src, 52, 38, true);
                     xIcon = 22;
                     xText = -2;
                     yText = 2;
                 }

             }
        	 else if (density >= 2.0F && density < 3.0F)
             {
        		 textSize = 28;
        		 y = 4;
                 if (num < 10) {
                     Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.badge1);
                     badge = Bitmap.createScaledBitmap(src, 50, 50, true);
                     xIcon = 10;
                     xText = (num == 1) ? -3 : -1;
                     yText = 2;
                 } else {
                     Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.badge2);
                     badge = Bitmap.createScaledBitmap(src, 69, 50, true);
                     xIcon = 25;
                     xText = -2;
                     yText = 4;
                 }
             }
        	 else if (density >= 3.0F)
             {
        		 textSize = 42;
        		 y = 4;
                 if (num < 10) {
                     Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.badge1);
                     badge = Bitmap.createScaledBitmap(src, 75, 75, true);
                     xIcon = 10;
                     xText = (num == 1) ? -3 : -1;
                     yText = 2;

                 } else {
                     Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.badge2);
                     badge = Bitmap.createScaledBitmap(src, 103, 75, true);
                     xIcon = 25;
                     xText = -2;
                     yText = 4;
                 }
             }
            // badge stays null only when the density fell into none of the buckets, and then
            // nothing is drawn.
            if (badge != null) {
            	int x = 0;
            	if(num<10){
            		// Worked example at density 3.0 with num 5, on a tab whose right edge is at
            		// 1080 on a 1080 px screen: 1080 - 75 - 54 + 10 = 961.
            		x = child.getRight() - badge.getWidth() - (tabWidthDp/5) +xIcon;
            	}else{
            		x = child.getRight() - badge.getWidth() - (tabWidthDp/5) +xIcon;
            	}
                canvas.drawBitmap(badge, x, y, new Paint());
                final Typeface boldTypeface = Typeface.create("Verdana",Typeface.BOLD);
                final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setTypeface(boldTypeface);
                textPaint.setTextSize(textSize);
                // Opaque white digits.
                textPaint.setARGB(255, 255, 255, 255);
                final String text = String.valueOf(num);
                Rect bounds = new Rect();
                // The measured text bounds center the digits: x is the badge midpoint minus half
                // the text width plus xText, and the baseline is half the badge height plus half
                // the text height plus yText. For example, a 75 px badge and 30 px tall text give
                // 37 + 15 + 2 = 54.
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(
                        text,
                        x + badge.getWidth() / 2 - bounds.width() / 2+xText,
                        badge.getHeight() / 2 + bounds.height() / 2+yText,
                        textPaint
                    );
            }
        }
        return b;
    }
}
