/*
 * Draws the content children into an offscreen layer, then erases the shape of child 0 from that
 * layer through a second layer that uses DST_OUT. Placing the children is left to React Native.
 */
package org.reactnative.invertedmaskedview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.ViewGroup;

/**
 * Draws its children with the first child, the mask, cut out of them: where the mask is opaque
 * nothing shows. The mask itself is never drawn.
 */
public class RNCInvertedMaskedView extends ViewGroup {

    private final Paint mMaskPaint = new Paint();

    public RNCInvertedMaskedView(Context context) {
        super(context);
        // DST_OUT keeps what is drawn below only where the mask is transparent.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // React Native lays the children out itself.
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With no children, no layer is saved and nothing is drawn. With only the mask, the
        // content layer stays empty, so nothing shows either.
        if (getChildCount() == 0) {
            return;
        }
        long drawingTime = getDrawingTime();
        // This layer holds only the content, so DST_OUT erases from the children alone and not
        // from what the parent drew below.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        for (int i = 1; i < getChildCount(); i++) {
            drawChild(canvas, getChildAt(i), drawingTime);
        }
        // The mask goes into a layer of its own, composited over the content with DST_OUT.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), mMaskPaint);
        drawChild(canvas, getChildAt(0), drawingTime);
        // Restoring to the first save pops both layers: the mask merges into the content first,
        // then the result onto the canvas. A mask pixel of alpha 0.5 leaves half of the content's
        // alpha.
        canvas.restoreToCount(saveCount);
    }
}
