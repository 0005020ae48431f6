// Stand-in for the TextDrawable library's TextDrawable: this project's own small replacement, not the real library.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A solid circle in one colour with white text centred on it, sized to the drawable's bounds. */
public class TextDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int color;
    private int alpha = 255;

    private TextDrawable(String text, int color) {
        this.text = text;
        this.color = color;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        float x = bounds.exactCenterX(), y = bounds.exactCenterY();
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawCircle(x, y, size / 2, paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        paint.setTextSize(size / 2);
        canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
