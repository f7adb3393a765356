/*
 * Empty abstract class: no fields, constructors or methods are declared here.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

public abstract class UtilsPlaceholderG {}
