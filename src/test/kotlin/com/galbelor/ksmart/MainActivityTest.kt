/*
 * Drives MainActivity under Robolectric through the launch, answer, vpnUp and DartCall helpers,
 * then checks the reply the call saw: true only once a VPN is active, false on denial,
 * notImplemented for other methods, and none after destroy.
 */
package com.galbelor.ksmart

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun allowedRequestRepliesTrueOnceVpnIsActive() {
        val activity = launch()
        assertEquals("com.galbelor.ksmart", activity.packageName)
        val call = DartCall(activity, "requestAccessNetworkStatePermission")
        // The permission request is expected with code 1001, which is also the default code that
        // answer passes back.
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        // A null reply within the short wait shows the call stays pending until the user answers.
        assertNull(call.await(300))
        answer(activity, PERMISSION_GRANTED)
        // A granted permission alone gives no reply; the call keeps waiting until the active
        // network has a VPN transport.
        assertNull(call.await(1500))
        vpnUp()
        assertEquals("true", call.await())
    }

    @Test
    fun deniedRequestRepliesFalseAndALaterResultResumesNothing() {
        val activity = launch()
        val call = DartCall(activity, "requestAccessNetworkStatePermission")
        answer(activity, PERMISSION_DENIED)
        assertEquals("false", call.await())
        // A second result after the call was answered must run without error, and idling the main
        // looper runs any work it posted.
        answer(activity, PERMISSION_DENIED)
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun grantedPermissionIsNotAskedAgain() {
        val activity = launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        vpnUp()
        assertEquals("true", DartCall(activity, "requestAccessNetworkStatePermission").await())
        // A null lastRequestedPermission shows that no permission request was made.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun destroyedActivityStopsWaiting() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(activity.get().application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val call = DartCall(activity.get(), "requestAccessNetworkStatePermission")
        // The activity is destroyed before the VPN comes up, so the later VPN change must not
        // bring a reply.
        activity.destroy()
        vpnUp()
        assertNull(call.await(1500))
    }

    @Test
    fun otherMethodIsNotImplemented() {
        assertEquals("notImplemented", DartCall(launch(), "getBatteryLevel").await())
    }

    @Test
    fun onlyOwnRequestCodesAct() {
        val activity = launch()
        val broadcasts = shadowOf(activity.application).broadcastIntents
        // Code 7 is not the activity's own request code, so no broadcast may follow.
        answer(activity, PERMISSION_GRANTED, requestCode = 7)
        assertEquals(0, broadcasts.size)
        answer(activity, PERMISSION_GRANTED)
        assertEquals("ACTION_PERMISSION_RESULT", broadcasts.single().action)
        // The VPN check of request code 24 holds with no active network.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowOf(activity).callOnActivityResult(24, RESULT_OK, null)
    }
}
