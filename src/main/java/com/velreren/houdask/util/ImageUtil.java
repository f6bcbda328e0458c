/*
 * Fetches, saves, scales and shrinks bitmaps, with image files kept in the directory
 * EastStudy.ImagePath. getImage and getImageFromUrl download an image over HTTP after checking the
 * status line. getImageFromUrl also saves the image as a JPEG named by the current time and
 * returns its path. storeInSD writes a given bitmap as PNG into that directory. getPicture loads a
 * stored file scaled to a fixed size, and compressPicture writes a subsampled copy whose name
 * starts with "thumb".
 */
package com.velreren.houdask.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.velreren.houdask.bean.EastStudy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageUtil {

	public static Bitmap getImage(String Url) throws Exception {
		Bitmap bitmap = null;
		try {
			URL url = new URL(Url);
			// Header field 0 is the HTTP status line, such as "HTTP/1.1 200 OK". A line without
			// "200" is thrown as an error that carries it. The image itself is read over a second
			// request made by openStream.
			String resultCode = url.openConnection().getHeaderField(0);
			if (resultCode.indexOf("200") < 0) {
				throw new Exception("图片文件不存在或路径错误，错误代码：" + resultCode);
			}
			InputStream is = url.openStream();
			// decodeStream returns null for undecodable data, and getImage returns that null as it
			// is.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			// The IOException is rethrown as a plain Exception with only its message, dropping its
			// type and cause.
			throw new Exception(e.getMessage());
		}
		return bitmap;
	}

	public static void storeInSD(Bitmap bitmap, String fileName) {
		File file = new File(EastStudy.ImagePath);
		if (!file.exists()) {
			// mkdir creates only the last directory level, so ImagePath's parent must already
			// exist. An existing file with the same name is overwritten.
			file.mkdir();
		}
		File imageFile = new File(file, fileName);
		try {
			imageFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			try {
				// PNG is lossless, so the quality value 10 has no effect. Write errors are only
				// printed.
				bitmap.compress(Bitmap.CompressFormat.PNG, 10, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Bitmap getPicture(String mPicPath, int dstWidth, int dstHeight) {

		Bitmap photo = null;
		try {
			Options options = new Options();// 建立一个options对象，用来设置Bitmap对象的属性
			options.inJustDecodeBounds = false;
			// RGB_565 takes two bytes per pixel and keeps no alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			try {
				photo = BitmapFactory.decodeFile(EastStudy.ImagePath + "/" + mPicPath, options);
				// Scales to exactly dstWidth by dstHeight without keeping the aspect ratio. A
				// missing file makes decodeFile return null, createScaledBitmap then throws, and
				// the method returns null. An OutOfMemoryError in decoding also leaves photo null.
				photo = Bitmap.createScaledBitmap(photo, dstWidth, dstHeight, true);
			} catch (OutOfMemoryError err) {
			}
		} catch (Exception err) {
			err.printStackTrace();
			photo = null;
		}
		return photo;
	}

	public static String getImageFromUrl(String Url) throws Exception {
		Bitmap bitmap = null;
		try {
			URL url = new URL(Url);
			String resultCode = url.openConnection().getHeaderField(0);
			if (resultCode.indexOf("200") < 0) {
				throw new Exception("图片文件不存在或路径错误，错误代码：" + resultCode);
			}
			InputStream is = url.openStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			throw new Exception(e.getMessage());
		}
		if (bitmap == null) {
			throw new Exception("图片文件无法解码：" + Url);
		}

		File file = new File(EastStudy.ImagePath);
		if (!file.exists()) {
			file.mkdir();
		}
		// The file name is the current time in milliseconds, so a time of 12345 gives "12345.jpg".
		// The full path in ImagePath is returned.
		long time = System.currentTimeMillis();
		String fileName = time + ".jpg";
		File imageFile = new File(file, fileName);
		try {
			imageFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 10, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			throw new Exception(e.getMessage());
		} catch (IOException e) {
			throw new Exception(e.getMessage());
		}
		return EastStudy.ImagePath + "/" + fileName;
	}

	public static String compressPicture(String mPicPath) {
		// Only the text after the last '/' is kept, and the file is always read from ImagePath.
		// For example, "a/b/pic.jpg" becomes "pic.jpg".
		int beginIndex = mPicPath.lastIndexOf("/") + 1;
		int endIndex = mPicPath.length();
		String name = mPicPath.substring(beginIndex, endIndex);
		try {
			Bitmap photo = null;
			Options options = new Options();// 建立一个options对象，用来设置Bitmap对象的属性
			// This bounds-only pass fills outWidth without decoding any pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(EastStudy.ImagePath + "/" + name, options);
			// The steps below compute outWidth divided by 200, rounded up. For 1024 pixels: 51 is
			// not a multiple of 10, so it becomes 61 and then 6. For 1000 pixels: 50 gives 5. An
			// outWidth under 20, including 0 from a failed read, gives 0, which is raised to 1.
			int be = (int) (options.outWidth / (float) 20);
			if (be % 10 != 0) {
				be += 10;
			}
			be = be / 10;
			if (be <= 0) {
				be = 1;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = be;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			try {
				photo = BitmapFactory.decodeFile(EastStudy.ImagePath + "/" + name, options);

			} catch (OutOfMemoryError err) {
			}
			// The copy is named "thumb" plus the name, in the same directory. If decoding ran out
			// of memory, photo stays null, compress throws, and the outer catch returns null.
			FileOutputStream out = new FileOutputStream(EastStudy.ImagePath + "/" + "thumb" + name);
			try {
				photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
				if (!photo.isRecycled()) {
					photo.recycle();
					// recycle frees the pixel memory at once, before the path is returned.
					System.gc();
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return EastStudy.ImagePath + "/" + "thumb" + name;
	}
}
