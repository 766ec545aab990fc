/*
 * Sends key presses as UDP datagrams to port 9900 at ip. The int overload maps Android key codes
 * to action names, and the String overload wraps the name in a small JSON object and sends it on a
 * new thread, reporting the result to the listener. The constructor creates the socket on a
 * background thread.
 */
package reco.frame.remote.client;

import android.view.KeyEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class LetvClient {
	public int port=9900;
	public String ip="";
	private DatagramSocket clientSocket;
	private ConnectListener connListener;

	public void setOnConnectListner(ConnectListener listner) {
		connListener = listner;
	}

	public void sendEvent(final String code){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// For "ok", the datagram text is {\n\t"CONTROL_ACTION":\t"ok"\n}.
				String sendStr="{\n";
				sendStr+="\t\"CONTROL_ACTION\":\t\""+code+"\"\n";
				sendStr+="}";
				byte[] sendBuf = sendStr.getBytes();
				try {
					InetAddress addr = InetAddress.getByName(ip);
					DatagramPacket sendPacket 
							= new DatagramPacket(sendBuf , sendBuf.length , addr , port );
					try {
						clientSocket.send(sendPacket);
					    // UDP gives no delivery receipt, so true only means the packet left the
					    // socket.
					    connListener.onConnectChange(true);
					    return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				// Reached only when the address lookup or the send fails, or the socket is not there yet.
				connListener.onConnectChange(false);
			}
		}).start();
	}
	/**
	 * Codes not listed in the switch are dropped silently, with no listener callback.
	 */
	public void sendEvent(int keyCode){
		switch (keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:
				sendEvent("volume_up");
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				sendEvent("volume_down");
				break;
			case KeyEvent.KEYCODE_MENU:
				sendEvent("menu");
				break;
			case KeyEvent.KEYCODE_HOME:
				sendEvent("home");
				break;
			case KeyEvent.KEYCODE_BACK:
				sendEvent("return");
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				sendEvent("up");
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				sendEvent("down");
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				sendEvent("left");
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				sendEvent("right");
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				sendEvent("ok");
				break;
			case KeyEvent.KEYCODE_POWER:
				sendEvent("close");
				break;
		}
	}






	/**
	 * The socket is created on a background thread, so an early sendEvent may hit a null socket.
	 * That key is not sent and the listener hears false.
	 */
	public LetvClient(String ip){
		this.ip=ip;
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					clientSocket = new DatagramSocket();
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}





}
