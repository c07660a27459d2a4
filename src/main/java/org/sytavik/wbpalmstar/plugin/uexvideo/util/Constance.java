/*
 * Holds one public string constant shared within the plugin.
 */
package org.sytavik.wbpalmstar.plugin.uexvideo.util;

public class Constance {

    public static final String WATER_MARK = "waterMark";
}
