/*
 * Finds, connects to and remote-controls a TV-style device over the local network. A scan probes
 * fixed TCP ports on every host address 2 to 255 of the local subnet, then hands the device the
 * user picks to a type-specific client in connect. After that, key events, text requests, download
 * polls, image uploads and status checks go to that device's address on a configurable port,
 * mostly as HTTP GET, with images sent by POST. One shared instance keeps the current device in
 * the static connectCur, and most send methods return early while it is null. Each connect saves
 * the connection in shared preferences, and the next scan re-probes it before scanning the whole
 * subnet. Work runs on new threads, an AsyncTask or a static pool of three threads, and most
 * results come back through a Handler built in the constructor.
 */
package reco.frame.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.remote.bitmap.AsyncImageLoader;
import reco.frame.remote.client.AdbClient;
import reco.frame.remote.client.AliClient;
import reco.frame.remote.client.ConnectListener;
import reco.frame.remote.client.LetvClient;
import reco.frame.remote.client.MiClient;
import reco.frame.remote.entity.ConnectInfo;

/**
 * 安卓智能设备遥控器，通过http协议与server通讯
 */

public class TvRemoteClient {
    /**
     * The HTTP port for every request URL built here; connectByUdp also passes it to UdpHelper. A
     * change made through setPort applies to URLs built after the change.
     */
    private int port = 7070;
    private static final String TAG = "TvRemoteClient";
    private static final String REMOTE_DATA = "RemoteData";
    private static final String REMOTE_CONNECT = "RemoteConnect";
    private Context context;
    /**
     * Holds one of the STATE_ constants: startScan sets STATE_SCANNING, connect sets
     * STATE_CONNECTED and the scanner's onPostExecute sets STATE_SCAN_OVER.
     */
    public int state;
    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate by shake; the shake flag below
     * turns vibration on or off.
     */
    public int shakeTime = 30;
    private boolean shake = true;

