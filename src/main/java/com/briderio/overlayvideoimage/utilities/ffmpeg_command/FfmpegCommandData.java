/*
 * Collects the settings of one ffmpeg run and turns them into an argument list. Builder owns the
 * FfmpegCommandData, and its setters fill it. computeBitrates turns a BitrateAllocator's result
 * into bitrate strings. buildArgs then assembles global flags, inputs, one filter_complex graph
 * (scaling or rotation, image overlays, text, music or volume), codec and bitrate options, and the
 * pass-specific outputs. buildArgs reads inputMetaData, so setInputMetaData must come first.
 * buildArgs also rewrites labels on the shared filter chain and clears copyAudio, so every later
 * call starts from that changed state.
 */
package com.briderio.overlayvideoimage.utilities.ffmpeg_command;

import app.resources.DebugFlags;
import app.util.AppUtils;
import app.util.PreferencesStore;

import android.content.Context;
import android.media.AudioManager;

import com.briderio.overlayvideoimage.OverlayMediaApplication;
import com.briderio.overlayvideoimage.models.ExtendedFile;
import com.briderio.overlayvideoimage.models.MediaMetaData;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.overlay.GIFOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Options for one ffmpeg run. The nested Builder sets them and turns them into an argument list.
 */
public class FfmpegCommandData {
	/** A time as FFmpeg's options take it, in seconds with three decimals: 2050 ms gives "2.050". */
	static String seconds(long millis) {
		// The seconds part is truncated and the remainder is zero-padded to three digits, so 61005
		// gives "61.005".
		return String.format(Locale.US, "%d.%03d", TimeUnit.MILLISECONDS.toSeconds(millis), millis % 1000);
	}

		private String inputPath;
		private String outputPath;
		private int mediaType;
		private MediaMetaData inputMetaData;
		private MediaMetaData outputMetaData;
		/**
		 * Overlay graph builder. buildArgs creates an empty one if none is set, and it rewrites
		 * its outputLabel and lastLabel, which addMapArgs then maps.
		 */
		private OverlayFilterGraphBuilder filterChain;
		/**
		 * Text overlays, which are chained after the image overlays or after the base video label.
		 */
		private TextFilterChain textFilterChain;
		/**
		 * Setting an allocator is the only thing that switches on two-pass mode; see isTwoPass.
		 */
		private BitrateAllocator bitrateAllocator;
		private MusicCommand musicCommand;

		/**
		 * Read only when music mixes with overlays and has no base volume; false clears the music
		 * input label.
		 */
		private boolean hasAudio;
		/**
		 * With no scale factor or target size, this adds a scale step that trims odd dimensions to
		 * even ones.
		 */
		private boolean needsScale = false;
		/**
		 * Scale factor applied through scaledSize; 0 means none.
		 */
		private float scale = 0;
		/**
		 * Canvas size for the colour background, used only when neither scale nor targetSize is
		 * set.
		 */
		private SerializablePoint defaultSize;
		private SerializablePoint targetSize;
		/**
		 * Only 90, 180 and 270 add transpose filters, and only for mediaType 86 with no background
		 * colour.
		 */
		private int rotation;
		/**
		 * Drops the "-filter_complex" flag; with music only, the music output becomes the plain
		 * stream "1:a".
		 */
		private boolean skipFilterComplex;
		//misc properties
		private Float volume;
		/**
		 * Cleared by buildArgs whenever the audio goes through a filter, because filtered audio
		 * has to be encoded.
		 */
		private boolean copyAudio = true;
		private boolean singleFrame = false;
		private String backgroundColor;
		private boolean useVsync = false;
		/**
		 * Pass 1 and pass 2 pick the two-pass argument sets; in two-pass mode any other value
		 * yields no output arguments.
		 */
		private int passNumber = 0;
		//media codec properties
		private String videoCodec;
		private String audioCodec;
		/**
		 * Strings such as "56.24k", set only by computeBitrates.
		 */
		private String videoBitrate;
		private String audioBitrate;

