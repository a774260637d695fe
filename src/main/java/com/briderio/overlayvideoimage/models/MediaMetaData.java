/*
 * Turns lines of ffmpeg stream and duration text into public media fields, and maps the stored
 * codec, pixel format and language codes to readable names. Each setter takes one text line and
 * splits it on markers such as "Duration:", "Video:", "Audio:", "kb/s", "SAR" and "DAR". It writes
 * only the fields it can parse, so unparsed fields keep their default of 0 or null. Some fields
 * are written by more than one setter, and the last call wins. The display getters read these
 * fields afterwards and return an empty string when the field is null or, for the codec and
 * pixel-format getters, also when it is empty.
 */
package com.briderio.overlayvideoimage.models;

import app.util.AppUtils;

import java.io.Serializable;

public class MediaMetaData implements Serializable {
	/**
	 * Fixed stream version, so serialized instances keep loading across compatible field changes;
	 * changing it makes earlier serialized data unreadable.
	 */
	private static final long serialVersionUID = -4761026771950036821L;
	/**
	 * Total Bitrate
	 */
	public float TotalBitrate;
	/**
	 * Video Bitrate in k bits
	 */
	public float VideoBitrate;
	/**
	 * Audio Bitrate in k bits
	 */
	public float AudioBitrate;
	/**
	 * Duration of the video in seconds (non integer)
	 */
	public float VideoDuration;
	/**
	 * Duration of the video in milli seconds
	 */
	public long VideoDurationInMillis;

	/**
	 * Rotation of the video
	 */
	public int Rotation = 0;

	/**
	 * Video codec
	 */
	public String VideoCodec;
	/**
	 * Video frame rate in floating point
	 */
	public float VideoFrameRate;
	/**
	 * Audio channel, right now only mono and stereo supported
	 */
	public String AudioChannel;
	/**
	 * Audio sample rate
	 */
	public String AudioSampleRate;
	/**
	 * Video decode format used by ffmpeg
	 */
	public String VideoDecodedFormat;
	/**
	 * ffmpeg audio codec name
	 */
	public String AudioCodec;
	/**
	 * Video resolution
	 */
	public SerializablePoint VideoResolution;
	/**
	 * Sample aspect ratio
	 */
	public SerializablePoint SampleAspectRatio;
	/**
	 * Display aspect ratio
	 */
	public SerializablePoint DisplayAspectRatio;
	/**
	 * Frame rate
	 */
	public int FrameRate;
	/**
	 * Creation Time
	 */
	public String CreationTime;
	/**
	 * Raw language codes, taken from the parentheses before the "Audio:" or "Video:" marker;
	 * getAudioLanguage and getVideoLanguage turn them into names.
	 */
	public String AudioLanguage;
	public String VideoLanguage;
	/**
	 * Stream index text from before the codec marker, with "Stream", "#", any parenthesised part
	 * and a trailing colon removed, e.g. "0:1".
	 */
	public String AudioStreamIndex;
	public String VideoStreamIndex;

	public float VideoSize;

	/**
	 * For "SAR 10:11 DAR 40:33]", splitting on "SAR" and then "DAR" leaves " 10:11 " and "
	 * 40:33]". When AppUtils.isInteger accepts the pieces, 10 and 11 become SampleAspectRatio, and
	 * 40 and 33 (with the bracket removed) become DisplayAspectRatio.
	 */
	private void setSARDARValue(String value) {
		String[] sarParts = value.split("SAR");
		if (sarParts.length > 1) {
			String[] array = sarParts[1].split("DAR");
			if (array.length > 1) {
				array = array[0].split(":");
				if (array.length == 2) {
					if (AppUtils.isInteger(array[0]) && AppUtils.isInteger(array[1]))
						SampleAspectRatio = new SerializablePoint(Integer.parseInt(array[0].trim()), Integer.parseInt(array[1].trim()));
				}
				// The split is redone because array was overwritten above. Index 1 exists because
				// this same split was already checked to have more than one part.
				array = sarParts[1].split("DAR");
				array = array[1].split(":");
				if (array.length == 2) {
					if (AppUtils.isInteger(array[0]) && AppUtils.isInteger(array[1].replace("]", "")))
						DisplayAspectRatio = new SerializablePoint(Integer.parseInt(array[0].trim()), Integer.parseInt(array[1].replace("]", "").trim()));
				}
			}
		}
	}

