/*
 * Kotlin extensions for the UI: Picasso loaders that fill ImageViews from bundled assets or URLs
 * with blur or rounded corners, connectivity and package checks that return false on any
 * exception, and a reflective switch that makes PopupMenu show icons.
 */
package com.renlabex.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.widget.ImageView
import android.widget.PopupMenu
import com.squareup.picasso.Picasso
import java.lang.reflect.Field

/**
 * Paths are relative to the images folder in the app assets.
 */
fun ImageView.loadBlur(path: String) = Picasso.with(context).load("file:///android_asset/images/$path")
        .transform(BlurTransformation(context))
        .into(this)

fun ImageView.loadScreen(path: String) = Picasso.with(context).load("file:///android_asset/images/$path")
        .into(this)

/**
 * The radius is 8 dp converted to pixels and truncated: at density 2.75 it is 22.
 */
fun ImageView.loadScreenRound(path: String) = Picasso.with(context).load("file:///android_asset/images/$path")
        .transform(RoundedCornersTransformation(context.resources.displayMetrics.density.times(8).toInt(), 0))
        .into(this)

/**
 * Remote images are rounded on the top corners only.
 */
fun ImageView.loadUrl(url: String) = Picasso.with(context).load(url)
        .transform(RoundedCornersTransformation(context.resources.displayMetrics.density.times(8).toInt(), 0, RoundedCornersTransformation.CornerType.TOP))
        .into(this)

fun Context.hasInternetConnection(): Boolean = try {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 only a cellular, Wi-Fi or Ethernet transport counts; older versions ask
            // whether the active network info is connected.
            val activeNetwork = connectivityManager?.activeNetwork
            val capabilities = connectivityManager?.getNetworkCapabilities(activeNetwork)
            (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true)
        } else {
            connectivityManager?.activeNetworkInfo != null &&
                    connectivityManager.activeNetworkInfo!!.isConnected
        }
    } catch (e: Exception) {
        false
    }

fun Context.checkPackageInstalled(appPackageName: String) = try {
    // A missing package makes getPackageInfo throw, which turns into false.
    packageManager.getPackageInfo(appPackageName, PackageManager.GET_META_DATA)
    true
} catch (e: Exception) {
    false
}


// Forces the popup's internal menu helper to show item icons via reflection
@SuppressLint("PrivateApi")
fun PopupMenu.enableIcon() {
    try {
        // mPopup is a private field of the platform PopupMenu, read through reflection.
        val fMenuHelper: Field = PopupMenu::class.java.getDeclaredField("mPopup")
        fMenuHelper.isAccessible = true
        val menuHelper: Any = fMenuHelper.get(this)
        val argTypes = arrayOf(Boolean::class.javaPrimitiveType)
        // The method is looked up on the helper's runtime class; any failure is only printed, and
        // icons stay hidden.
        Class.forName(menuHelper.javaClass.name).getMethod("setForceShowIcon", *argTypes)
            .invoke(menuHelper, true)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