	public static class Builder{

		private final FfmpegCommandData options;
		/**
		 * Grows by 1024 on each enlargeMuxingQueue call, so two calls give 2048; 0 leaves out
		 * "-max_muxing_queue_size".
		 */
		private int muxingQueueSize = 0;

		public Builder(String inputPath, String outputPath,int mediaType,int rotation,boolean hasAudio,SerializablePoint targetSize){

				options = new FfmpegCommandData();
				options.inputPath = inputPath;
				options.outputPath = outputPath;
				options.mediaType = mediaType;
				options.rotation = rotation;
				options.hasAudio = hasAudio;
				options.targetSize = targetSize;

		}

		public void setVideoCodec(String codec){
			options.videoCodec = codec;
		}

		/**
		 * A two-pass caller raises this to 1 for the first run and to 2 for the second, calling
		 * buildArgs after each step.
		 */
		public Builder incrementPassNumber(boolean increment){
			if(increment){
				options.passNumber++;
			}else{
				options.passNumber--;
			}
			return this;
		}

		/**
		 * A non-empty colour replaces the input file with a generated lavfi colour source as input
		 * 0.
		 */
		public void setBackground(String color, SerializablePoint defaultTargetSize){
			options.backgroundColor = color;
			options.defaultSize = defaultTargetSize;
		}

		public void useX264Codec(){
			setVideoCodec("libx264");
		}

		public void enlargeMuxingQueue(){
			muxingQueueSize += 1024;
		}

		public void enableSingleFrame(){
			options.singleFrame = true;
		}

		public void enableVsync(){
			options.useVsync = true;
		}

		/**
		 * Output options, added after the maps and before the output path: "-frames:v 1" keeps a
		 * single frame, and "-vsync 2" is added when enabled.
		 */
		private void addFrameAndVsyncArgs(ArrayList<String> args){
			if(options.singleFrame){
				args.add("-frames:v");
				args.add("1");
			}
			if(muxingQueueSize > 0) {
				args.add("-max_muxing_queue_size");
				args.add(String.valueOf(muxingQueueSize));
			}
			if(options.useVsync){
				args.add("-vsync");
				args.add("2");
			}
		}

		/**
		 * Maps the final video label when it is non-empty. The audio label is mapped only under
		 * the same condition that guards the codec block in buildArgs.
		 */
		private void addMapArgs(ArrayList<String> args){
			if(options.filterChain.outputLabel.length() > 0){
				args.add("-map");
				args.add(options.filterChain.outputLabel);
			}
			//map the processed audio stream when audio is part of the output
			if((options.mediaType == 87
					|| (options.mediaType == 86	&& options.filterChain.hasVideoOverlay())
					|| options.filterChain.hasAudioOverlay()
					|| hasAudioOverlays())
					&& options.filterChain.lastLabel.length() > 0){
				args.add("-map");
				args.add(options.filterChain.lastLabel);
			}
		}

		/**
		 * Runs only for x264 input. The stored speed 618 is the default and adds no preset; 622,
		 * 619, 620 and 621 give ultrafast, fast, slow and veryslow.
		 */
		private void addPresetArgs(ArrayList<String> args){
			if(options.inputMetaData.isX264Codec()){
				int selectedSpeed = (int)PreferencesStore.getPreference("PreferenceVideoSelectedSpeed",618);
				if(selectedSpeed != 618) {
					args.add("-preset");
					if(selectedSpeed == 622){
						args.add("ultrafast");
					}else if(selectedSpeed == 619){
						args.add("fast");
					}else if(selectedSpeed == 620){
						args.add("slow");
					}else if(selectedSpeed == 621){
						args.add("veryslow");
					}
				}
			}
		}