	/**
	 * " 4088 kb/s" becomes 4088. "N/A" leaves the field unchanged, and any other non-numeric text
	 * throws NumberFormatException to the caller.
	 */
	private void setTotalBitrate(String value) {
		if (!value.contains("N/A"))
			TotalBitrate = Float.parseFloat(value.replace("kb/s", "").trim());
	}

	/**
	 * Keeps the text before the first "kb/s" and parses its last comma piece. For example, "aac,
	 * 44100 Hz, stereo, fltp, 128 kb/s" gives 128. With no comma the field is left as it was.
	 */
	public void setAudioBitrate(String value) {
		if (value.contains("kb/s")) {
			String[] array = value.split("kb/s");
			array = array[0].split(",");
			if (array.length > 1)
				AudioBitrate = Float.parseFloat(array[array.length - 1].trim());
		}
	}

	/**
	 * Example: "Stream #0:1(eng): Audio: aac (LC), 44100 Hz, stereo, 128 kb/s" gives stream index
	 * "0:1", codec "aac (LC)", channel "Stereo", sample rate "44100 Hz" and language "eng". The
	 * trailing-colon strip covers the form without parentheses, "#0:1:". Every comma piece is
	 * tested, including the codec piece, and later matches overwrite earlier ones.
	 */
	public void setAudioCodec(String value) {
		String[] array = value.split("Audio:");
		if (array.length > 1) {
			String streamIndex = array[0].replace("Stream", "").split("\\(")[0].replace("#", "").trim();
			if (streamIndex.endsWith(":"))
				streamIndex = streamIndex.substring(0, streamIndex.length() - 1);
			AudioStreamIndex = streamIndex;
			array = array[1].split(",");
			AudioCodec = array[0].trim();
			for (String string : array) {
				if (string.contains("stereo"))
					AudioChannel = "Stereo";
				else if (string.contains("mono"))
					AudioChannel = "Mono";
				else if (string.trim().endsWith("Hz"))
					AudioSampleRate = string.trim();
			}
			// the language is taken from the stream part before "Audio:"
			array = value.split("Audio:")[0].split("\\(");
			if (array.length > 1)
				AudioLanguage = array[1].split("\\)")[0];
		}
	}

	/**
	 * Same rule as setAudioBitrate: in "h264, yuv420p, 1280x720, 3958 kb/s, 25 fps" the last piece
	 * before "kb/s" gives 3958.
	 */
	public void setVideoBitrate(String value) {
		if (value.contains("kb/s")) {
			String[] array = value.split("kb/s");
			array = array[0].split(",");
			if (array.length > 1)
				VideoBitrate = Float.parseFloat(array[array.length - 1].trim());
		}
	}

	/**
	 * In "Stream #0:0(und): Video: h264 (High), yuv420p(tv, bt709), 1280x720, 25 fps", the comma
	 * split also cuts inside parentheses. The piece " yuv420p(tv" is cut at "(" to give "yuv420p",
	 * " 25 fps" gives 25.0, and the language becomes "und".
	 */
	public void setVideoCodecAndDecodedFormat(String value) {
		String[] array = value.split("Video:");
		if (array.length > 1) {
			String streamIndex = array[0].replace("Stream", "").split("\\(")[0].replace("#", "").trim();
			if (streamIndex.endsWith(":"))
				streamIndex = streamIndex.substring(0, streamIndex.length() - 1);
			VideoStreamIndex = streamIndex;
			array = array[1].split(",");
			VideoCodec = array[0].trim();
			for (String string : array) {
				if (string.trim().startsWith("yuv"))
					VideoDecodedFormat = string.split("\\(")[0].trim();
				else if (string.trim().endsWith("fps")) {
					String fps = string.replace("fps", "").trim();
					try {
						// A frame rate that does not parse is ignored, leaving the previous value.
						VideoFrameRate = Float.parseFloat(fps);
					} catch (Exception ex) {
					}
				}
			}

			// the language is taken from the stream part before "Video:"
			array = value.split("Video:")[0].split("\\(");
			if (array.length > 1)
				VideoLanguage = array[1].split("\\)")[0];
		}
	}

