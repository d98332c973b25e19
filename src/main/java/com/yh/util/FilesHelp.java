/*
 * File helpers mostly scoped to the app's internal files directory: text read and write, existence
 * and age checks, deletion, bitmap save and load, plus directory creation under external storage.
 * Some methods join directory and name with File(parent, child), while others concatenate strings,
 * so names passed to the concatenating ones need a leading separator such as "/a.png". Most
 * failures come back as false, "", true (expired) or a printed stack trace. saveTextStr is the
 * exception and throws.
 */
package com.yh.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class FilesHelp {

	/**
	 * Resolved once per FilesHelp instance, and always ends with a separator so isDirExist can
	 * append a name directly.
	 */
	public String SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;


	public boolean saveTextStr(String filename, String Text, Context context) {
		try {
			File file = new File(context.getFilesDir(), filename);
			try (FileOutputStream fos = new FileOutputStream(file)) {
				// getBytes uses the platform default charset, and getTxtFileStr reads back with
				// the default charset as well.
				fos.write(Text.getBytes());
			}
			return true;
		} catch (Exception e) {
			// Any failure reaches the caller as an unchecked RuntimeException that carries no
			// message or cause.
			throw new RuntimeException();
		}
	}
	
	public String getTxtFileStr(String filename, Context context) {
		String line = "";
		try {
			File file = new File(context.getFilesDir(), filename);
			try (FileInputStream fis = new FileInputStream(file);
					BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
				// Only the first line is returned. readLine gives null for an empty file, so the
				// result is then null rather than "".
				line = br.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
			line = "";
		}
		return line;
	}
	/**
	 * 判断文件是否存在
	 * @param filename 文件名
	 * @param context 上下文内容
	 * @return 存在返回ture，否则返回false
	 */
	public boolean fileIsExists(String filename, Context context) {
		boolean result = false;
		try {
			// A missing file and any exception both give false.
			File file = new File(context.getFilesDir().toString(),filename);
			if (file.exists()) {// 存在
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	public boolean fileIsExists(String path) {
		boolean result = false;
		try {
			File file = new File(path);
			if (file.exists()) {// 存在
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 删除指定的文件
	 * @param filename 文件名
	 * @param context 上下文内容
	 */
	public void deleteFile(String filename, Context context) {
		File file = new File(context.getFilesDir(), filename);
		file.delete();
	}
	
	public void deleteFile(String filepath) {
		File file = new File(filepath);
		file.delete();
	}
	
	/**
	 * 判断文件存在的时间,如果文件不存在返回true
	 * @param filename 文件名
	 * @param Criteria 为"week","day","hour","minutes","seconds"  (如果有其他值返回true)
	 * @param Duration 与Criteria配合确认文件存在的时间,，上限为有效期的时间
	 * @param context 上下文内容
	 * @return 如果文件存在超过参数规定的时间,返回true,否则返回false
	 */
	public boolean ifFileExpiredForImg(String filename, String Criteria, int Duration, Context context) {
		boolean result = false;
		try {
			// Plain concatenation: filename must start with a separator. The age is computed
			// before the existence check, and lastModified is 0 for a missing file, but that
			// branch ignores the age.
			File file = new File(context.getFilesDir() + filename);
			Date lastModify = new Date(file.lastModified());
			Date now = new Date();
			long timeLong = now.getTime() - lastModify.getTime();
			if(!file.exists()){//判断文件存不存在
				result = true;
			}else {
				if("week".equals(Criteria)) {
					// Integer division truncates and the test is strictly greater. Thirteen days
					// give 1 week, so with Duration 1 the file is not expired until day 14.
					timeLong =  (timeLong/1000)/60/60/24/7;
					result = (timeLong > Duration);
				}else if("day".equals(Criteria)) {
					timeLong =  (timeLong/1000)/60/60/24;
					result = (timeLong > Duration);
				}else if("hour".equals(Criteria)) {
					timeLong =  (timeLong/1000)/60/60;
					result = (timeLong > Duration);
				}else if("minutes".equals(Criteria)) {
					timeLong =  (timeLong/1000)/60;
					result = (timeLong > Duration);
				}else if("seconds".equals(Criteria)) {
					timeLong =  timeLong/1000;
					result = (timeLong > Duration);
				}else {
					// A Criteria outside the five listed values always reports the file as
					// expired.
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception also counts as expired, which sends callers down the same path as a
			// missing file.
			result = true;
		}
		return result;
	}
	
	/**
	 * 从assets中同名资源读取路径,判断该路径下的文件是否存在
	 * @param filename 文件名
	 * @param context 上下文内容
	 * @return 存在返回true，否则返回false
	 */
	
	public boolean imgIsExists(String filename, Context context) {

		boolean result = false;
		try {
			// The asset's content is read as text and used as the directory for filename. A
			// missing asset gives a null stream, the read then throws, and the result is false.
			try (InputStream abpath = this.getClass().getResourceAsStream("/assets/"+filename)) {
				String path = new String(InputStreamToByte(abpath));
				File file = new File(path,filename);
				if (file.exists()) {// 存在
					result = true;
				}
			}
		} catch (Exception e) {
		}
		return result;
	
	}
	
	private byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		// Reads one byte at a time until read returns -1.
		while ((ch = is.read()) != -1) {
		bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}
	/**
	 * 获取图片资源
	 */
	public Drawable getImg(Context context, String fileName) {
		// Concatenation again, so fileName needs a leading separator. decodeFile returns null when
		// the file is missing or cannot be decoded.
		Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir().toString() + fileName);

		// The bitmap is wrapped even when it is null.
		return new BitmapDrawable(bitmap);
	}
	
	/**
	 * 保存图片资料 路径取默认路 为内部文件内存
	 */
	public void saveImgFile(Context context, Bitmap bm, String fileName) {
	    String filePath = context.getFilesDir().toString();
		try {
			saveImg(filePath, bm, fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存图片资料
	 */
	public void saveImgFile(Context context, Bitmap bm, String fileName, String filePath) {

		try {
			saveImg(filePath, bm, fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void saveImg(String filePath, Bitmap bm, String fileName) throws IOException {

		File dirFile = new File(filePath);
		if (!dirFile.exists()) {
			// mkdir creates only the last path level; a missing parent leaves the directory
			// uncreated and the stream open below fails.
			dirFile.mkdir();
		}

		// getFilesDir().toString() has no trailing separator, so the default overload needs a name
		// like "/avatar.jpg".
		File myCaptureFile = new File(filePath + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));

		try {
			// ".jpg" anywhere in the name selects JPEG; everything else, ".jpeg" included, is
			// saved as PNG, for which the quality value is ignored.
			if (fileName.contains(".jpg")) {
				bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			}else {
				bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
			}
			bos.flush();
		} finally {
			bos.close();
		}
	}
	
	/**
	* 在SD卡上创建目录(不存在时)
	*/
	public void isDirExist(String dir)  { 
        // Only the final directory is created, so dir must name a single level under an existing
        // parent.
        File file = new File(SDCardRoot + dir + File.separator);
        if (!file.exists()) {
        	file.mkdir();
        }
    }
}
