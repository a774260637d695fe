/*
 * Stand-in for mobile-ffmpeg's FFprobe: probes a file with Debian's ffprobe. The raw information
 * is ffprobe's own report (Duration, Stream and metadata lines); null when the file can't be read.
 */
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FFprobe {
    public static MediaInformation getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-hide_banner", path).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            if (process.waitFor() != 0) {
                return null;
            }
            return new MediaInformation(out.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
