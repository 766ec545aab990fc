/*
 * Sends remote-control keys over a TCP connection to port 13510. Construction starts a background
 * thread that opens the socket, sends a fixed handshake, stores the first 8 bytes of the server's
 * reply in head, and then sends a head-prefixed check packet. Every key packet afterwards is head
 * plus a 16-byte body carrying the key code, and each send reports success or failure to the
 * listener. A daemon timer sends a code-0 event whenever more than 20 seconds pass without a send,
 * using lastUpdate, which the caller and timer threads share.
 */
package reco.frame.remote.client;

import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AliClient {

	public int port=13510;
	private static final String TAG = AliClient.class.getSimpleName();
	private Socket clientSocket;
	/**
	 * Prefix for every later packet, copied from the server's first reply in connect.
	 */
	private byte[] head=new byte[8];
	private ConnectListener connListener;

	public void setOnConnectListner(ConnectListener listner) {
		connListener = listner;
	}

	/**
	 * Formats each byte as " 0xNN"; for example, {1, -1} logs " 0x01 0xFF".
	 */
	private static void logHex(String tag,byte[] bs){
		String lString="";
		for(byte b:bs){
			lString+=String.format(" 0x%02X",b);
		}
		Log.i(tag,lString);
	}

	/**
	 * Writes on the calling thread. lastUpdate is set before the write, so a failed send still
	 * postpones the heartbeat. Before connect has created the socket, the null socket lands in the
	 * catch and the listener gets false. The listener must be set first, since both branches call
	 * it.
	 */
	public void sendEvent(final int code){
		lastUpdate=(int) (new Date().getTime()/1000);
		try {
			// The cast keeps only the low 8 bits of code, which ends up at offset 19 of the
			// combined packet.
			byte[] body={0x00,0x00,0x29,0x04 ,0x00,0x00,0x00,0x18,
					  0x00,0x00,0x00,(byte) code,0x00,0x00,0x00,0x00};
			byte[] combined = new byte[head.length + body.length];
			for (int i = 0; i < head.length; ++i) {
				combined[i] = head[i];
			}
			for (int i = 0; i < body.length; ++i) {
				combined[i + head.length] = body[i];
			}
			OutputStream socketOutputStream = clientSocket.getOutputStream();
			socketOutputStream.write(combined);
			connListener.onConnectChange(true);
		} catch (Exception e) {
			e.printStackTrace();
			connListener.onConnectChange(false);
		}
	}
	public void menu(){
		sendEvent(KeyEvent.KEYCODE_MENU);
	}
	public void volumeDown(){
		sendEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
	}
	public void volumeUp(){
		sendEvent(KeyEvent.KEYCODE_VOLUME_UP);
	}
	public void home(){
		sendEvent(KeyEvent.KEYCODE_HOME);
	}
	public void back(){
		sendEvent(KeyEvent.KEYCODE_BACK);
	}
	public void up(){
		sendEvent(KeyEvent.KEYCODE_DPAD_UP);
	}
	public void down(){
		sendEvent(KeyEvent.KEYCODE_DPAD_DOWN);
	}
	public void left(){
		sendEvent(KeyEvent.KEYCODE_DPAD_LEFT);
	}
	public void right(){
		sendEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
	}
	public void close(){
		sendEvent(KeyEvent.KEYCODE_POWER);
	}
	public void enter(){
		sendEvent(KeyEvent.KEYCODE_DPAD_CENTER);
	}


	public void connect(final String ip){
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                	clientSocket = new Socket(ip, port);
                	Log.i(TAG, "Client is created! site:"+ip +" port:"+port);
					byte[] init = {0, 1, (byte) 0xfd, 7, (byte) 0xff, (byte) 0xfe, 2, (byte) 0xec ,0,0,
							39,16//0x2710
							,0,0,0,67
							,0,0,0,47
							,123//{
							,34//"
							,99,108,105,101,110,116,95,116,121,112,101//client_type
							,34//"
							,58//:
							,34//"
							,97,110,100,114,111,105,100
							,34//"
							,44//,
							,34//"
							,110,97,109,101
							,34//"
							,58//:
							,34//"
							,97,108,105,45,116,118,104,101,108,112,101,114
							,34//"
							,125//}
					};
					OutputStream socketOutputStream = clientSocket.getOutputStream();
					socketOutputStream.write(init);
					InputStream dis = clientSocket.getInputStream();
					byte[] buf = new byte[1024];
					dis.read(buf,0,buf.length);
					for(int i=0;i<head.length;++i){
						head[i]=buf[i];
					}
					byte[] checkOnline={0,0,0x27,-40, 0,0,0,0x14, 0,0,0,1};
					byte[] combined = new byte[head.length + checkOnline.length];
					for (int i = 0; i < head.length; ++i)
					{
						combined[i] = head[i];
					}
					for (int i = 0; i < checkOnline.length; ++i)
					{
						combined[i + head.length] = checkOnline[i];
					}
					socketOutputStream.write(combined);
					byte[] rev=new byte[1024];
					dis.read(rev,0,buf.length);
					Log.i(TAG,"阿里云遥控连接成功");
                } catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }).start();
	}

    /**
     * The socket opens asynchronously, so keys sent right after construction can fail.
     */
    public AliClient(String ip){
    	connect(ip);
    	loopCheck();
    }

    /**
     * Epoch seconds of the last sendEvent call. Because it starts at 0, the first timer tick, 5 s
     * after construction, already sends a heartbeat, so the listener must be set by then.
     */
    private int lastUpdate = 0;
	/**
	 * 超过20秒未发送数据时发送心跳包
	 */
	public void loopCheck() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				int t = (int) (new Date().getTime() / 1000);
				if (t - lastUpdate > 20) {
					sendEvent(0);
					Log.i(TAG, "心跳心跳");
				}
			}
		};
		// A daemon timer, so it does not by itself keep the process running.
		Timer timer = new Timer(true);
		// 延迟5秒
		// 每1000ms执行一次
		timer.schedule(task, 1000 * 5, 1000);
	}


}
