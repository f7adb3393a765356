/*
 * Declares an empty class with no fields or methods.
 */
package com.rendavo.assistivetouchscreenrecorder.customviews;

public class BlurBuilder {
}
