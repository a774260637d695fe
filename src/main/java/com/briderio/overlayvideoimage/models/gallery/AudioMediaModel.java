package com.briderio.overlayvideoimage.models.gallery;

/**
 * An audio item: a MediaStore audio row or a music file.
 */
public class AudioMediaModel extends GalleryContentModel {
    public String artist;
    public long albumId;
    public boolean isPlaying;

    public AudioMediaModel(String title, String path, long id) {
        super(title, path, id, 85);
    }
}
