package com.fendatra.smarthub;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.fendatra.smarthub.bluetooth.ble.LeProxy;
import com.ixreno.ble.BleService;
import com.ixreno.ble.scan.LeScanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.box.BoxRadio;
import standin.box.LedBox;

/**
 * What the Android host gives the app on a phone next to the box: permissions granted, the bound
 * Bluetooth service, the box on the air (BoxRadio) and its TCP and FTP servers on this machine.
 */
public class TestHost {
    /**
     * Non-null only between startBox and stopBox.
     */
    public static LedBox box;

    public static LedBox startBox() throws Exception {
        return startBox(LedBox.DEFAULT_TCP_PORT);
    }

    /** Port 0: a box reached over Bluetooth only, whose TCP server takes any free port. */
    public static LedBox startBox(int tcpPort) throws Exception {
        // The box itself is started before it is put on the radio, so the app's scans never see a
        // box that isn't running.
        box = new LedBox(tcpPort, 0);
        box.start();
        BoxRadio.setBox(box);
        // The phone's Bluetooth is on, so the app's scans run.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The app's bindService for BleService gets this instance's binder; tests that need their
        // own service register another one over it.
        BleService service = Robolectric.buildService(BleService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(new Intent(app, BleService.class)));
        // The phone's DHCP gateway is where the box's Wi-Fi link is looked for: the box's address on this machine.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ByteBuffer.wrap(InetAddress.getByName(box.getHost()).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        Shadows.shadowOf(wifi).setDhcpInfo(dhcp);
        return box;
    }

    public static void stopBox() {
        // A scan still running would keep the shared scanner busy for the next test.
        LeScanner.stopScan();
        BoxRadio.setBox(null);
        // Also called by tests that never started a box, hence the null check.
        if (box != null) box.stop();
        box = null;
    }

    public static ActivityController<MainActivity> startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Closes the app and waits until its receive thread has ended, so the next start begins a new one. */
    public static void stopApp(ActivityController<MainActivity> controller) throws InterruptedException {
        // The instance is taken before destroy so the join waits on the very thread this app run
        // used.
        ReceiveThread receiver = ReceiveThread.getInstance();
        controller.pause().stop().destroy();
        // The wait lasts one second at most and does not fail if the thread is still running.
        receiver.join(1000);
    }

    /** Runs the main looper, with the clock going on, until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        // Each round advances the looper clock by 20 ms and sleeps 20 ms of real time, so a 20000
        // ms timeout allows roughly 500 checks. After the deadline the condition is checked one
        // last time, and an interrupt returns false at once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the paused main looper's clock forward and runs what falls due, so
            // delayed posts such as timeouts fire as they would on a device.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Links the box over Bluetooth LE as the app does once its service is bound (LeProxy.connect);
     * true when the services are found and the home screen's icon shows the link.
     */
    public static boolean linkBle(MainActivity activity) {
        View icon = activity.findViewById(R.id.iv_smartled_bluetooth);
        // connect is retried until it returns true, then the icon must turn selected; either wait
        // running out gives false.
        return await(() -> LeProxy.getInstance().connect(BoxRadio.ADDRESS, false), 20000)
                && await(icon::isSelected, 20000);
    }

    /** Runs work on its own thread, as the screens run blocking commands, with the main looper going. */
    public static <T> T offMain(Callable<T> work, long timeoutMs) throws Exception {
        // The work runs on a plain thread while await keeps the main looper going, so work that
        // waits on main-thread callbacks can finish. If it is not done by the timeout, get throws
        // TimeoutException; an exception from the work comes out as ExecutionException.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        await(task::isDone, timeoutMs);
        return task.get(1, TimeUnit.MILLISECONDS);
    }
}
