package com.velleno.szw.model.xmlconfig;

/**
 * One Disk element of the device's DiskList reply; each field holds the text of the child element
 * of the same name.
 */
public class DISK {
	public String TotalCapacity;
	public String AvailableCapacity;
	public String DiskTypeName;
	public String DiskStorageAttribute;
	public String DiskFormatStatus;
}
