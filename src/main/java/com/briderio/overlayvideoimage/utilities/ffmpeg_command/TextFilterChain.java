/*
 * Turns a list of text overlays into one FFmpeg filter-graph string, in the order the overlays
 * were given. buildFilterGraph starts from outputLabel and chains one drawtext filter per model,
 * so outputLabel has to be set before it is called. Building the string also writes to disk: each
 * filter writes its text to a file in the trash directory and copies its font asset into the fonts
 * directory. The paths in the result therefore point at files that exist once the call returns.
 * The chain owns its models list, which only grows.
 */
package com.briderio.overlayvideoimage.utilities.ffmpeg_command;

import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.Font;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import app.util.AppUtils;

import static com.briderio.overlayvideoimage.utilities.ffmpeg_command.FfmpegCommandData.seconds;
import app.util.FontProvider;
import app.util.MediaHelper;

/**
 * The text overlays as FFmpeg drawtext filters, one after the other on the video at outputLabel
 * (the label of the chain's input); the result is labelled [to]. Each text is read from a file, so
 * no character of it needs escaping, in its font file, size, colours, opacity, place, time and
 * movement.
 */
public class TextFilterChain {
    /**
     * The chain's own list. getFilterModels hands out this same list, so changes made through it
     * reach the next build.
     */
    private final ArrayList<TextOverlayFilterModel> filterModels;
    /** The video the texts are drawn on. */
    public String outputLabel = "[0:v]";

    public TextFilterChain(ArrayList<TextOverlayFilterModel> filterModels, SerializablePoint defaultResolution) {
        // Copied so that later changes to the caller's list do not change the chain's texts.
        this.filterModels = new ArrayList<>(filterModels);
    }

    public void addFilters(ArrayList<TextOverlayFilterModel> filterModels) {
        if (filterModels != null) {
            // A null list is ignored. Added models are drawn after the earlier ones, and so on top
            // of them.
            this.filterModels.addAll(filterModels);
        }
    }

    public ArrayList<TextOverlayFilterModel> getFilterModels() {
        return filterModels;
    }

    private static String color(int rgb, int alpha) {
        return String.format(Locale.US, "0x%06X@%.3f", rgb & 0xFFFFFF, alpha / 255.0);
    }

    /** A filter-option value in single quotes, with the quote escaped. */
    private static String quoted(String value) {
        // Turning backslashes into slashes keeps a path's separators from being read as escapes
        // inside the quoted value.
        return "'" + value.replace("\\", "/").replace("'", "'\\\\\\''") + "'";
    }

    /**
     * Commas join the filters, so each one draws on the previous one's output. With no models, the
     * result is the input label followed directly by [to].
     */
    public String buildFilterGraph() {
        StringBuilder graph = new StringBuilder(outputLabel);
        for (int i = 0; i < filterModels.size(); i++) {
            if (i > 0) {
                graph.append(',');
            }
            graph.append(drawText(filterModels.get(i), i));
        }
        return graph.append("[to]").toString();
    }

