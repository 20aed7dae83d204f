/*
 * Simulates the phone joining the box's Wi-Fi: it sets the shadow WifiManager and
 * ConnectivityManager state and broadcasts a network-state change. The test then checks that
 * WifiProxyForClient opens its TCP link, the home icon turns to the Wi-Fi drawable and a
 * brightness query gets the box's value back. Tapping the icon closes the link, and a second join
 * must open a fresh one that still carries replies. tearDown destroys the proxy before it stops
 * the app and the box.
 */
package com.fendatra.smarthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.fendatra.smarthub.protocol.ProtMsgCMD;
import com.fendatra.smarthub.wifitools.WifiProxyForClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.box.LedBox;

/** The Wi-Fi link: the phone joins the box's network, the app opens the TCP link and uses it. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        WifiProxyForClient.getInstance().onDestroy();
        if (controller != null) TestHost.stopApp(controller);
        TestHost.stopBox();
    }

    /**
     * Joining the box's network opens the link, the home screen's
     * icon turns to Wi-Fi and the brightness query goes over it. The icon closes the link; the next
     * join opens a new one that carries replies too.
     */
    @Test
    public void joiningTheBoxNetworkOpensTheLinkAndCarriesCommands() throws Exception {
        LedBox box = TestHost.startBox();
        // A known brightness makes the first reply checkable.
        box.setBrightness(64);
        controller = TestHost.startApp();
        ImageView icon = controller.get().findViewById(R.id.iv_smartled_bluetooth);

        joinWifi(box.getName());
        // Both the proxy's state and the icon's drawable resource must change within 8 seconds.
        assertTrue(TestHost.await(() -> WifiProxyForClient.getInstance().isConnect()
                && Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.icon_indicate_wifi_4, 8000));
        assertEquals(box.getName(), WifiProxyForClient.getInstance().DEV_NAME);
        assertEquals(64, queryBrightness());
        // Only the first 19 characters, the length of the command sent, are compared, so whatever
        // the request carries after it is ignored.
        assertEquals("SHz01R0,ABS+GTBRI?$", box.getLastRequest().substring(0, 19));

        icon.performClick();
        assertTrue(TestHost.await(() -> !WifiProxyForClient.getInstance().isConnect(), 20000));
        // The new value shows that the second answer comes from the box over the new link, not
        // from the first reply.
        box.setBrightness(21);
        joinWifi(box.getName());
        assertTrue(TestHost.await(() -> WifiProxyForClient.getInstance().isConnect(), 20000));
        assertEquals(21, queryBrightness());
    }

    /**
     * ProtSendRecv blocks until the reply comes, so it runs off the main thread through offMain;
     * the brightness is then read from the reply stored under cmd.m_currSN.
     */
    private static int queryBrightness() throws Exception {
        ProtMsgCMD cmd = new ProtMsgCMD(new Handler(Looper.getMainLooper()));
        assertTrue(TestHost.offMain(() -> cmd.ProtSendRecv("SHz01R0,ABS+GTBRI?$"), 20000));
        return ProtMsgCMD.ProtGetSysBri(cmd.m_currSN);
    }

    /** The phone's Wi-Fi connects to the network named ssid, as Android reports it. */
    private static void joinWifi(String ssid) {
        // The connection info and the active network are set before the broadcast, so receivers
        // that read them on the change see the joined network.
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }
}
