/*
 * Sets up device media for Robolectric tests. install marks external storage mounted and registers
 * MediaProvider under the "media" authority, which scan needs before it inserts rows. folder gives
 * a directory under the app's files dir. image writes solid-colour PNGs there, and video and audio
 * run the ffmpeg executable to make real clips. scan then records such a file in the images, video
 * or audio table and returns the row's URI.
 */
package com.briderio.overlayvideoimage.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.util.MediaHelper;

/**
 * The device's media for a test: mounted storage, the media provider stand-in registered as the host's, files made
 * on the spot (real PNG images; video and audio made by Debian's ffmpeg) and their rows as the
 * media scanner writes them.
 */
public final class DeviceMedia {
    private DeviceMedia() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    public static void grantStorage() {
        // Grants, on the shadow application, each permission MediaHelper lists, so the app's
        // permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MediaHelper.getStoragePermissions());
    }

    public static File folder(String name) {
        File dir = new File(app().getFilesDir(), "device/" + name);
        // The result is ignored, so an existing folder is reused.
        dir.mkdirs();
        return dir;
    }

    public static File image(File dir, String name, int color) throws IOException {
        File file = new File(dir, name);
        // Every image is 64x48 pixels filled with one ARGB colour.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A real clip made by ffmpeg from its test sources; lavfi input names as ffmpeg spells them. */
    public static File ffmpeg(File file, String... input) throws Exception {
        String[] command = new String[input.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-loglevel";
        command[3] = "error";
        System.arraycopy(input, 0, command, 4, input.length);
        String[] full = new String[command.length + 1];
        System.arraycopy(command, 0, full, 0, command.length);
        full[command.length] = file.getAbsolutePath();
        Process process = new ProcessBuilder(full).redirectErrorStream(true).start();
        // Draining the merged output keeps ffmpeg from blocking on a full pipe.
        process.getInputStream().readAllBytes();
        // A timeout short-circuits before exitValue, so a process still running is reported as a
        // failure rather than throwing IllegalThreadStateException.
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("ffmpeg could not make " + file);
        }
        return file;
    }

    public static File video(File dir, String name, int seconds) throws Exception {
        // Makes a 160x120 test pattern at 10 fps with a 440 Hz tone, encoded as H.264 yuv420p;
        // -shortest stops at the shorter stream, so 3 seconds gives 30 frames.
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-shortest");
    }

    public static File audio(File dir, String name, int seconds) throws Exception {
        File file = ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds);
        // The shadow player cannot decode the file, so it is told the duration, e.g. 2 seconds as
        // 2000 ms, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file;
    }

    /** Adds the file's row as the media scanner would; returns its content URI. */
    public static Uri scan(File file, int mediaType, String mimeType, long durationMillis, int width, int height) {
        ContentValues row = new ContentValues();
        String name = file.getName();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        // The name must contain a dot; "a.b.mp4" gives the title "a.b", and a name without one
        // makes substring throw.
        row.put("title", name.substring(0, name.lastIndexOf('.')));
        row.put("mime_type", mimeType);
        row.put("_size", file.length());
        // Seconds, not milliseconds: 5999 ms is stored as 5.
        row.put("date_modified", file.lastModified() / 1000);
        // A zero or negative duration leaves the column unset.
        if (durationMillis > 0) {
            row.put("duration", durationMillis);
        }
        // Only width is checked, and it decides whether height is written too, so 64 and 48 give
        // the resolution "64x48".
        if (width > 0) {
            row.put("width", width);
            row.put("height", height);
            row.put("resolution", width + "x" + height);
        }
        // 87 selects the video table, 85 the audio table, and any other value the images table.
        Uri table = mediaType == 87 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : mediaType == 85 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Goes through whatever provider is registered for "media"; that provider returns null
        // when the insert fails.
        return app().getContentResolver().insert(table, row);
    }
}
