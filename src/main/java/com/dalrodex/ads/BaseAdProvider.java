/*
 * Common base of every ad provider type; it exposes only a string identifier.
 */
package com.dalrodex.ads;

public interface BaseAdProvider {
    String getId();
}
