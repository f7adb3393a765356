/*
 * Callback interface whose one method takes no arguments and returns nothing.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

public interface OnDeleteFileListener {
    public void onFileDeleted();
}
