/*
 * Pairs a model file with its name and opens an ObjectDetector on the first getDetector call;
 * close releases it and clears the field, so a later getDetector opens a new detector.
 */
package com.dalrito.sdk.cache;

import com.dalrito.sdk.ObjectDetector;

import java.io.File;

/**
 * A detector model file, opened on first use.
 */
public class DetectorEntry {
	private final String name;
	private final File file;
	private ObjectDetector detector;

	public DetectorEntry(String name, File file) {
		this.name = name;
		this.file = file;
	}

	public ObjectDetector getDetector() {
		if (detector == null)
			detector = new ObjectDetector(file.getAbsolutePath());
		return detector;
	}

	public String getName() {
		return name;
	}

	public void close() {
		if (detector != null) {
			detector.close();
			detector = null;
		}
	}
}
