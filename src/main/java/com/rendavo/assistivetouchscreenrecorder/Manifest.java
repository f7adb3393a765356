package com.rendavo.assistivetouchscreenrecorder;

/**
 * Declares no custom permission names; the nested class has no members.
 */
public final class Manifest {

    public static final class permission {
    }
}
