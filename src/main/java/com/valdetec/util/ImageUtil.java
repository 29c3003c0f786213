package com.valdetec.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import com.valdetec.io.PatchInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for loading, resizing, cropping, rounding and encoding Android bitmaps.
 */
public class ImageUtil {

	private static final Logger logger = LoggerFactory.getLogger(ImageUtil.class);

	public static Bitmap loadMicroThumbnailFromURI(Context context, Uri imageURI) {
		return loadThumbnailFromURI(context, imageURI, MediaStore.Images.Thumbnails.MICRO_KIND);
	}

	/**
	 * Returns the original bytes when the content is already within maxFileSize. Otherwise it
	 * decodes a subsampled bitmap and re-encodes it as JPEG at quality 99. The result is not
	 * compared with maxFileSize again, so it can still be larger.
	 */
	public static byte[] downsampleImageUriVersion3(Context appContext, Uri uriPhoto, long maxFileSize) throws FileNotFoundException {
		long currentSize = FileUtil.getFileSizeFromURI(appContext.getContentResolver(), uriPhoto);
		if (currentSize <= maxFileSize) {
			System.out.println("COMPRESSION RESULTS: Compressed " + uriPhoto.getPath() + ": No compression needed.");
			return FileUtil.getByteArrayForUri(appContext.getContentResolver(), uriPhoto);
		}
		else {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// First pass reads only the dimensions and allocates no pixels. That pass consumes the
			// stream, so the real decode opens a new one.
			o.inJustDecodeBounds = true;
			InputStream boundsStream = appContext.getContentResolver().openInputStream(uriPhoto);
			try {
				BitmapFactory.decodeStream(boundsStream, null, o);
			}
			finally {
				closeQuietly(boundsStream);
			}
			// 3 bytes per pixel (width * height)
			long estimatedBitmapMemoryFootprint = (o.outHeight * o.outWidth * 3);

			// Sampling divides both width and height, so the per-side factor is the square root of
			// this ratio. For example, a 4000x3000 image estimates 36,000,000 bytes; with a
			// 1,000,000 limit the ratio is 36 and the sample size is 6.
			float compressionRatio = (float) estimatedBitmapMemoryFootprint / (float) maxFileSize;
			BitmapFactory.Options options = new BitmapFactory.Options();

			System.out.println("Sample Size: " + compressionRatio + ", " + (int) Math.ceil(Math.sqrt(compressionRatio)));
			// Flooring keeps the image as large as possible. A ratio below 4 gives 1 or less,
			// which decodes at full size.
			options.inSampleSize = (int) Math.floor(Math.sqrt(compressionRatio)); // We want a max of one mono pixel per
																																						// passed pixel.

			InputStream photoStream = appContext.getContentResolver().openInputStream(uriPhoto);
			final Bitmap shellBitmap;
			try {
				shellBitmap = BitmapFactory.decodeStream(photoStream, null, options);
			}
			finally {
				closeQuietly(photoStream);
			}
			if (shellBitmap == null) {
				return null;
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			shellBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 99, bos);
			System.out.println("COMPRESSION RESULTS: Compressed " + uriPhoto.getPath() + " from " + currentSize + " to " + bos.size() + " MAX(" + maxFileSize + ")");
			return bos.toByteArray();
		}

	}

