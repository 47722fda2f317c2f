package com.zalvotec.Common;

import java.io.InputStream;

/**
 * Opens a stream on demand, so a loader can open it more than once (e.g. once for the bounds and
 * once for the pixels). Failures are thrown unchecked.
 */
public interface StreamRetrieval {

	InputStream get();

}
