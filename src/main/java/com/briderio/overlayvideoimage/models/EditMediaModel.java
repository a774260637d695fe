/*
 * Holds the editing state of one media item as a serializable model: output path, base media,
 * volume, chosen resolution and the overlay list. reScaleMedia shrinks the overlays step by step.
 * Each call lowers one scale factor by 0.25 and recomputes sizes, positions, scroll areas and text
 * sizes from the first-seen values it stores on each overlay, so repeated calls do not compound
 * rounding. toString lists the state with one overlay per line.
 */
package com.briderio.overlayvideoimage.models;

import app.util.FontProvider;
import app.util.MediaHelper;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;

import java.io.Serializable;
import java.util.ArrayList;

public class EditMediaModel implements Serializable {

	private static final long serialVersionUID = -2153651049568186506L;

	public String OutputPath;

	public String OutputURIStringRepresentation;

	public int MediaType;

	public float EditedVideoSize;

	public String BaseMediaBackground;

	public Integer BaseVideoVolume;

	public ArrayList<OverlayFilterModel> OverlayFilterModels;

	public SerializablePoint UserSelectedResolution;

	/**
	 * Starts at 1, is changed only by reScaleMedia, and is reported by toString.
	 */
	private float scaleFactor = 1f;

	/**
	 * Lowers the scale factor by 0.25 and rescales every overlay from its unscaled values
	 */
	public float reScaleMedia() {
		// From 1 the factor goes 0.75, 0.5, 0.25, then 0, which is clamped to 0.15; a further call
		// gives -0.1, which is clamped to 0.15 again, so the factor never drops below 0.15.
		this.scaleFactor -= 0.25f;
		if (this.scaleFactor <= 0f) this.scaleFactor = 0.15f;
		// OverlayFilterModels must not be null, because the loop sits outside the per-overlay try
		// and a null list throws out of the method.
		for (OverlayFilterModel overlay : OverlayFilterModels) {
			try {
				// Overlays whose mediaType is 85 are left untouched.
				if (overlay.mediaType != 85) {
					// keep the unscaled values so that every rescale starts from them
					if (overlay.originalSize == null) {

						overlay.originalSize = new SerializablePoint(overlay.size.x, overlay.size.y);
						if (overlay.position != null) overlay.originalPosition = new SerializablePoint(overlay.position.x, overlay.position.y);
					}
					// The scroll area is rescaled only when the overlay moves in a scroll mode
					// other than none.
					if (overlay.movement != null && !overlay.movement.scrollMode.equals(MediaHelper.ScrollModes.none)) {
						if (overlay.originalScrollArea == null)
							overlay.originalScrollArea = new SerializablePoint(overlay.movement.scrollArea.x, overlay.movement.scrollArea.y);

						overlay.movement.scrollArea = new SerializablePoint((int) (overlay.originalScrollArea.x * this.scaleFactor), (int) (overlay.originalScrollArea.y * this.scaleFactor));
					}

					// Example: an original size of 400x200 at factor 0.75 becomes 300x150; the int
					// cast truncates any fraction.
					overlay.size = new SerializablePoint((int) (overlay.originalSize.x * this.scaleFactor), (int) (overlay.originalSize.y * this.scaleFactor));
					if (overlay.originalPosition != null)
						overlay.position = new SerializablePoint((int) (overlay.originalPosition.x * this.scaleFactor), (int) (overlay.originalPosition.y * this.scaleFactor));

					// update text size
					if (overlay instanceof TextOverlayFilterModel) {
						TextOverlayFilterModel textOverlay = (TextOverlayFilterModel) overlay;
						// textAreaSize is never changed here, so scaling it by the cumulative
						// factor keeps it in step with the other dimensions.
						SerializablePoint textFitPoint = new SerializablePoint((int) (textOverlay.textAreaSize.x * this.scaleFactor), (int) (textOverlay.textAreaSize.y * this.scaleFactor));
						int textFitWidth = textFitPoint.x;
						int textFitHeight = textFitPoint.y;
						// Maximally allowed text size
						float high = 50;
						// Smallest text size
						float low = 2;
						Rect bounds = new Rect();
						TextPaint textPaint = new TextPaint();
						textPaint.setAntiAlias(true);
						Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
						boolean scrollingText = textOverlay.movement != null && textOverlay.movement.scrollMode.equals(MediaHelper.ScrollModes.scroll);
						StaticLayout staticLayout;

						Typeface typeface = FontProvider.getAppTypeface(textOverlay.getTextStyle().getFontName());
						if (typeface != null) textPaint.setTypeface(typeface);

						// Starting size taken from the style; the searches below overwrite it
						// before anything is measured.
						textPaint.setTextSize(textOverlay.getTextStyle().getTextSize());
						final String text = textOverlay.getText();
						// Text containing CRLF breaks is measured as a wrapped StaticLayout, by
						// height only; all other text is measured by its glyph bounds.
						if (textOverlay.getText().contains("\r\n")) {

							// binary search until difference between high and low is < 0.2
							while (high - low > 0.2f) {
								// Each pass halves the 2 to 50 range: a layout as tall as the box
								// or taller lowers high, otherwise low rises, so low only ever
								// takes sizes that fit.
								final float size = (high + low) / 2;
								textPaint.setTextSize(size);

								staticLayout = new StaticLayout(text, textPaint, textFitWidth, alignment, 1f, 0.0f, false);
								if (staticLayout.getHeight() >= textFitHeight) {
									high = size; // counting maximum text size too big
								} else {
									low = size; // counting maximum text size too small
								}
							}
							// Steps up from the search result in increments of 0.2 until the
							// layout reaches the box height, then settles one step back on the
							// largest tested size that still fits.
							do {
								low += 0.2f;
								textPaint.setTextSize(low);
								staticLayout = new StaticLayout(text, textPaint, textFitWidth, alignment, 1f, 0.0f, false);
							} while (staticLayout.getHeight() < textFitHeight);
							textPaint.setTextSize(low - 0.2f);
						} else {
							// binary search until difference between high and low is < 0.2
							while (high - low > 0.2f) {
								final float size = (high + low) / 2;
								textPaint.setTextSize(size);
								textPaint.getTextBounds(text, 0, text.length(), bounds);

								// Scrolling text is bounded by height alone; other text must stay
								// under both the width and the height of the box.
								if (scrollingText && bounds.height() >= textFitHeight || !scrollingText && (bounds.width() >= textFitWidth || bounds.height() >= textFitHeight)) {
									high = size; // counting maximum text size too big
								} else {
									low = size; // counting maximum text size too small
								}
							}
							do {
								low += 0.2f;
								textPaint.setTextSize(low);
								textPaint.getTextBounds(text, 0, text.length(), bounds);
							} while (scrollingText && bounds.height() < textFitHeight || !scrollingText && (bounds.width() < textFitWidth && bounds.height() < textFitHeight));
							textPaint.setTextSize(low - 0.2f);
						}
						// the last size that fitted, which both branches left on the paint
						textOverlay.getTextStyle().setTextSize(textPaint.getTextSize());
					}
				}
			} catch (Exception ex) {
				// A failure on one overlay is printed and skipped so the remaining overlays are
				// still rescaled; any fields already changed on the failed overlay keep their new
				// values.
				ex.printStackTrace();
			}
		}
		return this.scaleFactor;
	}

	@Override
	public String toString() {
		try {
			StringBuilder sb = new StringBuilder();
			if (EditedVideoSize > 0) sb.append(" Size:").append(EditedVideoSize).append("\n");
			// If EditingMedia is null this throws, and the whole dump falls back to
			// Object.toString.
			sb.append("EditingMedia:").append("\n").append(EditingMedia.toString());
			sb.append(" MediaType:").append(MediaHelper.describeCode(MediaType));
			sb.append(" ScaleFactor:").append(this.scaleFactor);
			sb.append(" BaseVideoVolume:").append(BaseVideoVolume);
			if (UserSelectedResolution != null) sb.append(" UserSelectedResolution:").append(UserSelectedResolution);
			if (OverlayFilterModels != null && OverlayFilterModels.size() > 0) {
				for (OverlayFilterModel ofm : OverlayFilterModels) {
					sb.append("\n").append(" overlayFilterModel=").append(ofm.toString());
				}
			}
			return sb.toString();
		} catch (Exception ex) {
			return super.toString();
		}
	}

	public VisualMediaModel EditingMedia;
}
