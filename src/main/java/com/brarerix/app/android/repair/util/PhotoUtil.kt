/*
 * Decodes a content URI into a Bitmap, copies one file to another through buffered streams, and
 * closes any number of Closeables in turn. Failures are printed and turned into null or false
 * results instead of being thrown. The exception is copyFile, where closing the streams may still
 * throw.
 */
package com.brarerix.app.android.repair.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object PhotoUtil {

    fun uriToBitmap(context: Context, uri: Uri): Bitmap? {
        var image: Bitmap? = null
        var parcelFileDescriptor: ParcelFileDescriptor? = null
        try {
            // The descriptor is opened read-only and closed in finally whether decoding works or
            // not. Null is returned if opening or decoding fails.
            parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
            if (parcelFileDescriptor != null) {
                val fileDescriptor = parcelFileDescriptor.fileDescriptor
                if (fileDescriptor != null) {
                    image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ExifInterface(fileDescriptor)
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close()
                } catch (ignored: IOException) {
                }
            }
        }
        return image
    }

    /**
     * 从一个文件复制文件到另一个文件
     *
     * @param srcFile 源文件
     * @param saveFile 新生成的文件
     */
    @Throws(IOException::class)
    fun copyFile(srcFile: File, saveFile: File): Boolean { //确保创建目录是否存在
        // saveFile must have a parent path, or the !! throws. Missing directories are created, and
        // false is returned if that fails.
        val dir = saveFile.parentFile
        if (!dir!!.exists() && !dir.mkdirs()) {
            return false
        }
        var bis: BufferedInputStream? = null
        var bos: BufferedOutputStream? = null
        try {
            bis = BufferedInputStream(FileInputStream(srcFile))
            bos = BufferedOutputStream(FileOutputStream(saveFile))
            val buffer = ByteArray(1024 * 4)
            var hasRead = 0
            while (bis.read(buffer).also { hasRead = it } != -1) {
                bos.write(buffer, 0, hasRead)
            }
            bos.flush()
            // True is returned only after every byte has been written and flushed. An IOException
            // while opening or copying gives false.
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (bis != null) {
                // An IOException from these close calls escapes to the caller, as the @Throws
                // declares.
                bis.close()
            }
            if (bos != null) {
                bos.close()
            }
        }
        return false
    }

    fun close(vararg closeables: Closeable?) {
        if (closeables.size == 0) {
            return
        }
        // Each Closeable is closed on its own, so a failure on one is printed and the rest are
        // still closed. Nulls are skipped.
        for (closeable in closeables) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

}
