/*
 * Implements the image actions directly on the controller, which returns itself as its actions
 * object. cropToCircle draws a filled circle on a new square bitmap, then paints the source's
 * centred square over it with SRC_IN, so only pixels inside the circle keep the source colour.
 * loadPhotoFromUri reads through the content resolver and returns null, after logging, on any
 * failure.
 */
package com.lanvino.common.controller.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.util.Log;

import java.io.InputStream;

/** Controller for image helpers (circle avatars, photos loaded from URIs). */
public class ImageController extends RCtrlBase<IImageCtrlObserver, IImageCtrlActions> implements IImageCtrlActions {
	private static final String TAG = "ImageController";

	public ImageController(@NonNull Context context) {
		super(context);
	}

	@Override
	public Bitmap cropToCircle(Bitmap bitmap) {
		// Worked example: for a 300×200 bitmap, size is 200, left is (300−200)/2 = 50 and top is
		// 0, so source columns 50 to 250 are kept.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps source pixels only where the destination is already opaque, so the circle
		// must be drawn before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	@Nullable
	@Override
	public Bitmap loadPhotoFromUri(String uri) {
		// try-with-resources closes the stream on every path; openInputStream may return null,
		// which gives a null result.
		try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(uri))) {
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.w(TAG, "loadPhotoFromUri: cannot read " + uri, e);
			return null;
		}
	}

	@Override
	public IImageCtrlActions getEvents() {
		return this;
	}
}