    public void setShakeTime(int shakeTime) {
        this.shakeTime = shakeTime;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The Handler is bound to the Looper of the constructing thread, so the instance must be built
     * on a thread with a Looper (normally the main thread), and callbacks posted through it run
     * there.
     */
    public TvRemoteClient(Context context) {
        this.context = context;
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.handler = new Handler();
        loader = new AsyncImageLoader(context);
        startThreadPoolIfNecessary();
    }

    public static TvRemoteClient remoteHelper;

    /**
     * Lazy singleton guarded by the class lock. The context is used only by the first call; later
     * calls return the existing instance whatever context they pass.
     */
    public static TvRemoteClient instance(Context context) {
        synchronized (TvRemoteClient.class) {
            if (remoteHelper == null) {
                remoteHelper = new TvRemoteClient(context);
            }
        }
        return remoteHelper;
    }

    private OnScanListener scanListener;
    private Vibrator mVibrator;
    private AliClient aliClient;
    private MiClient miClient;
    private LetvClient leClient;
    private AdbClient adbClient;
    private TvScanner scanner;
    public static final int STATE_SCANNING = 0;
    public static final int STATE_SCAN_OVER = 1;
    public static final int STATE_DISCONNECT = 2;
    public static final int STATE_CONNECTED = 3;
    /**
     * Static, so every instance and every worker thread reads the same current device; the send
     * methods read it again when they run, not when they are called.
     */
    public static ConnectInfo connectCur;
    private boolean scanNewDevice;
    private Handler handler;
    private AsyncImageLoader loader;

    /**
     * Cancels any earlier scanner and starts a new one. Clearing connectCur makes every send
     * method return early until connect is called again, and scanNew set to true makes the scanner
     * skip the saved connection.
     */
    public void startScan(boolean scanNew) {
        if (scanner != null) {
            scanner.cancel(true);
        }
        scanner = new TvScanner();
        scanner.execute();
        state = STATE_SCANNING;
        this.scanNewDevice = scanNew;
        connectCur = null;
    }

    public void connectByUdp() {
        UdpHelper.instance(port).startListen(new UdpHelper.OnUdpListener() {

            public void onMessageReceiver(String ip) {
                String[] conns = ip.split(",");
                ConnectInfo conn = new ConnectInfo();
                conn.setDeviceName("udp");
                conn.setAddress(conns[0]);
                connect(conn);
                Toast.makeText(context, "已成功联送设备" + conns[0], Toast.LENGTH_LONG).show();
                UdpHelper.instance(port).closeServer();
            }
        });
        UdpHelper.instance(port).send("UdpRequest");
    }

    /**
     * Only clears the current scanner's scanFlag. Probe threads already inside a socket connect
     * finish it, but they skip publishing and counting once the flag is false.
     */
    public void stopScan() {
        scanner.stopScan();
    }

    /**
     * The pool is static and shared by all instances, and it is rebuilt only when it is missing or
     * shut down. With three threads, at most three key or download requests run at once; the rest
     * wait in the queue.
     */
    public static void startThreadPoolIfNecessary() {
        if (sExecutorService == null || sExecutorService.isShutdown() || sExecutorService.isTerminated()) {
            sExecutorService = Executors.newFixedThreadPool(3);
        }
    }

    public void setScanListener(OnScanListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * ConnectInfo must be Serializable for ObjectOutputStream. The bytes are Base64-encoded so
     * they fit in a string preference. commit writes synchronously, and any failure is only
     * printed, leaving the earlier saved value in place.
     */
    private void saveConnectInfo(ConnectInfo conn) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(REMOTE_DATA, Context.MODE_MULTI_PROCESS);
            // 将联接信息序列化后以Base64存入配置
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(conn);
            String connectBase64 = new String(Base64.encodeBase64(baos.toByteArray()));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(REMOTE_CONNECT, connectBase64);
            editor.commit();
            Log.i(TAG, "成功保存联接信息＝" + conn.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With nothing saved, the default yields no bytes, the ObjectInputStream constructor fails
     * reading its header, and the method returns null. A stored object that no longer matches the
     * ConnectInfo class also ends in null.
     */
    private ConnectInfo readConnectInfo() {
        SharedPreferences preferences = context.getSharedPreferences(REMOTE_DATA, Context.MODE_MULTI_PROCESS);
        String connectBase64 = preferences.getString(REMOTE_CONNECT, "");
        byte[] connectBytes = Base64.decodeBase64(connectBase64.getBytes());
        ByteArrayInputStream bais = new ByteArrayInputStream(connectBytes);
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            ConnectInfo connectInfo = (ConnectInfo) ois.readObject();
            Log.i(TAG, "成功读取联接信息" + connectInfo.toString());
            return connectInfo;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Boolean launcherSocket(String ip) {
        Boolean result = false;
        String inline = "";
        try {
            if (result) {
                String cmdStart = "adb -s " + ip + ":5555 shell am start com.reco.tv_helper_server/com.reco.tv_helper_server.MainActivity";
                Log.i(TAG, cmdStart);
                try {
                    Process p = Runtime.getRuntime().exec(cmdStart);
                    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    while ((inline = br.readLine()) != null) {
                        System.out.println(inline);
                        Log.i(TAG, inline);
                    }
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    while ((inline = errorReader.readLine()) != null) {
                        System.out.println(inline);
                        Log.i(TAG, "ERROR=" + inline);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "完毕");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /***
     * 连接Android遥控主控端
     *
     * @param ip
     */
    public void connect(String ip) {
        // Wraps a bare address in a ConnectInfo with a placeholder name; its type stays at the
        // ConnectInfo default, and that type picks the client in connect.
        ConnectInfo conn = new ConnectInfo();
        conn.setDeviceName("未知设备");
        conn.setAddress(ip);
        connect(conn);
    }

    /**
     * Type codes, set by the scanner: 0 uses AdbClient, 1 AliClient, 2 MiClient and 3 LetvClient.
     * Each branch replaces that type's client field; other fields keep any earlier client. The
     * steps after the switch run for every type, including unknown ones.
     */
    public void connect(final ConnectInfo conn) {
        switch (conn.getType()) {
            case 0:
                adbClient = new AdbClient(conn.getAddress());
                adbClient.setOnConnectListner(new ConnectListener() {

                    public void onConnectChange(boolean connected) {
                        // Calls the static AdbClient.connect on every change reported, whether
                        // connected is true or false.
                        AdbClient.connect(conn.getAddress());
                    }
                });
                break;
            case 1:
                aliClient = new AliClient(conn.getAddress());
                aliClient.setOnConnectListner(new ConnectListener() {

                    public void onConnectChange(boolean connected) {
                        // Reconnects on every change reported, including a report of a successful
                        // connection.
                        aliClient.connect(conn.getAddress());
                    }
                });
                break;
            case 2:
                miClient = new MiClient(conn.getAddress());
                miClient.setOnConnectListner(new ConnectListener() {

                    public void onConnectChange(boolean connected) {
                        if (!connected) {
                            // Mi reconnects only on loss (connected false) and uses connectCur, which
                            // by then holds this same conn.
                            miClient.connect(connectCur.getAddress());
                        }

                    }
                });
                break;
            case 3:
                leClient = new LetvClient(conn.getAddress());
                leClient.setOnConnectListner(new ConnectListener() {

                    // Changes from this client are ignored.
                    public void onConnectChange(boolean connected) {
                    }
                });
                break;
            default:
                break;
        }
        // The type read back from connectCur by sendKeyEvent must match the client field just set,
        // so both are assigned in the same call.
        connectCur = conn;
        if (scanListener != null) {
            scanListener.onConnect(conn);
        }
        saveConnectInfo(conn);
        state = STATE_CONNECTED;
        // The scanner sets the adb flag when port 5555 accepted a connection; only then is the
        // server started through adb.
        if (conn.isAdbFlag()) {
            AdbClient.launcherServer(conn);
        }
        // Stops the scan so the devices still being probed are not offered through onDeviceFound
        // after one was chosen.
        if (scanner != null) {
            scanner.stopScan();
        }

    }

    /***
     * 发送硬件事件（按键、触摸、滑动等）
     *
     * @param keyCode
     */
    public void sendKeyEvent(int keyCode) {
        // Dispatches on the type of connectCur. If the matching client field was never set by
        // connect, the method returns without vibrating. An unknown type sends nothing but still
        // vibrates.
        if (connectCur == null) {
            return;
        }
        switch (connectCur.getType()) {
            case 0:
                if (adbClient == null) {
                    return;
                }
                adbClient.sendKeyEvent(keyCode);
                break;
            case 1:
                if (aliClient == null) {
                    return;
                }
                aliClient.sendEvent(keyCode);
                break;
            case 2:
                if (miClient == null) {
                    return;
                }
                miClient.sendEvent(keyCode);
                break;
            case 3:
                if (leClient == null) {
                    return;
                }
                leClient.sendEvent(keyCode);
                break;
            default:
                break;
        }
        shake();
    }

    /***
     * 向server端发送按键码
     *
     * @param keyCode
     */
    public void sendKeyEventLocal(final int keyCode) {
        // The in-flight set holds the key code as a decimal string (21 becomes "21"). A second
        // press of the same key while its request is pending is dropped. The set is shared with
        // sendDownload, which stores URLs in it.
        if (connectCur == null) {
            return;
        }
        if (sInFlightSet.contains("" + keyCode)) {
            return;
        }
        sInFlightSet.add("" + keyCode);
        sExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet("http://" + connectCur.getAddress() + ":" + port + "?datatype=" + "key" + "&action=" + "-1" + "&param=" + keyCode);
                try {
                    HttpResponse httpResponse = client.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        Object result = EntityUtils.toString(httpResponse.getEntity());
                        Log.i(TAG, "成功获得数据＝" + result);
                        sInFlightSet.remove("" + keyCode);
                        return;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached on a non-200 status or an I/O error. The key is released here so the
                // next press of that key is sent.
                sInFlightSet.remove("" + keyCode);
            }
        });
    }

    /**
     * Same as the four-argument form with an empty param.
     */
    public void sendRequest(final String action, boolean shakeFlag, final StringCallBack remoteCallBack) {
        sendRequest(action, "", shakeFlag, remoteCallBack);
    }

    /***
     * 向server端发送文本请求
     *
     * @param action
     * @param param
     */
    public void sendRequest(final String action, final String param, boolean shakeFlag, final StringCallBack remoteCallBack) {
        // Each call starts its own thread and is not de-duplicated. param is URL-encoded but
        // action is put in as given. Vibration happens at once on the calling thread and does not
        // wait for the reply.
        if (connectCur == null) {
            return;
        }
        new Thread() {
            public void run() {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet("http://" + connectCur.getAddress() + ":" + port + "?datatype=" + "text" + "&action=" + action + "&param=" + Uri.encode(param));
                try {
                    HttpResponse httpResponse = client.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        final Object result = EntityUtils.toString(httpResponse.getEntity());
                        Log.i(TAG, "成功获得数据＝" + result);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                remoteCallBack.onSuccess(result);
                            }
                        });
                        return;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        remoteCallBack.onFailure();
                    }
                });
            }
        }.start();
        if (shakeFlag) {
            shake();
        }
    }

    private static ExecutorService sExecutorService;
    private static Set<String> sInFlightSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Polls the server about a download of url. Each reply is JSON with status, progress and
     * filePath. Status 2 reports progress, status 4 reports the file path and ends the loop, and
     * any other status keeps polling. Calls for a URL that is already being polled are ignored.
     */
    public void sendDownload(final String url, final FileCallback remoteCallBack) {
        if (connectCur == null) {
            return;
        }
        if (sInFlightSet.contains(url)) {
            return;
        }
        sInFlightSet.add(url);
        sExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                boolean exit = false;
                boolean connectFlag = false;
                try {
                    while (!exit) {
                        DefaultHttpClient client = new DefaultHttpClient();
                        HttpGet httpGet = new HttpGet("http://" + connectCur.getAddress() + ":" + port + "?datatype=" + "RemoteDownload" + "&action=" + "-1" + "&param=" + Uri.encode(url));
                        HttpResponse httpResponse = client.execute(httpGet);
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            final Object resultObj = EntityUtils.toString(httpResponse.getEntity());
                            if (resultObj == null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        remoteCallBack.onFailure();
                                    }
                                });
                                exit = true;
                                sInFlightSet.remove(url);
                                continue;
                            }
                            try {
                                JSONObject jObject = new JSONObject(resultObj.toString());
                                // progress and filePath are read before status, so a reply lacking
                                // either key raises JSONException even when its status would be
                                // ignored. For example {"status":2,"progress":40,"filePath":""}
                                // leads to onUpdate(40), a 3-second wait and another poll.
                                final int progress = jObject.getInt("progress");
                                final String filePath = jObject.getString("filePath");
                                switch (jObject.getInt("status")) {
                                    case 2:// 正在下载
                                        connectFlag = true;
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                remoteCallBack.onUpdate(progress);
                                            }
                                        });
                                        break;
                                    case 4:// 下载成功
                                        connectFlag = true;
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                remoteCallBack.onSuccess(filePath);
                                            }
                                        });
                                        exit = true;
                                        sInFlightSet.remove(url);
                                        break;
                                    default:
                                        break;
                                }
                                // The 3-second wait also follows the final status 4 reply, so the
                                // pool thread is held that much longer after onSuccess.
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        remoteCallBack.onFailure();
                                    }
                                });
                                // A JSON error raises onFailure here; connectFlag keeps it from
                                // being raised again below.
                                connectFlag = true;
                                exit = true;
                            }
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // onFailure at the end is only raised when no status 2 or 4 reply was ever
                // received and no JSON error has raised it already.
                if (!connectFlag) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            remoteCallBack.onFailure();
                        }
                    });
                }
                // Releases the URL on every exit path; removing a URL that was already removed has
                // no effect.
                sInFlightSet.remove(url);
            }
        });
    }

    /*** 检查后台服务器是否启动运行
     *
     * @param remoteCallBack
     */
    public void checkServerState(final StringCallBack remoteCallBack) {
        // Same request and callback pattern as sendRequest, with datatype CheckServerStatus and no
        // vibration; any 200 reply counts as running.
        if (connectCur == null) {
            return;
        }
        new Thread() {
            public void run() {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet("http://" + connectCur.getAddress() + ":" + port + "?datatype=" + "CheckServerStatus");
                try {
                    HttpResponse httpResponse = client.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        final Object result = EntityUtils.toString(httpResponse.getEntity());
                        Log.i(TAG, "服务端正在运行＝" + result);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                remoteCallBack.onSuccess(result);
                            }
                        });
                        return;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        remoteCallBack.onFailure();
                    }
                });
            }
        }.start();

    }

    /**
     * Result callback for uninstallByAdb, called on the Handler's thread.
     */
    public interface AdbCallBack {
        void onSuccess();

        void onFail();
    }

    /*** 使用手机ADB卸载应用
     * void
     */
    public void uninstallByAdb(final String pkg, final AdbCallBack callBack) {
        // The uninstall runs through AdbClient.uninstallApp on a new thread, and its boolean
        // result picks onSuccess or onFail. The vibration happens at once, before the result
        // arrives.
        if (connectCur == null) {
            return;
        }
        new Thread() {
            public void run() {
                final boolean flag = AdbClient.uninstallApp(connectCur.getAddress(), pkg);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (flag) {
                            callBack.onSuccess();
                        } else {
                            callBack.onFail();

                        }
                    }
                });
            }
        }.start();
        shake();
    }

    /***
     * 从server端加载图片
     *
     * @param action
     * @param param
     * @param callBack void
     */
    public void loadImage(final String action, String param, final ImageCallBack callBack) {
        if (connectCur == null) {
            return;
        }
        loader.setCache2File(true);
        loader.loadImage("http://" + connectCur.getAddress() + ":" + port + "/datatype=" + "imageGet" + "/action=" + action + "!param=" + param, true,
                new AsyncImageLoader.ImageCallback() {

                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        callBack.onSuccess(bitmap);
                    }
                });
    }

    public interface ImageCallBack {
        void onSuccess(Bitmap bitmap);
    }

    /**
     * Copies in 8 KB chunks. An existing file is overwritten. Both streams are closed only after
     * the copy completes, and errors are only printed.
     */
    public void inputstreamtofile(InputStream ins, File file) {
        try {
            OutputStream os = new FileOutputStream(file);
            int bytesRead = 0;
            byte[] buffer = new byte[8192];
            while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.close();
            ins.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从assert文件家下图片并将图片传送到服务端
     *
     * @param context
     * @param assertPath
     * @param remoteCallBack void
     */
    public void sendImageFromAssert(final Context context, final int action, final String assertPath, final StringCallBack remoteCallBack) {
        // The asset is opened on a new thread and uploaded from that thread. If the open fails,
        // the error is only printed and the callback is not called.
        new Thread() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = context.getAssets().open(assertPath);
                    sendImage(context, action, assertPath, is, remoteCallBack);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 从磁盘文件家下图片并将图片传送到服务端
     *
     * @param context
     * @param filePath
     * @param remoteCallBack void
     */
    public void sendImageFromDisk(final Context context, final int action, final String filePath, final StringCallBack remoteCallBack) {
        // A missing file raises FileNotFoundException, an IOException, so it is printed and the
        // callback is not called.
        new Thread() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    File file = new File(filePath);
                    is = new FileInputStream(file);
                    sendImage(context, action, filePath, is, remoteCallBack);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 将图片流存入本地文件后传送到服务端
     *
     * @param context
     * @param fileName
     * @param remoteCallBack void
     */
    private void sendImage(final Context context, int action, final String fileName, final InputStream is, final StringCallBack remoteCallBack) {
        // Runs on the caller's thread, which is the worker thread of the two methods above. With
        // no device it returns without calling either callback.
        if (connectCur == null) {
            return;
        }
        // The image is first copied under getFilesDir by the last part of its given name.
        File file = new File(context.getFilesDir(), new File(fileName).getName());
        inputstreamtofile(is, file);
        String url = "http://" + connectCur.getAddress() + ":" + port + "?datatype=" + "imagePost" + "/action=" + action + "&param=" + Uri.encode(fileName);
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        // The part is named "image" and always labelled image/jpeg, whatever the real file type.
        FileBody fileBody = new FileBody(file, "image/jpeg");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("image", fileBody);
        post.setEntity(entity);
        try {
            HttpResponse response = client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            String result = EntityUtils.toString(response.getEntity(), "utf-8");
            // Success means HTTP 201 only. Any other status, or an error, calls onFailure. The
            // callback runs on this worker thread, not on the main thread.
            if (statusCode == HttpStatus.SC_CREATED) {
                Log.e(TAG, result);
                remoteCallBack.onSuccess(result);
                return;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        remoteCallBack.onFailure();
    }

    /**
     * 向server端发送检查某app是否安装的请求
     *
     * @param action
     * @param param  void
     */
    public boolean checkInstall(Context context, String action, String param) {
        // Blocks on the calling thread, so it must not be called from the main thread, where
        // Android rejects network access. A null connectCur throws inside the try and is caught by
        // the general catch, so the method returns false. It returns true only on a 200 reply
        // whose body contains "hasInstall"; param is not encoded.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet("http://" + connectCur.getAddress() + ":" + port + "?datatype=" + "text" + "&action=" + action + "&param=" + param);
            HttpResponse httpResponse = client.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                Log.i("result=", "检查状态＝" + result);
                if (result.contains("hasInstall")) {
                    Log.i("result=", "已安装＝" + result);
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /***
     * 模拟按键震动
     */
    public void shake() {
        // Called after sending from sendKeyEvent, sendRequest (when shakeFlag is set) and
        // uninstallByAdb.
        if (shake) {
            mVibrator.vibrate(shakeTime);
        }
    }

    /**
     * Download callbacks, called on the Handler's thread: onUpdate gets the progress number from
     * the server, and onSuccess gets the filePath from the final status 4 reply.
     */
    public interface FileCallback {
        void onUpdate(int progress);

        void onSuccess(String filePath);

        void onFailure();
    }

    public interface StringCallBack {
        void onSuccess(Object result);

        void onFailure();
    }

    /**
     * onDeviceFound gets one device at a time during a full scan. onScanFinish gets the whole list
     * once all 254 probes finish, and connect calls onConnect.
     */
    public interface OnScanListener {
        void onDeviceFound(ConnectInfo tvDevice);

        void onScanFinish(List<ConnectInfo> recoTvDevices);

        void onDisconnect();

        void onConnect(ConnectInfo connectInfo);
    }

    /**
     * Background scanner. doInBackground either re-probes the saved device or starts one probe
     * thread per host address. A probe thread that finds an open port asks adb for the device's
     * product properties and publishes the result. onProgressUpdate, on the main thread, then
     * either connects to the saved device or offers the found device to the listener.
     */
    class TvScanner extends AsyncTask<Void, ConnectInfo, ConnectInfo> {
        private String ipBase;
        /**
         * Synchronized because probe threads add to it at the same time; the same list object is
         * given to onScanFinish.
         */
        private List<ConnectInfo> connectList = Collections.synchronizedList(new ArrayList<ConnectInfo>());
        private final int START_IP = 2;
        private final int END_IP = 255;
        private boolean scanFlag = true;
        private int ipTotal = END_IP - START_IP;
        private static final int PORT_ADB = 5555;
        private static final int PORT_MI = 6091;
        private static final int PORT_ALI = 13510;
        /**
         * Connect timeout per port probe, in milliseconds. A host where every connect times out
         * takes about 9 seconds across the three probes.
         */
        private static final int TIME_OUT = 3000;
        /**
         * Counts probe threads that ran while scanFlag was set; when it reaches 254 the finish
         * callback is posted.
         */
        private AtomicInteger scanCount = new AtomicInteger();

        TvScanner() {
            ipBase = AdbClient.getBaseString(context);
        }

        public void stopScan() {
            scanFlag = false;
        }

        /**
         * The five ranges (2–19, 100–119, 200–255, 20–99, 120–199) hold 18 + 20 + 56 + 80 + 80 =
         * 254 addresses and cover 2 to 255 once each. That total is the value the finish check
         * waits for. scanThread refers only to the most recently started probe thread.
         */
        private void startScan() {
            scanCount.set(0);
            scanFlag = false;
            if (scanThread != null && scanThread.isAlive()) {
                scanThread.interrupt();
            }
            scanFlag = true;
            for (int i = START_IP; i < 20; i++) {
                checkConnect(i);
            }
            for (int i = 100; i < 120; i++) {
                checkConnect(i);
            }
            for (int i = 200; i <= END_IP; i++) {
                checkConnect(i);
            }
            for (int i = 20; i < 100; i++) {
                checkConnect(i);
            }
            for (int i = 120; i < 200; i++) {
                checkConnect(i);
            }

        }

        private Thread scanThread;

        /**
         * Probe order decides the type: an open port 13510 gives type 1, plus the adb flag if port
         * 5555 is also open. Otherwise port 6091 gives type 2, and otherwise port 5555 gives type
         * 0 with the adb flag. A host with none of these is only counted.
         */
        private void checkConnect(final int i) {
            scanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (scanFlag) {
                        String ip = ipBase + i;
                        ConnectInfo connect = new ConnectInfo();
                        connect.setAddress(ip);
                        if (checkAli(ip)) {
                            connect.setType(1);
                            if (checkAdb(ip)) {
                                connect.setAdbFlag(true);
                            }
                            connectList.add(connect);
                            oneChecked(connect);
                        } else if (checkMi(ip)) {
                            connect.setType(2);
                            connectList.add(connect);
                            oneChecked(connect);
                        } else if (checkAdb(ip)) {
                            connect.setType(0);
                            connectList.add(connect);
                            connect.setAdbFlag(true);
                            oneChecked(connect);
                        }
                        // Counted whether or not a device was found. A thread that starts after
                        // scanFlag was cleared is not counted, so onScanFinish is then never
                        // posted.
                        int count = scanCount.incrementAndGet();
                        // 全部254个地址检查完毕
                        if (scanFlag && count == 254) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared here, after the devices already published reach onDeviceFound.
                                    scanFlag = false;
                                    scanListener.onScanFinish(connectList);
                                }
                            });
                        }

                    }
                }
            });
            scanThread.start();
        }

        /**
         * Success only means a TCP connect to port 13510 finished within TIME_OUT; no data is
         * exchanged.
         */
        private boolean checkAli(String ip) {
            try {
                Socket socket = new Socket();
                SocketAddress address = new InetSocketAddress(ip, PORT_ALI);
                socket.connect(address, TIME_OUT);
                socket.close();
                return true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        private boolean checkMi(String ip) {
            try {
                Socket socket = new Socket();
                SocketAddress address = new InetSocketAddress(ip, PORT_MI);
                socket.connect(address, TIME_OUT);
                socket.close();
                return true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The result depends only on whether port 5555 accepts a connection; the second connect to
         * port 13510 returns true either way.
         */
        private boolean checkAdb(String ip) {
            try {
                Socket socket = new Socket();
                SocketAddress address = new InetSocketAddress(ip, PORT_ADB);
                socket.connect(address, TIME_OUT);
                socket.close();
                try {
                    Socket socket2 = new Socket();
                    SocketAddress address2 = new InetSocketAddress(ip, PORT_ALI);
                    socket2.connect(address2, TIME_OUT);
                    socket2.close();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Set when the saved device passed its re-probe; it makes onProgressUpdate connect to the
         * device instead of listing it.
         */
        private boolean lastConnectAvailable = false;

        /**
         * Synchronized on the scanner, so found devices are handled one at a time while the other
         * probes keep running. It starts the adb server and connects to ip:5555, then reads
         * product lines from build.prop. Each line is split on '=': "ro.product.model=ABC" gives
         * model "ABC". The deviceId becomes manufacturer-model.
         */
        private synchronized void oneChecked(ConnectInfo conn) {
            if (!scanFlag) {
                return;
            }
            ipTotal--;
            try {
                String inline = "";
                String ip = conn.getAddress();
                Runtime.getRuntime().exec("adb start-server");
                Process p = Runtime.getRuntime().exec("adb connect " + ip + ":" + PORT_ADB);
                BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while ((inline = br.readLine()) != null) {
                }
                String name = "";
                String model = "";
                int tryNumber = 0;
                while (scanFlag) {
                    tryNumber++;
                    Log.i(TAG, ip + "第" + tryNumber + "次");
                    Process p2 = Runtime.getRuntime().exec("adb -s " + ip + ":" + PORT_ADB + " shell cat /system/build.prop |grep product");
                    BufferedReader br2 = new BufferedReader(new InputStreamReader(p2.getInputStream()));
                    while ((inline = br2.readLine()) != null) {
                        String[] ks = inline.split("=");
                        if (ks.length >= 2) {
                            String key = ks[0];
                            if (key.equals("ro.product.manufacturer")) {
                                name = ks[1];
                            }
                            if (key.equals("ro.product.model")) {
                                model = ks[1];
                            }
                        }
                    }
                    // Set on every try; if nothing was read, the id is just "-".
                    conn.setDeviceId(name + "-" + model);
                    BufferedReader br3 = new BufferedReader(new InputStreamReader(p2.getErrorStream()));
                    while ((inline = br3.readLine()) != null) {
                    }
                    // An empty manufacturer leads to a 1-second wait and another try, up to five
                    // tries. Devices reached only through other ports usually end with name empty
                    // and deviceId "-".
                    if (!name.equals("")) {
                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (tryNumber >= 5) {
                        break;
                    }
                }
                // A scan stopped before the first try leaves deviceId unset, so nothing more is done.
                if (!scanFlag) {
                    return;
                }
                conn.setDeviceName(getCname(conn));
                Log.e(TAG, conn.getAddress()
                        + "--" + conn.getDeviceId()
                        + "---" + conn.getType());
                // A type 0 device whose id contains LEBOX becomes type 3, so connect will use
                // LetvClient for it.
                if (conn.getType() == 0 && conn.getDeviceId().contains(LEBOX)) {
                    conn.setType(3);
                }
                // Sent to onProgressUpdate on the main thread.
                publishProgress(conn);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private String LEBOX = "MBX-AMLOGIC8726MX";

        /**
         * Starts from a name chosen by type, then takes the display name of the first table row
         * whose key appears in deviceId; the match is case-sensitive. Row order matters: when one
         * key contains another, the longer key must come first, so a key with a trailing digit is
         * listed above the same key without it.
         */
        private String getCname(ConnectInfo conn) {
            String deviceName = "未知设备";
            if (conn.getType() == 2) {
                deviceName = "小米设备";
            } else if (conn.getType() == 1) {
                deviceName = "阿里云设备";
            }
            for (int i = 0; i < deviceNameArray.length; i++) {
                if (conn.getDeviceId().contains(deviceNameArray[i][0])) {
                    deviceName = deviceNameArray[i][1];
                    break;
                }
            }
            return deviceName;
        }

        /**
         * Each row is {substring to look for in deviceId, display name}; the first match wins.
         */
        private String[][] deviceNameArray = {
                {"MiBOX_iCNTV", "小米盒子"},
                {"MiBOX1S", "新小米盒子"},
                {"MiBOX2", "小米盒子增强版"},
                {"MagicBox2", "天猫魔盒二代"},
                {"MagicBox", "天猫魔盒"},
                {"INPHIC", "英菲克盒子"},
                {"Softwiner", "迈乐盒子"},
                {"10MOONS", "天敏盒子"},
                {"Honzon", "宏卓盒子"},
                {"Konka", "康佳电视"},
                {"HIMEDIA", "海美迪盒子"},
                {"CVTE", "海尔电视"},
                {"Skyworth", "创维"},
                {"MiTV", "小米电视"},
                {"mango", "芒果盒子"},
                {"D39LW", "海尔电视"},
                {LEBOX, "乐视盒子"},
                {"Letv", "乐视设备"},
        };

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ConnectInfo doInBackground(Void... params) {
            // Unless a new scan was requested, the saved device is re-probed on the port for its
            // type. A type with no case here, such as 3, keeps result true and counts as reachable
            // without any probe. If it is reachable it is published; if not, a full scan starts.
            ConnectInfo connLast = readConnectInfo();
            if (connLast != null && !scanNewDevice) {
                boolean result = true;
                switch (connLast.getType()) {
                    case 0:
                        result = checkAdb(connLast.getAddress());
                        break;
                    case 1:
                        result = checkAli(connLast.getAddress());
                        break;
                    case 2:
                        result = checkMi(connLast.getAddress());
                        break;
                    default:
                        break;
                }
                if (result) {// 上次设备可用
                    lastConnectAvailable = true;
                    publishProgress(connLast);
                } else {
                    startScan();
                }
            } else {
                // startScan returns once its threads are started, so this method returns almost at
                // once while the probes keep running.
                startScan();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ConnectInfo result) {
            // For a full scan this runs right after the probe threads start, not when they finish;
            // onScanFinish marks the real end.
            state = STATE_SCAN_OVER;
        }

        @Override
        protected void onProgressUpdate(final ConnectInfo... values) {
            // A saved device is connected to after 1 second, unless stopScan cleared the flag
            // first. The Handler created here is bound to the main thread, where this method runs.
            // A device found by the full scan goes to onDeviceFound only while the scan is still
            // on.
            if (lastConnectAvailable) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (scanFlag) {
                            connect(values[0]);
                        }
                    }
                }, 1000);
            } else {
                if (scanFlag) {
                    scanListener.onDeviceFound(values[0]);
                }
            }
        }
    }
}
