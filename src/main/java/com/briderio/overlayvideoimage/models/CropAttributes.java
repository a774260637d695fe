/*
 * Serializable record of one crop: the crop rectangle, the resolution of the dialog it was chosen
 * in, and a scale and translate pair set separately through setMatrixAttributes. The matrix values
 * stay 0 until that setter runs. deepCopy builds new rectangle and point objects, so later changes
 * to the copy's geometry do not reach the original.
 */
package com.briderio.overlayvideoimage.models;

import java.io.Serializable;

public class CropAttributes implements Serializable {
	private static final long serialVersionUID = -4638438031125021981L;

	private SerializablePoint resolutionOfCropDialog;
	private SerializableRect cropRect;
	private float scaleX, scaleY;
	private float translateX, translateY;

	public CropAttributes(SerializableRect cropRect, SerializablePoint resolutionOfCropDialog) {
		this.cropRect = cropRect;
		this.resolutionOfCropDialog = resolutionOfCropDialog;
	}

	public CropAttributes deepCopy() {
		CropAttributes cropAttr = new CropAttributes(new SerializableRect(this.cropRect), new SerializablePoint(this.resolutionOfCropDialog.x, this.resolutionOfCropDialog.y));
		cropAttr.scaleX = this.scaleX;
		cropAttr.scaleY = this.scaleY;
		cropAttr.translateX = this.translateX;
		cropAttr.translateY = this.translateY;
		return cropAttr;
	}

	public SerializableRect getCropRect() {
		return this.cropRect;
	}

	public float getCroppedAreaAspectRatio() {
		// Divides the shorter side by the longer one, so a portrait crop and a landscape crop of
		// the same shape give the same ratio.
		return this.cropRect.width() > this.cropRect.height() ? (this.cropRect.height() / this.cropRect.width()) : (this.cropRect.width() / this.cropRect.height());
	}

	public SerializablePoint getResolutionOfCropDialog() {
		return resolutionOfCropDialog;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public float getTranslateX() {
		return translateX;
	}

	public float getTranslateY() {
		return translateY;
	}

	public boolean isValid() {
		// Validity rests on the width alone; the height is not checked.
		return this.cropRect.width() > 0;
	}

	/**
	 * set matrix attributes.
	 */
	public void setMatrixAttributes(float scaleX, float scaleY, float translateX, float translateY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.translateX = translateX;
		this.translateY = translateY;
	}

	@Override
	public String toString() {
		// Falls back to Object.toString if building the string throws, for example when a field's
		// own toString fails.
		try {
			return "CropRect=" + this.cropRect + " Scale=" + this.scaleX + "x" + this.scaleY + " Translate=" + this.translateX + "x" + this.translateY + " ResolutionOfCropDialog=" + this.resolutionOfCropDialog + "\n";
		} catch (Exception ex) {
			return super.toString();
		}
	}
}
