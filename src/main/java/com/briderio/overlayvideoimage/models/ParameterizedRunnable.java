/*
 * Runnable base whose two untyped slots let its creator store values for run() to read.
 */
package com.briderio.overlayvideoimage.models;

public abstract class ParameterizedRunnable implements Runnable{
    public Object parameter;
    public Object parameter2;
}
