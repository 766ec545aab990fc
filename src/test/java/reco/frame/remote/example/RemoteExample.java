/*
 * Runs the library end to end the way an app would. It scans, connects the first box found, sends
 * keys both directly and through the helper server, then asks for the server state and whether an
 * app is installed, printing each result. Every wait goes through pause, which advances the
 * Robolectric main looper so callbacks posted there run while real time passes for the library's
 * threads.
 */
package reco.frame.remote.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reco.frame.remote.TvRemoteClient;
import reco.frame.remote.entity.ConnectInfo;

/**
 * The library's example, run by the README's command against stand-in boxes (stubs/TvBox.java).
 * Robolectric is the Android host: the example sets its Wi-Fi gateway, then uses the library as an
 * app would.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        TvRemoteClient client = TvRemoteClient.instance(context);
        final List<ConnectInfo> boxes = new ArrayList<>();
        client.setScanListener(new TvRemoteClient.OnScanListener() {
            public void onDeviceFound(ConnectInfo box) {
                System.out.println("found " + box.getAddress() + " " + box.getDeviceName() + ", type " + box.getType());
            }

            public void onScanFinish(List<ConnectInfo> found) {
                // onScanFinish fills boxes, which ends the wait below; onDeviceFound only prints.
                boxes.addAll(found);
            }

            public void onDisconnect() {
            }

            public void onConnect(ConnectInfo box) {
                System.out.println("connected " + box.getAddress());
            }
        });
        client.startScan(true);
        // Up to 300 pauses of 100 ms, about 30 seconds, stopping early once boxes holds at least
        // one box.
        for (int i = 0; i < 300 && boxes.isEmpty(); i++) {
            pause(100);
        }
        // Also reached when the scan finished without finding any box, since boxes then stays
        // empty.
        if (boxes.isEmpty()) {
            System.out.println("no box found");
            return;
        }
        client.connect(boxes.get(0));
        // One-second pauses between calls let background work and posted callbacks run before the
        // next step.
        pause(1000);
        client.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
        pause(1000);
        client.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
        client.sendKeyEventLocal(KeyEvent.KEYCODE_HOME);
        client.checkServerState(new TvRemoteClient.StringCallBack() {
            public void onSuccess(Object result) {
                System.out.println("server: " + result);
            }

            public void onFailure() {
                System.out.println("server: no answer");
            }
        });
        // checkInstall returns its answer directly, whereas checkServerState answers only through
        // its callback.
        System.out.println("app installed: " + client.checkInstall(context, "checkInstall", "com.example.game"));
        // The last pause lets the checkServerState callback print before the test ends.
        pause(1000);
    }

    /** Waits while what the library posts to the main thread runs. */
    static void pause(long millis) throws InterruptedException {
        // Works in steps of 50 ms: pause(1000), for example, runs 20 rounds, each of 50 ms looper
        // time plus a 50 ms sleep.
        for (long i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
