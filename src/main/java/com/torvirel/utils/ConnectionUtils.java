package com.torvirel.utils;

/**
 * Ports of the TV's side.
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
