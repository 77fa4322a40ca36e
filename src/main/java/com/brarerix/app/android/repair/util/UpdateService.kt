/*
 * Downloads an APK from the address passed in the start intent and offers it for installation,
 * reporting progress in notifications. onStartCommand empties the app's external "apk" folder,
 * puts the service in the foreground and runs DownloadImageTask. The task's onPreExecute picks the
 * target file, named after the URL-encoded address, and sets up the progress notification.
 * doInBackground streams the body into that file, and onPostExecute posts to mHandler, which calls
 * install, then stops the service. The task and the service share destFile, destDir and
 * mNotificationManager, so buildNotification must run first to create the manager and the channel
 * the task's builder uses.
 */
package com.brarerix.app.android.repair.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import com.brarerix.app.android.repair.R

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

class UpdateService : Service() {
    private lateinit var mRemoteViews: RemoteViews
    /**
     * Read from the "apkUlr" extra. Its URL-encoded form also becomes the downloaded file's name.
     */
    private var mDownUrl: String? = null
    private var mDownloadPath: String? = null
    private var destDir: File? = null
    /**
     * Assigned in onPreExecute, written by doInBackground and passed to install after a successful
     * download.
     */
    private var destFile: File? = null
    private var mNotificationManager: NotificationManager? = null
    private var mNotification: Notification? = null
    internal var position:Int=0
    private lateinit var mPendingIntent: PendingIntent
    internal var dirFile: DocumentFile? = null
    /**
     * Limits channel creation to once per service instance. The channel id is the package name,
     * which onPreExecute reuses on API 26+, so buildNotification must have run before the task
     * starts.
     */
    private var isCreateChannel = false
    private val NOTIFICATION_CHANNEL_NAME = "BackgroundLocation"

