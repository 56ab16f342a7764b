package com.obbetia.dlna;

/**
 * An image entry of the media scan.
 */
public class ImageData {
}
