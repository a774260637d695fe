/*
 * Declares a final class in the sticker package with no members.
 */
package com.briderio.overlayvideoimage.components.sticker;

public final class StickerUtils {
}
