package com.rendavo.assistivetouchscreenrecorder;

/**
 * The custom permission that the manifest declares: androidx core's registerReceiver needs it
 * below API 33 for receivers that are not exported.
 */
public final class Manifest {

    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.rendavo.assistivetouchscreenrecorder.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
