package com.lanvino.common.modules.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The app's image-request entry (the API the Glide module of this package exposes): loads a bitmap
 * or an image file, crops it to the target size (centre or circle) and hands it to a view or a future.
 */
public final class GlideApp {
	private static final String TAG = "GlideApp";

	private GlideApp() {
	}

	public static GlideRequest with(@NonNull Context context) {
		return new GlideRequest(context);
	}

	public static final class GlideRequest {
		private final Context mContext;
		private Object mModel;
		private boolean mCircle;
		private int mPlaceholder;

		GlideRequest(Context context) {
			mContext = context;
		}

		public GlideRequest asBitmap() {
			return this;
		}

		/** A {@link Bitmap} or the path of an image file. */
		public GlideRequest load(Object model) {
			mModel = model;
			return this;
		}

		public GlideRequest centerCrop() {
			mCircle = false;
			return this;
		}

		public GlideRequest circleCrop() {
			mCircle = true;
			return this;
		}

		/** Colour or drawable resource shown until the image is ready. */
		public GlideRequest placeholder(int resId) {
			mPlaceholder = resId;
			return this;
		}

		/** Crops to width x height on the caller's thread; the future holds the result (null when nothing loads). */
		public Future<Bitmap> into(int width, int height) {
			FutureTask<Bitmap> task = new FutureTask<>((Callable<Bitmap>) () -> transform(width, height));
			task.run();
			return task;
		}

		/** Shows the placeholder, then the image cropped to the view's size, loaded off the main thread. */
		public void into(@NonNull ImageView view) {
			if (mPlaceholder != 0) {
				view.setImageResource(mPlaceholder);
			}
			if (view.getWidth() == 0 || view.getHeight() == 0) {
				view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom) {
						if (right - left > 0 && bottom - top > 0) {
							v.removeOnLayoutChangeListener(this);
							into(view);
						}
					}
				});
				return;
			}
			int width = Math.max(view.getWidth(), 1);
			int height = Math.max(view.getHeight(), 1);
			boolean scheduled = ThreadExecutors.scheduleLightWork(() -> {
				Bitmap bitmap = transform(width, height);
				if (bitmap != null) {
					view.post(() -> view.setImageBitmap(bitmap));
				}
			});
			if (!scheduled) {
				Log.w(TAG, "into: image load not scheduled for " + mModel);
			}
		}

		Bitmap transform(int width, int height) {
			Bitmap source = mModel instanceof Bitmap ? (Bitmap) mModel
					: mModel != null ? BitmapFactory.decodeFile(mModel.toString()) : null;
			if (source == null) {
				Log.w(TAG, "transform: nothing to load from " + mModel);
				return null;
			}
			float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);
			Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Canvas canvas = new Canvas(result);
			if (mCircle) {
				BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				shader.setLocalMatrix(matrix);
				paint.setShader(shader);
				canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
			} else {
				canvas.drawBitmap(source, matrix, paint);
			}
			return result;
		}
	}
}
