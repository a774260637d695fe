/*
 * Serializable integer x/y pair, used here for video resolution and aspect ratios. Equality and
 * hashing depend only on x and y, and toString prints "WxH", e.g. "352x288".
 */
package com.briderio.overlayvideoimage.models;

import java.io.Serializable;

public class SerializablePoint implements Serializable {
	private static final long serialVersionUID = -7365861120473667537L;
	public int x;
	public int y;

	public SerializablePoint() {
	}

	public SerializablePoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		SerializablePoint that = (SerializablePoint) o;

		if (x != that.x)
			return false;
		return y == that.y;
	}

	@Override
	public int hashCode() {
		// Point (3, 4) hashes to 31*3 + 4 = 97.
		int result = x;
		result = 31 * result + y;
		return result;
	}

	@Override
	public String toString() {
		try {
			return x + "x" + y;
		} catch (Exception ex) {
			return super.toString();
		}
	}
}
