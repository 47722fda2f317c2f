/*
 * Base action whose deprecated call stores the document, then invokes both run hooks, no-argument
 * run first.
 */
package com.zalvotec.BitmapEditor.utils;

import com.zalvotec.BitmapEditor.BEDocument;

public class BEAction {

	@Deprecated
	protected BEDocument doc;

	@Deprecated
	public void call(BEDocument doc, Object[] dbgParams) {
		this.doc = doc;
		run();
		run(dbgParams);
	};


	public void run() {
	}
	@Deprecated
	public void run(Object[] dbgParams) {
	}

}
