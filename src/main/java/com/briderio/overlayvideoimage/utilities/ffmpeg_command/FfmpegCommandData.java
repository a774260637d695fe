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
 * Options for one ffmpeg run. Fields are reached only through the static accessors below, and the
 * nested Builder turns them into an argument list.
 */
public class FfmpegCommandData {
	/** A time as FFmpeg's options take it, in seconds with three decimals: 2050 ms gives "2.050". */
	static String seconds(long millis) {
		return String.format(Locale.US, "%d.%03d", TimeUnit.MILLISECONDS.toSeconds(millis), millis % 1000);
	}

		private String inputPath;
		private String outputPath;
		private int mediaType;
		private MediaMetaData inputMetaData;
		private MediaMetaData outputMetaData;
		private OverlayFilterGraphBuilder filterChain;
		private TextFilterChain textFilterChain;
		private BitrateAllocator bitrateAllocator;
		private MusicCommand musicCommand;

		private boolean hasAudio;
		private boolean needsScale = false;
		private float scale = 0;
		private SerializablePoint defaultSize;
		private SerializablePoint targetSize;
		private int rotation;
		private boolean skipFilterComplex;
		//misc properties
		private Float volume;
		private boolean copyAudio = true;
		private boolean singleFrame = false;
		private String backgroundColor;
		private boolean useVsync = false;
		private int passNumber = 0;
		//media codec properties
		private String videoCodec;
		private String audioCodec;
		private String videoBitrate;
		private String audioBitrate;

	/**
	 * buildArgs rewrites labels on the filter chain and music command (outputLabel, lastLabel,
	 * baseVideoLabel, inputLabel). A second call on the same builder therefore starts from the
	 * labels the first call left. For two-pass encoding the pass number is changed between calls.
	 */
	public static class Builder{

		private final FfmpegCommandData options;
		private int muxingQueueSize = 0;

		public Builder(String inputPath, String outputPath,int mediaType,int rotation,boolean hasAudio,SerializablePoint targetSize){

				options = new FfmpegCommandData();
				setInputPath(options,inputPath);
				FfmpegCommandData.setOutputPath(options,outputPath);
				setMediaType(options,mediaType);
				setRotation(options,rotation);
				setHasAudio(options,hasAudio);
				setTargetSize(options,targetSize);

		}

		public void setVideoCodec(String codec){
			FfmpegCommandData.setVideoCodec(options,codec);
		}

		/**
		 * passNumber starts at 0. With a bitrate allocator set, buildArgs adds mapping, log file
		 * and output only for pass 1 or 2, so callers step it to 1 and then 2.
		 */
		public Builder incrementPassNumber(boolean Increment){
			if(Increment){
				setPassNumber(options,getPassNumber(options) + 1);
			}else{
				setPassNumber(options,getPassNumber(options) - 1);
			}
			return this;
		}

		public void setBackground(String color, SerializablePoint defaultTargetSize){
			setBackgroundColor(options,color);
			setDefaultSize(options,defaultTargetSize);
		}

		public void useX264Codec(){
			setVideoCodec("libx264");
		}

		/**
		 * Each call adds 1024, e.g. two calls give -max_muxing_queue_size 2048. While it is 0 the
		 * flag is left out.
		 */
		public void enlargeMuxingQueue(){
			muxingQueueSize += 1024;
		}

		public void enableSingleFrame(){
			setSingleFrame(options,true);
		}

		public void enableVsync(){
			setUseVsync(options,true);
		}

		/**
		 * These are output options, so they are added after the filter graph and before the output
		 * path.
		 */
		private void addFrameAndVsyncArgs(ArrayList<String> args){
			if(getSingleFrame(options)){
				args.add("-frames:v");
				args.add("1");
			}
			if(muxingQueueSize > 0) {
				args.add("-max_muxing_queue_size");
				args.add(String.valueOf(muxingQueueSize));
			}
			if(getUseVsync(options)){
				// Mode 2 passes frames with their timestamps and drops any that would repeat a
				// timestamp.
				args.add("-vsync");
				args.add("2");
			}
		}

