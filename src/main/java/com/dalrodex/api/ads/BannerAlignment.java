package com.dalrodex.api.ads;

/**
 * Specifies the alignment of a displayed banner advertisement.
 */
public enum BannerAlignment {
	TopMiddle,
	TopLeft,
	TopRight,
	BottomMiddle,
	BottomLeft,
	BottomRight
}
