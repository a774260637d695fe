package com.briderio.overlayvideoimage.models;

/**
 * Numeric error codes. Each must stay distinct, so new codes must not reuse one. Declaration order
 * does not follow the values, and 6, 7, 8 and 15 are not assigned here.
 */
public class MediaProcessingErrors {
	/**
	 * Video conversion error
	 */
	public static int VideoConversionGeneralError = 1;
	/**
	 * Video conversion failed while copying the audio stream
	 */
	public static int VideoConversionErrorCopyAudioStream = 2;
	/**
	 * Audio stream encoder is not supported
	 */
	public static int AudioStreamEncoderNotSupported = 3;
	/**
	 * Audio stream encoder error
	 */
	public static int AudioStreamEncoderError = 5;
	/**
	 * Invalid video extension
	 */
	public static int InvalidVideoExtension = 9;
	/**
	 * Video can not be converted
	 */
	public static int NonConvertableVideo = 10;
	/**
	 * No space available in device
	 */
	public static int NoSpaceAvailableError = 11;
	/**
	 * Input video not found
	 */
	public static int InputVideoNotFound = 13;
	/**
	 * Video crop size error
	 */
	public static int CropSizeError = 16;

	/**
	 * High resolution media, everything has to be downscaled
	 */
	public static int HighResolutionMediaDownScaleEveryThing = 23;
	/**
	 * File name too long
	 */
	public static int FileNameTooLongError = 24;

	/**
	 * Video stream encoder not supported
	 */
	public static int VideoStreamEncoderNotSupported = 17;
	/**
	 * Output container not supported
	 */
	public static int VideoContainerNotSupported = 18;
	/**
	 * Error with the video extension in multi-pass encoding
	 */
	public static int MultiPassEncodingExtensionError = 19;
	/**
	 * User cancelled media processing
	 */
	public static int UserCancelledMediaProcessing = 20;
	/**
	 * Audio stream can not be copied
	 */
	public static int AudioStreamCanNotBeCopied = 21;

	/**
	 * Video stream resolution not supported
	 */
	public static int VideoStreamResolutionNotSupported = 22;

	/**
	 * Video damaged
	 */
	public static int VideoDamagedError = 12;

	/**
	 * Specified video size too low
	 */
	public static int SpecifiedVideoSizeTooLow = 14;

	/**
	 * Crop size not supported for the encoder
	 */
	public static int CropSizeNotSupportedForEncoder = 4;
}
