/*
 * Decodes images into bitmaps shrunk by a power-of-two sample factor, and copies a file
 * descriptor's contents into a file. Both loaders work in two passes. The first pass decodes only
 * the bounds and hands them to computeSampleSize to pick the factor, and the second decodes again
 * with that factor. Each loader logs any exception and returns null. copyFile stands alone and
 * reports success as a boolean.
 */
package com.milalia.eptt.android.ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.milalia.eptt.jcommon.Debugger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * Finds the smallest power of two that brings both raw dimensions within the requested size,
     * using integer division. For example, a 4000x3000 image with a 1000x1000 request goes from 1
     * (4000x3000) to 2 (2000x1500) to 4 (1000x750), and 4 is returned. The options must come from
     * a bounds-only decode; if that decode failed, the sizes are -1 and the result stays 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        Debugger.i("MIH", "Raw image height=" + height + ", width=" + width);

        while (height / inSampleSize > reqHeight || width / inSampleSize > reqWidth) {
            inSampleSize *= 2;
        }
        Debugger.i("MIH", "inSampleSize=" + inSampleSize);
        return inSampleSize;
    }

    /**
     * Simple image loading code that doesn't use ExifInterface or attempt
     * rotation or density correction.
     *
     * @param resolver
     * @param sourceUri
     * @param reqWidth
     * @param reqHeight
     * @return the decoded bitmap, or null on failure
     */
    public static Bitmap loadBitmap(ContentResolver resolver, Uri sourceUri, int reqWidth, int reqHeight) {
        Bitmap loadedImage = null;
        try {
            InputStream imageInput = resolver.openInputStream(sourceUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // First decode the image bounds only to compute the sampling
            BitmapFactory.decodeStream(imageInput, null, options);
            imageInput.close();

            // Now allocate bitmap based on computed sampling
            options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
            // A fresh stream is opened because the bounds-only pass has already read from the
            // first one; the real decode must start again from the beginning of the data.
            imageInput = resolver.openInputStream(sourceUri);
            options.inJustDecodeBounds = false;

            // Finally decode the image
            loadedImage = BitmapFactory.decodeStream(imageInput, null, options);
            imageInput.close();

        } catch (Exception t) {
            // Any exception, such as an unresolvable URI or a read error, ends up here and the
            // method returns null; a decode that fails without throwing also leaves null from
            // decodeStream.
            Debugger.e("MIH", "Error loading image", t);
            loadedImage = null;
        }
        return loadedImage;

    }

    /**
     * Does the same two-pass decode as loadBitmap but on the byte range given by offset and len,
     * so nothing has to be reopened between passes; on an exception the result stays null.
     */
    public static Bitmap decodeBitmap(byte[] data, int offset, int len, int reqWidth, int reqHeight) {
        Bitmap loadedImage = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // First decode the image bounds only to compute the sampling
            BitmapFactory.decodeByteArray(data, offset, len, options);

            // Now allocate bitmap based on computed sampling
            options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;

            // Finally decode the image
            loadedImage = BitmapFactory.decodeByteArray(data, offset, len, options);

        } catch (Exception t) {
            Debugger.e("MIH", "Error loading bitmap image", t);
        }
        return loadedImage;
    }

    /**
     * Copies everything readable from the descriptor into dstFile in 1024-byte chunks, creating or
     * truncating the destination. It returns true only when the copy loop finishes without an
     * exception; failures in the later flush and close steps are logged but do not change the
     * result.
     */
    public static boolean copyFile(FileDescriptor pfd, File dstFile) {
        InputStream is = null;
        OutputStream os = null;
        boolean ret = false;
        byte[] buffer = new byte[1024];
        int len;
        try {
            is = new FileInputStream(pfd);
            os = new FileOutputStream(dstFile);
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            ret = true;
        } catch (Exception e) {
            Debugger.e("MIH", "Fail copyFile: " + e);
        }
        // The flush and both closes run whether or not the copy succeeded, each in its own try, so
        // one failure does not skip the steps after it.
        if (os != null) {
            try {
                os.flush();
            } catch (Exception e) {
                Debugger.e("MIH", "Fail copyFile: flush: " + e);
            }
        }

        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                Debugger.e("MIH", "Fail copyFile: is close: " + e);
            }
        }

        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                Debugger.e("MIH", "Fail copyFile: os close: " + e);
            }
        }

        return ret;
    }
}
