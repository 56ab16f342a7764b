package com.torvirel.bean;

/**
 * Posted when the connected renderer's volume or mute has changed.
 */
public class DeviceVolStatusMsg {
}
