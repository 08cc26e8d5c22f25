/*
 * Prepares bitmaps for the button icon. One helper scales a bitmap to an exact size. The other
 * paints the bitmap through a clamped shader into a copy with rounded corners and wraps it as a
 * drawable for the context's resources.
 */
package hoko.io.hokoconnectkit.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers for the ConnectButton icon.
 */
public final class ImageUtils {

    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        // Scales to exactly width by height without keeping the aspect ratio; true turns on
        // filtering for a smoother result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A drawable of the bitmap with its corners rounded by the given radius.
     */
    public static Drawable makeDrawableWithRoundCorners(Bitmap bitmap, int radiusPixels, Context context) {
        // The new ARGB_8888 bitmap starts fully transparent, so the corners left outside the
        // rounded rectangle stay see-through.
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader maps source pixels one to one onto the same-sized rectangle; CLAMP only
        // matters past the bitmap's edges.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                radiusPixels, radiusPixels, paint);
        return new BitmapDrawable(context.getResources(), rounded);
    }
}
