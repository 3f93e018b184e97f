package com.lanvino.common.controller.image;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

/** Actions of the image controller. */
public interface IImageCtrlActions {
	/** A square copy of the bitmap's centre with everything outside the inscribed circle clear. */
	Bitmap cropToCircle(Bitmap bitmap);

	/** Decodes the image at the given content/file URI, or null when it cannot be read. */
	@Nullable
	Bitmap loadPhotoFromUri(String uri);
}