	public void setVideoDuration(String value) {
		//ffmpeg output
		//'Duration: 00:01:25.76, start: 0.000000, bitrate: 4088 kb/s'
		String[] array = value.split("Duration:")[1].split(",")[0].trim().split(":");
		if (array.length > 1) {
			// "00:01:25.76" gives 0*3600 + 1*60 + 25.76 = 85.76 s, and the cast below gives 85760
			// ms.
			VideoDuration = (Integer.valueOf(array[0]) * 3600) + (Integer.valueOf(array[1]) * 60) + Float.valueOf(array[2]);
			VideoDurationInMillis = (long) (VideoDuration * 1000);
		} else
			VideoDuration = 0;

		// The bitrate is searched in the whole line. ", bitrate: 4088 kb/s" splits on ":" to "
		// 4088 kb/s", which setTotalBitrate parses.
		array = value.split("bitrate");
		if (array.length > 1) {
			value = array[1];
			array = value.split(":");
			if (array.length > 1)
				setTotalBitrate(array[1]);
			else
				TotalBitrate = 0;
		}
	}

	/**
	 * Comma pieces are handled in order, so later pieces override earlier ones. In the theora
	 * example, the bracketed 10:11 and 40:33 are replaced by the standalone 13:15 and 52:33. A
	 * piece counts as a resolution when splitting on "x" gives exactly two parts, e.g. " 352x240
	 * [SAR ...]" becomes 352 by 240. An "fps" piece sets FrameRate only when AppUtils.isInteger
	 * accepts its number.
	 */
	public void setVideoResolutionFPSSARAndDAR(String value) {
		//ffmpeg output
		//'h263, yuv420p, 352x288 [SAR 1:1 DAR 11:9], 1:0'
		//'theora, yuv420p, 352x240 [SAR 10:11 DAR 40:33], SAR 13:15 DAR 52:33, 25.00 fps, 25'
		String[] array = value.split(",");
		for (String string : array) {
			if (string.split("x").length == 2) {
				String[] par = string.split("\\[");
				if (AppUtils.isInteger(par[0].split("x")[0]) && AppUtils.isInteger(par[0].split("x")[1])) {
					VideoResolution = new SerializablePoint(Integer.parseInt(par[0].split("x")[0].trim()), Integer.parseInt(par[0].split("x")[1].trim()));
					if (par.length > 1 && par[1].contains("SAR"))
						setSARDARValue(par[1]);
				}
			} else if (string.contains("SAR") && string.contains("DAR"))
				setSARDARValue(string);
			else if (string.trim().endsWith("fps")) {
				if (AppUtils.isInteger(string.replace("fps", "").trim()))
					FrameRate = Integer.parseInt(string.replace("fps", "").trim());
			}
		}
	}

	public void setVideoSize(float size) {
		VideoSize = size;
	}

	/**
	 * Same parsing as setVideoResolutionFPSSARAndDAR, except that "fps" pieces are skipped and
	 * FrameRate is not touched.
	 */
	public void setVideoResolutionSARAndDAR(String value) {
		//ffmpeg output
		//'h263, yuv420p, 352x288 [SAR 1:1 DAR 11:9], 1:0'
		//'theora, yuv420p, 352x240 [SAR 10:11 DAR 40:33], SAR 13:15 DAR 52:33, 25.00 fps, 25'
		String[] array = value.split(",");
		for (String string : array) {
			if (string.split("x").length == 2) {
				String[] par = string.split("\\[");
				if (AppUtils.isInteger(par[0].split("x")[0]) && AppUtils.isInteger(par[0].split("x")[1])) {
					VideoResolution = new SerializablePoint(Integer.parseInt(par[0].split("x")[0].trim()), Integer.parseInt(par[0].split("x")[1].trim()));
					if (par.length > 1 && par[1].contains("SAR"))
						setSARDARValue(par[1]);
				}
			} else if (string.contains("SAR") && string.contains("DAR"))
				setSARDARValue(string);
		}
	}

