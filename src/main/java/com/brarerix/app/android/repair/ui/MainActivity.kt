/*
 * Hosts the two bottom tabs. At start-up it asks for location permission, or starts the location
 * service directly below API 23. It also checks for updates and fetches signing keys when none are
 * stored. onResume sends the user to login whenever no refresh token is saved, so every return to
 * this screen rechecks login. Key loading encrypts a random string with a fixed RSA public key and
 * sends it to the server. It then uses that same string to decrypt the reply into the keys that
 * StoreUtil saves.
 */
package com.brarerix.app.android.repair.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.brarerix.app.android.repair.MyApplication
import com.brarerix.app.android.repair.R
import com.brarerix.app.android.repair.api.StringModel
import com.brarerix.app.android.repair.secret.DesUtil
import com.brarerix.app.android.repair.secret.RSAUtil
import com.brarerix.app.android.repair.secret.RandomUtil
import com.brarerix.app.android.repair.secret.StoreUtil
import com.brarerix.app.android.repair.service.LocationService
import com.brarerix.app.android.repair.service.LocationUtil
import com.brarerix.app.android.repair.ui.fragment.IndexFragment
import com.brarerix.app.android.repair.ui.fragment.UserFragment
import com.brarerix.app.android.repair.util.Constants
import com.brarerix.app.android.repair.util.PermissionUtil
import com.brarerix.app.android.repair.util.UpdateUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    /**
     * Lazy, so the helper is built on first use in onCreate, after the activity exists as a
     * Context.
     */
    private val updateUtil: UpdateUtil by lazy {
        UpdateUtil(this)
    }
    private val storeUtil: StoreUtil by lazy {
        StoreUtil(this)
    }
    /**
     * Each tab view id maps to one fragment created with the activity. showTab reuses these
     * instances, so a fragment keeps its state across tab switches.
     */
    private val tabs = mapOf(R.id.tab_index to IndexFragment(), R.id.tab_user to UserFragment())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Every tab view gets a listener, and the home tab is shown first.
        tabs.keys.forEach { tabId -> findViewById<View>(tabId).setOnClickListener { showTab(tabId) } }
        showTab(R.id.tab_index)
        //加载定位服务
        if (Build.VERSION.SDK_INT >= 23) {
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            // The location service is started from onRequestPermissionsResult once the dialog
            // returns.
            ActivityCompat.requestPermissions(this, permissions, Constants.REQUEST_PERMISSION)
        } else {
            LocationService.startLocationService(this)
        }
        //检查更新
        updateUtil.checkUpdate()
        //加载秘钥KEY
        loadSignSecret()
    }

    /**
     * 底部标签: 首页 / 我的, 各添加一次, 用 show/hide 切换
     */
    private fun showTab(tabId: Int) {
        // For each tab, it marks the view selected only if it is the chosen tab. The chosen
        // fragment is added on its first display and shown after that. Other fragments are hidden
        // only if already added. For example, the first call adds IndexFragment and skips the
        // not-yet-added UserFragment. Tapping "my" later adds UserFragment and hides
        // IndexFragment.
        val transaction = supportFragmentManager.beginTransaction()
        tabs.forEach { (id, fragment) ->
            findViewById<View>(id).isSelected = id == tabId
            when {
                id == tabId && !fragment.isAdded -> transaction.add(R.id.rlContent, fragment)
                id == tabId -> transaction.show(fragment)
                fragment.isAdded -> transaction.hide(fragment)
            }
        }
        // commitNow applies the changes at once, so isAdded is already correct on the next call.
        transaction.commitNow()
    }

    override fun onResume() {
        super.onResume()

        val config =
            getSharedPreferences(Constants.SHARED_DATA, Context.MODE_PRIVATE)
        val refreshToken = config.getString("REFRESH_TOKEN", "")
        // A missing key, whose default is "", and a whitespace-only value both count as logged
        // out.
        if (refreshToken.isNullOrBlank()) {
            //去登录
            goLogin()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        updateUtil.onDestroy()
        // Pairs with the start in onCreate or onRequestPermissionsResult.
        LocationService.stopLocationService(this)
    }

    private fun checkToken() {
        val config =
            getSharedPreferences(Constants.SHARED_DATA, Context.MODE_PRIVATE)
        val userToken = config.getString("USER_TOKEN", "")

        if (userToken!!.isNotEmpty()) {
            //校验userToken是否有效，如果无效再跳转登录
            StringModel.instance.checkToken(userToken).enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    val result = "${response.body()}"
                    if (result.isNotEmpty()) {
                        val resp = JSON.parseObject(result)
                        if (resp.getString("code") == "911") {
                            //去登录
                            goLogin()
                        }
                    } else {
                        //去登录
                        goLogin()
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    //去登录
                    goLogin()
                }
            })
        } else {
            //去登录
            goLogin()
        }
    }

    /**
     * Delegates to the application's toLogin, so the login screen is opened in one place.
     */
    fun goLogin() {
        val myApp = application as MyApplication
        myApp.toLogin(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // For request code 1002, only a toast is shown when PermissionUtil reports a refused
            // permission.
            1002 -> if (!PermissionUtil.isAllPermissionGranted(grantResults)) {
                Toast.makeText(this, "需要获取存储权限", Toast.LENGTH_SHORT).show()
            }
            // Starts the service without checking grantResults.
            Constants.REQUEST_PERMISSION -> LocationService.startLocationService(this)
        }
    }

    private fun checkUsePermission(permission: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true
        return if (permission == "gps") {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Toast.makeText(this, "请至【设置-应用程序】开启定位权限", Toast.LENGTH_SHORT).show()
                return false
            }
            LocationUtil.from(this@MainActivity)!!.isGPSEnable
                    && ContextCompat.checkSelfPermission(
                this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else false
    }

    /**
     * 加载签名秘钥
     */
    private fun loadSignSecret() {
        // The exchange runs only while either stored key is blank. Once both are saved, later
        // launches skip the network call. A failed exchange leaves them blank, so the next launch
        // tries again.
        if (storeUtil.getKey("appKey").isBlank() || storeUtil.getKey("appSecret").isBlank()) {
            // The same 10-character string is the RSA payload and the material for decrypting the
            // reply. It must be at least 8 characters for the substring below. For example,
            // "a1b2c3d4e5" passes "a1b2c3d4" as the third argument.
            val randomStr = RandomUtil.getRandomString(10)
            RSAUtil.loadPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYecqLFdjfH84qyVKJ4Wl8X5Ts7+DsU79KjpIAOM0lU9gN7qhuE22XxbXZAhuhlWwDHH8gPuzBEJlc3ac54gBcmbk7Eb2fpOzlmRE2vD7fAVVDrmAx0ZqqRtNP5fyrgsIvq/kvsSFC5PLDDfRjagcaLU/g8Zc7ikEjW9fiSkk/UQIDAQAB")
            val map = HashMap<String, String>()
            map["encryptionStr"] =
                Base64.encodeToString(RSAUtil.encrypt(randomStr.toByteArray()), Base64.DEFAULT)
            map["sysType"] = "1"
            val body = JSON.toJSONString(map).toRequestBody("application/json".toMediaType())

            StringModel.instance.signSecret(body)
                .enqueue(object : Callback<String> {
                    // Nothing is stored on failure, so the blank-key check repeats the request
                    // next time.
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        //加载失败
                    }

                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        if (response.isSuccessful) {
                            val result = response.body()
                            result?.let {
                                val json = JSON.parseObject(result)
                                // Only code "200" proceeds. The reply is decrypted with the
                                // randomStr captured by this call, so each reply is paired with
                                // the string its own request sent.
                                if ("200" == json.getString("code")) {
                                    val data = json.getJSONObject("data")
                                    val encryptStr = data.getString("content")
                                    val plainStr =
                                        DesUtil.decrypt(
                                            encryptStr,
                                            randomStr,
                                            randomStr.substring(0, 8)
                                        )
                                    val secret = JSON.parseObject(plainStr)
                                    //保存AppKey AppSecret到本地
                                    storeUtil.saveKeys(secret)
                                }
                            }
                        }

                    }

                })
        }
    }
}
