/*
 * Declares an empty abstract base type with no members.
 */
package com.rendavo.assistivetouchscreenrecorder.adapters;

public abstract class AdapterBase {
}
