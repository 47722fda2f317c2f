package com.zalvotec.ImageEditor;

/**
 * One editable property of a Filter: its name, value and range as text, and its type ("int",
 * "float", "color", "boolean"). Whole-number ranges keep the form "0" so Integer.parseInt reads
 * them.
 */
public class FilterProperty {
	public String name;
	public String value;
	public String min;
	public String max;
	public String type;

	public FilterProperty(String name, String value, int min, int max, String type) {
		this(name, value, String.valueOf(min), String.valueOf(max), type);
	}

	public FilterProperty(String name, String value, float min, float max, String type) {
		this(name, value, String.valueOf(min), String.valueOf(max), type);
	}

	private FilterProperty(String name, String value, String min, String max, String type) {
		this.name = name;
		this.value = value;
		this.min = min;
		this.max = max;
		this.type = type;
	}
}
