package com.torvirel.bean;

/**
 * Posted when a renderer has been picked and connected.
 */
public class MainDeviceSelectMsg {
}
