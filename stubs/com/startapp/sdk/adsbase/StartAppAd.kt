// Stand-in for the StartApp ad SDK, which no registry here serves: it shows no ad. The one member
// that the app calls only counts the ads it is asked for, in shown.
package com.startapp.sdk.adsbase

import android.app.Activity

object StartAppAd {
    var shown = 0

    fun onBackPressed(activity: Activity) {
        shown++
    }
}
