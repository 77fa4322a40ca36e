// Part of the Android host stand-in: Robolectric runs the app here. Retrofit 2.9 tells Android from a plain
// JVM by java.vm.name, which under Robolectric is not "Dalvik", so it would run the app's callbacks on
// OkHttp's threads. prepare() has Retrofit take its Android platform, which hands callbacks to the main
// looper as on a device; call it before the app's first request.
package stubs

object AndroidHost {
    fun prepare() {
        val vmName = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, AndroidHost::class.java.classLoader)
        } finally {
            System.setProperty("java.vm.name", vmName)
        }
    }
}
