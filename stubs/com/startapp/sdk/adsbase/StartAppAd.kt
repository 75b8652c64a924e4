// Stand-in for the StartApp ad SDK, which no registry here serves: it shows no ad, and holds only
// the member that the app calls.
package com.startapp.sdk.adsbase

import android.app.Activity

object StartAppAd {
    fun onBackPressed(activity: Activity) {
    }
}
