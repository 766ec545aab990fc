/*
 * Drives a device through the host's adb binary, addressing it as ip:5555. Each helper starts an
 * adb child process, reads its stdout either to the end or to the first decisive line, and judges
 * the outcome by substrings in that text. sendKeyEvent and launcherServer do this on a fresh
 * thread; the other helpers block the caller. Only sendKeyEvent uses the instance ip and listener.
 * getBaseString derives the Wi-Fi gateway's subnet prefix.
 */
package reco.frame.remote.client;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

import reco.frame.remote.entity.ConnectInfo;

public class AdbClient {

	private static final String TAG = AdbClient.class.getSimpleName();
	private String ip;
	public final static String APK_NAME="TV_Helper_Server";
	private ConnectListener connListener;

	public void setOnConnectListner(ConnectListener listner){
		connListener=listner;
	}

	public AdbClient(String ip){
		this.ip=ip;
	}



	/**
	 * Returns true whenever the output lacks "unable", including when there is no output at all;
	 * it returns false on that word or on an exception. The disConnect result is ignored, so
	 * connecting goes ahead either way.
	 */
	public static boolean connect(String ip){
		try{
			disConnect(ip);//先断开再连接
			Process p = Runtime.getRuntime().exec(new String[]{"adb", "connect", ip+":5555"});
			BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inline="";
			String result="";
			while((inline=br.readLine())!=null){
				System.out.println(inline);
				result+=inline;
				Log.i("adb=", inline);
			}
			if(!result.contains("unable")){
				Log.i("t=","成功连接ADB！！！");
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true unless the output contains "No such device"; it also returns false on an
	 * exception.
	 */
	public static boolean disConnect(String ip){
		try{
			Process p = Runtime.getRuntime().exec(new String[]{"adb", "disconnect", ip+":5555"});
			BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inline="";
			String result="";
			while((inline=br.readLine())!=null){
				System.out.println(inline);
				result+=inline;
				Log.i("adb=", inline);
			}
			if(!result.contains("No such device")){
				Log.i("t=","已断开ADB！！！");
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public void restartAdb(){
	}

	/**
	 * Runs on a new thread per key. Any output from "input keyevent", adb's errors included, is read
	 * as a lost connection, and silence as success. The listener must be set first, or the callback
	 * throws.
	 */
	public void sendKeyEvent(final int keyCode){
		new Thread(){
			@Override
			public void run(){
				String[] cmd = {"adb", "-s", ip+":5555", "shell", "input", "keyevent", String.valueOf(keyCode)};
				Log.i("cmd",TextUtils.join(" ", cmd));
				 try {
					// Merging stderr means adb's error messages, such as one for an unreachable
					// device, arrive as output and are reported as disconnected.
					Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
					BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream()));
					String inline="";
					String result="";
					while((inline=br.readLine())!=null){
						System.out.println(inline);
						result+=inline;
					}
					Log.i("result=", result);
					if(!"".equals(result)&&result.length()!=0){
						connListener.onConnectChange(false);
					}else{
						connListener.onConnectChange(true);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Connects first and skips the start if that fails. Success is only logged: nothing is
	 * returned and no listener is told.
	 */
	public static void launcherServer(final ConnectInfo conn){
		new Thread(){
			@Override
			public void run() {
				if(connect(conn.getAddress())){
					String[] cmd={"adb", "-s", conn.getAddress()+":5555", "shell", "am", "startservice", "--user", "0", "-ei", "123", "-a", "com.reco.tv_helper_server.LauncherService"};
					// Device names containing the checked substring get the shorter command
					// without --user and the extra; a null name keeps the default command.
					if(conn.getDeviceName()!=null&&conn.getDeviceName().contains("小米")){
						cmd=new String[]{"adb", "-s", conn.getAddress()+":5555", "shell", "am", "startservice", "-a", "com.reco.tv_helper_server.LauncherService"};
					}
					Log.i("cmd", TextUtils.join(" ", cmd));
					try {
						Process p = Runtime.getRuntime().exec(cmd);
						BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream()));
						String inline="";
						String result="";
						while((inline=br.readLine())!=null){
							System.out.println(inline);
							result+=inline;
						}
						Log.i("inline=", result);
						// Success needs "Starting service" and no "Error" anywhere in the joined
						// output.
						if(!result.contains("Error")&&result.contains("Starting service")){
							Log.i(TAG, "成功启动服务端！！！");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				super.run();
			}
		}.start();
	}

	/**
	 * Runs pm install -r on a file path on the device. It returns at the first decisive line: 0
	 * for "Success", 1 for insufficient storage, and 4 if neither appears or the process fails.
	 */
	public static Integer installApp(String ip,String filePath){
		// The path passes through the device shell, so quoting keeps spaces and special characters
		// in one argument.
		String[] cmd={"adb", "-s", ip+":5555", "shell", "pm", "install", "-r", shellQuote(filePath)};
		Log.i("cmd", TextUtils.join(" ", cmd));
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inline="";
			while((inline=br.readLine())!=null){
				System.out.println(inline);
				Log.i("installApp=", inline);
				if(inline.contains("Success")){
					Log.i("t=","成功安装！！！");
					return 0; //安装成功
				}else if(inline.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")){
					Log.i("t=","内存不足！！！");
					return 1; //内存不足
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 4;
	}

	/**
	 * Returns true on the first line containing "Success", and false otherwise or on an exception.
	 * The package name goes unquoted.
	 */
	public static boolean uninstallApp(String ip,String packageName){
		String[] cmd={"adb", "-s", ip+":5555", "uninstall", packageName};
		Log.i("cmd", TextUtils.join(" ", cmd));
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inline="";
			while((inline=br.readLine())!=null){
				System.out.println(inline);
				Log.i("t=",inline);
				if(inline.contains("Success")){
					Log.i("t=","成功卸载！！！");
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b becomes 'a'\''b'.
	 * Null becomes 'null' through String.valueOf.
	 */
	private static String shellQuote(String arg){
		return "'"+String.valueOf(arg).replace("'", "'\\''")+"'";
	}

	/**
	 * Returns the gateway's first three octets with a trailing dot, or "" if an IOException
	 * occurs.
	 */
	public static String getBaseString(Context context){
		//WifiManager管理wifi  
		WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
		//dhcpInfo获得DhcpInfo对象，包含DHCP服务的结果
		DhcpInfo dhcpInfo = wifiService.getDhcpInfo(); 
		//获取WiFi连接后的相关信息
		wifiService.getConnectionInfo();  
		ByteArrayOutputStream buf = new ByteArrayOutputStream();  
		DataOutputStream out = new DataOutputStream(buf);  
		String ip="";
		try {  
		    /* 向DataOutputStream中写入数据，写入的数据向ByteArrayOutputStream中写入*/  
		    out.writeInt(dhcpInfo.gateway);
		    /* 将ByteArrayOutputStream中的数据写入到字节数组中*/  
		    byte gatewayBytes[] = buf.toByteArray();  
		    //字节数组转InetAddress对象
		    InetAddress inetAD = InetAddress.getByAddress(gatewayBytes); //InetAddress 包含IP等相关消息
		    String gatewayStr = inetAD.getHostAddress();
		    String[] info=gatewayStr.split("\\.");
		    ip=info[3]+"."+info[2]+"."+info[1]+".";
		    /* 关闭相关流*/  
		    buf.close();  
		    out.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return ip;
	}

}
