// Stand-in for the version-check library (v2), which no registry here serves: called when an update that
// must be taken is declined.
package com.allenliu.versionchecklib.v2.callback

interface ForceUpdateListener {
    fun onShouldForceUpdate()
}
