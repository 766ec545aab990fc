package reco.frame.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import reco.frame.remote.client.AdbClient;
import reco.frame.remote.client.LetvClient;
import reco.frame.remote.entity.ConnectInfo;

/**
 * Each job of the library against three stand-in boxes (stubs/TvBox.java) and stubs/adb, which
 * surefire puts first on the PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class TvRemoteClientTest {
    /**
     * A loopback address where no box listens, used to force failures and the fallback full scan.
     */
    static final String NOBODY = "127.0.0.29";
    static Box ali, mi, letv;
    static Box[] boxes;

    @BeforeClass
    public static void startBoxes() throws Exception {
        ali = new Box("127.0.0.21", "ali", "MagicBox2");
        mi = new Box("127.0.0.22", "mi", "MiBOX2");
        letv = new Box("127.0.0.23", "letv", "MBX-AMLOGIC8726MX");
        boxes = new Box[]{ali, mi, letv};
        // One 60-second deadline shared by all three boxes, since each one starts its own JVM that
        // compiles TvBox.java from source.
        long end = System.currentTimeMillis() + 60000;
        for (Box box : boxes) {
            while (!box.got("ready")) {
                assertTrue("stand-in boxes did not start", System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopBoxes() {
        for (Box box : boxes) {
            box.process.destroy();
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Context context = RuntimeEnvironment.getApplication();
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    TvRemoteClient client;
    Listener listener = new Listener();
    /**
     * A thread-safe list, because waitFor reads it in a loop while callbacks add to it.
     */
    List<String> events = new CopyOnWriteArrayList<>();
    TvRemoteClient.StringCallBack strings = new TvRemoteClient.StringCallBack() {
        public void onSuccess(Object result) {
            events.add("success " + result);
        }

        public void onFailure() {
            events.add("failure");
        }
    };

    @Before
    public void setUp() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1: the scan covers 127.0.0.2-255
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Clearing these statics keeps a helper or saved connection from an earlier test out of
        // this one, which is why instance() is called only after the reset.
        TvRemoteClient.remoteHelper = null;
        TvRemoteClient.connectCur = null;
        client = TvRemoteClient.instance(context);
        client.setScanListener(listener);
        for (Box box : boxes) {
            // Clearing the logs makes got() see only what this test caused, apart from output
            // still arriving from earlier clients.
            box.lines.clear();
        }
    }

    @Test
    public void scanFindsEachBoxWithItsTypeAndName() throws Exception {
        // onScanFinish is the only place that sets finished, so a non-null value marks the end of
        // the scan.
        client.startScan(true);
        waitFor("scan", () -> listener.finished != null);
        Map<String, ConnectInfo> found = new HashMap<>();
        for (ConnectInfo box : listener.found) {
            found.put(box.getAddress(), box);
        }
        // Keyed by address, so three entries prove three distinct boxes were found; finished must
        // list three as well.
        assertEquals(3, found.size());
        assertEquals(3, listener.finished.size());
        assertBox(found.get(ali.address), 1, true, "天猫魔盒二代");
        assertBox(found.get(mi.address), 2, false, "小米盒子增强版");
        assertBox(found.get(letv.address), 3, true, "乐视盒子");
    }

    @Test
    public void scanReconnectsTheSavedBoxOrScansWhenItIsGone() throws Exception {
        TvRemoteClient.remoteHelper = null;
        client = new TvRemoteClient(context); // built by its constructor, not by instance()
        client.setScanListener(listener);
        // Records mi as the saved box; startScan(false) is then expected to reconnect it without
        // reporting any found device.
        client.connect(info(mi.address, 2));
        // Cleared so that only the reconnect from startScan(false) counts, not the connect() just
        // above.
        listener.connected.clear();
        client.startScan(false);
        waitFor("reconnect", () -> !listener.connected.isEmpty());
        assertEquals(mi.address, listener.connected.get(0).getAddress());
        assertTrue(listener.found.isEmpty());

        // With NOBODY saved the reconnect cannot succeed, so the expected fallback is a full scan
        // that finds all three boxes and connects none.
        client.connect(info(NOBODY, 2));
        listener.connected.clear();
        client.startScan(false);
        waitFor("full scan", () -> listener.finished != null);
        assertEquals(3, listener.found.size());
        assertTrue(listener.connected.isEmpty());
    }

    @Test
    public void stopScanPublishesNothingMore() throws Exception {
        listener = new Listener() {
            @Override
            public void onDeviceFound(ConnectInfo tvDevice) {
                super.onDeviceFound(tvDevice);
                // Stops the scan from inside the first onDeviceFound; after a 3-second wait
                // nothing more may be found, and onScanFinish must not have run.
                client.stopScan();
            }
        };
        client.setScanListener(listener);
        client.startScan(true);
        waitFor("first box", () -> !listener.found.isEmpty());
        settle(3000);
        assertEquals(1, listener.found.size());
        assertNull(listener.finished);
    }

    @Test
    public void connectByUdpConnectsTheBoxThatAnswers() throws Exception {
        // Aims the shared port-7070 helper at letv alone instead of broadcasting, because every
        // box answers discovery on 7070 and only one answer is wanted.
        UdpHelper.instance(7070).broadcastAddress = letv.address;
        client.connectByUdp();
        waitFor("udp connect", () -> !listener.connected.isEmpty());
        // TvBox's discovery() prints "udp " followed by the packet, so this proves the request
        // text reached letv.
        assertTrue(letv.got("udp UdpRequest"));
        assertEquals(letv.address, listener.connected.get(0).getAddress());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(letv.address));
    }

    @Test
    public void connectStartsTheHelperServiceByAdb() throws Exception {
        ConnectInfo box = info(ali.address, 1);
        box.setAdbFlag(true);
        client.connect(box);
        // State and onConnect are checked as soon as connect() returns, while the box handshake
        // and the adb startservice call are awaited afterwards.
        assertEquals(TvRemoteClient.STATE_CONNECTED, client.state);
        assertEquals(box, listener.connected.get(0));
        waitFor("ali handshake", () -> ali.got("ali check online"));
        waitFor("helper service", () -> ali.got("adb shell am startservice --user 0 -ei 123 -a com.reco.tv_helper_server.LauncherService"));
    }

    @Test
    public void sendKeyEventUsesTheProtocolOfTheBoxAndVibrates() throws Exception {
        client.setShake(false);
        // Type 0 sends keys through adb even though the address belongs to letv's box, so the letv
        // key protocol is not involved.
        client.connect(info(letv.address, 0));
        client.sendKeyEvent(KeyEvent.KEYCODE_BACK);
        // 4 is KeyEvent.KEYCODE_BACK, the number that adb shell input keyevent receives.
        waitFor("adb key", () -> letv.got("adb shell input keyevent 4"));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        client.setShake(true);
        client.connect(info(letv.address, 3));
        settle(300);
        client.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
        waitFor("letv key", () -> letv.got("letv up"));
        // One key sent with shake on brings the shadow's total to 30 ms, since the earlier adb key
        // added none.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());

        client.connect(info(ali.address, 1));
        waitFor("ali handshake", () -> ali.got("ali check online"));
        settle(500); // an earlier test's AliClient may have printed that line on its heartbeat
        client.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
        // TvBox prints byte 19 of each 24-byte key packet, and 24 is KEYCODE_VOLUME_UP.
        waitFor("ali key", () -> ali.got("ali key 24"));

        client.connect(info(mi.address, 2));
        waitFor("mi handshake", () -> mi.got("mi init"));
        client.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
        // TvBox prints byte 24 of each 68-byte packet, and 25 is KEYCODE_VOLUME_DOWN.
        waitFor("mi key", () -> mi.got("mi key 25"));

        // An AdbClient for an address with no adb port is expected to report false to its connect
        // listener after a key send.
        AdbClient lost = new AdbClient(NOBODY);
        lost.setOnConnectListner(connected -> events.add("adb " + connected));
        lost.sendKeyEvent(KeyEvent.KEYCODE_BACK);
        waitFor("lost adb", () -> events.contains("adb false"));

        // A key sent as soon as a letv client is built, before its socket may be there, is answered too.
        for (int i = 0; i < 20; i++) {
            LetvClient early = new LetvClient(letv.address);
            early.setOnConnectListner(connected -> events.add("letv"));
            early.sendEvent("up");
        }
        // Each of the 20 clients must call its listener once; frequency counts them in the shared
        // events list.
        waitFor("letv answers", () -> Collections.frequency(events, "letv") == 20);
    }

    @Test
    public void sendKeyEventLocalGoesToTheHelperServer() throws Exception {
        // 7070 is the port of the helper server that TvBox runs, where the local key is expected
        // to arrive as an HTTP GET.
        client.setPort(7070);
        client.connect(info(mi.address, 2));
        client.sendKeyEventLocal(KeyEvent.KEYCODE_ENTER);
        waitFor("local key", () -> mi.got("http GET /?datatype=key&action=-1&param=66"));
    }

    @Test
    public void sendRequestReachesTheServerOrFails() throws Exception {
        client.connect(info(mi.address, 2));
        client.sendRequest("open", "video list", false, strings);
        // TvBox answers datatype=text with notInstalled unless param names an installed app, and
        // the space must arrive encoded as %20.
        waitFor("text reply", () -> events.contains("success notInstalled"));
        assertTrue(mi.got("datatype=text&action=open&param=video%20list"));

        client.connect(info(NOBODY, 3));
        client.sendRequest("open", true, strings);
        // Nothing answers at NOBODY, so the callback's onFailure must run.
        waitFor("failure", () -> events.contains("failure"));
    }

    @Test
    public void sendDownloadReportsProgressThenThePathOrFailure() throws Exception {
        // The '&' in the name checks that the URL reaches the box as a single param through its
        // query decoding.
        File apk = new File(temp.getRoot(), "tv&game.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        client.connect(info(letv.address, 3));
        client.sendDownload(apk.toURI().toString(), new Files2Events("good"));
        client.sendDownload("file:/nowhere/lost.apk", new Files2Events("bad"));
        // TvBox first answers status 2 with progress 0, then either a status-4 JSON carrying
        // filePath or an error line, so each download is expected to give one update and one
        // result: 2 + 2 = 4 events.
        waitFor("downloads", () -> events.contains("bad failure") && events.size() == 4);
        List<String> good = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("good ")) {
                good.add(event);
            }
        }
        assertEquals("good update 0", good.get(0));
        // The box saves the download under the file name from the URL path, so the path ends in
        // tv&game.apk and holds the three bytes written.
        String path = good.get(1).substring("good success ".length());
        assertEquals("tv&game.apk", new File(path).getName());
        assertEquals(3, new File(path).length());
    }

    @Test
    public void checkServerStateAnswersOrFails() throws Exception {
        client.connect(info(mi.address, 2));
        client.checkServerState(strings);
        waitFor("server state", () -> events.contains("success running"));

        client.connect(info(NOBODY, 3));
        client.checkServerState(strings);
        waitFor("failure", () -> events.contains("failure"));
    }

    @Test
    public void checkInstallTellsAnInstalledApp() throws Exception {
        File apk = new File(temp.getRoot(), "tvgame.apk");
        Files.write(apk.toPath(), new byte[]{1});
        // Installs through AdbClient first so that TvBox's installed set holds tvgame; 0 is the
        // expected success code.
        assertEquals(0, (int) AdbClient.installApp(mi.address, apk.getPath()));
        client.connect(info(mi.address, 2));
        // TvBox's answer depends only on its installed set, which holds tvgame but not tvmovie.
        assertTrue(client.checkInstall(context, "checkInstall", "tvgame"));
        assertFalse(client.checkInstall(context, "checkInstall", "tvmovie"));
    }

    @Test
    public void installAndUninstallByAdb() throws Exception {
        // A folder name with a space and a quote checks that the path is quoted for the box's
        // shell; TvBox undoes that quoting.
        File apk = new File(temp.newFolder("remote it's"), "tvplayer.apk");
        Files.write(apk.toPath(), new byte[]{1});
        // A missing file makes TvBox answer Failure [INSTALL_FAILED_INVALID_URI], which installApp
        // is expected to return as 4.
        assertEquals(4, (int) AdbClient.installApp(letv.address, apk.getPath() + ".gone"));
        assertEquals(0, (int) AdbClient.installApp(letv.address, apk.getPath()));
        client.connect(info(letv.address, 3));
        TvRemoteClient.AdbCallBack adb = new TvRemoteClient.AdbCallBack() {
            public void onSuccess() {
                events.add("success");
            }

            public void onFail() {
                events.add("fail");
            }
        };
        client.uninstallByAdb("tvplayer", adb);
        waitFor("uninstall", () -> events.contains("success"));
        client.uninstallByAdb("tvplayer", adb);
        // The first uninstall removed tvplayer from TvBox's set, so the second one gets a Failure
        // answer and onFail.
        waitFor("second uninstall", () -> events.contains("fail"));
    }

    @Test
    public void loadImageGetsWhatTheBoxKeeps() throws Exception {
        client.connect(info(mi.address, 2));
        // Uploads logo.png first so that the box holds an image under that name for loadImage to
        // fetch.
        client.sendImageFromAssert(context, 1, "logo.png", strings);
        waitFor("image sent", () -> events.contains("success logo.png"));
        final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
        client.loadImage("1", "logo.png", new TvRemoteClient.ImageCallBack() {
            public void onSuccess(Bitmap bitmap) {
                bitmaps.add(bitmap);
                // Requested from inside the first callback so that the results arrive in order:
                // the kept logo, then null for a name the box answers with 404.
                client.loadImage("1", "lost.png", this);
            }
        });
        waitFor("images", () -> bitmaps.size() == 2);
        assertEquals(4, bitmaps.get(0).getWidth());
        assertNull(bitmaps.get(1));
    }

    @Test
    public void sendImageFromAssetsAndDiskIsKeptByTheBox() throws Exception {
        File photo = new File(temp.newFolder("my photos"), "photo.png");
        Files.copy(context.getAssets().open("logo.png"), photo.toPath());
        client.connect(info(letv.address, 3));
        client.sendImageFromAssert(context, 1, "logo.png", strings);
        client.sendImageFromDisk(context, 2, photo.getPath(), strings);
        waitFor("images sent", () -> events.size() == 2);
        assertTrue(events.contains("success logo.png"));
        assertTrue(events.contains("success " + photo.getPath()));
        // The upload URI is expected to have '/' rather than '&' before action, and to carry the
        // path URI-encoded.
        assertTrue(letv.got("http POST /?datatype=imagePost/action=2&param=" + Uri.encode(photo.getPath())));

        client.connect(info(NOBODY, 3));
        client.sendImageFromAssert(context, 1, "logo.png", strings);
        waitFor("failure", () -> events.contains("failure"));
    }

    @Test
    public void everySendReturnsWithoutAConnection() throws Exception {
        // No connect() was made in this test, so every call must return without callbacks,
        // vibration or traffic to any box.
        client.sendKeyEvent(KeyEvent.KEYCODE_7);
        client.sendKeyEventLocal(KeyEvent.KEYCODE_7);
        client.sendRequest("open", false, strings);
        client.sendDownload("file:/tmp/x.apk", new Files2Events("none"));
        client.checkServerState(strings);
        client.loadImage("1", "logo.png", bitmap -> events.add("image"));
        client.uninstallByAdb("tvplayer", null);
        settle(1000);
        assertTrue(events.isEmpty());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        for (Box box : boxes) {
            assertFalse(box.got("http"));
            assertFalse(box.got("key 7"));
        }
    }

    static ConnectInfo info(String address, int type) {
        ConnectInfo info = new ConnectInfo();
        info.setAddress(address);
        info.setType(type);
        return info;
    }

    static void assertBox(ConnectInfo box, int type, boolean adbFlag, String name) {
        assertEquals(type, box.getType());
        assertEquals(adbFlag, box.isAdbFlag());
        assertEquals(name, box.getDeviceName());
    }

    /** Waits, running what is posted to the main looper, until done or 20 seconds have passed. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round runs 100 ms of main-looper time so that posted callbacks fire, then
            // sleeps 20 ms of real time for the other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Reuses waitFor with a clock condition, so the main looper keeps running during the
        // pause.
        waitFor("", () -> System.currentTimeMillis() >= end);
    }

    class Files2Events implements TvRemoteClient.FileCallback {
        final String name;

        Files2Events(String name) {
            this.name = name;
        }

        public void onUpdate(int progress) {
            events.add(name + " update " + progress);
        }

        public void onSuccess(String filePath) {
            events.add(name + " success " + filePath);
        }

        public void onFailure() {
            events.add(name + " failure");
        }
    }

    static class Listener implements TvRemoteClient.OnScanListener {
        List<ConnectInfo> found = new ArrayList<>();
        List<ConnectInfo> connected = new ArrayList<>();
        /**
         * Stays null until onScanFinish runs, which lets tests tell a finished scan from an empty
         * one.
         */
        List<ConnectInfo> finished;

        public void onDeviceFound(ConnectInfo tvDevice) {
            found.add(tvDevice);
        }

        public void onScanFinish(List<ConnectInfo> recoTvDevices) {
            finished = recoTvDevices;
        }

        public void onDisconnect() {
        }

        public void onConnect(ConnectInfo connectInfo) {
            connected.add(connectInfo);
        }
    }

    /** A stand-in box run as its own process; the lines it prints are kept. */
    static class Box {
        final String address;
        final Process process;
        final List<String> lines = new CopyOnWriteArrayList<>();

        Box(String address, String kind, String model) throws IOException {
            this.address = address;
            // Launches TvBox.java in source-file mode with the current JVM; "Box" is passed as the
            // manufacturer argument.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TvBox.java",
                    address, kind, "Box", model).redirectErrorStream(true).start();
            // Reads the merged stdout and stderr on a thread of its own so the process never
            // blocks on a full pipe; the loop ends when the process exits.
            new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = out.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                }
            }).start();
        }

        boolean got(String part) {
            for (String line : lines) {
                if (line.contains(part)) {
                    return true;
                }
            }
            return false;
        }
    }
}
