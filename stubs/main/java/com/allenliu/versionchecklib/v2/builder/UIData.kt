// Stand-in for the version-check library (v2), which no registry here serves: what the update dialog shows
// and where the new version is downloaded from.
package com.allenliu.versionchecklib.v2.builder

class UIData private constructor() {
    internal var title: String? = null
        private set
    internal var content: String? = null
        private set
    internal var downloadUrl: String? = null
        private set

    fun setTitle(title: String) = apply { this.title = title }

    fun setContent(content: String) = apply { this.content = content }

    fun setDownloadUrl(downloadUrl: String) = apply { this.downloadUrl = downloadUrl }

    companion object {
        @JvmStatic
        fun create() = UIData()
    }
}