    private String drawText(TextOverlayFilterModel model, int index) {
        Font style = model.getTextStyle();
        // expansion=none draws the file's text exactly as written, with no %{...} sequences
        // expanded.
        StringBuilder filter = new StringBuilder("drawtext=expansion=none");
        filter.append(":textfile=").append(quoted(textFile(model, index).getAbsolutePath()));
        String fontFile = FontProvider.getFontFileName(style.getFontName());
        // When the font name maps to no file, no fontfile option is written.
        if (fontFile != null) {
            // The asset is copied before its path goes into the filter, so the file is there when
            // FFmpeg reads it.
            AppUtils.copyFontAsset(AppUtils.getFontsDirectory(), fontFile);
            filter.append(":fontfile=").append(quoted(new File(AppUtils.getFontsDirectory(), fontFile).getAbsolutePath()));
        }
        // The size is rounded and kept at 1 or more, so a size of 0.3 becomes 1.
        filter.append(":fontsize=").append(Math.max(1, Math.round(style.getTextSize())));
        filter.append(":fontcolor=").append(color(style.getColor(), style.getAlpha()));
        // A background colour of 0 means no box. The box takes the text's alpha, so text and box
        // share one opacity.
        if (style.getBackgroundColor() != 0) {
            filter.append(":box=1:boxcolor=").append(color(style.getBackgroundColor(), style.getAlpha()));
        }
        // An overlay without a position is drawn at the top-left corner.
        SerializablePoint position = model.position != null ? model.position : new SerializablePoint(0, 0);
        filter.append(movement(model, position));
        // The text is limited to its time span only when the end comes after the start. Otherwise
        // it shows for the whole video.
        if (model.duration != null && model.duration.EndTime > model.duration.StartTime) {
            filter.append(":enable='between(t,").append(seconds(model.duration.StartTime)).append(',')
                    .append(seconds(model.duration.EndTime)).append(")'");
        }
        return filter.toString();
    }

    /** x and y: fixed, or moving into place (or across, for a scroll) over the movement's time. */
    private String movement(TextOverlayFilterModel model, SerializablePoint position) {
        String mode = model.movement != null ? model.movement.scrollMode : null;
        long durationMillis = model.movement != null ? model.movement.getDuration() : 0;
        // The text stays still when there is no movement, when the mode is none, or when the
        // movement lasts 0 ms or less.
        if (mode == null || mode.equals(MediaHelper.ScrollModes.none) || durationMillis <= 0) {
            return ":x=" + position.x + ":y=" + position.y;
        }
        long startMillis = model.duration != null ? model.duration.StartTime : 0;
        // progress goes from 0 at the overlay's start to 1 once the movement's duration has
        // passed, and it is clamped on both sides. The commas are escaped because a bare comma
        // would end the filter. With a start of 2000 ms and a duration of 4000 ms, at t = 4 s
        // progress is (4-2)/4 = 0.5.
        String progress = "min(max((t-" + seconds(startMillis) + ")/" + seconds(durationMillis) + "\\,0)\\,1)";
        if (mode.equals(MediaHelper.ScrollModes.leftToRight)) {
            // x runs from -tw, just off the left edge, at progress 0 to position.x at progress 1.
            return ":x='-tw+(" + position.x + "+tw)*" + progress + "':y=" + position.y;
        } else if (mode.equals(MediaHelper.ScrollModes.rightToLeft)) {
            // x runs from w, just off the right edge, to position.x.
            return ":x='w-(w-" + position.x + ")*" + progress + "':y=" + position.y;
        } else if (mode.equals(MediaHelper.ScrollModes.topToBottom)) {
            // y runs from -th, just above the top, to position.y.
            return ":x=" + position.x + ":y='-th+(" + position.y + "+th)*" + progress + "'";
        } else if (mode.equals(MediaHelper.ScrollModes.bottomToTop)) {
            // y runs from h, just below the bottom, to position.y.
            return ":x=" + position.x + ":y='h-(h-" + position.y + ")*" + progress + "'";
        }
        // Any other mode scrolls right to left without end. In each duration the text moves w+tw
        // pixels, from x = w to x = -tw, and then starts again. With w 1280, tw 200 and a duration
        // of 4000 ms, that is 370 pixels a second.
        return ":x='w-mod(max(t-" + seconds(startMillis) + "\\,0)*(w+tw)/" + seconds(durationMillis) + "\\,(w+tw))':y=" + position.y;
    }

    private File textFile(TextOverlayFilterModel model, int index) {
        // The index keeps the file names apart even when two models share an id.
        File file = new File(AppUtils.getTrashDirectory(), "text_" + index + "_" + model.id + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(model.getText().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A write failure is reported, and the path is returned all the same.
            AppUtils.reportException(e);
        }
        return file;
    }
}
