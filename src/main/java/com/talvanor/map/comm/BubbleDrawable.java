/*
 * Draws a speech-bubble shape: a filled rounded rectangle with a downward triangular arrow centred
 * under it, both added to one Path and filled with a single anti-aliased Paint in the given
 * colour. Arrow width and height come from 12 through DpToPxUtil.dpToPx, and the corner radius is
 * converted from dp to pixels, so callers pass dp.
 */
package com.talvanor.map.comm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.talvanor.map.util.DpToPxUtil;

public class BubbleDrawable extends Drawable {
    private Paint paint;
    private float cornerRadius;
    private int arrowWidth;
    private int arrowHeight;

    public BubbleDrawable(int color, float cornerRadius, Context context) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.arrowHeight = DpToPxUtil.dpToPx(context, 12);
        this.arrowWidth = DpToPxUtil.dpToPx(context, 12);
        this.paint.setColor(color);
        this.paint.setAntiAlias(true);
        this.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadius, context.getResources().getDisplayMetrics());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Path path = new Path();

        // 绘制圆角矩形
        RectF rContent = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - arrowHeight);
        path.addRoundRect(rContent, cornerRadius, cornerRadius, Path.Direction.CW);

        // 绘制下方三角形箭头
        float centerX = bounds.centerX();
        // The rectangle's bottom edge doubles as the arrow's base, and halving with 2.0F keeps an
        // odd width from being truncated. Example: bounds 0,0,200,100 with both arrow sizes 36
        // give a rectangle from y 0 to 64 and an arrow from (82,64) through the tip (100,100) to
        // (118,64).
        final float pointYVertex = bounds.bottom - arrowHeight;
        path.moveTo(centerX - arrowWidth / 2.0F, pointYVertex);
        path.lineTo(centerX, pointYVertex + arrowHeight);
        path.lineTo(centerX + arrowWidth / 2.0F, pointYVertex);
        path.close();

        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
