/*
 * Asks the server for update info and, when the server's version is newer than the installed one,
 * starts an APK download through the shared AllenVersionChecker instance. The response body is
 * parsed with fastjson and must carry code "200" and a data.content object. That object's version
 * is checked against the installed versionName by VersionUtil.compareVersion, and its
 * downloadAddress, updateContent and isUpdate fields feed updateApk. onDestroy cancels every
 * mission on the shared checker, not only the ones started here.
 */
package com.brarerix.app.android.repair.util

import android.content.Context
import android.util.Log
import com.alibaba.fastjson.JSON
import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.NotificationBuilder
import com.allenliu.versionchecklib.v2.builder.UIData
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener
import com.brarerix.app.android.repair.R
import com.brarerix.app.android.repair.api.StringModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * context is used both to read the installed package info and to run the download mission.
 */
class UpdateUtil(val context: Context) {




    /**
     * 检查
     */
    public fun checkUpdate() {
        // The request is enqueued, so checkUpdate returns at once and the update check completes
        // later inside this callback.
        StringModel.instance.update().enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                val json = response.body()
                // A null or empty body ends the check with no update.
                if (json != null && json.length > 0) {
                    val obj: com.alibaba.fastjson.JSONObject =
                        JSON.parseObject(json)

                    Log.d("onResponse", json)
                    // Only the exact code "200" goes on; any other code is ignored.
                    if ("200" == obj.getString("code")) {
                        val jsonObject: com.alibaba.fastjson.JSONObject? =
                            obj.getJSONObject("data")

                        if (jsonObject != null) {
                            // A missing content object returns from onResponse with no update.
                            val jsonObjectCon: com.alibaba.fastjson.JSONObject =
                                jsonObject.getJSONObject("content") ?: return
                            val version: String? = jsonObjectCon.getString("version")
                            // If the package lookup fails, versionName is null and compareVersion
                            // returns false, so no update is offered.
                            val packageInfo = VersionUtil.getPackageInfo(context)
                            val versionName = packageInfo?.versionName
                            //服务器对比本地 true代表本地版本比服务器版本老
                            if (VersionUtil.compareVersion(version, versionName)) {
                                // Runs only when the server version is strictly newer, for example
                                // server "1.2.0" against local "1.1.9".
                                updateApk(
                                    jsonObjectCon.getString("downloadAddress"),
                                    jsonObjectCon.getString("updateContent"),
                                    jsonObjectCon.getString("isUpdate")
                                )
                            }
                        }
                    }
                }
            }


            override fun onFailure(call: Call<String?>, t: Throwable) {}
        })
    }

    fun onDestroy() {
        AllenVersionChecker.getInstance().cancelAllMission()
    }

    /**
     * url is the download address, msg is the dialog text and must is the raw isUpdate flag from
     * the server.
     */
    private fun updateApk(url: String, msg: String, must: String) {
        val builder: DownloadBuilder =
            AllenVersionChecker.getInstance().downloadOnly(
                UIData.create()
                    .setTitle("发现新版本，请立即更新").setContent(msg)
                    .setDownloadUrl(url)
            )
        // The force-update listener is attached only when the flag is exactly "0".
        if (must == "0") {
            //必须更新
            builder.setForceUpdateListener(object : ForceUpdateListener {
                override fun onShouldForceUpdate() {

                }
            })
        }
        // The download runs in a foreground service and shows a notification, so it can continue
        // outside the dialog.
        builder.setShowNotification(true)
        builder.setRunOnForegroundService(true)
        builder.setNotificationBuilder(
            NotificationBuilder.create()
                .setRingtone(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTicker("custom_ticker")
                .setContentTitle("版本更新")
                .setContentText("下载中")
        )
        builder.executeMission(context)
    }






}
