package com.dalrito.oca;

/**
 * An object found by a detector: its bounds and the detector's tag value.
 */
public class AdTag {
	private final Rect rect;
	private final int value;

	/**
	 * Neither argument is checked; a null rect makes toString throw.
	 */
	public AdTag(Rect rect, int value) {
		this.rect = rect;
		this.value = value;
	}

	@Override
	public String toString() {
		// For example "[1, 2, 3, 4]:7".
		return rect.toString() + ':' + value;
	}
}