    /**
     * Gets the notification manager on first use and, on API 26+, creates the channel. A null msg
     * falls back to the default "downloading" text.
     */
    private fun buildNotification(msg: String?): Notification {
        val notification: Notification
        val builder: Notification.Builder
        if (mNotificationManager == null) {
            mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        if (Build.VERSION.SDK_INT >= 26) {
            val channelId = packageName
            if (!isCreateChannel) {
                val notificationChannel = NotificationChannel(
                        channelId, NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.enableLights(true)  //是否开启指示灯
                notificationChannel.lightColor = Color.BLUE  //指示灯颜色
                notificationChannel.setShowBadge(true) //是否在桌面图标上显示角标
                mNotificationManager!!.createNotificationChannel(notificationChannel)
                isCreateChannel = true
            }
            builder = Notification.Builder(
                    applicationContext, channelId)
        } else {
            builder = Notification.Builder(applicationContext)
        }
        val text = msg ?: "正在下载..."
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
        // Builder.build() exists from API 16; older releases only offer the notification property.
        if (Build.VERSION.SDK_INT >= 16) {
            notification = builder.build()
        } else {
            notification = builder.notification
        }
        return notification
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        DownloadImageTask().cancel(true)
        super.onDestroy()
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. A null from
     * listFiles is treated like an empty directory. For example, apk/ holding a.apk loses a.apk
     * first and then apk/ itself; onPreExecute later recreates the folder with mkdirs.
     */
    private fun recursionDeleteFile(file: File) {
        if (file.isFile) {
            file.delete()
            return
        }
        if (file.isDirectory) {
            val childFile = file.listFiles()
            if (childFile == null || childFile.size == 0) {
                file.delete()
                return
            }
            for (f in childFile) {
                recursionDeleteFile(f)
            }
            file.delete()
        }
    }

    /**
     * Passing null key and trust managers makes SSLContext use the platform defaults. The factory
     * is installed as the process-wide default, so every later HttpsURLConnection in the process
     * uses it.
     */
    fun doTrustToCertificates() {
        // 使用系统默认的证书校验
        val sc = SSLContext.getInstance("SSL")
        sc.init(null, null, SecureRandom())
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
    }

    /**
     * onPreExecute, onProgressUpdate and onPostExecute run on the main thread, and doInBackground
     * runs on a worker. The returned bitmap only marks success: it is null whenever an exception
     * ended the download.
     */
    private inner class DownloadImageTask : AsyncTask<String, Int, Bitmap>() {

        /**
         * Created in onPreExecute and reused by the later callbacks, so those calls keep the
         * title, icon and intent set there.
         */
        var mNotification: Notification.Builder? = null

        override fun doInBackground(vararg urls: String): Bitmap? {
            val urlDisplay = urls[0]
            var icon: Bitmap? = null
            try {
                doTrustToCertificates()
                val url = URL(urlDisplay)
                val connection = url.openConnection()
                val input = connection.getInputStream()
                val contentLength = connection.getContentLength().toLong()
                var total = 0
                var downloadTotal = 0
                var fos = FileOutputStream(destFile)
                val data = ByteArray(1024)
                var readedlen = input.read(data)
                while (readedlen != -1) {
                    total += readedlen
                    fos.write(data, 0, readedlen)

                    // Publishes only after more than 204800 bytes since the last update. With a
                    // content length of 1,000,000, the first update comes after 201 reads of 1024
                    // bytes: 205824 / 1000000 * 100 truncates to 20.
                    if (total - downloadTotal > 200 * 1024) {
                        //每200K通知更新一次
                        downloadTotal = total
                        val progress = (total.toFloat() / contentLength * 100).toInt()
                        publishProgress(progress)
                    }
                    readedlen = input.read(data)
                }
                input.close()
                fos.close()
                // Reached only when the whole stream was copied without an exception, which makes
                // the result non-null.
                icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return icon
        }

        /**
         * Uses the same id as startForeground, so it replaces the foreground notification.
         * FLAG_NO_CLEAR keeps the user from swiping it away mid-download.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            mNotification!!.setContentText("下载进度：" + values[0] + "%")
            mNotification!!.setProgress(100, values[0]!!, false)
            mNotification!!.setSmallIcon(R.mipmap.ic_launcher)
            val notification = mNotification!!.build()
            notification.flags = Notification.FLAG_NO_CLEAR
            mNotificationManager!!.notify(96212101, notification)
        }

        override fun onPreExecute() {
            val builder: Notification.Builder
            if (Build.VERSION.SDK_INT >= 26) {
                builder = Notification.Builder(applicationContext, packageName)
            } else {
                builder = Notification.Builder(applicationContext)
            }
            mNotification = builder
            // If external storage is not mounted, nothing here runs and destDir and destFile keep
            // their previous values.
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                if (destDir == null) {
                    destDir = File(mDownloadPath!!)
                }
                // The labelled block lets return@download skip the rest of the notification setup.
                // The destFile fallback below still runs, and doInBackground still starts
                // afterwards.
                run download@{
                    if (!destDir!!.exists()) {
                        if (!destDir!!.mkdirs())
                            return@download
                    }
                    //exists 是APK路径,则为文件
                    destFile = File(destDir!!.path + "/" + URLEncoder.encode(mDownUrl, "utf-8"))
                    if (destFile!!.exists() && destFile!!.isFile) {
                        val path = destFile!!.path
                        //检查apk文件是否可用
                        if (checkApkFile(path)) {
                            install(destFile)
                            //更新完成，关闭服务和通知
                            stopSelf()
                            return@download
                        }
                    }

                    mNotification!!.setSmallIcon(R.mipmap.ic_launcher)
                    mNotification!!.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    mNotification!!.setContentTitle("示例应用")
                    var appMsgIntent: Intent? = null
                    if (Build.VERSION.SDK_INT >= 24) {
                        appMsgIntent = Intent(Intent.ACTION_VIEW)
                        appMsgIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        val contentUri = FileProvider.getUriForFile(
                                application,
                                "com.brarerix.app.android.repair.provider",
                                destFile!!
                        )
                        appMsgIntent.setDataAndType(contentUri, "application/vnd.android.package-archive")
                    } else {
                        appMsgIntent = Intent(Intent.ACTION_VIEW)
                        appMsgIntent.setDataAndType(Uri.fromFile(destFile), "application/vnd.android.package-archive")
                        appMsgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // With FLAG_ONE_SHOT the PendingIntent can be sent only once, so tapping the
                    // notification launches the installer a single time.
                    val pendingIntent = PendingIntent.getActivity(this@UpdateService, 0, appMsgIntent, PendingIntent.FLAG_ONE_SHOT)
                    mNotification!!.setContentIntent(pendingIntent)
                    mNotification!!.setProgress(100, 0, false)
                    mNotification!!.setTicker("文件开始下载...")
                    val notification = mNotification!!.build()
                    notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
                    mNotificationManager!!.notify(96212101, notification)
                }
                // Ensures a target path exists even when the early return skipped the assignment
                // above.
                if (destFile == null) {
                    destFile = File(destDir!!.path + "/" + URLEncoder.encode(mDownUrl, "utf-8"))
                }
            }
        }

        /**
         * A non-null result leads to the success notice and DOWNLOAD_SUCCESS, so mHandler installs
         * destFile. In either case Downloader.handler receives message 0 and the service stops.
         */
        override fun onPostExecute(result: Bitmap?) {
            if (result != null) {
                mNotification!!.setSmallIcon(R.mipmap.ic_launcher)
                // Zero max with indeterminate set to true turns the bar into a spinner rather than
                // showing a percentage.
                mNotification!!.setProgress(0, 0, true)
                mNotification!!.setContentText("下载完成")
                val build = mNotification!!.build()
                build.flags = Notification.FLAG_AUTO_CANCEL
                build.defaults = Notification.DEFAULT_SOUND
                mNotificationManager!!.notify(96212101, build)

                val message = mHandler.obtainMessage()
                message.what = DOWNLOAD_SUCCESS
                mHandler.sendMessage(message)
            } else {
                mNotification!!.setSmallIcon(R.mipmap.ic_launcher)
                mNotification!!.setProgress(0, 0, true)
                mNotification!!.setContentText("下载失败..")
                mNotificationManager!!.notify(96212101, mNotification!!.build())
            }
            Downloader.handler.sendEmptyMessage(0)
            //更新完成，关闭服务和通知
            this@UpdateService.stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is null when the system restarts the service without redelivery, which leaves
        // mDownUrl null.
        mDownUrl = intent?.getStringExtra("apkUlr")
        mDownloadPath = getExternalFilesDir("apk")!!.absolutePath
        // Removes earlier downloads before each run, so the existing-APK check in onPreExecute
        // rarely finds a file.
        recursionDeleteFile(File(mDownloadPath!!))

        mNotification = buildNotification(null)
        // Shares id 96212101 with the task's notifications, so they all update this one foreground
        // entry.
        startForeground(96212101, mNotification)

        DownloadImageTask().execute(mDownUrl)
        // 进程被回收后重启时再次送来原来的 intent, 下载地址不会丢
        return START_REDELIVER_INTENT
    }

    /**
     * Created during service construction, so it binds to the main looper and install runs on the
     * main thread.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                DOWNLOAD_SUCCESS -> {
                    Toast.makeText(applicationContext, "下载成功", Toast.LENGTH_LONG).show()
                    install(destFile)
                }
                DOWNLOAD_FAIL -> {
                    Toast.makeText(applicationContext, "下载失败", Toast.LENGTH_LONG).show()
                    mNotificationManager!!.cancel(mNotificationId)
                    System.exit(0)
                }
            }
        }
    }

    /**
     * 安装应用
     *
     * @param apkFile 安装的应用文件
     */
    private fun install(apkFile: File?) {

        // Builds a VIEW intent with the APK MIME type.
        val intent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val contentUri = FileProvider.getUriForFile(
                    this,
                    "com.brarerix.app.android.repair.provider",
                    apkFile!!
            )
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
        }
        // Starting the activity only when some activity resolves the intent avoids
        // ActivityNotFoundException. FLAG_ACTIVITY_NEW_TASK is required because the caller is a
        // Service, not an Activity.
        val resInfoList = packageManager.queryIntentActivities(intent, 0)
        if (resInfoList.size > 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    /**
     * 检查apk文件
     *
     * @param apkPath apk路径
     * @return 是否为可用的apk文件
     */
    private fun checkApkFile(apkPath: String): Boolean {
        try {
            // Returns null for a file that is not a parseable package. Any exception is also
            // treated as unusable.
            val packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES)
            return packageInfo != null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * DOWNLOAD_SUCCESS and DOWNLOAD_FAIL are the message codes mHandler dispatches on, and
     * mNotificationId is the id its failure branch cancels.
     */
    companion object {
        private const val DOWNLOAD_SUCCESS = 0
        private const val DOWNLOAD_FAIL = -1
        const val mNotificationId = 101
    }
}
