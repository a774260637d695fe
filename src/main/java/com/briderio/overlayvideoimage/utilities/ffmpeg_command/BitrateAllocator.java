/*
 * Splits a size budget over a clip's duration into audio and video bitrates and writes them back
 * into the given metadata object. FfmpegCommandData.Builder.computeBitrates calls it with
 * fileSizeLimit and turns the results into "-b:v" and "-b:a" strings. container supplies the
 * format for the first of two passes.
 */
package com.briderio.overlayvideoimage.utilities.ffmpeg_command;

import com.briderio.overlayvideoimage.models.MediaMetaData;

public class BitrateAllocator {

	public BitrateAllocator(float maxRate, float fileSizeLimit) {
		this.fileSizeLimit = fileSizeLimit;
		this.maxRate = maxRate;
	}

	/**
	 * Size budget that computeBitrates passes as outputSizeLimit; it is package-private so the
	 * Builder can read it.
	 */
	float fileSizeLimit;
	private final float maxRate;
	/**
	 * Format given to "-f" in the first pass, which writes to /dev/null and so has no extension to
	 * infer it from.
	 */
	String container = "mp4";
	
	//calculate how bitrate is allocated
	MediaMetaData allocateBitrate(float outputSizeLimit, MediaMetaData metaData) {
		//rate = size / duration
		float proposedRate = outputSizeLimit / metaData.VideoDuration;
		// proposedRate is the whole budget per unit of duration: 6000 over 60 gives 100. A zero
		// duration makes the float division give Infinity, or NaN for 0/0, and that carries
		// through unchanged.
		float audioRate;
		float videoRate;
		//no bitrate information: split the proposed rate
		if (metaData.AudioBitrate == 0f && metaData.VideoBitrate == 0f) {
			audioRate = 25.0f * proposedRate / 100.0f;
			videoRate = 74.0f * proposedRate / 100.0f;
		} else {
			float based;
			//no audio
			if (metaData.AudioBitrate == 0f) {
				based = proposedRate;
				audioRate = 0;
			} else {
				//audio exists and video exists
				if (proposedRate < metaData.AudioBitrate) {
					// The budget is below the source audio rate, so audio shrinks to budget / 2.3.
					// For 100, audio is 43.48 and video keeps 56.52.
					audioRate = (float) (proposedRate / 2.3d);
				} else {
					audioRate = metaData.AudioBitrate;
				}
				based = proposedRate - audioRate;
			}
			//Calculate video bitrate
			if (maxRate > 0 && maxRate / 1024f < 2000) {
				// The video rate keeps 0.5% headroom when maxRate / 1024 is under 2000, for
				// example 1000000 gives 976.6. A maxRate of zero or less, or a larger one, takes
				// the 1.5% branch.
				videoRate = (float) (based - (0.5d * based / 100.0d));
			} else {
				videoRate = (float) (based - (1.5d * based / 100.0d));
			}
		}
		// This mutates the caller's object and returns that same object, so the input metadata
		// then holds the output rates.
		metaData.TotalBitrate = proposedRate;
		metaData.VideoBitrate = videoRate;
		metaData.AudioBitrate = audioRate;
		return metaData;
	}
}