	public void setVideoRotation(String value) {
		// " rotate : 90" gives 90. It throws if "rotate" is absent or the remainder is not an
		// integer.
		Rotation = Integer.parseInt(value.split("rotate")[1].trim().replace(":", "").trim());
	}

	/**
	 * Raises the bitrate by percent (or lowers it when percent is negative). With 1000 and 20 it
	 * returns "1200.0k". It returns "" when no positive bitrate was parsed.
	 */
	public String getVideoBitrate(int percent) {
		String bitrate = "";
		if (VideoBitrate > 0)
			bitrate += String.format("%sk", VideoBitrate + (percent * VideoBitrate / 100));
		return bitrate;
	}

	/**
	 * Case-insensitive, and the first matching branch wins. The ".mp3" test must stay ahead of the
	 * plain "mp3" test, or it could never match. Unmatched codec names are returned unchanged.
	 */
	public String getAudioCodec() {
		if (AudioCodec != null && AudioCodec.length() > 0) {
			if (AudioCodec.toLowerCase().startsWith("wmav2"))
				return "Windows Media Audio 2 (WMA2)";
			else if (AudioCodec.toLowerCase().contains("aac"))
				return "MPEG AAC Audio (mp4a)";
			else if (AudioCodec.toLowerCase().contains("mp3") && AudioCodec.toLowerCase().contains(".mp3"))
				return "MPEG Audio layer 1/2 (.mp3)";
			else if (AudioCodec.toLowerCase().contains("mp3"))
				return "MPEG Audio layer 3 (mp3)";
			else if (AudioCodec.toLowerCase().contains("vorbis"))
				return "Vorbis Audio (vorb)";
			else if (AudioCodec.toLowerCase().contains("amr_nb")) {
				if (AudioCodec.toLowerCase().contains("samr"))
					return "AMR narrow band" + " (samr)";
				else
					return "AMR narrow band";
			} else if (AudioCodec.toLowerCase().contains("mp2"))
				return "MPEG Audio layer 1/2 (mpga)";
			else if (AudioCodec.toLowerCase().equals("qdm2"))
				return "QDM2 Audio (QDM2)";
			else if (AudioCodec.toLowerCase().equals("pcm_dvd"))
				return "DVD LPCM Audio (lpcm)";
			else if (AudioCodec.toLowerCase().equals("cook"))
				return "Cook Audio(cook)";
			else
				return AudioCodec;
		}

		return "";
	}

	/**
	 * Trims the stored field in place, then maps two- and three-letter codes to names. Unknown
	 * codes are returned trimmed.
	 */
	public String getAudioLanguage() {
		if (AudioLanguage != null) {
			AudioLanguage = AudioLanguage.trim();
			if (AudioLanguage.equals("mul"))
				return "Multiple";
			else if (AudioLanguage.equals("und"))
				return "Undetermined";
			else if (AudioLanguage.equals("mis"))
				return "Uncoded languages";
			else if (AudioLanguage.equals("ang"))
				return "Old English";
			else if (AudioLanguage.equals("ben") || AudioLanguage.equals("bn"))
				return "Bengali";
			else if (AudioLanguage.equals("eng") || AudioLanguage.equals("en"))
				return "English";
			else if (AudioLanguage.equals("fas") || AudioLanguage.equals("fa"))
				return "Persian";
			else if (AudioLanguage.equals("fra") || AudioLanguage.equals("fr"))
				return "French";
			else if (AudioLanguage.equals("frm"))
				return "Middle French";
			else if (AudioLanguage.equals("deu") || AudioLanguage.equals("de"))
				return "German";
			else if (AudioLanguage.equals("spa") || AudioLanguage.equals("es"))
				return "Spanish";
			else if (AudioLanguage.equals("ara") || AudioLanguage.equals("ar"))
				return "Arabic";
			else if (AudioLanguage.equals("hye") || AudioLanguage.equals("hy"))
				return "Armenian";
			else if (AudioLanguage.equals("jpn") || AudioLanguage.equals("ja"))
				return "Japanese";
			else if (AudioLanguage.equals("por") || AudioLanguage.equals("pt"))
				return "Portuguese";
			else if (AudioLanguage.equals("ita") || AudioLanguage.equals("it"))
				return "Italian";
			else if (AudioLanguage.equals("kor") || AudioLanguage.equals("ko"))
				return "Korian";
			else if (AudioLanguage.equals("zho") || AudioLanguage.equals("zh"))
				return "Chinese";
			else if (AudioLanguage.equals("ind") || AudioLanguage.equals("id"))
				return "Indonesian";
			else if (AudioLanguage.equals("tur") || AudioLanguage.equals("tr"))
				return "Turkish";
			else
				return AudioLanguage;
		}
		return "";
	}

