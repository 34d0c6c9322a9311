/*
 * Holds what a Bluetooth scan reported for one device and lets later scan results update it
 * selectively. An RSSI of -32768, a null or empty name, and a null UUID array are ignored, so
 * earlier values stay. String getters turn null into "", and the address checks rely on that.
 */
package com.britevio.nabco.netsystem.handyterminal.core;

import android.os.ParcelUuid;

public class ScannedDevice {
	
	private String name;
	private String address;
	private String localName;
	private int rssi;
	private ParcelUuid[] serviceUuids;

	/**
	 * Compared against the start of the address by hasKnownMacPrefix; the comparison is
	 * case-sensitive, so addresses must use upper-case hex to match.
	 */
	private String[] knownMacPrefixes = {"00:00:4C", "00:01:90", "00:1B:DC", "00:1A:7D", "00:09:DD"};
	
	
	public ScannedDevice(String name_, String address_, String localName_, int rssi_,
			ParcelUuid[] serviceUuids_) {
		name = name_;
		address = address_;
		localName = localName_;
		rssi = rssi_;
		serviceUuids = serviceUuids_;
	}
	
	public static boolean matchesAddress(ScannedDevice device, String mac) {
		if(device == null || mac == null) {
			return false;
		}
		// getAddress returns "" for a null address, so a device without an address matches only an
		// empty mac.
		return (device.getAddress()).equals(mac);
	}
	
	private static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}
	
	public String getAddress() {
		return nullToEmpty(address);
	}
	
	public void setRssi(int rssi_) {
		//0x8000
		if (rssi_ == -32768){
			return;
		}
		rssi = rssi_;
	}
	
	public void setName(String name_)
	{
		if(name_ == null || name_.equals(""))
		{
			return;
		}
		name = name_;
	}
	
	public void setServiceUuids(ParcelUuid[] uuids)
	{
		if(uuids != null)
		{
			serviceUuids = uuids;
		}
	}
	public String getLocalName() {
		return nullToEmpty(localName);
	}
	
	public String getName() {
		return nullToEmpty(name);
	}
	
	public int getRssi() {
		return rssi;
	}
	
	public String describe() {
		StringBuilder scannedDevice = new StringBuilder();
		scannedDevice.append(" [name] ");
		scannedDevice.append(getName());
		scannedDevice.append(" [address] ");
		scannedDevice.append(getAddress());
		scannedDevice.append(" [rssi] ");
		scannedDevice.append(getRssi());
		// Each UUID is printed on its own tab-indented line inside braces.
		if (serviceUuids != null) {
			scannedDevice.append("\n [uuid] \n {");
			for (ParcelUuid uuid : serviceUuids) {
				scannedDevice.append("\t");
				scannedDevice.append(uuid.toString());
				scannedDevice.append("\n");
			}
			scannedDevice.append(" }");
		}
			
		return scannedDevice.toString();

	}
	
	public boolean hasAddress()
	{
		return !getAddress().equals("");
	}
	
	public boolean hasSerialPortUuid(){
		// A device that reported no service UUIDs is accepted. Otherwise one of its UUIDs must
		// equal the standard Serial Port Profile UUID, compared case-insensitively.
		if(serviceUuids == null)
		{
			return true;
		}
		
		for(ParcelUuid uuid : serviceUuids)
		{
			if(uuid.toString().equalsIgnoreCase("00001101-0000-1000-8000-00805F9B34FB"))
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean hasKnownMacPrefix()
	{
		for(String address : knownMacPrefixes)
		{
			if(getAddress().startsWith(address))
			{
				return true;
			}
		}
		return false;
	}
	
}
