/*
 * Stand-in for the repackaged third-party image loader's failure reason (it can't be had here);
 * the video activity only receives it.
 */
package com.duapps.ad.imageloader.core.assist;

public class FailReason {
}
