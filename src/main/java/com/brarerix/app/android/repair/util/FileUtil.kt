/*
 * Creates empty photo targets and image URIs, copies content URIs into the app's cache, reads
 * assets and whole files, and closes streams without throwing. Photo names come from getPhotoName:
 * a timestamp to the second under the app's external Pictures directory. getFile and getUri
 * recreate that path as an empty file. On API 29 and up, getUriCompat instead inserts a MediaStore
 * row through getUriVersionQ. The stream copy is shared through copy, which leaves closing the
 * streams to the caller.
 */
package com.brarerix.app.android.repair.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.webkit.MimeTypeMap

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.random.Random

object FileUtil {
    fun getFile(context: Context): File {
        val name = getPhotoName(context)
        val file = File(name)
        // The name is only precise to the second, so two calls within the same second get the same
        // path, and the earlier file is deleted and recreated empty.
        if (file.exists()) {
            file.delete()
        }
        try {
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * 返回兼容不同版本的图片uri地址
     */
    fun getUriCompat(context: Context): Uri {
        // From API 29 the result is a MediaStore content URI rather than a file URI under the
        // external Pictures directory.
        return if (Build.VERSION.SDK_INT >= 29) getUriVersionQ(
            context
        ) else getUri(context)
    }

    fun getUri(context: Context): Uri {
        val name = getPhotoName(context)
        val file = File(name)
        if (file.exists()) {
            file.delete()
        }
        try {
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return Uri.fromFile(file)
    }


    private fun getUriVersionQ(context: Context): Uri {
        val state = Environment.getExternalStorageState()
        val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.CANADA)
        val date = Date(System.currentTimeMillis())
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, sdf.format(date))
        //设置文件的相对路径
        values.put(
            MediaStore.Images.Media.RELATIVE_PATH,
            Environment.DIRECTORY_PICTURES + File.separator + "com.brarerix.app.android.repair"
        )
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG")
        val external: Uri
        // The row goes to the external volume only when storage is mounted. If insert returns
        // null, the !! throws.
        external = if (state == Environment.MEDIA_MOUNTED) {
            //外部存储
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        } else {
            //内部存储
            context.contentResolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values)!!
        }
        return external
    }

    /**
     * 拍照自动获取文件名称
     */
    private fun getPhotoName(context: Context): String {
        val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.CANADA)
        val date = Date(System.currentTimeMillis())
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            .toString() + File.separator + sdf.format(date) + ".jpg"
    }

    /**
     * 从url中截取拓展名
     */
    fun getSuffix(path: String): String {
        if (TextUtils.isEmpty(path)) return "file"
        // Takes the text after the last dot. "a/b.png" gives "png". "a." gives an empty tail, so
        // "file" is returned. A path with no dot gives index -1 + 1 = 0, so the whole path is
        // returned.
        return path.substring(path.lastIndexOf(".") + 1).let {
            if (TextUtils.isEmpty(it)) {
                "file"
            } else {
                it
            }
        }
    }

    @Throws(IOException::class)
    fun copy(ios: InputStream, fos: FileOutputStream) {
        // Reads in 2048-byte chunks until read reports end of stream. Neither stream is closed
        // here; the caller owns both.
        val buffer = ByteArray(256 * 8)
        while (true) {
            val len = ios.read(buffer)
            if (len <= -1) break
            fos.write(buffer, 0, len)
        }
    }

    /**
     * android 10 获取应用专属空间图片
     */
    fun uriToFileQ(context: Context, uri: Uri): File? {
        var file: File? = null
        // A file URI maps straight to its path. Any scheme other than file or content leaves file
        // null, so null is returned.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            file = File(requireNotNull(uri.path))
        } else if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            //把文件保存到沙盒
            val contentResolver = context.contentResolver
            val cursor = contentResolver.query(uri, null, null, null, null)
            var name: String? = if (cursor != null && cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            } else {
                null
            }
            cursor?.close()
            if (name != null) {
                // Keeping only the last path segment, and rejecting "", "." and "..", keeps the
                // copy inside the cache directory.
                name = File(name).name
                if (name.isEmpty() || name == "." || name == "..") {
                    name = null
                }
            }
            if (name == null) {
                // Without a usable display name, the name becomes the current millis, then a
                // random number from 0 to 9998, then a dot and the extension MimeTypeMap gives for
                // the URI's type.
                name = "" + System.currentTimeMillis() + Random.nextInt(0, 9999) + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
            }

            val iStream = contentResolver.openInputStream(uri)
            // If the resolver gives no stream, null is returned. Otherwise use closes both streams
            // after copying, and any cached file with the same name is overwritten.
            if (iStream != null) {
                val cacheDir = context.externalCacheDir!!
                file = File(cacheDir.absolutePath + "/" + name)
                iStream.use { FileOutputStream(file).use { oStream -> copy(iStream, oStream) } }
            }
        }
        return file
    }

    /**
     * Returns the text of bridge.js from assets, decoded with the platform default charset, or an
     * empty string if opening or reading fails.
     */
    fun getBridgeJsFromAssert(context: Context): String {
        val result: String
        try {
            val inputStream = context.assets.open("bridge.js")
            val buffer = ByteArray(1024)
            val outStream = ByteArrayOutputStream()
            var len = 0
            while (inputStream.read(buffer).also { len = it } > 0) {
                outStream.write(buffer, 0, len)
            }
            inputStream.close()
            result = outStream.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
        return result
    }

    fun readFile(file: File?): ByteArray? {
        var raf: RandomAccessFile? = null
        var buffer: ByteArray? = null
        try {
            raf = RandomAccessFile(file, "r")
            // The array is sized from the file length converted to Int. If opening the file fails,
            // buffer stays null and null is returned.
            buffer = ByteArray(raf.length().toInt())
            raf.readFully(buffer)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            closeQuietly(raf)
        }
        return buffer
    }

    /**
     * Ignores a null argument and prints, rather than throws, any exception from close.
     */
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
