/*
 * Declares an empty abstract class with no fields, methods or constructors of its own.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

public abstract class ActivityBase {
}
