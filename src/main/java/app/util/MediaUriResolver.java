/*
 * Resolves media items from Android's MediaStore into gallery models, starting from a content URI,
 * a document URI, a file path or a title. resolveContentModel works out which MediaStore row a URI
 * points to, sometimes inserting a row for a file through findOrInsertFileUri, then reads it
 * through queryFirstModel. queryFirstModel passes the selection type to either queryAudioList or
 * queryVisualList. Both list queries retry with a smaller projection when the provider rejects a
 * column, then map each cursor row to a model. All methods are static and share no state; each
 * cursor is closed before its method returns.
 */
package app.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.briderio.overlayvideoimage.models.MediaSelectionColumns;
import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers only; each call builds its own MediaSelectionColumns from the selection type and
 * keeps nothing between calls.
 */
public class MediaUriResolver {

    /**
     * Reads the DATA column of the first matching row and returns it as a string. Returns null
     * when the resolver gives no cursor or the cursor has no rows. The finally block closes the
     * cursor on every path, including a thrown query.
     */
    public static String queryDataPath(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String columnName = MediaStore.Images.Media.DATA;
        String[] projection = {columnName};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(columnName);
                return cursor.getString(columnIndex);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps audio rows at contentUri to models. When singleRow is true, only the first row is read.
     * The projection starts with seven columns and shrinks if the provider rejects some of them.
     */
    public static ArrayList<AudioMediaModel> queryAudioList(
            Context context,
            Uri contentUri,
            String selection,
            String[] selectionArgs,
            String sortOrder,
            boolean singleRow
    ) {
        ArrayList<AudioMediaModel> items = new ArrayList<>();
        // 85 selects the audio columns
        MediaSelectionColumns columns = new MediaSelectionColumns(85);
        Cursor cursor = null;

        try {
            ArrayList<String> requestedColumns = new ArrayList<>();
            requestedColumns.add(columns.getIDColumn());
            requestedColumns.add(columns.getTitleColumn());
            requestedColumns.add(columns.getDataColumn());
            requestedColumns.add(columns.getDurationColumn());
            requestedColumns.add(columns.getSizeColumn());
            requestedColumns.add(MediaStore.Audio.AudioColumns.ARTIST);
            requestedColumns.add(MediaStore.Audio.AudioColumns.ALBUM_ID);
            // toArray fills the presized array, so the projection keeps the order the columns were
            // added in.
            String[] projection = new String[requestedColumns.size()];
            boolean projectionReady = false;
            projection = requestedColumns.toArray(projection);

            // Drop columns the provider does not know and retry the query
            while (!projectionReady) {
                try {
                    // Each failed query removes one recognised column, then the loop runs again.
                    // For example, a provider without duration and artist takes three attempts. An
                    // unrecognised error reports the exception and breaks with cursor still null,
                    // so the method returns an empty list.
                    cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
                    projectionReady = true;
                } catch (RuntimeException columnError) {
                    AppUtils.reportException(columnError);
                    if (columnError.getMessage().contains("no such column: duration")) {
                        projection = AppUtils.removeElement(projection, "duration");
                    } else if (columnError.getMessage().contains("no such column: " + MediaStore.Audio.AudioColumns.ARTIST)) {
                        projection = AppUtils.removeElement(projection, MediaStore.Audio.AudioColumns.ARTIST);
                    } else if (columnError.getMessage().contains("no such column: " + MediaStore.Audio.AudioColumns.ALBUM_ID)) {
                        projection = AppUtils.removeElement(projection, MediaStore.Audio.AudioColumns.ALBUM_ID);
                    } else {
                        AppUtils.reportException(columnError);
                        break;
                    }
                }
            }

            // A do-while loop maps the first row before any moveToNext call. With singleRow set,
            // the condition short-circuits after that first row.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = 0L;
                    String title = "";
                    String filePath = "";
                    // Names the columns missing from this row, so a single log line and report can
                    // cover them all.
                    StringBuilder missingColumns = new StringBuilder();

                    // Indices are looked up again on every row. A column dropped by the retry loop
                    // gives -1 here, and its field keeps the default set above.
                    int idColumnIndex = cursor.getColumnIndex(columns.getIDColumn());
                    int titleColumnIndex = cursor.getColumnIndex(columns.getTitleColumn());
                    int dataColumnIndex = cursor.getColumnIndex(columns.getDataColumn());
                    int sizeColumnIndex = cursor.getColumnIndex(columns.getSizeColumn());
                    int durationColumnIndex = cursor.getColumnIndex(columns.getDurationColumn());
                    int artistColumnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                    int albumIdColumnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);

                    if (idColumnIndex != -1) {
                        id = cursor.getLong(idColumnIndex);
                    } else {
                        missingColumns.append("galleryIdColumnIndex=-1");
                    }

                    if (titleColumnIndex != -1) {
                        title = cursor.getString(titleColumnIndex);
                    } else {
                        title = "N/A";
                        missingColumns.append("galleryTitleColumnIndex=-1");
                    }

                    if (dataColumnIndex != -1) {
                        filePath = cursor.getString(dataColumnIndex);
                    } else {
                        missingColumns.append("galleryPathColumnIndex=-1");
                    }

                    // The model is built even when the id or data column is absent, with id 0 and
                    // path "" in that case.
                    AudioMediaModel mediaModel = new AudioMediaModel(title, filePath, id);

                    if (durationColumnIndex != -1) {
                        mediaModel.setDuration(cursor.getLong(durationColumnIndex));
                    } else {
                        missingColumns.append("galleryDurationColumnIndex=-1");
                    }

                    if (sizeColumnIndex != -1) {
                        mediaModel.setFileSize(cursor.getLong(sizeColumnIndex));
                    } else {
                        missingColumns.append("gallerySizeColumnIndex=-1");
                    }

                    if (artistColumnIndex != -1) {
                        mediaModel.artist = cursor.getString(artistColumnIndex);
                    } else {
                        missingColumns.append("audioArtistColumnIndex=-1");
                    }

                    if (albumIdColumnIndex != -1) {
                        mediaModel.albumId = cursor.getLong(albumIdColumnIndex);
                    } else {
                        missingColumns.append("audioAlbumIdColumnIndex=-1");
                    }

                    // Any absent column logs the joined names and reports one generic exception
                    // for this row. Both happen once per row, not once per query.
                    if (missingColumns.length() > 0) {
                        AppUtils.logError(" :" + missingColumns.toString());
                        AppUtils.reportException(new RuntimeException("Error in getGalleryContentModel"));
                    }

                    // Rows whose fileSize is not positive are left out, so the list can be empty
                    // even when the cursor had rows.
                    if (mediaModel.fileSize > 0) {
                        items.add(mediaModel);
                    }
                } while (!singleRow && cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Delegates to findMatchingContent. The string is matched against the title column, not the
     * data column.
     */
    public static GalleryContentModel findContent(Context context, String filePath, int selectionType) {
        return findMatchingContent(context, filePath, selectionType);
    }

    /**
     * Looks for a MediaStore row whose data column equals the file's absolute path and returns
     * that row's URI with its id appended. If no row matches and the file exists, it inserts a row
     * holding only the path and returns whatever insert gives back. If the file does not exist, it
     * returns null.
     */
    public static Uri findOrInsertFileUri(Context context, File file, int selectionType) {
        Uri matchedFileUri = null;
        String filePath = file.getAbsolutePath();
        MediaSelectionColumns columns = new MediaSelectionColumns(selectionType);
        Cursor cursor = context.getContentResolver().query(
                columns.getExternalContentURI(),
                new String[]{columns.getIDColumn()},
                columns.getDataColumn() + "=? ",
                new String[]{filePath},
                null
        );

        if (cursor != null && cursor.moveToFirst()) {
            // The id is read as an int before being turned into the path segment of the returned
            // URI.
            int mediaStoreId = cursor.getInt(cursor.getColumnIndex(columns.getIDColumn()));
            // The cursor is closed here because this branch returns early. The close below covers
            // the no-row and empty-cursor case.
            cursor.close();
            return Uri.withAppendedPath(columns.getExternalContentURI(), String.valueOf(mediaStoreId));
        }
        if (cursor != null) {
            cursor.close();
        }

        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(columns.getDataColumn(), filePath);
            matchedFileUri = context.getContentResolver().insert(columns.getExternalContentURI(), values);
        }

        return matchedFileUri;
    }

    /**
     * Reads only the first row at contentUri, choosing the audio or visual mapper by selection
     * type. The audio mapper drops rows whose fileSize is not positive, so a real first row can
     * still give null here.
     */
    private static GalleryContentModel queryFirstModel(
            Context context,
            Uri contentUri,
            int selectionType,
            String selection,
            String[] selectionArgs
    ) {
        if (selectionType == 85) {
            ArrayList<AudioMediaModel> items = queryAudioList(context, contentUri, selection, selectionArgs, null, true);
            return items.size() > 0 ? items.get(0) : null;
        }

        ArrayList<VisualMediaModel> items = queryVisualList(context, contentUri, selectionType, selection, selectionArgs, null, true);
        return items.size() > 0 ? items.get(0) : null;
    }

    /**
     * Matches rows whose title equals the given string and whose data path does not contain the
     * app's media directory name as a path segment. For example, a media directory named "Clips"
     * gives the pattern "%/Clips/%", which excludes items the app stored itself.
     */
    private static GalleryContentModel findMatchingContent(Context context, String filePath, int selectionType) {
        MediaSelectionColumns columns = new MediaSelectionColumns(selectionType);
        String selection = columns.getTitleColumn() + "=? " +
                "and " +
                columns.getDataColumn() + " not like ? ";

        String[] selectionArgs = {
                filePath,
                "%" + File.separator + new File(AppUtils.getMediaDirectory()).getName() + File.separator + "%"
        };

        // A result is returned only when exactly one row survives mapping. Zero or several matches
        // both give null.
        if (selectionType == 85) {
            ArrayList<AudioMediaModel> items = queryAudioList(context, columns.getExternalContentURI(), selection, selectionArgs, null, false);
            return items.size() == 1 ? items.get(0) : null;
        }

        ArrayList<VisualMediaModel> items = queryVisualList(context, columns.getExternalContentURI(), selectionType, selection, selectionArgs, null, false);
        return items.size() == 1 ? items.get(0) : null;
    }

    /**
     * Routes by URI kind: document URIs from external storage, downloads or media providers, then
     * plain content and file URIs. Each branch ends in queryFirstModel or returns null.
     */
    public static GalleryContentModel resolveContentModel(Context context, Uri uri, int selectionType) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            Uri contentUri = null;

            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // The document id has the form volume:relativePath. For example,
                // "primary:DCIM/a.mp4" gives type "primary" and the path "DCIM/a.mp4", which is
                // resolved under the external storage directory.
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    // The file's MediaStore row, found or added, as for a "raw:" download below.
                    contentUri = findOrInsertFileUri(context, new File(Environment.getExternalStorageDirectory(), split[1]), selectionType);
                    if (contentUri != null)
                        return queryFirstModel(context, contentUri, selectionType, null, null);
                }
            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);

                if (!TextUtils.isEmpty(id)) {
                    // A "raw:" id carries an absolute path. For example,
                    // "raw:/storage/emulated/0/Download/a.mp4" becomes that path, and the lookup
                    // or insert runs only if the file exists.
                    if (id.startsWith("raw:")) {
                        String path = id.replaceFirst("raw:", "");
                        if (new File(path).exists()) {
                            contentUri = findOrInsertFileUri(context, new File(path), selectionType);
                        }
                    } else if (id.startsWith("msf:")) {
                        return null;
                    } else {
                        AppUtils.logError("Parsing URI as public_downloads:" + uri.toString());
                        contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    }

                    // contentUri stays null when a raw path does not exist or the lookup and
                    // insert both fail. In that case the method falls through to the final null.
                    if (contentUri != null) {
                        return queryFirstModel(context, contentUri, selectionType, null, null);
                    }
                }
            } else if (isMediaDocument(uri)) {
                // A media document id such as "video:42" picks its table from the prefix and
                // queries it with _id=42. The selectionType argument, not the prefix, decides
                // which mapper reads the row.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                return queryFirstModel(context, contentUri, selectionType, "_id=?", new String[]{split[1]});
            }
        } else {
            // A URI with no scheme cannot be routed, so it gives null.
            if (uri == null || uri.getScheme() == null) {
                return null;
            }

            String scheme = uri.getScheme();
            if ("content".equalsIgnoreCase(scheme)) {
                // A content URI is queried as it stands, and its first row is mapped.
                return queryFirstModel(context, uri, selectionType, null, null);
            }
            if ("file".equalsIgnoreCase(scheme)) {
                // For a file URI, a MediaStore row matching the path is found, or inserted when
                // the file exists, before anything else is tried.
                Uri fileUri = findOrInsertFileUri(context, new File(uri.getPath()), selectionType);
                if (fileUri != null) {
                    return queryFirstModel(context, fileUri, selectionType, null, null);
                }

                // This fallback runs only when no row could be found or added and a DATA lookup on
                // the file URI returns nothing.
                if (queryDataPath(context, uri, null, null) == null) {
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        GalleryContentModel mediaModel = queryFirstModel(context, Uri.fromFile(file), selectionType, null, null);
                        if (mediaModel == null) {
                            // A model is built straight from the file with id 0. Type 86 gets its
                            // dimensions from loadImageDimensions; every other type goes to
                            // loadVideoDimensions.
                            VisualMediaModel visualModel = new VisualMediaModel("", file.getAbsolutePath(), 0, selectionType);
                            visualModel.path = file.getAbsolutePath();
                            return selectionType == 86
                                    ? AppUtils.loadImageDimensions(context, visualModel)
                                    : AppUtils.loadVideoDimensions(visualModel);
                        }
                        return mediaModel;
                    }
                }
            }
        }

        // Reached by unmatched schemes, empty download ids, non-primary storage volumes and failed
        // lookups.
        return null;
    }

    /**
     * Maps image or video rows at contentUri to VisualMediaModel. Columns are requested as in
     * queryAudioList. Unlike the audio mapper, every mapped row is kept whatever its size, and
     * missing columns are not logged.
     */
    public static ArrayList<VisualMediaModel> queryVisualList(
            Context context,
            Uri contentUri,
            int selectionType,
            String selection,
            String[] selectionArgs,
            String sortOrder,
            boolean singleRow
    ) {
        ArrayList<VisualMediaModel> items = new ArrayList<>();
        MediaSelectionColumns columns = new MediaSelectionColumns(selectionType);
        Cursor cursor = null;

        try {
            ArrayList<String> requestedColumns = new ArrayList<>();
            requestedColumns.add(columns.getIDColumn());
            requestedColumns.add(columns.getTitleColumn());
            requestedColumns.add(columns.getDataColumn());
            requestedColumns.add(columns.getSizeColumn());
            requestedColumns.add(columns.getDateModifiedColumn());

            // 87 selects video, anything else is treated as an image
            if (selectionType == 87) {
                requestedColumns.add(MediaStore.Video.VideoColumns.DURATION);
                requestedColumns.add(MediaStore.Video.VideoColumns.RESOLUTION);
            } else {
                requestedColumns.add(MediaStore.Images.ImageColumns.WIDTH);
                requestedColumns.add(MediaStore.Images.ImageColumns.HEIGHT);
                requestedColumns.add(MediaStore.Images.ImageColumns.ORIENTATION);
            }

            String[] projection = new String[requestedColumns.size()];
            boolean projectionReady = false;
            projection = requestedColumns.toArray(projection);

            // Drop columns the provider does not know and retry the query
            while (!projectionReady) {
                try {
                    // Recognised column errors are dropped silently and the query is retried.
                    // date_modified is removed for either of two provider messages. Any other
                    // error is reported and breaks the loop with cursor null, giving an empty
                    // list.
                    cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
                    projectionReady = true;
                } catch (RuntimeException columnError) {
                    if (columnError.getMessage().contains("no such column: " + MediaStore.Video.VideoColumns.RESOLUTION)) {
                        projection = AppUtils.removeElement(projection, MediaStore.Video.VideoColumns.RESOLUTION);
                    } else if (columnError.getMessage().contains("no such column: " + MediaStore.Images.ImageColumns.ORIENTATION)) {
                        projection = AppUtils.removeElement(projection, MediaStore.Images.ImageColumns.ORIENTATION);
                    } else if (columnError.getMessage().contains("no such column: date_modified")
                            || columnError.getMessage().contains("column date_modified is not allowed in queries")) {
                        projection = AppUtils.removeElement(projection, columns.getDateModifiedColumn());
                    } else if (columnError.getMessage().contains("no such column: " + MediaStore.Video.VideoColumns.DURATION)) {
                        projection = AppUtils.removeElement(projection, MediaStore.Video.VideoColumns.DURATION);
                    } else {
                        AppUtils.reportException(columnError);
                        break;
                    }
                }
            }

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = 0L;
                    String title = "";
                    String filePath = "";
                    // These -2 values are placeholders for columns that are not looked up for this
                    // type. Only the indices assigned in the branch below are ever tested against
                    // -1.
                    int durationColumnIndex = -2;
                    int resolutionColumnIndex = -2;
                    int widthColumnIndex = -2;
                    int heightColumnIndex = -2;
                    int orientationColumnIndex = -2;

                    int idColumnIndex = cursor.getColumnIndex(columns.getIDColumn());
                    int titleColumnIndex = cursor.getColumnIndex(columns.getTitleColumn());
                    int dataColumnIndex = cursor.getColumnIndex(columns.getDataColumn());
                    int sizeColumnIndex = cursor.getColumnIndex(columns.getSizeColumn());
                    int dateModifiedColumnIndex = cursor.getColumnIndex(columns.getDateModifiedColumn());

                    if (selectionType == 87) {
                        resolutionColumnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION);
                        durationColumnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
                    } else {
                        widthColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
                        heightColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
                        orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                    }

                    // An absent id or data column leaves 0 or "", and an absent title becomes
                    // "N/A".
                    if (idColumnIndex != -1) {
                        id = cursor.getLong(idColumnIndex);
                    }

                    if (titleColumnIndex != -1) {
                        title = cursor.getString(titleColumnIndex);
                    } else {
                        title = "N/A";
                    }

                    if (dataColumnIndex != -1) {
                        filePath = cursor.getString(dataColumnIndex);
                    }

                    VisualMediaModel visualModel = new VisualMediaModel(title, filePath, id, selectionType);

                    if (sizeColumnIndex != -1) {
                        visualModel.setFileSize(cursor.getLong(sizeColumnIndex));
                    }

                    if (dateModifiedColumnIndex != -1) {
                        visualModel.lastModified = cursor.getLong(dateModifiedColumnIndex);
                    }

                    // Type-specific fields are filled only for 87 and 86. Any other type requests
                    // the image columns but reads none of them, so resolution and rotation stay
                    // unset.
                    if (selectionType == 87) {
                        if (durationColumnIndex != -1) {
                            visualModel.setDuration(cursor.getLong(durationColumnIndex));
                        }

                        if (resolutionColumnIndex != -1) {
                            // A null resolution is stored as "n/a", and setResolution is not called in that
                            // case.
                            if (!cursor.isNull(resolutionColumnIndex)) {
                                visualModel.resolution = cursor.getString(resolutionColumnIndex);
                                visualModel.setResolution(cursor.getString(resolutionColumnIndex));
                            } else {
                                visualModel.resolution = "n/a";
                            }
                        }
                    } else if (selectionType == 86) {
                        if (widthColumnIndex != -1) {
                            // Width and height are joined as "WxH" with Locale.US, so the digits
                            // are always ASCII. For example, 1920 and 1080 give "1920x1080". The
                            // height index is used without its own -1 check.
                            visualModel.resolution = String.format(Locale.US, "%dx%d", cursor.getInt(widthColumnIndex), cursor.getInt(heightColumnIndex));
                            visualModel.setResolution(visualModel.resolution);
                        }

                        if (orientationColumnIndex != -1) {
                            visualModel.rotation = cursor.getInt(orientationColumnIndex);
                        } else {
                            // Rotation -1 marks a provider that returned no orientation column.
                            visualModel.rotation = -1;
                        }
                    }

                    items.add(visualModel);
                } while (!singleRow && cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Matches the downloads documents provider authority exactly; any other authority, including
     * null, gives false.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Matches the external storage documents provider authority exactly.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Matches the media documents provider authority exactly; its document ids carry an image,
     * video or audio prefix.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
