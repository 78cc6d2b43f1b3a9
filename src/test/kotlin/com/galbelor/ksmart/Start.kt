package com.galbelor.ksmart

import android.Manifest
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app's start (README): plays the Dart side, the user and a VPN; prints the replies. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch()
        val call = DartCall(activity, "requestAccessNetworkStatePermission")
        answer(activity, PERMISSION_GRANTED)
        vpnUp()
        println("${activity.packageName}: requestAccessNetworkStatePermission -> ${call.await()}")
        println("unknownMethod -> ${DartCall(activity, "unknownMethod").await()}")
    }
}

/** Launches MainActivity from the app's launch intent, as the launcher does. */
fun launch(): MainActivity = RuntimeEnvironment.getApplication().run {
    Robolectric.buildActivity(MainActivity::class.java, packageManager.getLaunchIntentForPackage(packageName)).setup().get()
}

/** Plays the user answering the permission request with [grant], as Android passes it. */
fun answer(activity: MainActivity, grant: Int, requestCode: Int = 1001) {
    if (grant == PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
    activity.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.ACCESS_NETWORK_STATE), intArrayOf(grant))
}

/** Gives the active network a VPN transport. */
fun vpnUp() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Plays the Dart side: sends [method] on the channel `kvpnNetworkAccessState`. */
class DartCall(activity: MainActivity, method: String) : MethodChannel.Result {
    private var reply: String? = null

    init {
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("kvpnNetworkAccessState", MethodCall(method), this)
        shadowOf(Looper.getMainLooper()).idle()
    }

    override fun success(result: Any?) { reply = "$result" }

    override fun notImplemented() { reply = "notImplemented" }

    /** Runs the main looper until the reply comes or [millis] pass; returns the reply. */
    fun await(millis: Long = 10_000): String? {
        val end = System.currentTimeMillis() + millis
        while (reply == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply
    }
}
