/*
 * Runs readMetaData on real files and checks the MediaMetaData it returns. One clip is built by
 * the FFmpeg helper with known duration, frame size, codecs and a creation-time tag. The other is
 * a text file that only has a video extension, and the test expects default values for it.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briderio.overlayvideoimage.models.MediaMetaData;
import com.briderio.overlayvideoimage.testing.DeviceMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The probe of a base or overlay as the export and the gallery read it, on real clips. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegMetadataReaderTest {
    /**
     * Every expected value is fixed by the FFmpeg arguments below, so the test compares the probe
     * against what was actually encoded.
     */
    @Test
    public void readsDurationSizeCodecsAndCreationTimeOfAClip() throws Exception {
        File dir = DeviceMedia.folder("probe");
        // Builds a 2-second 320x240 test pattern with a 440 Hz tone, encoded as H.264 and AAC. The
        // -shortest option ends the file with the shorter stream, and the creation_time tag is
        // written into the container.
        File clip = DeviceMedia.ffmpeg(new File(dir, "stamped.mp4"),
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest",
                "-metadata", "creation_time=2024-05-06T07:08:09.000000Z");

        MediaMetaData data = FfmpegMetadataReader.readMetaData(clip.getAbsolutePath());

        // The tolerance of 0.1 allows the encoded length to differ slightly from the 2 seconds
        // that were asked for.
        assertEquals(2f, data.VideoDuration, 0.1f);
        assertEquals(320, data.VideoResolution.x);
        assertEquals(240, data.VideoResolution.y);
        // Codec names are matched as lowercase substrings. The message shown on failure is the
        // codec name that was read.
        assertTrue(data.getVideoCodec(), data.getVideoCodec().toLowerCase().contains("h264"));
        assertTrue(data.getAudioCodec(), data.getAudioCodec().toLowerCase().contains("aac"));
        // The tag's six-digit fraction of a second is read back with three digits.
        assertEquals("2024-05-06T07:08:09.000Z", data.CreationTime);
    }

    @Test
    public void aFileThatIsNoMediaFallsBackToFfmpegAndGivesDefaults() throws Exception {
        File notMedia = new File(DeviceMedia.folder("probe"), "notes.mp4");
        // The file has a media extension but holds only text bytes.
        java.nio.file.Files.write(notMedia.toPath(), "not a video".getBytes());

        MediaMetaData data = FfmpegMetadataReader.readMetaData(notMedia.getAbsolutePath());

        // For an unreadable file the duration stays zero and no resolution is set.
        assertEquals(0f, data.VideoDuration, 0f);
        assertNull(data.VideoResolution);
    }
}
