package com.briderio.overlayvideoimage.models.gallery;

import java.io.File;
import java.io.Serializable;

/**
 * One item of the device's media: a MediaStore row or a file. Serializable, because it travels in
 * intents and is kept in the recent-items preferences.
 */
public class GalleryContentModel implements Serializable {
    public long id;
    public String title;
    public String path;
    public int mediaType;
    public long fileSize;
    public long lastModified;
    public boolean recentTitle;
    protected long duration;

    public GalleryContentModel() {
    }

    public GalleryContentModel(String title, String path, long id, int mediaType) {
        this.title = title;
        this.path = path;
        this.id = id;
        this.mediaType = mediaType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isPathValid() {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    @Override
    public String toString() {
        return title;
    }
}
