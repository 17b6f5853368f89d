/*
 * Copies a bitmap's width, height and all of its pixels into plain public fields.
 */
package us.ba3.me;

import android.graphics.Bitmap;

/**
 * A copy of a bitmap's size and pixels, so that the bitmap itself can be recycled.
 */
public class BitmapSimple
{
	public int width;
	public int height;
	public int[] pixels;

	public BitmapSimple(Bitmap bitmap)
	{
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		pixels = new int[width * height];
		// A stride of width packs the rows end to end, so pixel (x, y) sits at index y * width +
		// x.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}
}
