package com.brinodex.android.remote.svg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Draws the app's icons recoloured: every pixel of the first colour takes the second colour,
 * keeping its alpha.
 */
public class SVG {

	public static void tintImage(Context ctx, int drawable, ImageView view, int fromColor, int toColor) {
		tintImage(ctx, drawable, view, fromColor, toColor, 1f);
	}

	/**
	 * scale is the size factor: 0.5 draws the icon at half its size.
	 */
	public static void tintImage(Context ctx, int drawable, ImageView view, int fromColor, int toColor, float scale) {
		Resources res = ctx.getResources();
		Bitmap src = BitmapFactory.decodeResource(res, drawable);
		int w = Math.max(1, Math.round(src.getWidth() * scale));
		int h = Math.max(1, Math.round(src.getHeight() * scale));
		Bitmap bmp = Bitmap.createScaledBitmap(src, w, h, false).copy(Bitmap.Config.ARGB_8888, true);

		int from = res.getColor(fromColor) & 0xFFFFFF;
		int to = res.getColor(toColor) & 0xFFFFFF;
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) == from) pixels[i] = (pixels[i] & 0xFF000000) | to;
		}
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		view.setImageDrawable(new BitmapDrawable(res, bmp));
	}
}
