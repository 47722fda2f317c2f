package com.zalvotec.classes.java.awt;

import java.util.HashMap;

/**
 * Hints on how to render; the port's operations take none (they pass null).
 */
public class RenderingHints extends HashMap<Object, Object> {
}
