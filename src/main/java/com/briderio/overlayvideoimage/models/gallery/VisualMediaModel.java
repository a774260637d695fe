package com.briderio.overlayvideoimage.models.gallery;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import com.briderio.overlayvideoimage.models.CropAttributes;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.SerializableRect;

import java.io.File;
import java.io.IOException;

import app.util.SerializationUtils;

/**
 * An image, video or GIF item with its size and rotation.
 */
public class VisualMediaModel extends GalleryContentModel {
    /** The content URI of the row, or the file's URI for a file with no row; not serialized. */
    public transient Uri uri;
    public String resolution;
    public int width;
    public int height;
    public int rotation;
    public boolean hasAudio;
    /** The file's size in kilobits (1024 bits), the unit of an export's target size. */
    public float size;

    /** A web address rather than a file (a video overlay's source). */
    public boolean isUrl;
    /** The resolution chosen for the export, when not the media's own. */
    public SerializablePoint outputResolution;
    /** The size the preview shows the media at. */
    public SerializablePoint displaySize;
    private CropAttributes cropAttributes;

    public VisualMediaModel(String title, String path, long id, int mediaType) {
        super(title, path, id, mediaType);
        prepare();
    }

    /** Sets the content URI again (it is not serialized): the row's, or the file's. */
    public void prepare() {
        if (id > 0) {
            uri = ContentUris.withAppendedId(mediaType == 87
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        } else if (path != null && path.length() > 0) {
            uri = Uri.fromFile(new File(path));
        }
    }

    /** A deep copy, ready to use. */
    public VisualMediaModel copy() {
        try {
            VisualMediaModel copy = (VisualMediaModel) SerializationUtils.deserializeFromString(SerializationUtils.serializeToString(this));
            copy.prepare();
            return copy;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("media could not be copied", e);
        }
    }

    public void setDisplaySize(SerializablePoint displaySize) {
        this.displaySize = displaySize;
    }

    /** The crop chosen for the media as an overlay, or null. */
    public CropAttributes getCropAttributes() {
        return cropAttributes;
    }

    /** The crop rectangle, in the coordinates of the crop dialog's picture of the given size. */
    public void setCrop(SerializableRect cropRect, SerializablePoint resolutionOfCropDialog) {
        cropAttributes = new CropAttributes(cropRect, resolutionOfCropDialog);
    }

    public void clearCrop() {
        cropAttributes = null;
    }

    @Override
    public void setFileSize(long fileSize) {
        super.setFileSize(fileSize);
        size = fileSize * 8 / 1024f;
    }

    /**
     * The size as shown: the resolution chosen for the export when there is one, else the
     * media's, with width and height swapped for a rotation of 90 or 270 degrees.
     */
    public SerializablePoint getResolution() {
        if (outputResolution != null) {
            return outputResolution;
        }
        return rotation == 90 || rotation == 270 ? new SerializablePoint(height, width) : new SerializablePoint(width, height);
    }

    /** An odd width or height, which the H.264 encoder refuses, must be scaled to even. */
    public boolean needsScale() {
        return width % 2 != 0 || height % 2 != 0;
    }

    /** A header row of a list (such as "Recently selected"): a title with no media. */
    public VisualMediaModel(String title, int mediaType) {
        super(title, "", -1L, mediaType);
    }

    /** Takes a resolution such as "1920x1080" into width and height; anything else leaves them. */
    public void setResolution(String resolution) {
        this.resolution = resolution;
        if (resolution == null) {
            return;
        }
        String[] parts = resolution.toLowerCase().split("x");
        if (parts.length == 2) {
            try {
                width = Integer.parseInt(parts[0].trim());
                height = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
