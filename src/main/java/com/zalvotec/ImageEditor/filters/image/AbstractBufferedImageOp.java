package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;

/**
 * The base of the filters: keeps the ProgressEvents that long steps report to.
 */
public abstract class AbstractBufferedImageOp implements BufferedImageOp {
	protected ProgressEvents event;

	public AbstractBufferedImageOp(ProgressEvents event) {
		this.event = event;
	}
}
