package com.torvirel.entry;

/**
 * what is the event code; obj carries its payload, if any.
 */
public class MessageEvent {
    public int what;
    public Object obj;
}