	private static void closeQuietly(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException e) {
				logger.error("Failed to close input stream", e);
			}
		}
	}

	public static Bitmap loadMiniThumbnailFromURI(Context context, Uri imageURI) {
		return loadThumbnailFromURI(context, imageURI, MediaStore.Images.Thumbnails.MINI_KIND);
	}

	/**
	 * Return the bitmap thumbnail of ideally at the given URI
	 * 
	 * @param context
	 *          android context
	 * @param imageURI
	 *          Uri of image of interst
	 * @param size
	 *          size of of bitmap to be different grid can specify see
	 *          MediaStore.Images.Thumbnails.MICRO_KIND and
	 *          MediaStore.Images.Thumbnails.MINI_KIND
	 * @return a bitmap or null
	 */

	public static Bitmap loadThumbnailFromURI(final Context context, final Uri imageURI, final int size) {
		Bitmap returnVal = null;

		// A null context or URI yields null instead of an exception.
		if (context == null || imageURI == null) {
			return returnVal;
		}

		Cursor imageCursor = null;
		imageCursor = MediaStore.Images.Media.query(context.getContentResolver(), imageURI, null);

		if (imageCursor != null) {
			try {
				// Only the first row is used; an empty cursor yields null.
				if (imageCursor.moveToNext()) {
					int imageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
					returnVal = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, size, null);
				}
			}
			catch (Exception e) {
				// Any failure is logged and null is returned; the cursor is still closed in
				// finally.
				logger.error("Failed to load thumbnail from URI: " + imageURI.toString());
			}
			finally {
				imageCursor.close();
			}
		}

		return returnVal;
	}

	/**
	 * Return the bitmap thumbnail of ideally at the given URI
	 * 
	 * @param context
	 *          android context
	 * @param imageURI
	 *          Uri of image of interst
	 * @return a bitmap or null
	 */

	public static Bitmap loadThumbnailFromURI(Context context, Uri imageURI) {
		// Decodes the file found at the "_data" path and scales it to 300 pixels wide.
		Bitmap returnVal = null;
		Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), imageURI, new String[] { "_data", "_size" });
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// The second projected column is "_size", the file size in bytes, whatever the
				// variable name says.
				int orientation = cursor.getInt(1);
				InputStream is = null;
				try {
					is = new FileInputStream(new File(path));
				}
				catch (FileNotFoundException e) {
					logger.error("ERROR:", e);
					return null;
				}
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// One sample step per 75000 bytes of file: a 600,000 byte file gives 8. Files
					// under 75000 bytes give 0, which decodes at full size.
					options.inSampleSize = orientation / 75000;
					Bitmap bitMap = BitmapFactory.decodeStream(new PatchInputStream(is), null, options);
					if (bitMap != null) {
						returnVal = getResizedBitmap(bitMap, 300);
					}
					else {
						logger.error("ERROR GETTING PICTURE2 ");
					}
				}
				finally {
					try {
						is.close();
					}
					catch (IOException e) {
						logger.error("ERROR:", e);
					}
				}
			}
		}
		finally {
			cursor.close();
		}

		return returnVal;
	}

	/**
	 * Height uses the same factor as width, so the aspect ratio is kept: 1200x800 resized to 300
	 * gives 300x200.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
		if (bm == null) {
			return null;
		}

		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = scaleWidth;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

	public static Bitmap readBitmap(File inputFile) throws IOException {
		Bitmap bitmap = null;
		long length = inputFile.length();
		// The whole file is read into one array, and an array length is limited to an int.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("Cannot read files larger than " + Integer.MAX_VALUE + " bytes");
		}
		BufferedInputStream istream = new BufferedInputStream(new FileInputStream(inputFile));
		byte[] data = new byte[(int) length];
		try {
			istream.read(data, 0, data.length);
			if (data != null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		catch (Exception e) {
			logger.error("Failed to save group image to disk", e);
		}
		finally {
			try {
				istream.close();
			}
			catch (Exception e) {
				logger.error("Failed to close output stream");
			}
		}

		return bitmap;
	}

	/**
	 * saveBitmap
	 * 
	 * @param dest
	 *          The file to save to.
	 * @param bitmap
	 *          The bitmap to save.
	 */
	public static void saveBitmap(File dest, Bitmap bitmap) throws IOException {
		// Encodes as PNG. If the encoding is one byte or shorter, nothing is written and dest is
		// left untouched. Errors while encoding or writing are logged and thrown.
		BufferedOutputStream os = null;
		try {
			byte[] byteArray = bitmapToByteArray(bitmap);
			if (byteArray != null && byteArray.length > 1) {
				os = new BufferedOutputStream(new FileOutputStream(dest));
				os.write(byteArray);
				os.flush();
			}
		}
		catch (Exception e) {
			logger.error("Failed to save group image to disk", e);
			throw e;
		}
		finally {
			if (os != null) {
				try {
					os.close();
				}
				catch (Exception e) {
					logger.error("Failed to close output stream");
				}
			}

		}

	}

	/**
	 * Logs before throwing, so a null bitmap shows up in the log as well as in the exception.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		if (bitmap == null) {
			logger.error("Bitmap was null");
			throw new NullPointerException("Bitmap cannot be null");
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, bos);

		return bos.toByteArray();
	}

	/**
	 * Returns the input unchanged when it is null or the radius is below 1. Otherwise it returns a
	 * new ARGB_8888 bitmap with rounded corners.
	 */
	public static Bitmap getRoundedCorner(Bitmap bitmap, int roundPixelSize) {
		Bitmap roundPhotoBitmap = bitmap;

		if (bitmap != null && roundPixelSize >= 1) {
			Canvas can;
			float roundPx;
			RectF rectF;
			Rect rect;

			roundPhotoBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			can = new Canvas(roundPhotoBitmap);
			roundPx = roundPixelSize;
			rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			rectF = new RectF(rect);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// Starts fully transparent so that the area outside the rounded rectangle stays
			// transparent.
			can.drawARGB(0, 0, 0, 0);

			// The rounded rectangle only serves as a mask. With SRC_IN, the source pixels are kept
			// only where the mask was drawn, so this color never shows.
			paint.setColor(0xff424242);
			can.drawRoundRect(rectF, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			can.drawBitmap(bitmap, rect, rect, paint);
		}

		return roundPhotoBitmap;
	}

	/**
	 * Each axis is scaled on its own, so the aspect ratio changes unless the target matches it.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {

		if (bm == null) {
			return null;
		}

		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

	/**
	 * Resize the bitmap so that it is larger that the desired size, then center
	 * crop it to require size. Assumes that desired width and height are less than
	 * bitmap width and height
	 * 
	 * @param bitmap
	 *          the bitmap image to be resized
	 * @param desiredWidth
	 *          width desired after cropping
	 * @param desiredHeight
	 *          height desired after cropping
	 * @return bitmap centered cropped to the desired sizes
	 */
	public static Bitmap centerCrop(Bitmap bitmap, int desiredWidth, int desiredHeight) {
		logger.debug("newWidth " + desiredWidth);
		logger.debug("newHeight " + desiredHeight);
		logger.debug("bitmap.getWidth() " + bitmap.getWidth());
		logger.debug("bitmap.getHeight() " + bitmap.getHeight());
		// Scaling bitmap so that it covers the desired bounds
		float relativeWidthRatio = (float) desiredWidth / bitmap.getWidth();
		float relativeHeightRatio = (float) desiredHeight / bitmap.getHeight();
		logger.debug("relativeWidthRatio " + relativeWidthRatio);
		logger.debug("relativeHeightRatio " + relativeHeightRatio);

		// Taking the larger ratio makes both sides cover the target. For example, 1000x500 to
		// 200x200 gives ratios 0.2 and 0.4, so the scale is 0.4 and the result is 400x200.
		float scaleRatio = (relativeWidthRatio > relativeHeightRatio) ? relativeWidthRatio : relativeHeightRatio;
		logger.debug("scaleRatio " + scaleRatio);
		// Get the bitmap that is significantly large than desired image
		int scaleWidth = (int) (bitmap.getWidth() * scaleRatio);
		int scaleHeight = (int) (bitmap.getHeight() * scaleRatio);
		logger.debug("scaledWidth " + scaleWidth);
		logger.debug("scaledHeight " + scaleHeight);
		Bitmap biggerThanBounds = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);

		// Find where to put the crop markers, start off at left or upper position
		int startX = 0;
		if (biggerThanBounds.getWidth() > desiredWidth) {
			// Centers the crop: a width of 400 with 200 desired gives startX 100.
			startX = (biggerThanBounds.getWidth() - desiredWidth) / 2;
		}

		int startY = 0;
		if (biggerThanBounds.getHeight() > desiredHeight) {
			startY = (biggerThanBounds.getHeight() - desiredHeight) / 2;
		}
		logger.debug("startX " + startX);
		logger.debug("startY " + startY);

		return Bitmap.createBitmap(biggerThanBounds, startX, startY, desiredWidth, desiredHeight);
	}

}
