/*
 * End-to-end tests for MediaProcessingService exports. Each test builds an EditMediaModel with a
 * base media, a list of overlays and an output path. work() wraps it as the job scheduler would
 * hand it over, and onHandleWork runs it on the calling thread. The service answers through a
 * PendingIntent broadcast to "export.reply", which listen() collects in order. Progress arrives as
 * a Double RESULT, the finished export as a String RESULT, and failures as an int result_code.
 * exported() finds the output file through the MediaStore row named in the last reply, and ffprobe
 * or ImageIO then inspects it.
 */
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
import com.briderio.overlayvideoimage.models.MediaProcessingErrors;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.AudioOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.GIFOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.VideoOverlayFilterModel;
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
import app.util.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class MediaProcessingServiceTest {
    /**
     * A per-test source folder created by DeviceMedia.
     */
    private File dir;

    @Before
    public void setUp() {
        DeviceMedia.install();
        DeviceMedia.grantStorage();
        dir = DeviceMedia.folder("export-sources");
    }

    /**
     * Builds the gallery model from values the test states, not from reading the file; only the
     * byte size comes from disk. The odd-sized test relies on these values differing from the real
     * file.
     */
    private static VisualMediaModel visual(File file, int type, int width, int height, long durationMillis, boolean hasAudio) {
        VisualMediaModel model = new VisualMediaModel(file.getName(), file.getAbsolutePath(), 0, type);
        model.width = width;
        model.height = height;
        model.setDuration(durationMillis);
        model.hasAudio = hasAudio;
        model.setFileSize(file.length());
        return model;
    }

    public static String probe(String path) throws Exception {
        // Runs ffprobe from the host PATH. Error output is merged in because ffprobe prints stream
        // details there. The whole output is read before waitFor, so a full pipe cannot block the
        // process.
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
        // The model's size and 2 s length match the generated file.
        edit.EditingMedia = visual(base, 87, 160, 120, 2000, true);
        edit.OverlayFilterModels = new ArrayList<>();
        OverlayFilterModel image = new OverlayFilterModel();
        image.mediaType = 86;
        image.content = visual(sticker, 86, 64, 48, 0, false);
        image.position = new SerializablePoint(10, 20);
        image.size = new SerializablePoint(32, 24);
        // Default duration, with no end set; the text below sets EndTime 1500 so it stops before
        // the 2 s base ends.
        image.duration = new FilterDuration();
        edit.OverlayFilterModels.add(image);
        // The colon and the percent sign have special meaning in ffmpeg filter arguments, yet the
        // export must still succeed.
        TextOverlayFilterModel text = new TextOverlayFilterModel("Hello: 100%", new Font("Arial", 16, Color.WHITE, Color.BLACK));
        text.position = new SerializablePoint(5, 90);
        text.duration = new FilterDuration();
        text.duration.EndTime = 1500;
        edit.OverlayFilterModels.add(text);
        AudioOverlayFilterModel music = new AudioOverlayFilterModel();
        AudioMediaModel track = new AudioMediaModel("song", song.getAbsolutePath(), 0);
        // The 3 s song is longer than the 2 s base; the duration check expects the output to stay
        // at 2 s.
        track.setDuration(3000);
        music.content = track;
        music.duration = new FilterDuration();
        edit.OverlayFilterModels.add(music);

        ArrayList<Intent> replies = export(edit, "mp4");

        String info = probe(exported(replies));
        assertTrue(info, info.contains("Duration: 00:00:02"));
        assertTrue(info, info.contains("Video: h264") && info.contains("160x120"));
        assertTrue(info, info.contains("Audio: aac"));
    }

    @Test
    public void exportsAnImageWithAGifOverlay() throws Exception {
        File base = DeviceMedia.image(dir, "base.png", Color.BLUE);
        // A 1 s, 32x32 GIF of the ffmpeg test pattern at 5 frames per second.
        File gif = DeviceMedia.ffmpeg(new File(dir, "spin.gif"), "-f", "lavfi", "-i", "testsrc=size=32x32:rate=5:duration=1");

        EditMediaModel edit = new EditMediaModel();
        edit.MediaType = 86;
        edit.EditingMedia = visual(base, 86, 64, 48, 0, false);
        edit.OverlayFilterModels = new ArrayList<>();
        GIFOverlayFilterModel overlay = new GIFOverlayFilterModel();
        overlay.content = visual(gif, 89, 32, 32, 1000, false);
        overlay.position = new SerializablePoint(8, 8);
        overlay.duration = new FilterDuration();
        edit.OverlayFilterModels.add(overlay);

        // The output is a GIF in the base image's 64x48 size and is expected to last the overlay's
        // 1 s.
        String info = probe(exported(export(edit, "gif")));

        assertTrue(info, info.contains("Video: gif") && info.contains("64x48"));
        assertTrue(info, info.contains("Duration: 00:00:01"));
    }

    @Test
    public void aBaseImageTurnedBy270IsRotatedWithoutAMirror() throws Exception {
        // A 64x48 blue image with a filled red 16x16 square in its top-left corner.
        File base = DeviceMedia.ffmpeg(new File(dir, "corner.png"), "-f", "lavfi", "-i", "color=blue:size=64x48",
                "-vf", "drawbox=x=0:y=0:w=16:h=16:color=red:t=fill", "-frames:v", "1");
        EditMediaModel edit = new EditMediaModel();
        edit.MediaType = 86;
        edit.EditingMedia = visual(base, 86, 64, 48, 0, false);
        edit.EditingMedia.rotation = 270;
        edit.OverlayFilterModels = new ArrayList<>();
        TextOverlayFilterModel text = textOverlay("x");
        text.position = new SerializablePoint(30, 30);
        edit.OverlayFilterModels.add(text);

        java.awt.image.BufferedImage out = javax.imageio.ImageIO.read(new File(exported(export(edit, "png"))));

        // The turn swaps the sides, so 64x48 becomes 48 wide and 64 high.
        assertEquals(48, out.getWidth());
        // a quarter turn to the left takes the red top-left corner to the bottom-left
        int bottomLeft = out.getRGB(4, 60), topLeft = out.getRGB(4, 4);
        assertTrue(Integer.toHexString(bottomLeft), (bottomLeft >> 16 & 0xff) > 200 && (bottomLeft & 0xff) < 60);
        assertTrue(Integer.toHexString(topLeft), (topLeft & 0xff) > 200 && (topLeft >> 16 & 0xff) < 60);
    }

    @Test
    public void aTrimmedFlippedGifAndALateVideoOverlayAreCutToTheBase() throws Exception {
        // A base with no audio stream, and hasAudio is also set false; the result is still
        // expected to carry an AAC track.
        File base = DeviceMedia.ffmpeg(new File(dir, "silent.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p");
        File gif = DeviceMedia.ffmpeg(new File(dir, "spin.gif"), "-f", "lavfi", "-i", "testsrc=size=32x32:rate=5:duration=2");
        File clip = DeviceMedia.video(dir, "late.mp4", 2);
        EditMediaModel edit = videoEdit(base, 160, 120, 2000);
        edit.EditingMedia.hasAudio = false;
        GIFOverlayFilterModel flipped = new GIFOverlayFilterModel();
        flipped.content = visual(gif, 89, 32, 32, 2000, false);
        flipped.position = new SerializablePoint(8, 8);
        // The trim keeps 500 to 1500 ms, 1 s of the 2 s GIF, shown mirrored.
        flipped.trimStart = 500;
        flipped.trimEnd = 1500;
        flipped.flipHorizontal = true;
        flipped.duration = new FilterDuration();
        edit.OverlayFilterModels.add(flipped);
        VideoOverlayFilterModel late = new VideoOverlayFilterModel();
        late.content = visual(clip, 87, 160, 120, 2000, true);
        late.position = new SerializablePoint(60, 40);
        late.size = new SerializablePoint(40, 30);
        late.duration = new FilterDuration();
        // Starting at 1 s, the 2 s clip would run to 3 s; the output must still end at 2.0 s with
        // the base.
        late.duration.StartTime = 1000;
        edit.OverlayFilterModels.add(late);

        String info = probe(exported(export(edit, "mp4")));

        assertTrue(info, info.contains("Duration: 00:00:02.0") && info.contains("Audio: aac"));
    }

    @Test
    public void aSecondJobOnTheSameServiceCountsItsProgressAfresh() throws Exception {
        File base = DeviceMedia.video(dir, "twice.mp4", 4);
        EditMediaModel first = videoEdit(base, 160, 120, 4000), second = videoEdit(base, 160, 120, 4000);
        first.OverlayFilterModels.add(textOverlay("one"));
        second.OverlayFilterModels.add(textOverlay("two"));
        // One service instance runs both jobs, so state left over from the first job can affect
        // the second.
        MediaProcessingService service = Robolectric.buildService(MediaProcessingService.class).create().get();
        ArrayList<Intent> replies = listen();
        service.onHandleWork(work(first, "mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first job's replies are dropped, so the maximum below comes from the second job
        // alone.
        replies.clear();

        service.onHandleWork(work(second, "mp4"));
        shadowOf(Looper.getMainLooper()).idle();

        // Only replies whose RESULT is a Double count as progress; the highest of them must pass
        // 90.
        double progress = replies.stream().filter(r -> r.getExtras().get("RESULT") instanceof Double)
                .mapToDouble(r -> r.getDoubleExtra("RESULT", 0)).max().orElse(0);
        assertTrue("progress " + progress, progress > 90);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void rescalingStartsFromEachOverlaysOwnSizeAndKeepsItsTextInside() {
        EditMediaModel edit = new EditMediaModel();
        edit.OverlayFilterModels = new ArrayList<>();
        OverlayFilterModel unplaced = new OverlayFilterModel();
        unplaced.mediaType = 86;
        // An image overlay that has a size but no position.
        unplaced.size = new SerializablePoint(100, 80);
        edit.OverlayFilterModels.add(unplaced);
        TextOverlayFilterModel line = textOverlay("Hello world");
        line.size = new SerializablePoint(100, 40);
        line.textAreaSize = new SerializablePoint(100, 40);
        edit.OverlayFilterModels.add(line);
        TextOverlayFilterModel lines = textOverlay("Hello\r\nworld");
        lines.size = new SerializablePoint(100, 80);
        lines.textAreaSize = new SerializablePoint(100, 80);
        lines.getTextStyle().setTextSize(40);
        // Two text overlays, each with a box equal to its size. The second has two lines split by
        // CRLF and a 40 text size in an 80-high box.
        edit.OverlayFilterModels.add(lines);

        // Called twice; the asserts expect sizes halved from each overlay's starting size, with
        // the unplaced image at 50 from 100.
        edit.reScaleMedia();
        edit.reScaleMedia();

        assertEquals(50, unplaced.size.x);
        android.text.TextPaint paint = new android.text.TextPaint();
        paint.setAntiAlias(true);
        // The same typeface as the overlays' "Arial" font, so the measurement matches what the
        // overlay draws.
        paint.setTypeface(app.util.FontProvider.getAppTypeface("Arial"));
        paint.setTextSize(line.getTextStyle().getTextSize());
        android.graphics.Rect bounds = new android.graphics.Rect();
        paint.getTextBounds("Hello world", 0, 11, bounds);
        // The single line must fit in half of its 100x40 area, which is under 50x20.
        assertTrue(bounds.toString(), bounds.width() < 50 && bounds.height() < 20);
        paint.setTextSize(lines.getTextStyle().getTextSize());
        // A layout wrapped at width 50 must be under 40 high, half of the 80-high box, so both
        // lines still fit.
        assertTrue(lines.getTextStyle().getTextSize() + "", new android.text.StaticLayout("Hello\r\nworld", paint, 50,
                android.text.Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).getHeight() < 40);
    }

    private EditMediaModel videoEdit(File base, int width, int height, long durationMillis) {
        EditMediaModel edit = new EditMediaModel();
        edit.MediaType = 87;
        edit.EditingMedia = visual(base, 87, width, height, durationMillis, true);
        edit.OverlayFilterModels = new ArrayList<>();
        return edit;
    }

    @Test
    public void aTargetSizeEncodesInTwoPasses() throws Exception {
        File base = DeviceMedia.video(dir, "long.mp4", 4);
        EditMediaModel edit = videoEdit(base, 160, 120, 4000);
        // 0.05 × 7812.5 = 390.625 is set as the target; the size check below expects an output of
        // about 50 kB.
        edit.EditedVideoSize = 0.05f * 7812.5f;
        edit.OverlayFilterModels.add(textOverlay("small"));

        String output = exported(export(edit, "mp4"));

        // The first pass must leave its log in the trash directory.
        assertTrue(new File(AppUtils.getTrashDirectory(), "multipasslogfile-0.log").exists());
        assertTrue(probe(output), probe(output).contains("Duration: 00:00:04"));
        // Allows up to 80000 bytes against a target of about 50 kB.
        assertTrue("about 50 kB, was " + new File(output).length(), new File(output).length() < 80_000);
    }

    @Test
    public void anEncoderErrorIsFixedAndRetried() throws Exception {
        // the model says 160x120, the file is odd-sized, which the H.264 encoder refuses
        File base = DeviceMedia.ffmpeg(new File(dir, "odd.mp4"), "-f", "lavfi", "-i", "testsrc=size=161x121:rate=10:duration=1",
                "-c:v", "mpeg4");
        // The model claims 160x120 while the file is 161x121 mpeg4; the export is expected to
        // recover and produce H.264 at the model's size.
        EditMediaModel edit = videoEdit(base, 160, 120, 1000);
        edit.EditingMedia.hasAudio = false;
        edit.OverlayFilterModels.add(textOverlay("odd"));

        String info = probe(exported(export(edit, "mp4")));

        assertTrue(info, info.contains("Video: h264") && info.contains("160x120"));
    }

    @Test
    public void anUnreadableBaseEndsInAnErrorReply() throws Exception {
        File damaged = new File(dir, "damaged.mp4");
        // A valid 1 s video cut down to its first 600 bytes, so it cannot be read.
        byte[] start = java.nio.file.Files.readAllBytes(DeviceMedia.video(dir, "whole.mp4", 1).toPath());
        java.nio.file.Files.write(damaged.toPath(), java.util.Arrays.copyOf(start, 600));
        EditMediaModel edit = videoEdit(damaged, 160, 120, 1000);
        edit.OverlayFilterModels.add(textOverlay("never"));

        ArrayList<Intent> replies = export(edit, "mp4");

        Intent last = replies.get(replies.size() - 1);
        // The final reply is expected to carry the damaged-video code, and no file may be left at
        // the output path.
        assertEquals(MediaProcessingErrors.VideoDamagedError, last.getIntExtra("result_code", -1));
        assertTrue(!new File(edit.OutputPath).exists());
    }

    @Test
    public void theStopBroadcastCancelsAndDeletesThePartialOutput() throws Exception {
        // A 60 s source, so the job is still running when the stop broadcast arrives.
        File base = DeviceMedia.video(dir, "movie.mp4", 60);
        EditMediaModel edit = videoEdit(base, 160, 120, 60000);
        edit.OverlayFilterModels.add(textOverlay("stop me"));
        PreferencesStore.putPreference("PreferenceVideoSelectedSpeed", 621);
        ArrayList<Intent> replies = listen();
        Intent work = work(edit, "mp4");
        MediaProcessingService service = Robolectric.buildService(MediaProcessingService.class).create().get();
        // The job runs on its own thread so this thread can send the stop broadcast meanwhile.
        Thread worker = new Thread(() -> service.onHandleWork(work));
        worker.start();
        // Waits up to 400 × 50 ms = 20 s for the first progress reply. The main looper is idled on
        // each round so broadcasts reach the receiver.
        for (int wait = 0; wait < 400 && replies.stream().noneMatch(r -> r.getExtras().get("RESULT") instanceof Double); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // The stop action is sent only to this package.
        DeviceMedia.app().sendBroadcast(new Intent("com.briderio.overlayvideoimage.stopmediaprocessing").setPackage(DeviceMedia.app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the stopped job up to 30 s to return.
        worker.join(30_000);
        shadowOf(Looper.getMainLooper()).idle();

        // A stopped job reports "conversion_stopped", sends no result_code, and must remove the
        // partial output.
        assertTrue(replies.stream().anyMatch(r -> "conversion_stopped".equals(r.getStringExtra("RESULT"))));
        assertTrue(replies.stream().noneMatch(r -> r.hasExtra("result_code")));
        assertTrue(!new File(edit.OutputPath).exists());
    }

    private static TextOverlayFilterModel textOverlay(String words) {
        // Size 12, yellow text, background colour 0.
        TextOverlayFilterModel text = new TextOverlayFilterModel(words, new Font("Arial", 12, Color.YELLOW, 0));
        text.position = new SerializablePoint(4, 4);
        text.duration = new FilterDuration();
        return text;
    }

    /** The file of the MediaStore row that the last reply ("!a@<uri>||##<path>||##<name>") names. */
    public static String exported(ArrayList<Intent> replies) {
        // Only the last reply is read; it must name a media store content URI.
        String done = replies.get(replies.size() - 1).getStringExtra("RESULT");
        assertTrue(done, done.startsWith("!a@content://media/"));
        // substring(3) drops the "!a@" prefix. The split pattern escapes the pipes because a bare
        // | means alternation in a regex, and the first piece is the row URI.
        Uri row = Uri.parse(done.substring(3).split("\\|\\|##")[0]);
        try (Cursor cursor = DeviceMedia.app().getContentResolver().query(row, new String[]{"_data", "relative_path", "date_added"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The row must sit under DCIM/Overlay Media/. Its date_added is in seconds and must be
            // within 600 s of now; for example, 1000 s since the epoch against a clock of 1000500
            // ms passes.
            assertTrue(cursor.getString(1), cursor.getString(1).startsWith("DCIM/Overlay Media/"));
            assertTrue("seconds", Math.abs(cursor.getLong(2) - System.currentTimeMillis() / 1000) < 600);
            return cursor.getString(0);
        }
    }

    /** What the service sends back through its pending result, in order. */
    private static ArrayList<Intent> listen() {
        ArrayList<Intent> replies = new ArrayList<>();
        // A receiver that is not exported; replies are added in delivery order whenever the main
        // looper runs.
        DeviceMedia.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("export.reply"), Context.RECEIVER_NOT_EXPORTED);
        return replies;
    }

    /** The work as the main screen hands it on: the edit with its output path, and the reply. */
    private static Intent work(EditMediaModel edit, String extension) {
        Context app = DeviceMedia.app();
        // The output path is set on the model before it goes into the intent; the tests later read
        // edit.OutputPath to check the file.
        edit.OutputPath = new File(AppUtils.getExportDirectory(edit.MediaType), "out." + extension).getAbsolutePath();
        return new Intent().putExtra("IntentData_Overlay_Editor", edit)
                .putExtra("pending_result", PendingIntent.getBroadcast(app, 0, new Intent("export.reply").setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE));
    }

    /** Runs the service as the job scheduler does; returns what it sent back, in order. */
    public static ArrayList<Intent> export(EditMediaModel edit, String extension) {
        return run(work(edit, extension));
    }

    /** Runs the given work as the job scheduler does; returns the replies to "export.reply". */
    public static ArrayList<Intent> run(Intent work) {
        ArrayList<Intent> replies = listen();
        // onHandleWork runs synchronously on this thread. Idling afterwards delivers the queued
        // reply broadcasts before the list is returned.
        Robolectric.buildService(MediaProcessingService.class).create().get().onHandleWork(work);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }
}
