/* Stand-in for mobile-ffmpeg's MediaInformation: the probe's raw text. */
package com.arthenica.mobileffmpeg;

public class MediaInformation {
    private final String rawInformation;

    public MediaInformation(String rawInformation) {
        this.rawInformation = rawInformation;
    }

    public String getRawInformation() {
        return rawInformation;
    }
}
