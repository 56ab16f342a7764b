package com.torvirel.utils;

/**
 * Ports of the TV's side. Each has four digits, so it can never be mistaken for a part of a dotted
 * IPv4 address when one is swapped for another in a URL.
 */
public class ConnectionUtils {
    /**
     * The TV assistant: the private-cast check.
     */
    public static final int HTTP_SERVER_PORT = 8899;
    /**
     * The TV assistant's second port: volume on a Coocaa TV.
     */
    public static final int HTTP_SERVER_PORT2 = 8898;
    /**
     * The TV's mirror receiver.
     */
    public static final int MIRROR_SERVER_PORT = 8897;
}
