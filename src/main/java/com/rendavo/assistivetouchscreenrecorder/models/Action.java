/*
 * Declares an empty public class with no fields or methods.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

public class Action {
}
