/*
 * Builds one FFmpeg filter_complex string that stacks each overlay model onto the base video input
 * and, when there is audio to combine, adds an audio chain or an amix. buildFilterGraph walks
 * filterModels in list order: model i reads input [i+1:v], may get a preprocessing chain labelled
 * [sv(i+1)], and is then overlaid onto the previous result to produce [overlay i]. The build reads
 * the package fields mediaType, baseHasAudio, baseMediaLength and baseVideoLabel, so these need
 * their values before it runs. Afterwards outputLabel, lastLabel and hasAudioOutput name the final
 * video and audio outputs. addFilters can extend the list before a build, and hasAudioOverlay and
 * hasVideoOverlay inspect the same list.
 */
package com.briderio.overlayvideoimage.utilities.ffmpeg_command;

import android.content.Context;
import android.media.AudioManager;

import com.briderio.overlayvideoimage.OverlayMediaApplication;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.SerializableRect;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.GIFOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.VideoOverlayFilterModel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rotation.TransposeFilter;
import app.util.MediaHelper;
import app.util.AppUtils;

/**
 * OverlayFilterGraphBuilder builds the FFmpeg filter_complex graph string, coordinating
 * overlay positioning, scrolling movements, timing, and audio mixing from a list of overlay
 * filter models. Supports image, GIF, and video sources (including audio track mixing for
 * video overlays).
 */
class OverlayFilterGraphBuilder
{
    // region Private Fields
    private       ArrayList<OverlayFilterModel> filterModels;
    /**
     * Base audio level on the music-stream scale. Zero means no volume filter on the base track
     * and also allows a lone overlay audio chain to stand as the output.
     */
    private final int                           baseVolume;
    /**
     * Canvas width and height in pixels. The right-to-left and bottom-to-top scrolls use them as
     * the starting edge.
     */
    private final SerializablePoint             canvasSize;
    // endregion

    // region Package level Fields
    String outputLabel     = "";
    /**
     * Background input for the first overlay. Every later overlay draws onto the previous [overlay
     * i] output instead.
     */
    String baseVideoLabel  = "[0:v]";
    /**
     * Starts as the constructor's label. The build replaces it with the bare name of the last
     * audio-bearing video overlay's label, for example "3ad". It then becomes "[outa]" or a
     * bracketed label when audio output is produced.
     */
    String lastLabel;
    /**
     * Base length in milliseconds. Zero turns off the overlay-longer-than-base check and the
     * shortest=1 choice that depends on it.
     */
    long   baseMediaLength = 0L;
    // media type codes: 86 = image, 87 = video, 89 = GIF
    int    mediaType;
    /**
     * Set by buildFilterGraph only when it appended an audio chain or an amix to the graph.
     */
    boolean hasAudioOutput = false;
    /**
     * Only read when the base is a video (type 87). It decides whether [0:a] joins the mix.
     */
    boolean baseHasAudio   = false;
    // endregion

    /** The part of a time after the seconds' dot: six digits of microseconds, so 2050 ms is "2.050000". */
    private static String micros(long millis)
    {
        // Callers pass only the sub-second remainder, so the value stays under six digits. For
        // example, 50 ms becomes 50000 µs, printed as "050000".
        return String.format(Locale.US, "%06d", TimeUnit.MILLISECONDS.toMicros(millis));
    }

    // region Constructor
    OverlayFilterGraphBuilder(
        final ArrayList<OverlayFilterModel> filterModels,
        final String label,
        final int baseVolume,
        final SerializablePoint canvasSize)
    {
        // The list is copied, so addFilters later grows this builder's list and not the caller's.
        this.filterModels = new ArrayList<>(filterModels);
        this.lastLabel = label;
        this.baseVolume = baseVolume;
        this.canvasSize = canvasSize;
    }

    /**
     * Appends the given filters to the current list.
     **/
    void addFilters(final ArrayList<OverlayFilterModel> filterModels)
    {
        // A null argument is ignored and leaves the current list unchanged.
        if (filterModels != null)
        {
            if (this.filterModels != null)
                this.filterModels.addAll(filterModels);
            else
                this.filterModels = new ArrayList<>(filterModels);
        }
    }
    // endregion

