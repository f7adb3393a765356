package com.rendavo.assistivetouchscreenrecorder;

public final class BuildConfig {
}
