/*
 * RectF subclass that declares its own left, top, right and bottom fields, which hide the
 * inherited ones, so each instance holds two sets of coordinates. equals, hashCode and setRectF
 * use only this class's set, while RectF methods and Matrix read the inherited set.
 * copyCoordinates moves values between the two sets, and mapRect relies on it to sync them before
 * and after the transform.
 */
package com.briderio.overlayvideoimage.models;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.Serializable;

public class SerializableRect extends RectF implements  Serializable {
	private static final long serialVersionUID = -6791713944387853627L;

	public float left, top, right, bottom;

	/**
	 * Not part of equals or hashCode, so rects that differ only in this value compare equal.
	 */
	public int rotationAngel;

	public SerializableRect()
	{
		super();
	}

	/**
	 * Fills both coordinate sets, so RectF methods and this class's fields agree from the start.
	 */
	public SerializableRect(RectF rect){
		super();
		super.left = left = rect.left;
		super.top = top = rect.top;
		super.right = right = rect.right;
		super.bottom = bottom = rect.bottom;
	}
	/**
	 * Sets only this class's fields. The inherited RectF coordinates stay 0 until
	 * copyCoordinates(true) or mapRect runs.
	 */
	public SerializableRect(float left, float top, float right, float bottom)
	{
		super();
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	/**
	 * true pushes this class's values into the inherited fields; false pulls the inherited values
	 * back.
	 */
	public void copyCoordinates(boolean copyToParent)
	{
		if(copyToParent)
		{
			super.left = left;
			super.top = top;
			super.right = right;
			super.bottom = bottom;
		}
		else
		{
			left = super.left;
			top = super.top;
			right = super.right;
			bottom = super.bottom;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		SerializableRect that = (SerializableRect) o;

		if (that.left != left)
			return false;
		if (that.top != top)
			return false;
		if (that.right != right)
			return false;
		return that.bottom == bottom;
	}

	@Override
	public int hashCode() {
		// -0.0f equals +0.0f under !=, so both hash as 0. This keeps rects that equals treats as
		// equal at the same hash.
		int result = (left != +0.0f ? Float.floatToIntBits(left) : 0);
		result = 31 * result + (top != +0.0f ? Float.floatToIntBits(top) : 0);
		result = 31 * result + (right != +0.0f ? Float.floatToIntBits(right) : 0);
		result = 31 * result + (bottom != +0.0f ? Float.floatToIntBits(bottom) : 0);
		return result;
	}

	public void mapRect(Matrix matrix)
	{
		// Matrix.mapRect transforms the inherited fields, so they are loaded first and the result
		// is copied back afterwards.
		copyCoordinates(true);
		matrix.mapRect(this);
		copyCoordinates(false);
	}
	/**
	 * Updates only this class's fields; call copyCoordinates(true) before using RectF methods.
	 */
	public void setRectF(RectF rect)
	{
		left = rect.left;
		top = rect.top;
		right = rect.right;
		bottom = rect.bottom;
	}
}