		/**
		 * The audio condition matches the one guarding the codec arguments in buildArgs, so change
		 * both together. An empty label adds no -map for that stream.
		 */
		private void addMapArgs(ArrayList<String> args){
			if(getFilterChain(options).outputLabel.length() > 0){
				args.add("-map");
				args.add(getFilterChain(options).outputLabel);
			}
			//map the processed audio stream when audio is part of the output
			if((getMediaType(options) == 87
					|| (getMediaType(options) == 86	&& getFilterChain(options).hasVideoOverlay())
					|| getFilterChain(options).hasAudioOverlay()
					|| hasAudioOverlays())
					&& getFilterChain(options).lastLabel.length() > 0){
				args.add("-map");
				args.add(getFilterChain(options).lastLabel);
			}
		}

		private void addPresetArgs(ArrayList<String> args){
			if(getInputMetaData(options).isX264Codec()){
				// -preset is passed only when the stored speed differs from its default 618.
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
		 * Multiplies the target size, or the input resolution when no target is set, by the scale
		 * and truncates toward zero. abs keeps a negative scale positive. Example: 1920x1081 at
		 * 0.5 gives 960x540. Scale 0 counts as 1 only for the target size, so callers pass a
		 * non-zero scale. Without a target size, the input metadata must be set.
		 */
		private SerializablePoint scaledSize(float defaultScale)
		{
			int w;
			float h;
			if(getTargetSize(options) != null)
			{
				w = (int)Math.abs((getTargetSize(options).x * (defaultScale == 0 ? 1.0f : defaultScale)));
				h = Math.abs((getTargetSize(options).y * (defaultScale == 0 ? 1.0f : defaultScale)));
			}
			else
			{
				w = (int)Math.abs(getInputMetaData(options).VideoResolution.x * defaultScale);
				h = Math.abs(getInputMetaData(options).VideoResolution.y * defaultScale);
			}
			return new SerializablePoint(w, (int)h);
		}

		private boolean hasAudioOverlays(){
			return getMusicCommand(options) != null
					&& getMusicCommand(options).getAudioOverlays() != null
					&& getMusicCommand(options).getAudioOverlays().size() > 0;
		}

		private boolean isTwoPass(){
				return getBitrateAllocator(options) != null;
		}

		public ArrayList<String> buildArgs()
		{
            String overlaysFilterGraph;
            String baseLabel;
			ArrayList<String> args = new ArrayList<>();
			ArrayList<String> filterArgs = new ArrayList<>();
			boolean hasGIFOverlay = false;

			// Debug logging replaces -hide_banner. -y overwrites an existing output without
			// asking, since nobody answers a prompt.
			if(DebugFlags.enabled) {
				args.add("-loglevel");
				args.add("debug");
			}else{
				args.add("-hide_banner");
			}
			args.add("-y");

			// A background colour replaces the main input with a one-second lavfi colour source.
			// The size comes from the scale, then the target size, then the default size given to
			// setBackground. That default must be set when neither of the others is.
			if(getBackgroundColor(options) != null && getBackgroundColor(options).length() > 0){
				int w, h;
				if(getScale(options) != 0){
					SerializablePoint point = scaledSize(getScale(options));
					w = point.x;
					h = point.y;
					// Odd dimensions are rounded down, e.g. 641x361 becomes 640x360, because 4:2:0
					// video needs even sizes.
					w = w % 2 != 0 ? w - 1   : w;
					h = h % 2 != 0 ? h - 1   : h;
				}else if(getTargetSize(options) != null){
					w = getTargetSize(options).x;
					h = getTargetSize(options).y;
				}else{
					w = getDefaultSize(options).x;
					h = getDefaultSize(options).y;
				}
				args.add("-f");
				args.add("lavfi");
				args.add("-i");
				// The '#' is dropped, so "#FF8800" becomes "0xFF8800".
				args.add("color=0x" + getBackgroundColor(options).replace("#","") + ":s=" + w + "x" + h + ":d=1");
			}else{
				args.add("-i");
				args.add(getInputPath(options));
			}

			// Input order is fixed: 0 is the base or colour source, then one input per overlay
			// model in list order. Type 90 models add none.
			ArrayList<OverlayFilterModel> filterModels;
			if(getFilterChain(options) != null){
				filterModels = getFilterChain(options).getFilterModels();
				for(int i = 0;i < filterModels.size();i++){
					OverlayFilterModel overlayFilterModel = filterModels.get(i);
					switch(overlayFilterModel.mediaType){
						case 89 :
							GIFOverlayFilterModel gifOverlayFilterModel = (GIFOverlayFilterModel) overlayFilterModel;
							// These are input options, so they must precede their -i. -ignore_loop
							// 0 makes the GIF demuxer obey the file's loop count, and -stream_loop
							// -1 repeats the input without end.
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
				// An empty chain stands in so later code can read and set its labels. "0:a?" maps
				// input audio only if it exists.
				filterModels = new ArrayList<>();
				FfmpegCommandData.setFilterChain(options,new OverlayFilterGraphBuilder(new ArrayList<OverlayFilterModel>(),"0:a?",0,null));
			}
			//add music overlay
			if(hasAudioOverlays()) {
				// The music input follows the overlay inputs, e.g. two models put it at index 3.
				getMusicCommand(options).inputIndex = String.valueOf(filterModels.size() + 1);
			}
			if(getMusicCommand(options) != null && getMusicCommand(options).inputPath != null && getMusicCommand(options).inputPath.length() > 0){
				args.add("-i");
				args.add(getMusicCommand(options).inputPath);
			}

			if(!getSkipFilterComplex(options)) {
				args.add("-filter_complex");
			}
			overlaysFilterGraph = "";
			baseLabel = "";
			//build filter chain
			if(getBackgroundColor(options) == null || getBackgroundColor(options).length() == 0) {
				// Rotation is applied with transpose, which swaps width and height for 90 and 270.
				// 180 is two quarter turns.
				if(getMediaType(options) == 86 && getRotation(options) > 0){
					int rotation = getRotation(options);
					switch (rotation){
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
					if(getScale(options) != 0){
						SerializablePoint point = scaledSize(getScale(options));
						int w = point.x;
						int h = point.y;
						w = w % 2 != 0 ? w - 1   : w;
						h = h % 2 != 0 ? h - 1   : h;
						// scaledSize works from the unrotated input size, so only that derived
						// size is swapped. A given target size is used as it stands.
						if(getTargetSize(options) == null && (getRotation(options) == 90 || getRotation(options) == 270)){
							//rotating by 90 or 270 degrees swaps width and height
							baseLabel += "," + "scale=" + h + ":" + w + "[ti];";
						}else{
							baseLabel += "," + "scale=" + w + ":" + h + "[ti];";
						}
					}else if(getTargetSize(options) != null){
						baseLabel += "," + "scale=" + getTargetSize(options).x + ":" + getTargetSize(options).y + "[ti];";
					}else if(getNeedsScale(options)){
						// Trims one pixel from odd sides, e.g. 1081 becomes 1080.
						baseLabel += ","+ "scale='iw-mod(iw,2)':'ih-mod(ih,2)'[ti];";
					}else{
						baseLabel += "[ti];";
					}
					//change base
					getFilterChain(options).baseVideoLabel = "[ti]";
				}else if(getNeedsScale(options) //scale for output specs.
						|| getScale(options) != 0){
					if(getScale(options) != 0){
						SerializablePoint point = scaledSize(getScale(options));
						int w = point.x;
						int h = point.y;
						w = w % 2 != 0 ? w - 1   : w;
						h = h % 2 != 0 ? h - 1   : h;
						baseLabel = "[0:v]scale=" + w + ":" + h + "[si];";
					}else if(getTargetSize(options) != null){
						baseLabel = "[0:v]scale=" + getTargetSize(options).x + ":" + getTargetSize(options).y + "[si];";
					}else{
						baseLabel = "[0:v]scale='iw-mod(iw,2)':'ih-mod(ih,2)'[si];";
					}
					//change base
					getFilterChain(options).baseVideoLabel = "[si]";
				}else{
					if(getTargetSize(options) != null){
						baseLabel = "[0:v]scale=" + getTargetSize(options).x + ":" + getTargetSize(options).y + "[si];";
						//change base
						getFilterChain(options).baseVideoLabel = "[si]";
					}
				}
			}
			// baseLabel ends with ';' whenever it is non-empty, so it joins the overlay graph
			// directly.
			overlaysFilterGraph = baseLabel + getFilterChain(options).buildFilterGraph();
			boolean hasImageOverlays = getFilterChain(options).getFilterModels().size() > 0;
			boolean hasTextOverlays = getTextFilterChain(options) != null && getTextFilterChain(options).getFilterModels().size() > 0;
			//append text filters if any
			if(hasTextOverlays){
				if(hasImageOverlays){
					getTextFilterChain(options).outputLabel = getFilterChain(options).outputLabel;//the output of the other is the input of this
				}else{
					getTextFilterChain(options).outputLabel = getFilterChain(options).baseVideoLabel;
				}
				overlaysFilterGraph += (hasImageOverlays ? ";" : "") + getTextFilterChain(options).buildFilterGraph();
				// From here the video is mapped from [to], so the text graph must label its final
				// output that way.
				getFilterChain(options).outputLabel = "[to]";
			}
			if(overlaysFilterGraph.length() > 0) {
				filterArgs.add(overlaysFilterGraph);
			}

			//process music
			if(hasAudioOverlays()) {
				boolean reverseAudio = getFilterChain(options).hasAudioOutput;
				if (!hasImageOverlays && !hasTextOverlays) {
					// With no overlays the filter model list is empty, so the music file is input
					// 1 and can be mapped as "1:a" without a graph label.
					if(getSkipFilterComplex(options)){//then it belongs to output options
						getMusicCommand(options).outputLabel = "1:a";
					}else {
						if (filterArgs.size() > 0) {
							String currentArgs = filterArgs.get(filterArgs.size() - 1);
							String newArgs = currentArgs + getMusicCommand(options).buildFilterGraph(reverseAudio);
							filterArgs.set(filterArgs.size() - 1, newArgs);
						} else {
							filterArgs.add(getMusicCommand(options).buildFilterGraph(reverseAudio));
						}
					}
				} else {
					if(reverseAudio){
						getMusicCommand(options).inputLabel = getFilterChain(options).lastLabel;
					}else{
						if (!getFilterChain(options).hasAudioOverlay() && (getMusicCommand(options).getBaseVolume() == null || getMusicCommand(options).getBaseVolume() == 0)) {
							//receive audio from input stream (0)
							if(!getHasAudio(options)) {
								getMusicCommand(options).inputLabel = "";
							}
						} else if (getMediaType(options) == 86) {
							//receive audio from the overlay output stream
							getMusicCommand(options).inputLabel = "[" + getFilterChain(options).lastLabel + "]";
						}
					}
					//there is something to burn to
					String currentArgs = filterArgs.get(filterArgs.size() - 1);
					String cmd = getMusicCommand(options).buildFilterGraph(reverseAudio);
					String newArgs = currentArgs + (cmd.length() > 0 ? ";" : "") + cmd;
					filterArgs.set(filterArgs.size() - 1, newArgs);
				}

				// "0:v" is a plain stream specifier, so it is not bracketed like filter labels.
				if(!hasImageOverlays && !hasTextOverlays && !getNeedsScale(options) && getTargetSize(options) == null){//nothing is burnt into the video, so map the input video directly
					getFilterChain(options).outputLabel = "0:v";
				}else if(!hasImageOverlays && !hasTextOverlays){
					getFilterChain(options).outputLabel = "[si]";
				}

				// From here on, audio is mapped from the music graph's output.
				getFilterChain(options).lastLabel = getMusicCommand(options).outputLabel;
				//audio is re-encoded, so it can't be copied
				FfmpegCommandData.setCopyAudio(options,false);
			}else if(getVolume(options) != null){
				// This needs a filter graph already in filterArgs to append to. Example: volume 10
				// with a maximum of 15 gives volume=0.67. The US locale keeps '.' as the decimal
				// mark.
				AudioManager audioManager = (AudioManager) OverlayMediaApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
				if(audioManager != null) {
					int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					String currentArgs = filterArgs.get(filterArgs.size() - 1);
					//new audio stream with the volume relative to the device's maximum music volume
					String cmd = ";[0:a]volume=" + String.format(AppUtils.getUsLocale(), "%.2f", ((double)(getVolume(options) *1.0 / maxVolume))) + "[bva]";
					String newArgs = currentArgs + cmd;
					filterArgs.set(filterArgs.size() - 1, newArgs);
					getFilterChain(options).lastLabel = "[bva]";
					//audio is re-encoded, so it can't be copied
					FfmpegCommandData.setCopyAudio(options,false);
				}
			}

			//add volume, if any, and other filter based args
			args.addAll(filterArgs);
			// Codec options are added only when audio goes into the output, and bitrates only in
			// two-pass mode. Audio is copied only while copyAudio holds and no filter produces
			// audio output.
			if((getMediaType(options) == 87
					|| (getMediaType(options) == 86	&& getFilterChain(options).hasVideoOverlay())
					|| getFilterChain(options).hasAudioOverlay()
					|| hasAudioOverlays())) {
				if(getCopyAudio(options) && !getFilterChain(options).hasAudioOutput) {
					args.add("-c:a");
					args.add("copy");
				}
				if(getAudioCodec(options) != null && getAudioCodec(options).length() > 0 && !getCopyAudio(options)) {
					args.add("-c:a");
					args.add(getAudioCodec(options));
				}
				if(getVideoCodec(options) != null && getVideoCodec(options).length() > 0) {
					args.add("-c:v");
					args.add(getVideoCodec(options));
				}
				if(isTwoPass()){
					if(getVideoBitrate(options) != null && getVideoBitrate(options).length() > 0){
						args.add("-b:v");
						args.add(getVideoBitrate(options));
					}
				}
				if(isTwoPass()){
					if(getAudioBitrate(options) != null && getAudioBitrate(options).length() > 0){
						args.add("-b:a");
						args.add(getAudioBitrate(options));
					}
				}
			}
			// Both passes use the same log file, so pass 2 reads the statistics pass 1 wrote. Pass
			// 1 writes to /dev/null, discarding its encoded output.
			if(isTwoPass()){
				if(getPassNumber(options) == 1){
					args.add("-pass");
					args.add("1");
					addMapArgs(args);
					addPresetArgs(args);
					addFrameAndVsyncArgs(args);
					//the first pass writes no output file, so the format must be given
					args.add("-f");
					args.add(getBitrateAllocator(options).container);
					args.add("-passlogfile");
					args.add(new File(AppUtils.getTrashDirectory(),"multipasslogfile").getAbsolutePath());
					args.add("/dev/null");
				}else if(getPassNumber(options) == 2){
					args.add("-pass");
					args.add("2");
					addMapArgs(args);
					addPresetArgs(args);
					addFrameAndVsyncArgs(args);
					args.add("-passlogfile");
					args.add(new File(AppUtils.getTrashDirectory(),"multipasslogfile").getAbsolutePath());
					//force yuv420p for GIF inputs and scaled output
					if(hasGIFOverlay || getScale(options) != 0){
						args.add("-pix_fmt");
						args.add("yuv420p");
					}
					args.add(getOutputPath(options));
				}
			}else{
				addMapArgs(args);
				addPresetArgs(args);
				addFrameAndVsyncArgs(args);
				//force yuv420p for GIF inputs and scaled output
				if(hasGIFOverlay || getScale(options) != 0){
					args.add("-pix_fmt");
					args.add("yuv420p");
				}
				args.add(getOutputPath(options));
			}
			return args;
		}

		/**
		 * Empties the model list but keeps the chain object and its labels.
		 */
		public void clearFilterChain() {
				if(getFilterChain(options) != null){
					if(getFilterChain(options).getFilterModels() != null){
						getFilterChain(options).getFilterModels().clear();
					}
				}
		}

		public void clearTextFilterChain(){
			if(getTextFilterChain(options) != null){
				if(getTextFilterChain(options).getFilterModels() != null){
					getTextFilterChain(options).getFilterModels().clear();
				}
			}
		}

		public void enableNeedsScale(){
			setNeedsScale(options,true);
		}

		public void setAudioCodec(String audioCodec) {
				FfmpegCommandData.setAudioCodec(options,audioCodec);
		}

		public void setScale(float scale) {
			FfmpegCommandData.setScale(options,scale);
		}

		public void setVolume(float percentage) {
			FfmpegCommandData.setVolume(options,percentage);
		}

		public Builder setCopyAudio(boolean copy){
			FfmpegCommandData.setCopyAudio(options,copy);
			return this;
		}

		/**
		 * Does nothing without an allocator. allocateBitrate overwrites the bitrates in the
		 * metadata passed in. Rates are written with two decimals and a "k" suffix, e.g. 592
		 * becomes "592.00k".
		 */
		public void computeBitrates(MediaMetaData inputMetaData) {
			if(isTwoPass()){
				setOutputMetaData(options,getBitrateAllocator(options).allocateBitrate(getBitrateAllocator(options).fileSizeLimit, inputMetaData));
				setVideoBitrate(options,String.format(AppUtils.getUsLocale(), "%.2f", getOutputMetaData(options).VideoBitrate) + "k");
				setAudioBitrate(options,String.format(AppUtils.getUsLocale(), "%.2f", getOutputMetaData(options).AudioBitrate) + "k");
			}
		}

		public Builder setInputMetaData(MediaMetaData inputMetaData) {
			FfmpegCommandData.setInputMetaData(options,inputMetaData);
			return this;
		}

		public void setMusicCommand(MusicCommand cmd) {
				FfmpegCommandData.setMusicCommand(options,cmd);
		}

		/** The output keeps its path but takes the given extension, which decides its container. */
		public Builder ignoreOutputPath(String extension) {
			ExtendedFile outputFile = new ExtendedFile(getOutputPath(options));
			outputFile.changeFileExtension(extension);
			FfmpegCommandData.setOutputPath(options, outputFile.getFile().getAbsolutePath());
			return this;
		}

		public Builder setOutputPath(String outputPath) {
			FfmpegCommandData.setOutputPath(options,outputPath);
			return this;
		}

		public void setBitrateAllocator(BitrateAllocator bitrateAllocator) {
				FfmpegCommandData.setBitrateAllocator(options,bitrateAllocator);
		}

		/**
		 * The first call builds the chain with the label, volume and resolution. Later calls only
		 * append models and ignore those arguments. mediaType, length and the audio flag are
		 * overwritten on every call.
		 */
		public void setFilterChain(ArrayList<OverlayFilterModel> newFilterChain, int mediaType,long baseMediaLength,boolean baseHasAudio, String baseVideoLabel, int baseVolume, SerializablePoint defaultResolution) {
			if(getFilterChain(options) == null){
				FfmpegCommandData.setFilterChain(options,new OverlayFilterGraphBuilder(newFilterChain,baseVideoLabel,baseVolume,defaultResolution));
			}else{
				getFilterChain(options).addFilters(newFilterChain);
			}
			getFilterChain(options).mediaType = mediaType;
			getFilterChain(options).baseMediaLength = baseMediaLength;
			getFilterChain(options).baseHasAudio = baseHasAudio;
		}

		public void setSkipFilterComplex(boolean skipFilterComplex) {
			FfmpegCommandData.setSkipFilterComplex(options,skipFilterComplex);
		}

		/**
		 * Only the first call takes defaultResolution; later calls append models.
		 */
		public void setTextFilterChain(ArrayList<TextOverlayFilterModel> newFilterChain,SerializablePoint defaultResolution) {
			if(getTextFilterChain(options) == null){
				FfmpegCommandData.setTextFilterChain(options,new TextFilterChain(newFilterChain,defaultResolution));
			}else{
				getTextFilterChain(options).addFilters(newFilterChain);
			}
		}
	}
	
	static boolean getSingleFrame(FfmpegCommandData data) {
		return data.singleFrame; }
	static boolean getUseVsync(FfmpegCommandData data) {
		return data.useVsync; }
	static String getAudioBitrate(FfmpegCommandData data) {
		return data.audioBitrate; }
	static String getAudioCodec(FfmpegCommandData data) {
		return data.audioCodec; }
	static float getScale(FfmpegCommandData data) {
		return data.scale; }
	static MediaMetaData getOutputMetaData(FfmpegCommandData data) {
		return data.outputMetaData; }
	static String getInputPath(FfmpegCommandData data) {
		return data.inputPath; }
	static MediaMetaData getInputMetaData(FfmpegCommandData data) {
		return data.inputMetaData; }
	static int getMediaType(FfmpegCommandData data) {
		return data.mediaType; }
	static MusicCommand getMusicCommand(FfmpegCommandData data) {
		return data.musicCommand; }
	static String getOutputPath(FfmpegCommandData data) {
		return data.outputPath; }
	static SerializablePoint getTargetSize(FfmpegCommandData data) {
		return data.targetSize; }
	static BitrateAllocator getBitrateAllocator(FfmpegCommandData data) {
		return data.bitrateAllocator; }
	static OverlayFilterGraphBuilder getFilterChain(FfmpegCommandData data) {
		return data.filterChain; }
	static int getPassNumber(FfmpegCommandData data) {
		return data.passNumber; }
	static boolean getNeedsScale(FfmpegCommandData data) {
		return data.needsScale; }
	static TextFilterChain getTextFilterChain(FfmpegCommandData data) {
		return data.textFilterChain; }
	static String getVideoBitrate(FfmpegCommandData data) {
		return data.videoBitrate; }
	static String getVideoCodec(FfmpegCommandData data) {
		return data.videoCodec; }
	
	static void setSingleFrame(FfmpegCommandData data, boolean value) {
		data.singleFrame = value; }
	static void setUseVsync(FfmpegCommandData data, boolean value) {
		data.useVsync = value; }
	static void setAudioBitrate(FfmpegCommandData data, String value) {
		data.audioBitrate = value; }
	static void setAudioCodec(FfmpegCommandData data, String value) {
		data.audioCodec = value; }
	static void setScale(FfmpegCommandData data, float value) {
		data.scale = value; }
	static void setOutputMetaData(FfmpegCommandData data, MediaMetaData value) {
		data.outputMetaData = value; }
	static void setInputPath(FfmpegCommandData data, String value) {
		data.inputPath = value; }
	static void setInputMetaData(FfmpegCommandData data, MediaMetaData value) {
		data.inputMetaData = value; }
	static void setMediaType(FfmpegCommandData data, int value) {
		data.mediaType = value; }
	static void setMusicCommand(FfmpegCommandData data, MusicCommand value) {
		data.musicCommand = value; }
	static void setOutputPath(FfmpegCommandData data, String value) {
		data.outputPath = value; }
	static void setTargetSize(FfmpegCommandData data, SerializablePoint value) {
		data.targetSize = value; }
	static void setBitrateAllocator(FfmpegCommandData data, BitrateAllocator value) {
		data.bitrateAllocator = value; }
	static void setFilterChain(FfmpegCommandData data, OverlayFilterGraphBuilder value) {
		data.filterChain = value; }
	static void setPassNumber(FfmpegCommandData data, int value) {
		data.passNumber = value; }
	static void setNeedsScale(FfmpegCommandData data, boolean value) {
		data.needsScale = value; }
	static void setTextFilterChain(FfmpegCommandData data, TextFilterChain value) {
		data.textFilterChain = value; }
	static void setVideoBitrate(FfmpegCommandData data, String value) {
		data.videoBitrate = value; }
	static void setVideoCodec(FfmpegCommandData data, String value) {
		data.videoCodec = value; }
		
		static SerializablePoint getDefaultSize(FfmpegCommandData data) {
			return data.defaultSize;
		}
		
		static Float getVolume(FfmpegCommandData data) {
			return data.volume;
		}
		
		static boolean getCopyAudio(FfmpegCommandData data) {
			return data.copyAudio;
		}
		
		static boolean getHasAudio(FfmpegCommandData data) {
			return data.hasAudio;
		}
		
		static int getRotation(FfmpegCommandData data) {
			return data.rotation;
		}
		
		static boolean getSkipFilterComplex(FfmpegCommandData data) {
			return data.skipFilterComplex;
		}
		
		static String getBackgroundColor(FfmpegCommandData data) {
			return data.backgroundColor;
		}
		
		static void setDefaultSize(FfmpegCommandData data, SerializablePoint value) {
			data.defaultSize = value;
		}
		
		static void setVolume(FfmpegCommandData data, Float value) {
			data.volume = value;
		}
		
		static void setCopyAudio(FfmpegCommandData data, boolean value) {
			data.copyAudio = value;
		}
		
		static void setHasAudio(FfmpegCommandData data, boolean value) {
			data.hasAudio = value;
		}
		
		static void setRotation(FfmpegCommandData data, int value) {
			data.rotation = value;
		}
		
		static void setSkipFilterComplex(FfmpegCommandData data, boolean value) {
			data.skipFilterComplex = value;
		}
		
		static void setBackgroundColor(FfmpegCommandData data, String value) {
			data.backgroundColor = value;
		}
}
