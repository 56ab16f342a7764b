package com.torvirel.bean;

/**
 * Posted when the connected renderer stops answering and is dropped.
 */
public class DeviceDisconnectMsg {
}
