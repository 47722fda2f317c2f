package com.zalvotec.appchooser;

/**
 * One intent filter of an app in the apps list; any field may be null.
 */
public class IFilter {
  public String action, category, mimeType;

  public IFilter(String action, String category, String mimeType) {
    this.action = action;
    this.category = category;
    this.mimeType = mimeType;
  }
}
