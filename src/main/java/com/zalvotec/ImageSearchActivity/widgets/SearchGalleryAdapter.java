package com.zalvotec.ImageSearchActivity.widgets;

import android.content.Context;

import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;

import java.util.List;

/**
 * Gallery adapter over search results: each item keeps the result it shows.
 */
public class SearchGalleryAdapter extends ThumbGalleryAdapter<SearchGalleryAdapter.Item> {

	public SearchGalleryAdapter(Context context, List<Item> galleryItems) {
		super(context, galleryItems);
	}

	public static class Item extends ThumbGalleryAdapter.Item {
		private static final long serialVersionUID = 6126476432195407237L;

		public AbstractPagedImageSearch.Result result;
	}
}
