// Stand-in for the app's backend, https://service-host.example/api/ (ServerUrl), which can't be had here.
// It serves HTTPS on 127.0.0.1:443 (stubs/hosts resolves the name to this machine) with a certificate made
// at its first start and kept in target/stand-in, which the JVM is told to trust. It answers the nine calls
// of ServerUrl and serves the files it keeps:
// - upload, both forms: keeps the multipart part "file" and answers code "0" with data.tempUrl, where it
//   serves the file back; the form with Authorization takes only a token it issued.
// - getNonLoginCode / getLoginCode: the sign header must be the SHA-1 of the string BaseWebActivity.encode
//   builds; a login checks phone and password (a form field of the body) against the accounts it was started with.
// - user info (checkToken): code "911" for a token it didn't issue.
// - the update flag: its release (set it before the app asks; null: no content), whose APK it serves as
//   app-release.apk.
// - gps info: keeps the position posted for a token it issued.
// - sign/secret: the app encrypts its random key with the real server's RSA public key, whose private key
//   no stand-in has, so encryptionStr can't be read: it always answers a refusal (code "500").
// Used by the tests as a JUnit rule (a fresh stand-in for each test) and by the start command.
package stubs

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.rules.ExternalResource

class BackendStandIn(
    private val accounts: Map<String, String> = mapOf("13800000000" to "secret1"),
    var release: Release? = Release("1.0.0", "修复问题", "1", "release apk".toByteArray())
) : ExternalResource() {
    class Release(val version: String, val updateContent: String, val isUpdate: String, val apk: ByteArray)

    val files = ConcurrentHashMap<String, ByteArray>()
    val tokens = ConcurrentHashMap<String, String>()
    private val loginCodes = ConcurrentHashMap<String, String>()
    val positions = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val answered = CopyOnWriteArrayList<String>()
    private val server = MockWebServer()

    override fun before() = start()

    override fun after() = shutdown()

    fun start() {
        server.useHttps(certificates().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun shutdown() = server.shutdown()

    fun url(file: String) = "https://$HOST/api/files/$file"

    /** Issues a user token for a known account, as getLoginCode does; null for a wrong phone or password. */
    fun login(phone: String?, password: String?): String? {
        if (phone == null || accounts[phone] != password) return null
        return UUID.randomUUID().toString().also { tokens[it] = phone }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl!!
        val path = requestUrl.encodedPath
        if (path.startsWith("/api/files/")) {
            val name = path.removePrefix("/api/files/")
            val file = if (name == "app-release.apk") release?.apk else files[name]
            answered.add("${request.method} $path -> ${if (file == null) 404 else 200}")
            return if (file == null) MockResponse().setResponseCode(404)
            else MockResponse().setBody(okio.Buffer().write(file))
        }
        val token = request.getHeader("Authorization")
        val result = when (path) {
            "/api/file/upload/file" -> if (tokens.containsKey(token)) upload(request) else reply("401", "登录已失效")
            "/api/service-file/upload/file" -> upload(request)
            "/api/user/v1/allow/reminder/info/flag" -> success("200", JSONObject(mapOf("content" to release?.let { JSONObject(mapOf(
                "version" to it.version, "downloadAddress" to url("app-release.apk"),
                "updateContent" to it.updateContent, "isUpdate" to it.isUpdate)) })))
            "/api/user/login/user/info" -> tokens[token]?.let { success("200", JSONObject(mapOf("phone" to it))) }
                ?: reply("911", "登录已失效")
            "/api/login/api/v1/getNonLoginCode" -> signed(request, false) {
                loginCodes[requestUrl.queryParameter("phone") ?: ""] = (100000..999999).random().toString()
                reply("200", "验证码已发送")
            }
            "/api/login/api/v1/getLoginCode" -> signed(request, true) {
                val userToken = login(requestUrl.queryParameter("phone"), formField(request, "password"))
                if (userToken == null) reply("401", "手机号或密码错误")
                else success("200", JSONObject(mapOf("userToken" to userToken, "refreshToken" to UUID.randomUUID().toString())))
            }
            "/api/datasync/real/update/gps/info" -> if (token != null && tokens.containsKey(token)) {
                positions.getOrPut(token) { CopyOnWriteArrayList() }.add(JSON.parseObject(request.body.readUtf8()))
                reply("200", "ok")
            } else reply("401", "登录已失效")
            "/api//v1/sign/secret" -> reply("500", "无法解密 encryptionStr")
            else -> null
        }
        answered.add("${request.method} $path -> ${result?.getString("code") ?: 404}")
        return if (result == null) MockResponse().setResponseCode(404)
        else MockResponse().setHeader("Content-Type", "application/json").setBody(result.toJSONString())
    }

    private fun success(code: String, data: JSONObject) = JSONObject(mapOf("code" to code, "data" to data))

    private fun reply(code: String, message: String) = JSONObject(mapOf("code" to code, "message" to message))

    private fun upload(request: RecordedRequest): JSONObject {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return reply("400", "没有文件")
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: continue
                if (!disposition.contains("name=\"file\"")) continue
                val name = UUID.randomUUID().toString() + "-" + disposition.substringAfter("filename=\"").substringBefore('"')
                files[name] = part.body.readByteArray()
                return success("0", JSONObject(mapOf("tempUrl" to url(name), "fileName" to name, "size" to files[name]!!.size)))
            }
        }
        return reply("400", "没有文件")
    }

    /** A field of a form-encoded body, read without consuming it. */
    private fun formField(request: RecordedRequest, name: String) =
        "http://form/?${request.body.clone().readUtf8()}".toHttpUrl().queryParameter(name)

    /** Runs [onSigned] only when the sign header is the SHA-1 of the string that BaseWebActivity.encode builds. */
    private fun signed(request: RecordedRequest, withPassword: Boolean, onSigned: () -> JSONObject): JSONObject {
        val url = request.requestUrl!!
        val text = "AccessKey=" + request.getHeader("AccessKey") + "&phone=" + url.queryParameter("phone") +
                (if (withPassword) "&password=" + formField(request, "password") else "") +
                "&source=" + url.queryParameter("source") + "&timestamp=" + request.getHeader("timestamp") +
                "&nonce=" + request.getHeader("nonce")
        val sign = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        return if (sign == request.getHeader("sign")) onSigned() else reply("403", "签名错误")
    }

    companion object {
        private const val HOST = "service-host.example"
        private val dir = File("target/stand-in")
        private val rootFile = File(dir, "root.pem")
        private val serverFile = File(dir, "server.pem")
        private val trustStore = File(dir, "trust.p12")

        /**
         * Makes the stand-in's certificate once and keeps it, so that the JVM goes on trusting it across
         * restarts, and has the JVM trust it. The app's HTTP client takes the trust it finds when it is made:
         * call this before the app's first request.
         */
        fun trustItsCertificate() {
            if (!rootFile.exists() || !serverFile.exists() || !trustStore.exists()) {
                dir.mkdirs()
                val root = HeldCertificate.Builder().certificateAuthority(0).build()
                val cert = HeldCertificate.Builder().addSubjectAlternativeName(HOST).signedBy(root).build()
                serverFile.writeText(cert.certificatePem() + cert.privateKeyPkcs8Pem())
                rootFile.writeText(root.certificatePem() + root.privateKeyPkcs8Pem())
                val keyStore = KeyStore.getInstance("PKCS12")
                keyStore.load(null, null)
                keyStore.setCertificateEntry("root", root.certificate)
                trustStore.outputStream().use { keyStore.store(it, "changeit".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }

        private fun certificates(): HandshakeCertificates {
            trustItsCertificate()
            val root = HeldCertificate.decode(rootFile.readText())
            return HandshakeCertificates.Builder()
                .heldCertificate(HeldCertificate.decode(serverFile.readText()), root.certificate).build()
        }
    }
}
