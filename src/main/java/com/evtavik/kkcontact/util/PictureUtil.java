/*
 * Provides picture helpers: the app's album folder under the public Pictures directory, a contact
 * photo read from the contacts provider, and a downscaled decode of an image file. getSmallBitmap
 * decodes twice, first only the bounds to learn the size, then the pixels with a sample size from
 * calculateInSampleSize.
 */
package com.evtavik.kkcontact.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 相册目录和压缩图片.
 */
public class PictureUtil {

	private static final String ALBUM_NAME = "kkcontact";

	/**
	 * 相册中保存本应用图片的目录, 不存在时创建.
	 */
	public static File getAlbumDir() {
		File dir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				ALBUM_NAME);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 通讯录联系人的头像, 没有时为 null; 读完即关闭头像流.
	 */
	public static Bitmap getContactPhoto(ContentResolver resolver, Uri contactUri) {
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
		Bitmap photo = BitmapFactory.decodeStream(input);
		if (input != null) {
			try {
				// Closes the stream after decoding; an IOException from close is ignored, because
				// the bitmap has already been built.
				input.close();
			} catch (IOException e) {
			}
		}
		return photo;
	}

	/**
	 * 按 480x800 缩小读取图片.
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = calculateInSampleSize(options, 480, 800);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Uses the smaller of the two rounded ratios so that neither side falls far below the
		// target. For example, a 1920x2560 image against 480x800 gives ratios 4 and 3.2, rounded
		// to 3, so inSampleSize is 3. Images within both bounds keep 1.
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
}