		/**
		 * Multiplies targetSize, with a factor of 0 treated as 1, or else the input resolution,
		 * then takes absolute values and truncates. Input 1920x1080 at 0.33 gives 633x356, which
		 * callers trim to 632x356.
		 */
		private SerializablePoint scaledSize(float defaultScale)
		{
			int w;
			float h;
			if(options.targetSize != null)
			{
				w = (int)Math.abs((options.targetSize.x * (defaultScale == 0 ? 1.0f : defaultScale)));
				h = Math.abs((options.targetSize.y * (defaultScale == 0 ? 1.0f : defaultScale)));
			}
			else
			{
				w = (int)Math.abs(options.inputMetaData.VideoResolution.x * defaultScale);
				h = Math.abs(options.inputMetaData.VideoResolution.y * defaultScale);
			}
			return new SerializablePoint(w, (int)h);
		}

		/**
		 * True only when a music command exists and has at least one audio overlay.
		 */
		private boolean hasAudioOverlays(){
			return options.musicCommand != null
					&& options.musicCommand.getAudioOverlays() != null
					&& options.musicCommand.getAudioOverlays().size() > 0;
		}

		private boolean isTwoPass(){
				return options.bitrateAllocator != null;
		}

		/**
		 * Arguments follow ffmpeg's order: global flags, then input options and inputs, then the
		 * graph, codecs, bitrates, pass options, maps, presets, frame flags, pixel format and
		 * output path.
		 */
		public ArrayList<String> buildArgs()
		{
            String overlaysFilterGraph;
            String baseLabel;
			ArrayList<String> args = new ArrayList<>();
			ArrayList<String> filterArgs = new ArrayList<>();
			boolean hasGIFOverlay = false;

			if(DebugFlags.enabled) {
				args.add("-loglevel");
				args.add("debug");
			}else{
				args.add("-hide_banner");
			}
			// -y lets ffmpeg overwrite an existing output file without asking.
			args.add("-y");

			if(options.backgroundColor != null && options.backgroundColor.length() > 0){
				int w, h;
				if(options.scale != 0){
					SerializablePoint point = scaledSize(options.scale);
					w = point.x;
					h = point.y;
					// Odd sizes drop by one pixel, since encoders such as libx264 with yuv420p
					// need even width and height.
					w = w % 2 != 0 ? w - 1   : w;
					h = h % 2 != 0 ? h - 1   : h;
				}else if(options.targetSize != null){
					w = options.targetSize.x;
					h = options.targetSize.y;
				}else{
					w = options.defaultSize.x;
					h = options.defaultSize.y;
				}
				args.add("-f");
				args.add("lavfi");
				args.add("-i");
				// The '#' is stripped, so "#FF0000" at 640x480 gives
				// "color=0xFF0000:s=640x480:d=1", a one-second source.
				args.add("color=0x" + options.backgroundColor.replace("#","") + ":s=" + w + "x" + h + ":d=1");
			}else{
				args.add("-i");
				args.add(options.inputPath);
			}

			ArrayList<OverlayFilterModel> filterModels;
			if(options.filterChain != null){
				filterModels = options.filterChain.getFilterModels();
				// Each overlay adds an input in list order, so with no background input 0 is the
				// base and overlay i is input i+1. Type 90 adds no input.
				for(int i = 0;i < filterModels.size();i++){
					OverlayFilterModel overlayFilterModel = filterModels.get(i);
					switch(overlayFilterModel.mediaType){
						case 89 :
							GIFOverlayFilterModel gifOverlayFilterModel = (GIFOverlayFilterModel) overlayFilterModel;
							// -ignore_loop and -stream_loop are input options, so they must come
							// before the GIF's -i to apply to it.
							if(gifOverlayFilterModel.trimToMedia){
								//overriding the default behaviour
								args.add("-ignore_loop");
								args.add("0");
							}
							if(!gifOverlayFilterModel.hasDuration){
								//overriding the default behaviour
								args.add("-stream_loop");
								args.add("-1");
							}
							hasGIFOverlay = true;
							args.add("-i");
							args.add(overlayFilterModel.content.path);//provide media path
							break;
						case 90:
							break;
						default:
							args.add("-i");
							args.add(overlayFilterModel.content.path);//provide media path
					}
				}
			}else{
				filterModels = new ArrayList<>();
				// "0:a?" refers to the base audio and lets ffmpeg go on when there is none.
				options.filterChain = new OverlayFilterGraphBuilder(new ArrayList<OverlayFilterModel>(),"0:a?",0,null);
			}
			//add music overlay
			if(hasAudioOverlays()) {
				// Music comes after the base and the overlays: with two overlays its index is "3",
				// and with none it is "1".
				options.musicCommand.inputIndex = String.valueOf(filterModels.size() + 1);
			}
			if(options.musicCommand != null && options.musicCommand.inputPath != null && options.musicCommand.inputPath.length() > 0){
				args.add("-i");
				args.add(options.musicCommand.inputPath);
			}

			if(!options.skipFilterComplex) {
				args.add("-filter_complex");
			}
			overlaysFilterGraph = "";
			baseLabel = "";
			//build filter chain
			if(options.backgroundColor == null || options.backgroundColor.length() == 0) {
				// transpose=1 turns 90 degrees clockwise and transpose=2 counter-clockwise, so two
				// transpose=2 steps turn 180 degrees.
				if(options.mediaType == 86 && options.rotation > 0){
					switch (options.rotation){
						case 90:
							baseLabel = "[0:v]"
									+ "transpose=1";
							break;
						case 180:
							baseLabel = "[0:v]"
									+ "transpose=2,transpose=2";
							break;
						case 270:
							baseLabel = "[0:v]"
									+ "transpose=2";
							break;
					}
					//add scale
					if(options.scale != 0){
						SerializablePoint point = scaledSize(options.scale);
						int w = point.x;
						int h = point.y;
						w = w % 2 != 0 ? w - 1   : w;
						h = h % 2 != 0 ? h - 1   : h;
						// scaledSize used the unrotated input resolution, so after a 90 or 270
						// degree turn the sides swap: 1920x1080 at 0.5 gives scale=540:960.
						if(options.targetSize == null && (options.rotation == 90 || options.rotation == 270)){
							//rotating by 90 or 270 degrees swaps width and height
							baseLabel += "," + "scale=" + h + ":" + w + "[ti];";
						}else{
							baseLabel += "," + "scale=" + w + ":" + h + "[ti];";
						}
					}else if(options.targetSize != null){
						baseLabel += "," + "scale=" + options.targetSize.x + ":" + options.targetSize.y + "[ti];";
					}else if(options.needsScale){
						// For example, an input 1081 pixels high becomes 1080.
						baseLabel += ","+ "scale='iw-mod(iw,2)':'ih-mod(ih,2)'[ti];";
					}else{
						// No scaling is needed here; the label only names the transposed stream.
						baseLabel += "[ti];";
					}
					//change base
					options.filterChain.baseVideoLabel = "[ti]";
				}else if(options.needsScale //scale for output specs.
						|| options.scale != 0){
					// Same scaling as above but without rotation, labelled [si].
					if(options.scale != 0){
						SerializablePoint point = scaledSize(options.scale);
						int w = point.x;
						int h = point.y;
						w = w % 2 != 0 ? w - 1   : w;
						h = h % 2 != 0 ? h - 1   : h;
						baseLabel = "[0:v]scale=" + w + ":" + h + "[si];";
					}else if(options.targetSize != null){
						baseLabel = "[0:v]scale=" + options.targetSize.x + ":" + options.targetSize.y + "[si];";
					}else{
						baseLabel = "[0:v]scale='iw-mod(iw,2)':'ih-mod(ih,2)'[si];";
					}
					//change base
					options.filterChain.baseVideoLabel = "[si]";
				}else{
					if(options.targetSize != null){
						// A target size alone still forces a scale to exactly that size.
						baseLabel = "[0:v]scale=" + options.targetSize.x + ":" + options.targetSize.y + "[si];";
						//change base
						options.filterChain.baseVideoLabel = "[si]";
					}
				}
			}
			// Base rotation and scaling steps come before the overlays, which read from the base
			// label set above.
			overlaysFilterGraph = baseLabel + options.filterChain.buildFilterGraph();
			boolean hasImageOverlays = options.filterChain.getFilterModels().size() > 0;
			boolean hasTextOverlays = options.textFilterChain != null && options.textFilterChain.getFilterModels().size() > 0;
			//append text filters if any
			if(hasTextOverlays){
				if(hasImageOverlays){
					// Text is drawn on the image overlays' output, so both effects reach the final
					// stream.
					options.textFilterChain.outputLabel = options.filterChain.outputLabel;//the output of the other is the input of this
				}else{
					options.textFilterChain.outputLabel = options.filterChain.baseVideoLabel;
				}
				overlaysFilterGraph += (hasImageOverlays ? ";" : "") + options.textFilterChain.buildFilterGraph();
				// The text output is mapped as the final video.
				options.filterChain.outputLabel = "[to]";
			}
			if(overlaysFilterGraph.length() > 0) {
				filterArgs.add(overlaysFilterGraph);
			}

			//process music
			if(hasAudioOverlays()) {
				// The overlay chain's audio-output flag is passed on to the music graph builder.
				boolean reverseAudio = options.filterChain.hasAudioOutput;
				if (!hasImageOverlays && !hasTextOverlays) {
					if(options.skipFilterComplex){//then it belongs to output options
						// With no overlays, the music input is index 1, so its audio can be mapped
						// directly.
						options.musicCommand.outputLabel = "1:a";
					}else {
						if (filterArgs.size() > 0) {
							String currentArgs = filterArgs.get(filterArgs.size() - 1);
							// The music graph is glued onto the base scaling graph so a single
							// -filter_complex value holds both.
							String newArgs = currentArgs + options.musicCommand.buildFilterGraph(reverseAudio);
							filterArgs.set(filterArgs.size() - 1, newArgs);
						} else {
							filterArgs.add(options.musicCommand.buildFilterGraph(reverseAudio));
						}
					}
				} else {
					if(reverseAudio){
						// Music takes its input from the overlay chain's last audio label.
						options.musicCommand.inputLabel = options.filterChain.lastLabel;
					}else{
						if (!options.filterChain.hasAudioOverlay() && (options.musicCommand.getBaseVolume() == null || options.musicCommand.getBaseVolume() == 0)) {
							//receive audio from input stream (0)
							if(!options.hasAudio) {
								options.musicCommand.inputLabel = "";
							}
						} else if (options.mediaType == 86) {
							//receive audio from the overlay output stream
							options.musicCommand.inputLabel = "[" + options.filterChain.lastLabel + "]";
						}
					}
					//there is something to burn to
					String currentArgs = filterArgs.get(filterArgs.size() - 1);
					String cmd = options.musicCommand.buildFilterGraph(reverseAudio);
					// A ';' separates the music graph only when it is non-empty.
					String newArgs = currentArgs + (cmd.length() > 0 ? ";" : "") + cmd;
					filterArgs.set(filterArgs.size() - 1, newArgs);
				}

				if(!hasImageOverlays && !hasTextOverlays && !options.needsScale && options.targetSize == null){//nothing is burnt into the video, so map the input video directly
					// Nothing changes the video, so the base stream is mapped unchanged; otherwise
					// the scaled [si] stream is used.
					options.filterChain.outputLabel = "0:v";
				}else if(!hasImageOverlays && !hasTextOverlays){
					options.filterChain.outputLabel = "[si]";
				}

				// The music output replaces the audio label that addMapArgs maps.
				options.filterChain.lastLabel = options.musicCommand.outputLabel;
				//audio is re-encoded, so it can't be copied
				options.copyAudio = false;
			}else if(options.volume != null){
				AudioManager audioManager = (AudioManager) OverlayMediaApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
				if(audioManager != null) {
					int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					String currentArgs = filterArgs.get(filterArgs.size() - 1);
					//new audio stream with the volume relative to the device's maximum music volume
					String cmd = ";[0:a]volume=" + String.format(AppUtils.getUsLocale(), "%.2f", options.volume * 1.0 / maxVolume) + "[bva]";
					String newArgs = currentArgs + cmd;
					filterArgs.set(filterArgs.size() - 1, newArgs);
					options.filterChain.lastLabel = "[bva]";
					//audio is re-encoded, so it can't be copied
					options.copyAudio = false;
				}
			}

			//add volume, if any, and other filter based args
			args.addAll(filterArgs);
			if((options.mediaType == 87
					|| (options.mediaType == 86	&& options.filterChain.hasVideoOverlay())
					|| options.filterChain.hasAudioOverlay()
					|| hasAudioOverlays())) {
				// Copy only when the audio isn't filtered and the overlay chain produces no audio
				// of its own.
				if(options.copyAudio && !options.filterChain.hasAudioOutput) {
					args.add("-c:a");
					args.add("copy");
				}
				// An explicit audio codec applies only when the audio is encoded, not copied.
				if(options.audioCodec != null && options.audioCodec.length() > 0 && !options.copyAudio) {
					args.add("-c:a");
					args.add(options.audioCodec);
				}
				if(options.videoCodec != null && options.videoCodec.length() > 0) {
					args.add("-c:v");
					args.add(options.videoCodec);
				}
				// Bitrates come from computeBitrates and are added only in two-pass mode.
				if(isTwoPass()){
					if(options.videoBitrate != null && options.videoBitrate.length() > 0){
						args.add("-b:v");
						args.add(options.videoBitrate);
					}
				}
				if(isTwoPass()){
					if(options.audioBitrate != null && options.audioBitrate.length() > 0){
						args.add("-b:a");
						args.add(options.audioBitrate);
					}
				}
			}
			if(isTwoPass()){
				// Pass 1 writes only statistics to the pass log and discards its media output to
				// /dev/null.
				if(options.passNumber == 1){
					args.add("-pass");
					args.add("1");
					addMapArgs(args);
					addPresetArgs(args);
					addFrameAndVsyncArgs(args);
					//the first pass writes no output file, so the format must be given
					args.add("-f");
					args.add(options.bitrateAllocator.container);
					args.add("-passlogfile");
					// Pass 2 must read the same log path, so both passes build it identically.
					args.add(new File(AppUtils.getTrashDirectory(),"multipasslogfile").getAbsolutePath());
					args.add("/dev/null");
				}else if(options.passNumber == 2){
					args.add("-pass");
					args.add("2");
					addMapArgs(args);
					addPresetArgs(args);
					addFrameAndVsyncArgs(args);
					args.add("-passlogfile");
					args.add(new File(AppUtils.getTrashDirectory(),"multipasslogfile").getAbsolutePath());
					//force yuv420p for GIF inputs and scaled output
					if(hasGIFOverlay || options.scale != 0){
						// yuv420p is forced when GIF inputs or scaling are involved.
						args.add("-pix_fmt");
						args.add("yuv420p");
					}
					args.add(options.outputPath);
				}
			}else{
				// Single-pass mode uses the same option order as pass 2, without -pass and
				// -passlogfile.
				addMapArgs(args);
				addPresetArgs(args);
				addFrameAndVsyncArgs(args);
				//force yuv420p for GIF inputs and scaled output
				if(hasGIFOverlay || options.scale != 0){
					args.add("-pix_fmt");
					args.add("yuv420p");
				}
				args.add(options.outputPath);
			}
			return args;
		}

