package com.briderio.overlayvideoimage.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Color;
import android.os.Looper;

import com.briderio.overlayvideoimage.models.EditMediaModel;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.AudioOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.Font;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;
import com.briderio.overlayvideoimage.testing.DeviceMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MediaProcessingServiceTest {
    private File dir;

    @Before
    public void setUp() {
        DeviceMedia.install();
        DeviceMedia.grantStorage();
        dir = DeviceMedia.folder("export-sources");
    }

    private static VisualMediaModel visual(File file, int type, int width, int height, long durationMillis, boolean hasAudio) {
        VisualMediaModel model = new VisualMediaModel(file.getName(), file.getAbsolutePath(), 0, type);
        model.width = width;
        model.height = height;
        model.setDuration(durationMillis);
        model.hasAudio = hasAudio;
        model.setFileSize(file.length());
        return model;
    }

    private static String probe(String path) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-hide_banner", path).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    @Test
    public void exportsAVideoWithAnImageATextAndMusic() throws Exception {
        File base = DeviceMedia.video(dir, "base.mp4", 2);
        File sticker = DeviceMedia.image(dir, "sticker.png", Color.RED);
        File song = DeviceMedia.audio(dir, "song.m4a", 3);

        EditMediaModel edit = new EditMediaModel();
        edit.MediaType = 87;
        edit.EditingMedia = visual(base, 87, 160, 120, 2000, true);
        edit.OverlayFilterModels = new ArrayList<>();
        OverlayFilterModel image = new OverlayFilterModel();
        image.mediaType = 86;
        image.content = visual(sticker, 86, 64, 48, 0, false);
        image.position = new SerializablePoint(10, 20);
        image.size = new SerializablePoint(32, 24);
        image.duration = new FilterDuration();
        edit.OverlayFilterModels.add(image);
        TextOverlayFilterModel text = new TextOverlayFilterModel("Hello: 100%", new Font("Arial", 16, Color.WHITE, Color.BLACK));
        text.position = new SerializablePoint(5, 90);
        text.duration = new FilterDuration();
        text.duration.EndTime = 1500;
        edit.OverlayFilterModels.add(text);
        AudioOverlayFilterModel music = new AudioOverlayFilterModel();
        AudioMediaModel track = new AudioMediaModel("song", song.getAbsolutePath(), 0);
        track.setDuration(3000);
        music.content = track;
        music.duration = new FilterDuration();
        edit.OverlayFilterModels.add(music);

        ArrayList<Intent> replies = export(edit);

        String info = probe(exported(replies));
        assertTrue(info, info.contains("Duration: 00:00:02"));
        assertTrue(info, info.contains("Video: h264") && info.contains("160x120"));
        assertTrue(info, info.contains("Audio: aac"));
    }

    /** The file of the MediaStore row that the last reply ("!a@<uri>||##<path>||##<name>") names. */
    private static String exported(ArrayList<Intent> replies) {
        String done = replies.get(replies.size() - 1).getStringExtra("RESULT");
        assertTrue(done, done.startsWith("!a@content://media/"));
        Uri row = Uri.parse(done.substring(3).split("\\|\\|##")[0]);
        try (Cursor cursor = DeviceMedia.app().getContentResolver().query(row, new String[]{"_data", "relative_path", "date_added"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(1), cursor.getString(1).startsWith("DCIM/Overlay Media/"));
            assertTrue("seconds", Math.abs(cursor.getLong(2) - System.currentTimeMillis() / 1000) < 600);
            return cursor.getString(0);
        }
    }

    /** Runs the service as the job scheduler does; returns what it sent back, in order. */
    private static ArrayList<Intent> export(EditMediaModel edit) {
        ArrayList<Intent> replies = new ArrayList<>();
        Context app = DeviceMedia.app();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("export.reply"), Context.RECEIVER_NOT_EXPORTED);
        edit.OutputPath = new File(AppUtils.getExportDirectory(edit.MediaType), "out." + (edit.MediaType == 87 ? "mp4" : "png")).getAbsolutePath();
        Intent work = new Intent().putExtra("IntentData_Overlay_Editor", edit)
                .putExtra("pending_result", PendingIntent.getBroadcast(app, 0, new Intent("export.reply").setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE));
        MediaProcessingService service = Robolectric.buildService(MediaProcessingService.class).create().get();
        service.onHandleWork(work);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }
}
