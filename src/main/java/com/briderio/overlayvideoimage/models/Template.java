package com.briderio.overlayvideoimage.models;

import java.io.Serializable;

/**
 * A saved set of overlays: its name, the canvas it was made on and the overlays themselves
 * (serialized with SerializationUtils).
 */
public class Template implements Serializable {
    private static final long serialVersionUID = 1L;

    public String Name;
    public int CanvasWidth;
    public int CanvasHeight;
    public String Templates;
}