		/**
		 * Empties the model list in place and keeps the chain object with its labels, so a later
		 * setFilterChain adds to it.
		 */
		public void clearFilterChain() {
				if(options.filterChain != null){
					if(options.filterChain.getFilterModels() != null){
						options.filterChain.getFilterModels().clear();
					}
				}
		}

		public void clearTextFilterChain(){
			if(options.textFilterChain != null){
				if(options.textFilterChain.getFilterModels() != null){
					options.textFilterChain.getFilterModels().clear();
				}
			}
		}

		public void enableNeedsScale(){
			options.needsScale = true;
		}

		public void setAudioCodec(String audioCodec) {
				options.audioCodec = audioCodec;
		}

		public void setScale(float scale) {
			options.scale = scale;
		}

		public void setVolume(float percentage) {
			options.volume = percentage;
		}

		public Builder setCopyAudio(boolean copy){
			options.copyAudio = copy;
			return this;
		}

		/**
		 * Does nothing without an allocator. US locale keeps '.' as the decimal point, so 56.2367
		 * becomes "56.24k". It also overwrites the rates in inputMetaData.
		 */
		public void computeBitrates(MediaMetaData inputMetaData) {
			if(isTwoPass()){
				options.outputMetaData = options.bitrateAllocator.allocateBitrate(options.bitrateAllocator.fileSizeLimit, inputMetaData);
				options.videoBitrate = String.format(AppUtils.getUsLocale(), "%.2f", options.outputMetaData.VideoBitrate) + "k";
				options.audioBitrate = String.format(AppUtils.getUsLocale(), "%.2f", options.outputMetaData.AudioBitrate) + "k";
			}
		}

