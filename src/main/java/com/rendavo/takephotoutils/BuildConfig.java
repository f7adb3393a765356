package com.rendavo.takephotoutils;

public final class BuildConfig {
}
