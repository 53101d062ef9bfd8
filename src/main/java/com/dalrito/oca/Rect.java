/*
 * Mutable box of four int edges with value equality; no order between the edges is checked, so
 * left may exceed right.
 */
package com.dalrito.oca;

public class Rect {
	
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
		this(0, 0, 0, 0);
	}

	public Rect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	public Rect copy() {
		return new Rect(left, top, right, bottom);
	}
	
	/**
	 * Returns a fresh Rect through copy rather than Object.clone, so Rect does not need to
	 * implement Cloneable.
	 */
	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof Rect))
			return false;
		Rect rect = (Rect)other;
		return left == rect.left && top == rect.top && right == rect.right && bottom == rect.bottom;
	}

	/**
	 * Widens each edge to a double and folds its 64 bits, so equal edges give equal hashes; Rect()
	 * steps through 31, 961, 29791 and ends at 923521.
	 */
	@Override
	public int hashCode() {
		final long bottom = Double.doubleToLongBits(this.bottom);
		final long right = Double.doubleToLongBits(this.right);
		final long left = Double.doubleToLongBits(this.left);
		final long top = Double.doubleToLongBits(this.top);
		int hash = 31 + (int)(bottom ^ (bottom >>> 32));
		hash = 31 * hash + (int)(right ^ (right >>> 32));
		hash = 31 * hash + (int)(left ^ (left >>> 32));
		hash = 31 * hash + (int)(top ^ (top >>> 32));
		return hash;
	}

	/**
	 * new Rect(1, 2, 3, 4) prints as [1, 2, 3, 4].
	 */
	@Override
	public String toString() {
		return '[' + Integer.toString(left) + ", " + Integer.toString(top) + ", " + Integer.toString(right) + ", " + Integer.toString(bottom) + ']';
	}

}