	/**
	 * Prefix test on the raw ffmpeg name, so "vp9 (Profile 0)" counts.
	 */
	public boolean isVp8OrVp9Codec() {
		return VideoCodec.length() > 0 && (VideoCodec.startsWith("vp8") || VideoCodec.startsWith("vp9"));
	}

	public boolean isX264Codec() {
		// A missing or empty codec counts as x264. The null and empty checks come first, so
		// isVp8OrVp9Codec is reached only with a non-empty name.
		return VideoCodec == null || VideoCodec.length() == 0 || (!VideoCodec.startsWith("mpeg4") && !isVp8OrVp9Codec());
	}

	/**
	 * Case-insensitive, and the first matching branch wins. An mpeg4 name with "xvid" is reported
	 * as XVID, and unmatched names are returned unchanged.
	 */
	public String getVideoCodec() {
		if (VideoCodec != null && VideoCodec.length() > 0) {
			if (VideoCodec.toLowerCase().startsWith("wmv3"))
				return "Windows Media Video 9 (WMV3)";
			else if (VideoCodec.toLowerCase().startsWith("wmv2"))
				return "Windows Media Video 8 (WMV2)";
			else if (VideoCodec.toLowerCase().startsWith("wmv1"))
				return "Windows Media Video 7 (WMV1)";
			else if (VideoCodec.toLowerCase().contains("h264"))
				return "H264 - MPEG-4 AVC(part 10) (avc1)";
			else if (VideoCodec.toLowerCase().contains("mpeg4")) {
				if (VideoCodec.toLowerCase().contains("xvid"))
					return "MPEG-4 Video (XVID)";
				else
					return "MPEG-4 Video (mp4v)";
			} else if (VideoCodec.toLowerCase().contains("vp8"))
				return "Google/On2's VP8 Video (VP80)";
			else if (VideoCodec.toLowerCase().contains("theora"))
				return "Xiph.org's Theora Video(theo)";
			else if (VideoCodec.toLowerCase().contains("h263"))
				return "H263 (h263)";
			else if (VideoCodec.toLowerCase().contains("flv1"))
				return "Flash Video (FLV1)";
			else if (VideoCodec.toLowerCase().contains("mpeg1video"))
				return "MPEG-1/2 Video (mpgv)";
			else if (VideoCodec.toLowerCase().contains("mjpeg"))
				return "Motion JPEG Codec";
			else if (VideoCodec.toLowerCase().equals("svq3"))
				return "SVQ-3 (Sorenson Video v3)(SVQ3)";
			else if (VideoCodec.toLowerCase().equals("mpeg2video"))
				return "MPEG-1/2 Video (mpgv)";
			else if (VideoCodec.toLowerCase().equals("rv30"))
				return "RealVideo 8 (3.0)(RV30)";
			else
				return VideoCodec;
		}
		return "";
	}

	public String getVideoDecodedFormat() {
		if (VideoDecodedFormat != null && VideoDecodedFormat.length() > 0) {
			// Only "yuv422" is compared case-sensitively. Any other non-empty unmatched format,
			// such as "yuv420p", falls through to "Planar 4:2:0 YUV".
			if (VideoDecodedFormat.equals("yuv422"))
				return "Packed 4:2:2 YUV";
			else if (VideoDecodedFormat.equalsIgnoreCase("RGB24"))
				return "Packed 8:8:8 RGB";
			else if (VideoDecodedFormat.equalsIgnoreCase("BGR24"))
				return "Packed 8:8:8 RGB";
			else if (VideoDecodedFormat.equalsIgnoreCase("YUV422P"))
				return "Planar 4:2:2 YUV";
			else if (VideoDecodedFormat.equalsIgnoreCase("yuvj420p"))
				return "Planar 4:2:0 YUV full scale";
			else
				return "Planar 4:2:0 YUV";
		}

		return "";
	}

