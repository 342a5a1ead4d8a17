/*
 * Mutable holder of touch down/up coordinates and the touched view's width and height.
 */
package com.miui.zeus.mimo.sdk.report;

/**
 * 点击事件坐标及view大小
 */
public class TouchPosition {
    public int downX;
    public int downY;
    public int upX;
    public int upY;
    public int width;
    public int height;
}
