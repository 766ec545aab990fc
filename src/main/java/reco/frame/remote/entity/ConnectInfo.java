/*
 * Serializable holder for one connectable box's name, address, id, type and adbFlag, with plain
 * getters and setters that do no checks.
 */
package reco.frame.remote.entity;

import java.io.Serializable;

/**
 * 一台可联接的设备；序列化后存入配置，供下次startScan(false)重连
 */
public class ConnectInfo implements Serializable {

	/**
	 * Fixed at 1 so that saved objects still read back after the class is recompiled, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String deviceName;
	private String address;
	private String deviceId;
	/**
	 * 0 adb, 1 Ali, 2 Mi, 3 Letv
	 */
	private int type;
	private boolean adbFlag;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isAdbFlag() {
		return adbFlag;
	}

	public void setAdbFlag(boolean adbFlag) {
		this.adbFlag = adbFlag;
	}
}
