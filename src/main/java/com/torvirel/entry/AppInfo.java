package com.torvirel.entry;

/**
 * An app on the TV.
 */
public class AppInfo {
    public String name;
}
