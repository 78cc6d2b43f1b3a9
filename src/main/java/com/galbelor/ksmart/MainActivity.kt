/*
 * Bridges a Flutter method channel to Android network checks. The single channel method
 * "requestAccessNetworkStatePermission" launches a coroutine in the activity's main scope. That
 * coroutine asks for ACCESS_NETWORK_STATE if it is missing, then suspends until
 * onRequestPermissionsResult sends a broadcast that a one-shot receiver turns back into a
 * resumption. After that it polls once a second until the active network has a VPN transport, and
 * replies to Dart with the outcome. The request code and the broadcast action link these steps,
 * and onDestroy cancels whatever polling is still running.
 */
package com.galbelor.ksmart

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity: FlutterActivity() {
    /**
     * The Dart side must open a MethodChannel with this same name for calls to reach the handler.
     */
    private val channelName = "kvpnNetworkAccessState"

    /** Runs the channel's waits; cancelled in [onDestroy]. */
    private val scope = MainScope()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The handler is attached to the engine's messenger after the generated plugins are
        // registered.
        setupMethodChannel(flutterEngine.dartExecutor.binaryMessenger)
    }

    private fun isVpnActive(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, or no capabilities for it, this reports false instead of
        // failing.
        val activeNetwork = cm.activeNetwork ?: return false
        val nwc = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return nwc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    // Asks for the network state permission if needed, then waits until a VPN transport is active.
    private suspend fun requestAccessNetworkStatePermission(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var vpnConnected = false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            // The cast requires an Activity, and the caller passes this activity. The answer
            // arrives in onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.ACCESS_NETWORK_STATE),
                PERMISSION_REQUEST_CODE
            )

            // Wait for the user to respond to the permission request.

            suspendCoroutine<Unit> { continuation ->
                context.registerReceiver(PermissionResultReceiver(continuation), IntentFilter(ACTION_PERMISSION_RESULT))
            }
            // The broadcast only signals that the dialog finished, not what was chosen, so the
            // permission is checked again here.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        // Polls on the Default dispatcher, once a second, and ends only after a VPN transport is
        // seen, so this returns true or is cancelled.
        withContext(Dispatchers.Default) {
            while (!vpnConnected) {
                // A missing network or missing capabilities is treated like a non-VPN state: it
                // waits one second and tries again.
                val network = connectivityManager.activeNetwork ?: run { delay(1000); continue }
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: run { delay(1000); continue }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    vpnConnected = true
                    // Setting the flag ends the loop at its next check and skips the one-second
                    // delay.
                    continue
                }
                delay(1000)
            }
        }
        // The loop only exits once the flag is set, so reaching this line yields true.
        return vpnConnected
    }

    /**
     * Resumes the suspended request when the first matching broadcast arrives, then unregisters
     * itself.
     */
    private class PermissionResultReceiver(private val continuation: Continuation<Unit>) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            continuation.resume(Unit)
            context?.unregisterReceiver(this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The broadcast is sent whether or not permission was granted; other request codes
            // send nothing.
            sendBroadcast(Intent(ACTION_PERMISSION_RESULT))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val REQUEST_CODE_VPN_PREPARE = 24
        if (requestCode == REQUEST_CODE_VPN_PREPARE && resultCode == RESULT_OK) {
            isVpnActive()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Cancelling the scope stops every coroutine still waiting or polling for channel calls.
        scope.cancel()
        super.onDestroy()
    }

    private fun setupMethodChannel(messenger: BinaryMessenger) {
        val channel = MethodChannel(
            messenger,
            channelName
        )
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "requestAccessNetworkStatePermission" -> {
                    // Each call runs in its own coroutine, so the reply is sent only after the
                    // permission wait and the VPN polling finish.
                    scope.launch {
                        val granted = requestAccessNetworkStatePermission(this@MainActivity)
                        result.success(granted)
                    }
                }
                else -> {
                    // Any other method name is reported to Dart as not implemented.
                    result.notImplemented()
                }
            }
        }
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 1001
        /**
         * The same action string is used both to send the broadcast and in the receiver's filter.
         */
        private const val ACTION_PERMISSION_RESULT = "ACTION_PERMISSION_RESULT"
    }
}
