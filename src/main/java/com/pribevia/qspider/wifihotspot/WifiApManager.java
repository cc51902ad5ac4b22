package com.pribevia.qspider.wifihotspot;

/**
 * Held by SkbqSpiderPanel as a field; the panel calls nothing on it.
 */
public class WifiApManager {
}
