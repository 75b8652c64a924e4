/*
 * Delegates screen setup and back-key handling to ScreenView, preparing it before the framework's
 * onCreate and building its UI afterwards.
 */
package com.renlabex.glass.lotus

import android.app.Activity
import android.os.Bundle
import com.renlabex.ui.ScreenView

class GlassLotusMain : Activity() {

    private lateinit var screenView: ScreenView

    override fun onCreate(savedInstanceState: Bundle?) {
        screenView = ScreenView(this)
        screenView.preLaunch(savedInstanceState)
        super.onCreate(savedInstanceState)
        screenView.initUI()
    }

    override fun onBackPressed() {
        // A handled press skips the default back behaviour.
        if (screenView.handledBack()) return
        super.onBackPressed()
    }

}