	/**
	 * Same code table as getAudioLanguage, and it likewise trims the stored field in place.
	 */
	public String getVideoLanguage() {
		if (VideoLanguage != null) {
			VideoLanguage = VideoLanguage.trim();
			if (VideoLanguage.equals("mul"))
				return "Multiple";
			else if (VideoLanguage.equals("und"))
				return "Undetermined";
			else if (VideoLanguage.equals("mis"))
				return "Uncoded languages";
			else if (VideoLanguage.equals("ang"))
				return "Old English";
			else if (VideoLanguage.equals("ben") || VideoLanguage.equals("bn"))
				return "Bengali";
			else if (VideoLanguage.equals("eng") || VideoLanguage.equals("en"))
				return "English";
			else if (VideoLanguage.equals("fas") || VideoLanguage.equals("fa"))
				return "Persian";
			else if (VideoLanguage.equals("fra") || VideoLanguage.equals("fr"))
				return "French";
			else if (VideoLanguage.equals("frm"))
				return "Middle French";
			else if (VideoLanguage.equals("deu") || VideoLanguage.equals("de"))
				return "German";
			else if (VideoLanguage.equals("spa") || VideoLanguage.equals("es"))
				return "Spanish";
			else if (VideoLanguage.equals("ara") || VideoLanguage.equals("ar"))
				return "Arabic";
			else if (VideoLanguage.equals("hye") || VideoLanguage.equals("hy"))
				return "Armenian";
			else if (VideoLanguage.equals("jpn") || VideoLanguage.equals("ja"))
				return "Japanese";
			else if (VideoLanguage.equals("por") || VideoLanguage.equals("pt"))
				return "Portuguese";
			else if (VideoLanguage.equals("ita") || VideoLanguage.equals("it"))
				return "Italian";
			else if (VideoLanguage.equals("kor") || VideoLanguage.equals("ko"))
				return "Korian";
			else if (VideoLanguage.equals("zho") || VideoLanguage.equals("zh"))
				return "Chinese";
			else if (VideoLanguage.equals("ind") || VideoLanguage.equals("id"))
				return "Indonesian";
			else if (VideoLanguage.equals("tur") || VideoLanguage.equals("tr"))
				return "Turkish";
			else
				return VideoLanguage;
		}
		return "";
	}

	@Override
	public String toString() {
		// Labels are joined with no separators. Null codec, resolution and ratio fields print
		// "n/a", while the other null strings print "null". Languages, stream indexes, size,
		// creation time and millisecond duration are left out.
		return "TotalBitrate:" + TotalBitrate + "VideoBitrate:" + VideoBitrate + "AudioBitrate:" + AudioBitrate + "VideoDuration:" + VideoDuration + "Rotation:" + Rotation
				+ "VideoCodec:" + (VideoCodec == null ? "n/a" : VideoCodec) + "VideoFrameRate:" + VideoFrameRate + "AudioChannel:" + AudioChannel + "AudioSampleRate:"
				+ AudioSampleRate + "VideoDecodedFormat:" + VideoDecodedFormat + "AudioCodec:" + (AudioCodec == null ? "n/a" : AudioCodec) + "VideoResolution:"
				+ (VideoResolution == null ? "n/a" : VideoResolution.x + "," + VideoResolution.y) + "SampleAspectRatio:"
				+ (SampleAspectRatio == null ? "n/a" : SampleAspectRatio.x + "," + SampleAspectRatio.y) + "DisplayAspectRatio:"
				+ (DisplayAspectRatio == null ? "n/a" : DisplayAspectRatio.x + "," + DisplayAspectRatio.y) + " FrameRate" + FrameRate;
	}
}