		public Builder setInputMetaData(MediaMetaData inputMetaData) {
			options.inputMetaData = inputMetaData;
			return this;
		}

		public void setMusicCommand(MusicCommand cmd) {
				options.musicCommand = cmd;
		}

		/** The output keeps its path but takes the given extension, which decides its container. */
		public Builder setOutputExtension(String extension) {
			ExtendedFile outputFile = new ExtendedFile(options.outputPath);
			outputFile.changeFileExtension(extension);
			options.outputPath = outputFile.getFile().getAbsolutePath();
			return this;
		}

		public Builder setOutputPath(String outputPath) {
			options.outputPath = outputPath;
			return this;
		}

		public void setBitrateAllocator(BitrateAllocator bitrateAllocator) {
				options.bitrateAllocator = bitrateAllocator;
		}

		/**
		 * The first call creates the chain from the base label, volume and resolution. Later calls
		 * only append models and ignore those three arguments, while mediaType, length and audio
		 * flag are overwritten every time.
		 */
		public void setFilterChain(ArrayList<OverlayFilterModel> newFilterChain, int mediaType,long baseMediaLength,boolean baseHasAudio, String baseVideoLabel, int baseVolume, SerializablePoint defaultResolution) {
			if(options.filterChain == null){
				options.filterChain = new OverlayFilterGraphBuilder(newFilterChain,baseVideoLabel,baseVolume,defaultResolution);
			}else{
				options.filterChain.addFilters(newFilterChain);
			}
			options.filterChain.mediaType = mediaType;
			options.filterChain.baseMediaLength = baseMediaLength;
			options.filterChain.baseHasAudio = baseHasAudio;
		}

		public void setSkipFilterComplex(boolean skipFilterComplex) {
			options.skipFilterComplex = skipFilterComplex;
		}

		/**
		 * The first call creates the text chain; later calls append models and ignore
		 * defaultResolution.
		 */
		public void setTextFilterChain(ArrayList<TextOverlayFilterModel> newFilterChain,SerializablePoint defaultResolution) {
			if(options.textFilterChain == null){
				options.textFilterChain = new TextFilterChain(newFilterChain,defaultResolution);
			}else{
				options.textFilterChain.addFilters(newFilterChain);
			}
		}
	}
}
