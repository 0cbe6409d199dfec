/*
 * Loads image files as downsampled bitmaps, encodes them as Base64 PNG text, writes bitmaps to PNG
 * files, and exposes shared storage folder paths. bitmapToString and getBitmap both go through
 * getSmallBitmap, which reads the image size first and then decodes at a reduced sample size
 * computed by calculateInSampleSize for a 150 by 150 target.
 */
package com.fentalia.meikangpatient.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
    public static final String PATH_image = Environment.getExternalStorageDirectory() + "/.fentalia/";
    public static final String PATH_face_image = Environment.getExternalStorageDirectory() + "/.fentalia/faceImage/";
    public static final String PATH_file = Environment.getExternalStorageDirectory() + "/.fentalia/file/";

    /**
     * Picks the smaller of the rounded height and width ratios. Example: a 600 by 400 image with a
     * 150 by 150 target gives round(400/150)=3 and round(600/150)=4, so 3 is returned; images
     * already within the target return 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // 原始图片的宽高
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /*
     * 根据路径获得图片并压缩返回bitmap用于显示
     */
    public static Bitmap getSmallBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels, which
        // calculateInSampleSize needs before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, 150, 150);

        // Must be reset, otherwise the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    /*
     * 读取图片返回base64
     */
    public static String bitmapToString(String filePath) {
        Bitmap bm = getSmallBitmap(filePath);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value 40 here.
        bm.compress(Bitmap.CompressFormat.PNG, 40, baos);
        byte[] b = baos.toByteArray();

        // Base64.DEFAULT wraps the output with line breaks, so the string contains newlines.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public static Bitmap getBitmap(String filePath) {
        return getSmallBitmap(filePath);
    }


    /**
     * Failures such as a missing parent folder are only printed; the caller gets no return value
     * or exception to detect them.
     */
    public static void saveBitmap(String fileName, Bitmap mBitmap) {
        File f = new File(fileName);
        FileOutputStream fOut = null;
        try {
            f.createNewFile();
            fOut = new FileOutputStream(f);
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // The stream is closed in finally so the file handle is released even when compress or
            // flush fails.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
