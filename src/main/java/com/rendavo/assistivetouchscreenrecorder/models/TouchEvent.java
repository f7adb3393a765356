/*
 * An immutable value holding one drag sample's coordinates and time, set once in the constructor
 * and only read afterwards.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

/**
 * One sample of a bubble drag: raw screen position and the event time in ms.
 */
public class TouchEvent {
    private final float x;
    private final float y;
    private final long time;

    public TouchEvent(float x, float y, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public long getTime() {
        return time;
    }
}
