/*
 * Supplies the MediaStore column names and the external content URI for one media type, so a
 * cursor query can be built from getExternalContentURI plus the column getters. The column names
 * are the same for every type, and only the URI depends on the mediaType given to the constructor.
 */
package com.briderio.overlayvideoimage.models;

import android.net.Uri;
import android.provider.MediaStore;

public class MediaSelectionColumns {
	private final int mediaType;

	public MediaSelectionColumns(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getIDColumn() {
		return "_id";
	}

	public String getTitleColumn() {
		return "title";
	}

	public String getDataColumn() {
		return "_data";
	}

	public String getSizeColumn() {
		return "_size";
	}

	public String getDurationColumn() {
		return "duration";
	}

	public String getDateModifiedColumn() {
		return "date_modified";
	}

	public Uri getExternalContentURI() {
		// media types 86 and 89 select images, 87 videos, anything else audio
		Uri uri;
		if (mediaType == 86 || mediaType == 89)
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		else if (mediaType == 87)
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		else
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		return uri;
	}
}
