/*
 * Sends remote-control keys over TCP port 6091. The constructor starts a thread that opens the
 * socket, sends a fixed handshake and logs the server's first reply. After that, sendEvent writes
 * a 68-byte key packet on the caller's thread and reports the outcome to the listener. Only the
 * volume keys have helpers; other codes go through sendEvent directly.
 */
package reco.frame.remote.client;

import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class MiClient {
	public final static int port=6091;
	private static final String TAG = MiClient.class.getSimpleName();
	private Socket clientSocket;
	private ConnectListener connListener;

	public void setOnConnectListner(ConnectListener listner) {
		connListener = listner;
	}

	/**
	 * A key sent before the socket exists fails on the null socket in the catch, and the listener
	 * hears false. The listener must be set first, and only the low 8 bits of code fit the key
	 * byte.
	 */
	public void sendEvent(int code) {
		try {
			// 68字节按键包，按键码位于第24字节
			byte[] combined={4,0,65,1,0,0,0,1,0,0x3a,
					1,0,0,0,0,2,0,0,0,0,
					3,0,0,0,(byte) code,4,0,0,0,0,
					5,0,0,0,0,6,0,0,0,0,
					7,0,0,0,0,0,0,0,0,8,
					0,0,0,0,0,0,0,0,0xa,(byte) 0xff,
					(byte) 0xff,(byte) 0xff,(byte) 0xff,0xb,0,0,0,0
			};
			OutputStream socketOutputStream = clientSocket.getOutputStream();
			socketOutputStream.write(combined);
			connListener.onConnectChange(true);
		} catch (Exception e) {
			e.printStackTrace();
			connListener.onConnectChange(false);
		}
	}

	public void volumeDown() {
		sendEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
	}

	public void volumeUp() {
		sendEvent(KeyEvent.KEYCODE_VOLUME_UP);
	}
	public MiClient(String ip){
		connect(ip);
	}
	public void connect(final String ip){
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                	Log.i("xiaomi-client", "Client is created! site:"+ip +" port:"+port);
                	// Blocks this thread until the TCP connection succeeds or fails; failures are
                	// only printed, leaving the socket null.
                	clientSocket = new Socket(ip, port);
					byte[] init={5,0,0x2f,1,1,1,0,0,0,/*9*/2,0,/*11*/0x26,
							0x52,0x65,0x6d,0x6f,0x74,0x65,0x20, /*Remote Controller Protocol Version 1.0*/
							0x43,0x6f,0x6e,0x74,0x72,0x6f,0x6c,0x6c,0x65,0x72,
							0x20,
							0x50,0x72,0x6f,0x74,0x6f,0x63,0x6f,0x6c,
							0x20,
							0x56,0x65,0x72,0x73,0x69,0x6f,0x6e,0x20,
							0x31,0x2e,0x30
					};
					OutputStream socketOutputStream = clientSocket.getOutputStream();
					socketOutputStream.write(init);
					InputStreamReader reader=new InputStreamReader(
							clientSocket.getInputStream());
					char[] buf = new char[1024];
					reader.read(buf);
					Log.i(TAG, "from server: " + new String(buf, 0, 1024));
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }).start();
    }
}
