/*
 * Holds two folder names as compile-time constants. FileManager uses FOLDER_NAME both as a
 * directory name and inside the MediaStore relative path.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

/**
 * Folder names shared by the recorder, the screenshot saver, the video list and the recording
 * settings screen. Recordings go to Movies/FOLDER_NAME on API 29+ and to FOLDER_NAME in the
 * external storage root below; the list also picks up videos under ALTERNATE_FOLDER_NAME.
 */
public class Constants {
    public static final String FOLDER_NAME = "ScreenRecorder";
    public static final String ALTERNATE_FOLDER_NAME = "Screen Recorder";
}