    // region Image overlay filter commands
    String buildFilterGraph()
    {
        final StringBuilder filterComplex = new StringBuilder();
        final StringBuilder stringAudio = new StringBuilder();
        final StringBuilder stringLastAudio = new StringBuilder();
        // Volumes are stored on the music-stream scale. Dividing by that stream's maximum gives
        // FFmpeg's volume factor; for example, 7 of 15 becomes 0.46666667.
        final AudioManager audioManager = (AudioManager) OverlayMediaApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int maxStreamVolume = audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
        // Counts the audio streams listed in stringLastAudio. More than one produces an amix,
        // exactly one may produce a lone chain, and none adds no audio.
        int amixInputCount = 0;
        // Only a video base can supply audio. Its [0:a] is listed first, ahead of the overlay
        // audio labels.
        if (mediaType == 87)
        {
            if (baseHasAudio)
            {
                stringLastAudio.append("[").append(0).append(":a]");
                amixInputCount++;
                // The volume filter ends with a comma, so the next appended label follows it
                // directly in the amix input list.
                if (baseVolume != 0)
                    stringLastAudio.append("volume=").append((float) (baseVolume * 1.0 / maxStreamVolume)).append(",");
            }
        }

        // The GIF shortcut is only considered when the base is an image (type 86).
        final boolean goForGifShortCut = mediaType == 86;
        boolean softGifShortCut = goForGifShortCut;
        int indexOfLastGifOverlay = -1;
        if (softGifShortCut)
        {
            // Records the index of the last GIF overlay. The shortcut is dropped as soon as a
            // video overlay (type 87) is found, because any video cancels it.
            for (int j = 0; j < filterModels.size(); j++)
            {
                final int mediaType = filterModels.get(j).mediaType;
                switch (mediaType)
                {
                    case 89:
                    {
                        indexOfLastGifOverlay = j;
                        break;
                    }
                    case 87:
                    {
                        softGifShortCut = false;
                        break;
                    }
                }
                if (!softGifShortCut) break;
            }
        }

        // overlay inputs are referenced as [1:v], [2:v], ...
        // [0:v] is the base media input
        boolean firstFormatGifOverlayDone = false;
        for (int i = 0; i < filterModels.size(); i++)
        {
            final OverlayFilterModel overlayItem = filterModels.get(i);
            // Input 0 is the base, so overlay i is read from FFmpeg input i+1.
            final String imageLabel = "[" + (i + 1) + ":v]";
            String audioLabel = "[" + (i + 1) + ":a]";
            // Splits times into whole seconds plus six micro digits. For example, trimStart 2500
            // gives "2.500000", and trimEnd 7250 gives a duration of 4750 ms, printed as
            // "4.750000".
            final long trimSeconds = TimeUnit.MILLISECONDS.toSeconds(overlayItem.trimStart);
            final String trimMicroseconds = micros(overlayItem.trimStart - TimeUnit.SECONDS.toMillis(trimSeconds));
            final long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(overlayItem.trimEnd - overlayItem.trimStart);
            final String durationMicroseconds = micros(overlayItem.trimEnd - overlayItem.trimStart - TimeUnit.SECONDS.toMillis(durationSeconds));
            // Trimming is needed when the start is moved, or when a set end differs from the
            // content's duration by more than 500 ms. For example, content of 10000 ms with
            // trimEnd 9700 differs by 300 ms, so no trim is applied.
            final boolean isTrimRequired = (overlayItem.trimStart > 0 || (overlayItem.trimEnd != 0 && (Math.abs(overlayItem.content.getDuration() - overlayItem.trimEnd) > 500)));
            // Both 0 and 255 skip the alpha filter. For example, an alpha of 128 gives
            // aa=0.5019608.
            final boolean isAlphaRequired = (overlayItem.alpha != 0 && overlayItem.alpha != 255);
            // Flip options
            String flipValues = "";
            // When both flags are set, the result is "hflip,vflip".
            if (overlayItem.flipHorizontal || overlayItem.flipVertical)
            {
                if (overlayItem.flipHorizontal) flipValues = "hflip";
                if (overlayItem.flipVertical)
                    flipValues += (flipValues.length() > 0 ? "," : "") + "vflip";
            }
            String rotationFilter = "";
            // the rotate filter already sets an alpha capable pixel format
            boolean hasAlphaFormat = false;
            // Angles that are not multiples of 90 (for example 45) use the rotate filter on a
            // transparent background. Multiples such as 180 use the string from TransposeFilter.
            if (overlayItem.rotation != 0)
            {
                if (overlayItem.rotation % 90 != 0)
                {
                    // angle*(PI/180) converts degrees to radians
                    // rotw()/roth() give the output size of the rotated input
                    // c represents the background color (black@0 means transparent black)
                    rotationFilter = "format=yuva444p,rotate=" + ((int) overlayItem.rotation) + "*PI/180:" +
                            "c=black@0:oh='roth(" + ((int) overlayItem.rotation) + "*PI/180)':ow='rotw(" + ((int) overlayItem.rotation) + "*PI/180)'";
                    // Tells the alpha step that the frames already have an alpha-capable format,
                    // so format=rgba is not added.
                    hasAlphaFormat = true;
                }
                else
                {
                    rotationFilter = new TransposeFilter((int) overlayItem.rotation).getFilter();
                }
            }
            final SerializableRect cropSelectedRect = overlayItem.cropRect;
            String crop = "";
            if (cropSelectedRect != null)
            {
                cropSelectedRect.copyCoordinates(true);
                // For example, a 200x100 rect at (10,20) becomes "crop=w=200:h=100:x=10:y=20".
                crop = "crop=w=" + overlayItem.cropRect.width() + ":h=" + overlayItem.cropRect.height()
                        + ":x=" + overlayItem.cropRect.left + ":y=" + overlayItem.cropRect.top;
            }

            // The result begins with a comma, for example
            // ",format=rgba,colorchannelmixer=aa=0.5019608". Each chain below either places it
            // after another filter or strips that comma.
            final String alpha = isAlphaRequired ? "," + (hasAlphaFormat ? "" : "format=rgba,") + "colorchannelmixer=aa=" + (float) (overlayItem.alpha * 1.0 / 255) : "";
            // Stays the raw input label when no preprocessing is needed, so the overlay then reads
            // [i+1:v] directly.
            String currentInputLabel = imageLabel;
            String filterCommand = "";
            // Image overlays whose content reports a rotation take this path. The chain starts
            // with transpose steps, and trim and start-time shifting are not applied.
            if (overlayItem.mediaType == 86 && ((VisualMediaModel) overlayItem.content).rotation > 0)
            {
                final int imageRotation = ((VisualMediaModel) overlayItem.content).rotation;
                String rotation = "";
                if (imageRotation == 90)
                    rotation = imageLabel + "transpose=1";
                else if (imageRotation == 180)
                    rotation = imageLabel + "transpose=2,transpose=2";
                else if (imageRotation == 270)
                    rotation = imageLabel + "transpose=2";
                // The transpose text comes first here, so each later piece needs its own leading
                // comma.
                if (flipValues.length() > 0) flipValues = "," + flipValues;
                if (rotationFilter.length() > 0) rotationFilter = "," + rotationFilter;
                if (crop.length() > 0) crop = "," + crop;
                if (overlayItem.isScaled())
                    filterCommand = rotation + flipValues + rotationFilter + crop + alpha + ",scale=" + overlayItem.size.x + ":" + overlayItem.size.y + "[sv" + (i + 1) + "];";
                else
                    filterCommand = rotation + flipValues + rotationFilter + crop + alpha + "[sv" + (i + 1) + "];";
                currentInputLabel = "[sv" + (i + 1) + "]";
            }
            else
            {
                String filterDurationText = "";
                // Shifts the overlay's timestamps so its frames begin at StartTime. For example,
                // 3200 ms gives "setpts=PTS-STARTPTS+3.200000/TB".
                if (overlayItem.duration != null && overlayItem.duration.StartTime > 0)
                {
                    final long startTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(overlayItem.duration.StartTime);
                    final String startTimeInMicroseconds = micros(overlayItem.duration.StartTime - TimeUnit.SECONDS.toMillis(startTimeInSeconds));
                    filterDurationText = "setpts=PTS-STARTPTS+" + startTimeInSeconds + "." + startTimeInMicroseconds + "/TB";
                }
                String trimFilter = "";
                // After trimming, timestamps are reset to zero, unless the start-time setpts
                // appended later resets and shifts them itself.
                if (isTrimRequired)
                    trimFilter = "trim=start=" + trimSeconds + "." + trimMicroseconds + ":duration=" + durationSeconds + "." + durationMicroseconds
                            + (filterDurationText.length() == 0 ? ",setpts=PTS-STARTPTS" : "");
                // In a scaled chain the order is trim, crop, flip, rotate, scale, start-time
                // shift, and then alpha. Alpha keeps its own leading comma.
                if (overlayItem.isScaled())
                {
                    filterCommand = imageLabel +
                            (trimFilter.length() > 0 ? trimFilter + "," : "") +
                            (crop.length() > 0 ? crop + "," : "") +
                            (flipValues.length() > 0 ? flipValues + "," : "") +
                            (rotationFilter.length() > 0 ? rotationFilter + "," : "") +
                            "scale=" + overlayItem.size.x + ":" + overlayItem.size.y +
                            (filterDurationText.length() > 0 ? "," : "") + filterDurationText + alpha + "[sv" + (i + 1) + "];";
                    currentInputLabel = "[sv" + (i + 1) + "]";
                }
                else if (isTrimRequired)
                {
                    // A comma follows the trim only when another filter comes after it. Alpha
                    // supplies its own comma.
                    if (rotationFilter.length() > 0 || filterDurationText.length() > 0 || crop.length() > 0 || flipValues.length() > 0)
                        trimFilter += ",";
                    filterCommand = imageLabel + trimFilter +
                            (flipValues.length() > 0 ? flipValues + "," : "") +
                            (rotationFilter.length() > 0 ? rotationFilter + "," : "") +
                            (filterDurationText.length() > 0 ? filterDurationText + "," : "") + crop + alpha + "[sv" + (i + 1) + "];";
                    currentInputLabel = "[sv" + (i + 1) + "]";
                }
                else if (alpha.length() > 0)
                {
                    // This chain has no filter before alpha, so substring(1) removes alpha's
                    // leading comma.
                    filterCommand = imageLabel +
                            (flipValues.length() > 0 ? flipValues + "," : "") +
                            (rotationFilter.length() > 0 ? rotationFilter + "," : "") +
                            (crop.length() > 0 ? crop + "," : "") + alpha.substring(1) + "[sv" + (i + 1) + "];";
                    currentInputLabel = "[sv" + (i + 1) + "]";
                }
                else if (rotationFilter.length() > 0)
                {
                    filterCommand = imageLabel + (crop.length() > 0 ? crop + "," : "") +
                            (flipValues.length() > 0 ? flipValues + "," : "") + rotationFilter + "[sv" + (i + 1) + "];";
                    currentInputLabel = "[sv" + (i + 1) + "]";
                }
                else if (crop.length() > 0)
                {
                    filterCommand = imageLabel + (flipValues.length() > 0 ? flipValues + "," : "") +
                            crop + "[sv" + (i + 1) + "];";
                    currentInputLabel = "[sv" + (i + 1) + "]";
                }
                else if (flipValues.length() > 0)
                {
                    filterCommand = imageLabel +
                            flipValues + "[sv" + (i + 1) + "];";
                    currentInputLabel = "[sv" + (i + 1) + "]";
                }
            }

            // Empty pieces can leave doubled commas, or one before the output label, so they are
            // collapsed or dropped here.
            filterCommand = filterCommand.replace(",,", ",").replace(",[sv", "[sv");
            // Muted video overlays add no audio, whatever their content holds.
            final boolean skipOverlayAudio = (overlayItem instanceof VideoOverlayFilterModel) && ((VideoOverlayFilterModel) overlayItem).muted;
            String shortest = "";
            String enable = "";

            // if video length more than base length then we should remove extra audio
            if (overlayItem.duration != null)
            {
                final long startTime = overlayItem.duration.StartTime;
                final long startTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(startTime);
                final String startTimeInMicroseconds = micros(startTime - TimeUnit.SECONDS.toMillis(startTimeInSeconds));
                final long endTime = overlayItem.duration.EndTime;
                final long endTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(endTime);
                final String endTimeInMicroseconds = micros(endTime - TimeUnit.SECONDS.toMillis(endTimeInSeconds));

                // Timing filters apply only when a start or end is set. A window of 0 to 0 counts
                // as unset.
                if (endTime > 0 || startTime > 0)
                {
                    if (overlayItem.mediaType == 86)
                    {
                        // Images are shown only inside the window. For example, 1500 to 4000 ms
                        // gives between(t,1.500000,4.000000).
                        enable = ":enable='between(t," + startTimeInSeconds + "." + startTimeInMicroseconds + "," + endTimeInSeconds + "." + endTimeInMicroseconds + ")'";
                        shortest = "";
                    }
                    else
                    {
                        // shortest=1 forces to cut the length of the resultant video based on the input files with the shortest duration
                        final boolean isMediaLengthGreaterThanBaseMedia = baseMediaLength > 0 && !isTrimRequired
                                && overlayItem.content.getDuration() + startTime > baseMediaLength;
                        // Only video overlay models carry a volume. Other types count as 0, which
                        // means no volume filter.
                        final int currentOverlayVolume = overlayItem instanceof VideoOverlayFilterModel ? ((VideoOverlayFilterModel) overlayItem).volume : 0;
                        if (!skipOverlayAudio && (overlayItem.content instanceof VisualMediaModel && (((VisualMediaModel) overlayItem.content).hasAudio)))
                        {
                            // A separate audio chain labelled [i+1ad] is built only when delay,
                            // volume or cutting changes the audio. Otherwise the raw [i+1:a] is
                            // used as it is.
                            if (startTime > 0 || (currentOverlayVolume > 0) || isMediaLengthGreaterThanBaseMedia || isTrimRequired)
                            {
                                audioLabel = "[" + (i + 1) + "ad]";
                                stringAudio.append("[").append(i + 1).append(":a]");
                                if (isMediaLengthGreaterThanBaseMedia)
                                {
                                    // The audio is cut to the shorter of the overlay window and
                                    // the rest of the base after the start. For example, EndTime
                                    // 5000 and StartTime 2000 against a base of 10000 give
                                    // "atrim=end=3.000000"; no EndTime runs to the base's end. A
                                    // window that comes out negative is only logged.
                                    long endTimeFrame = (endTime > 0 ? endTime : baseMediaLength) - startTime;
                                    long diff = Math.min(endTimeFrame, baseMediaLength - startTime);
                                    if (diff < 0)
                                        AppUtils.logError("OVC M isMediaLengthGreaterThanBaseMedia:" + endTime + " " + startTime + " " + baseMediaLength);
                                    final long aTrimSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
                                    final String aTrimMicroseconds = micros(diff - TimeUnit.SECONDS.toMillis(aTrimSeconds));
                                    stringAudio.append("atrim=end=").append(aTrimSeconds).append(".").append(aTrimMicroseconds).append(",asetpts=PTS-STARTPTS");
                                }
                                else if (isTrimRequired)
                                    stringAudio.append("atrim=").append("start=").append(trimSeconds).append(".").append(trimMicroseconds).append(":duration=").append(durationSeconds).append(".").append(durationMicroseconds).append((startTime > 0 ? "" : ",asetpts=PTS-STARTPTS"));
                                // Delays the audio by StartTime in milliseconds for the first two
                                // channels, for example "adelay=2000|2000". A comma is added only
                                // after a preceding atrim.
                                if (startTime > 0)
                                    stringAudio.append((isMediaLengthGreaterThanBaseMedia || isTrimRequired) ? "," : "").append("adelay=").append(startTime).append("|").append(startTime);
                                // Applies the music-scale volume conversion, placed after any
                                // earlier filter in the chain.
                                if (currentOverlayVolume > 0)
                                {
                                    float currentVolume = (float) (currentOverlayVolume * 1.0 / maxStreamVolume);
                                    stringAudio.append(startTime > 0 || isMediaLengthGreaterThanBaseMedia || isTrimRequired ? "," : "").append("volume=").append(currentVolume);
                                }
                                // Each chain ends with its label and a semicolon. The single-input
                                // case later removes the final semicolon.
                                stringAudio.append(audioLabel);
                                stringAudio.append(";");
                            }
                        }
                        // shortest=1 is set only when the base length is known and the overlay
                        // would outlast the base. It then ends that overlay step at the shorter
                        // input.
                        if (baseMediaLength > 0)
                            shortest = isMediaLengthGreaterThanBaseMedia ? ":shortest=1" : "";
                        // A start-only window sets no enable. The overlay then stays visible from
                        // its setpts-shifted start until it ends.
                        if (endTime > 0)
                            enable = ":enable='between(t," + startTimeInSeconds + "." + startTimeInMicroseconds + "," + endTimeInSeconds + "." + endTimeInMicroseconds + ")'";
                    }
                }
                else if (softGifShortCut && overlayItem.mediaType == 89)
                {
                    // Under the GIF shortcut, with no timing window, the first GIF gets no
                    // shortest setting. Each later GIF gets shortest=1 if it does not repeat or if
                    // it is the last GIF. Every such model is marked with shortcutApplied.
                    if (!firstFormatGifOverlayDone)
                    {
                        firstFormatGifOverlayDone = true;
                        shortest = "";
                    }
                    else
                        shortest = (!((GIFOverlayFilterModel) overlayItem).repeat || i == indexOfLastGifOverlay) ? ":shortest=1" : "";
                    ((GIFOverlayFilterModel) overlayItem).shortcutApplied = true;
                }
            }
            // video overlays with audio join the final amix
            if (!skipOverlayAudio && (overlayItem.mediaType == 87 && ((VisualMediaModel) overlayItem.content).hasAudio))
            {
                // Video overlays with audio add their raw or filtered label to the amix list.
                // lastLabel keeps the label without brackets, so "[3ad]" becomes "3ad". Otherwise,
                // outside the shortcut, a GIF with no shortest setting is given shortest=1.
                stringLastAudio.append(audioLabel);
                amixInputCount++;
                lastLabel = audioLabel.replace("[", "").replace("]", "");
            }
            else if (!softGifShortCut && (overlayItem.mediaType == 89 && shortest.length() == 0))
                shortest = ":shortest=1";

            String scroll = "";
            // Movement reads duration.StartTime without a null check, so a model with movement is
            // expected to have a duration.
            if (overlayItem.movement != null && !overlayItem.movement.scrollMode.equals(MediaHelper.ScrollModes.none))
            {
                final boolean isScroll = overlayItem.movement.scrollMode.equals(MediaHelper.ScrollModes.scroll);
                final boolean isHorizontalMovement = overlayItem.movement.scrollMode.equals(MediaHelper.ScrollModes.leftToRight) || overlayItem.movement.scrollMode.equals(MediaHelper.ScrollModes.rightToLeft);
                final StringBuilder scrollFilter = new StringBuilder();
                final long scrollStartTime = overlayItem.duration.StartTime;
                final long scrollStartTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(scrollStartTime);
                final String scrollStartTimeInMicroseconds = micros(scrollStartTime - TimeUnit.SECONDS.toMillis(scrollStartTimeInSeconds));
                // The scroll ends the movement's duration after StartTime, and both ends are
                // formatted as seconds with six micro digits.
                final long scrollEndTime = (overlayItem.duration.StartTime + (overlayItem.movement.getDuration()));
                final long scrollEndTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(scrollEndTime);
                final String scrollEndTimeInMicroseconds = micros(scrollEndTime - TimeUnit.SECONDS.toMillis(scrollEndTimeInSeconds));
                final String scrollStartTimeInSecondsText = scrollStartTimeInSeconds + "." + scrollStartTimeInMicroseconds;
                final String scrollEndTimeInSecondsText = scrollEndTimeInSeconds + "." + scrollEndTimeInMicroseconds;

                if (isHorizontalMovement)
                {
                    // For horizontal scrolling, we use direct x coordinate calculation
                    if (overlayItem.movement.scrollMode.equals(MediaHelper.ScrollModes.leftToRight))
                    {
                        // left to right scroll using direct x coordinate calculation
                        final String startX = String.valueOf(-overlayItem.movement.scrollArea.x);
                        final String endX = String.valueOf(overlayItem.position.x);

                        // Until the end time, x moves linearly from -scrollArea.x to position.x;
                        // after that it evaluates to x. For example, with scrollArea.x 300,
                        // position.x 100 and a window from 1 to 3 s, t=2 gives -300+400*0.5=-100.
                        // The "\\," escapes keep the commas inside the expression.
                        scrollFilter.append(":x='if(lte(t-").append(scrollEndTimeInSecondsText).append("\\,0)\\,").append(startX).append("+(").append(endX).append("-").append(startX).append(")*(t-").append(scrollStartTimeInSecondsText).append(")/(").append(scrollEndTimeInSecondsText).append("-").append(scrollStartTimeInSecondsText).append(")\\,x)'");
                        scrollFilter.append(":y=").append(overlayItem.position.y);
                    }
                    else
                    {
                        // Starts at the canvas width and moves left at a constant speed, so it
                        // reaches position.x when the movement ends. For example, canvas 1080, x
                        // 280 and 4000 ms give a speed of 200.00, and 1080-200*4=280.
                        final int endX = canvasSize.x - overlayItem.position.x;
                        String scrollSpeed = String.format(AppUtils.getUsLocale(), "%.2f", endX / (overlayItem.movement.getDuration() / 1000.0));
                        scrollFilter.append(":x='if(lte(t-").append(scrollEndTimeInSecondsText).append("\\,0)\\,").append(canvasSize.x).append("-(").append(scrollSpeed).append("*(t-").append(scrollStartTimeInSecondsText).append("))\\,x)'");
                        scrollFilter.append(":y=").append(overlayItem.position.y);
                    }
                    scroll = scrollFilter.toString();
                }
                else if (isScroll)
                {
                    // The scroll duration in seconds, so 2500 ms becomes 2.5.
                    final double scrollDurationInSeconds = overlayItem.movement.getDuration() / 1000.0;
                    // Loops from the right edge W, travelling W+w per duration, and mod restarts
                    // the pass. The time is measured from t=0 of the output, not from StartTime.
                    scrollFilter.append(":x=W-mod(max(t\\,0)*(W+w)/").append(scrollDurationInSeconds).append("\\,(W+w))");
                    scrollFilter.append(":y=").append(overlayItem.position.y);
                    scroll = scrollFilter.toString();
                }
                else
                {
                    // For vertical scrolling, we use direct y coordinate calculation
                    if (overlayItem.movement.scrollMode.equals(MediaHelper.ScrollModes.topToBottom))
                    {
                        final String startY = String.valueOf(-overlayItem.movement.scrollArea.y);
                        final String endY = String.valueOf(overlayItem.position.y);

                        // Works the same way as the left-to-right case on y: from -scrollArea.y to
                        // position.y over the window, and y afterwards.
                        scrollFilter.append(":y='if(lte(t-").append(scrollEndTimeInSecondsText).append("\\,0)\\,").append(startY).append("+(").append(endY).append("-").append(startY).append(")*(t-").append(scrollStartTimeInSecondsText).append(")/(").append(scrollEndTimeInSecondsText).append("-").append(scrollStartTimeInSecondsText).append(")\\,y)'");
                        scrollFilter.append(":x=").append(overlayItem.position.x);
                    }
                    else
                    {
                        // Any remaining mode moves upward from the canvas height at a speed that
                        // reaches position.y when the movement ends.
                        final int endY = canvasSize.y - overlayItem.position.y;
                        String scrollSpeed = String.format(AppUtils.getUsLocale(), "%.2f", endY / (overlayItem.movement.getDuration() / 1000.0));
                        scrollFilter.append(":y='if(lte(t-").append(scrollEndTimeInSecondsText).append("\\,0)\\,").append(canvasSize.y).append("-(").append(scrollSpeed).append("*(t-").append(scrollStartTimeInSecondsText).append("))\\,y)'");
                        scrollFilter.append(":x=").append(overlayItem.position.x);
                    }
                    scroll = scrollFilter.toString();
                }
            }

            // Each overlay step reads the previous step's output, so the list order is the
            // stacking order. The shortest, enable and scroll options follow the x:y pair.
            filterComplex.append(filterCommand)
                    .append(i == 0 ? baseVideoLabel : "[overlay" + (i - 1) + "]")
                    .append(currentInputLabel)
                    .append("overlay=")
                    .append(overlayItem.position.x)
                    .append(":")
                    .append(overlayItem.position.y)
                    .append(shortest)
                    .append(enable)
                    .append(scroll);

            // The last step has no trailing semicolon, and its label becomes outputLabel for the
            // caller's mapping.
            if (filterModels.size() == (i + 1))
            {
                filterComplex.append("[overlay").append(i).append("]");
                outputLabel = "[overlay" + i + "]";
            }
            else
                filterComplex.append("[overlay").append(i).append("];");
        }
        // add audio mapping
        if (amixInputCount > 1)
        {
            // stringAudio's chains, each ending with a semicolon, come first, followed by the
            // input list and amix. For example:
            // ";[2:a]adelay=2000|2000[2ad];[0:a][2ad]amix=inputs=2[outa]".
            lastLabel = "[outa]";
            filterComplex.append(";").append(stringAudio);
            final String amix = "amix=inputs=" + amixInputCount + "[outa]";
            filterComplex.append(stringLastAudio.append(amix));
            hasAudioOutput = true;
        }
        else if (amixInputCount == 1)
        {
            // With one audio input, a chain is emitted only when the base track is not being mixed
            // in and a filtered chain exists. The chain's final semicolon is dropped, and
            // lastLabel is bracketed, so "2ad" becomes "[2ad]". A raw single label adds nothing to
            // the graph.
            if (mediaType == 86 || !baseHasAudio || baseVolume == 0)
                if (stringAudio.length() > 0)
                {
                    filterComplex.append(";");
                    filterComplex.append(stringAudio.substring(0, stringAudio.length() - 1));
                    lastLabel = "[" + lastLabel + "]";
                    hasAudioOutput = true;
                }
        }
        return filterComplex.toString();
    }

    // endregion

    ArrayList<OverlayFilterModel> getFilterModels()
    {
        // Returns the internal list itself, so changes made through it affect later builds.
        return filterModels;
    }

    /**
     * Casts every type-87 model to VideoOverlayFilterModel with VisualMediaModel content. Such
     * models are therefore expected to use those classes.
     */
    boolean hasAudioOverlay()
    {
        boolean hasAudioOverlay = false;
        for (final OverlayFilterModel model : filterModels)
            if (model.mediaType == 87 && ((VisualMediaModel) model.content).hasAudio && !((VideoOverlayFilterModel) model).muted)
            {
                hasAudioOverlay = true;
                break;
            }
        return hasAudioOverlay;
    }

    /**
     * True as soon as any overlay has type 87, whether or not it has audio.
     */
    boolean hasVideoOverlay()
    {
        boolean hasVideo = false;
        for (final OverlayFilterModel model : filterModels)
            if (model.mediaType == 87)
            {
                hasVideo = true;
                break;
            }
        return hasVideo;
    }
}
