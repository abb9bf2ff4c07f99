/*
 * Abstract hook that draws one position into a given rectangle.
 */
package org.quatetix.library.views.slicenoodles;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class BaseDrawer {

    public abstract void draw(Canvas canvas, RectF rectF, int position);
}
