package com.briderio.overlayvideoimage.models;

import java.io.File;

/**
 * Wraps a File and adds or strips a fixed name prefix; paths are split on '/'.
 */
public class ExtendedFile {

	private File extended_file;
	private String filePrefix = "com.example.overlayvideoimage_";

	public ExtendedFile(String file) {
		extended_file = new File(file);
	}

	/**
	 * Trailing number of the input, at most 9 digits;
	 * Integer.MIN_VALUE when the input does not end with a digit, 0 when it is empty
	 */
	private Integer lastBigInteger(String input) {
		// Examples: "clip12" gives 12 and "clip" gives Integer.MIN_VALUE. At most 9 digits are
		// read, so the value always fits in an int.
		int i = input.length();
		if (i > 0) {
			if (!Character.isDigit(input.charAt(i - 1))) return Integer.MIN_VALUE;
			while (i > 0 && Character.isDigit(input.charAt(i - 1)) && input.substring(i).length() < 9) {
				i--;
			}
			return Integer.valueOf(input.substring(i));
		} else return 0;
	}

	/**
	 * Add prefix to file name
	 */
	public void addFileNamePrefix() {
		// path already carries the prefix
		if (extended_file.getAbsolutePath().contains(filePrefix)) {
			return;
		}
		this.extended_file = new File(getParentDirectoryAbsolutePath(), filePrefix + this.getFileName());
	}

	/**
	 * Change file extension
	 */
	public void changeFileExtension(String newExt) {
		this.extended_file = new File(getParentDirectoryAbsolutePath(), this.getFilenameWithoutExtension() + "." + newExt);
	}

	/**
	 * Test file path exists or not
	 */
	public boolean exists() {
		return extended_file.exists();
	}

	/**
	 * Get file path with prefix
	 */
	public File getAbsolutePathWithPrefix() {
		// Prefixes the name only once; a name that already contains the prefix is kept as it is.
		if (this.getFileName().contains(filePrefix))
			return new File(this.getParentDirectoryAbsolutePath(), this.getFileName());

		return new File(this.getParentDirectoryAbsolutePath(), filePrefix + this.getFileName());
	}

	public File getFile() {
		return this.extended_file;
	}

	/**
	 * Get Extension of file
	 */
	public String getFileExtension() {
		final int extensionPos = this.extended_file.getName().lastIndexOf(".");
		if (extensionPos == -1)
			return "";
		return this.extended_file.getName().substring(extensionPos + 1);
	}

	/**
	 * Get file name
	 */
	public String getFileName() {
		// Everything after the last '/' is treated as the name, including any extension.
		return this.extended_file.getAbsolutePath().substring(this.extended_file.getAbsolutePath().lastIndexOf("/") + 1);
	}

	/**
	 * Get filename without file extension
	 */
	public String getFilenameWithoutExtension() {
		final String fileName = getFileName();
		final int extensionPos = fileName.lastIndexOf(".");
		if (extensionPos == -1)
			return fileName;
		return fileName.substring(0, extensionPos);
	}

	/**
	 * Get filename without file extension & {prefix}
	 */
	public String getFilenameWithoutExtensionAndSuffix() {
		final String fileName = getFileName();
		final int extensionPos = fileName.lastIndexOf(".");
		if (extensionPos == -1)
			return fileName.replace(filePrefix, "");
		return fileName.substring(0, extensionPos).replace(filePrefix, "");
	}

	/**
	 * Get file parent directory name without slash(/)
	 */
	public String getParentDirectory() {
		return getParentDirectoryAbsolutePath().substring(getParentDirectoryAbsolutePath().lastIndexOf("/") + 1);
	}

	/**
	 * Get file parent directory absolute path
	 */
	public String getParentDirectoryAbsolutePath() {
		return extended_file.getAbsolutePath().substring(0, extended_file.getAbsolutePath().lastIndexOf("/"));
	}

	/**
	 * Get unique file name
	 * Builds a prefixed path in the output directory, counting up the trailing number
	 * of the file name until no file with that path exists.
	 */
	public String getUniqueFileName(String outputDirectory) {

		// The extension is read from the name alone, after the prefix has been removed from it.
		String fileExtension = getFileExtension(this.getFileName().replace(filePrefix, ""));
		String fileName;
		if (fileExtension.length() > 0)
			fileName = this.getFilenameWithoutExtension().replace(filePrefix, "");
		else
			fileName = this.getFileName().replace(filePrefix, "");
		// The trailing number of the name, without the prefix, seeds the counter.
		int counter = lastBigInteger(fileName);

		String fullPath;
		do {
			if (counter != Integer.MIN_VALUE) {
				// A name without a number has none to replace.
				int lengthOfCounter = lastBigInteger(fileName) == Integer.MIN_VALUE ? 0 : String.valueOf(counter).length();
				// Replaces the trailing number with the next one: "clip7" tries clip8, then clip9,
				// then clip10, and "clip" tries clip, then clip1.
				fileName = fileName.substring(0, fileName.length() - lengthOfCounter) + String.valueOf(counter + 1);
			} else {
				fileName = fileName.substring(0, fileName.length());
				counter = -1;
			}
			counter++;
			String fileNameWithExtension = fileName;
			if (fileExtension.length() > 0)
				fileNameWithExtension = String.format("%s%s.%s", filePrefix, fileNameWithExtension, fileExtension);
			else
				fileNameWithExtension = String.format("%s%s", filePrefix, fileNameWithExtension);
			// Every candidate gets the prefix, and the extension is added back only if one was
			// found.
			fullPath = new File(outputDirectory, fileNameWithExtension).getAbsolutePath();
		} while (new File(fullPath).exists());
		return fullPath;
	}

	private String getFileExtension(String fileName) {
		final int extensionPos = fileName.lastIndexOf(".");
		if (extensionPos == -1)
			return "";
		return fileName.substring(extensionPos + 1);
	}
}
