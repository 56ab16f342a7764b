package com.torvirel.entry;

/**
 * A TV found for the remote control.
 */
public class RemoteDeviceInfo {
    public String name;
}
