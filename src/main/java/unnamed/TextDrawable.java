/*
 * Draws a fixed text in dark grey, bold and 14 scaled pixels high, with its centre at the centre
 * of its bounds.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a short text, bold and centred in its bounds.
 */

public class TextDrawable extends Drawable {

    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextDrawable(Resources resources, String text) {
        this.text = text;
        // Multiplying by scaledDensity makes the size follow the user's font scale, like sp units.
        paint.setTextSize(14 * resources.getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setColor(Color.DKGRAY);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Centred text alignment handles x. For y, the baseline moves down by half of ascent plus
        // descent, which puts the glyph box in the middle. With ascent -13 and descent 3, the
        // baseline sits 5 px below the centre.
        canvas.drawText(text, bounds.exactCenterX(),
                bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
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
        // Antialiased edges and alpha leave pixels partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
