package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Bitmaps for map markers and screen captures.
 */
public class DrawableUtils {

    /**
     * An inflated marker layout drawn into a bitmap of its wrapped size, as the details screen
     * draws its markers; context must be an Activity.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        return MonitoramentoDetalhesFragment.createDrawableFromView(context, view);
    }

    /**
     * Draws a view as it is laid out on screen, on a white background.
     */
    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * A filled circle of the given colour, as large as fits in width x height, centred.
     */
    public static Bitmap getCircleBitmap(int width, int height, int color) {
        return circle(width, height, color, Paint.Style.FILL);
    }

    /**
     * The outline of a circle of the given colour, as large as fits in width x height, centred.
     */
    public static Bitmap getEmptyCircleBitmap(int width, int height, int color) {
        return circle(width, height, color, Paint.Style.STROKE);
    }

    /**
     * A filled circle of diameter width at the bottom of a width x height bitmap, with the label
     * written above it. The circle's centre is (width/2, height - width/2), where the caller
     * anchors the marker.
     */
    public static Bitmap getCircleBitmapWithLabel(Context context, int width, int height, int color, String label) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float radius = width / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(radius, height - radius, radius, paint);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setFakeBoldText(true);
        text.setTextAlign(Paint.Align.CENTER);
        float top = height - width;
        text.setTextSize(Math.min(top * 0.6f, 14 * context.getResources().getDisplayMetrics().scaledDensity));
        if (label != null)
            canvas.drawText(label, radius, top - text.descent() - 2, text);
        return bitmap;
    }

    private static Bitmap circle(int width, int height, int color, Paint.Style style) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(style);
        float stroke = style == Paint.Style.STROKE ? Math.max(2f, Math.min(width, height) / 10f) : 0;
        paint.setStrokeWidth(stroke);
        float radius = (Math.min(width, height) - stroke) / 2f;
        new Canvas(bitmap).drawCircle(width / 2f, height / 2f, radius, paint);
        return bitmap;
    }
}
