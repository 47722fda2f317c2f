/*
 * Keeps ImageView thumbnails of documents and layers current on one background thread. Callers
 * register Targets with add(), and notifyChanges() wakes the Worker. For each valid Target without
 * a fresh thumb, the Worker asks the Target's SourceGenerator for a Source. The Source renders a
 * bitmap in the document's shareable GL context and caches it by visual hash, pose and filter. The
 * Worker then posts uiUpdater, which reads the cached bitmap on the UI thread and sets it on the
 * view. Notifications do nothing until start() has created a worker; start() and stop() interrupt
 * any running worker and drop every target, and trimMemory empties caches and source registries
 * according to the trim level.
 */
package com.solvelin.TextureEditor.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.analytics.A;
import com.zalvotec.utils.MemoryTrimmer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThumbsManager {
	/**
	 * When DEBUG_DISABLE is true, notifyChanges returns at once and the worker is never woken.
	 */
	private final static boolean DEBUG = false, DEBUG_DISABLE = false;

	/**
	 * The body is empty, so messages are dropped, but callers still build their strings.
	 */
	private static void __debug(String s) {
	}

	/**
	 * Thrown by a SourceGenerator when its source cannot be resolved yet. Callers treat it as "try
	 * again later", never as a permanent failure.
	 */
	private static class PendingStateException extends Exception {
		private static final long serialVersionUID = 8374982731198772813L;
	}

	/**
	 * Binds a weakly held ImageView to a source generator, pose and filter. The worker fills the
	 * applied fields after a render so that unchanged targets can be skipped.
	 */
	public static class Target {
		/**
		 * Held weakly so that a registered target does not keep a discarded view alive. A cleared
		 * reference makes isValid return false, and the worker then removes the target.
		 */
		private WeakReference<ImageView> imageViewRef;
		private Pose pose;
		private Filter filter;
		private SourceGenerator sourceGenerator;

		// Set by Worker._tryUpdateTarget()
		private Source appliedThumbSource;
		/**
		 * The source's visual hash at the moment the thumb was rendered. hasFreshThumb compares it
		 * with the current hash to detect edits.
		 */
		private int appliedThumbSourceContentHash;
		/**
		 * Set on the worker side in onThumbSuccess and cleared on the UI thread by uiUpdater.
		 * While it is set, the target counts as fresh, so it is not rendered again before the UI
		 * has applied it.
		 */
		private volatile boolean applyingThumb = false;

		private boolean thumbError = false; // requested to not generate thumbnail again

		public Target(ImageView imageView, SourceGenerator sourceGenerator, Pose pose, Filter filter) {
			this.sourceGenerator = sourceGenerator;
			this.imageViewRef = new WeakReference<ImageView>(imageView);
			this.pose = pose;
			this.filter = filter;
		}

		/**
		 * Only reads the source's bitmap cache and never renders. It runs from add() on the
		 * caller's thread and from uiUpdater on the UI thread. If the view is gone, the source is
		 * pending or null, or nothing is cached for the current hash, the view is left as it is.
		 */
		void applyAnyCachedThumb() {
			ImageView imageView = imageViewRef.get();
			if(imageView == null)
				return;

			Source source;
			try {
				source = sourceGenerator.getSource();
			} catch(PendingStateException e) {
				return;
			}
			if(source == null)
				return;

			// The lookup key uses the current visual hash, so a bitmap rendered for an older state
			// of the source is not shown.
			Bitmap bitmap = source.getCachedThumb(pose, filter);
			if (bitmap == null)
				return;

			imageView.setImageBitmap(bitmap);
		}


		// Only called On Thumb-Thread
		boolean hasFreshThumb() {
			// A thumb waiting for the UI thread counts as fresh, so it is not requested twice.
			if(applyingThumb)
				return true;

			if(appliedThumbSource == null)
				return false;
			Integer sourceVisualHash = appliedThumbSource.getVisualHash();
			try {
				// A thumb is fresh only if the source's hash is unchanged and the generator still
				// resolves to an equal source. For example, when a SelectionSourceGenerator's
				// selection moves to another layer, it yields a different LayerSource and the
				// thumb becomes stale. A null hash means the referents are gone and counts as
				// stale.
				return sourceVisualHash != null && appliedThumbSourceContentHash == sourceVisualHash && appliedThumbSource.equals(sourceGenerator.getSource());
			} catch(PendingStateException e) {
				return false;
			}
		}

		// Only called On Thumb-Thread
		// true = Source is available and need to generate thumb
		// false = permanently invalid
		// null = might be valid later (currently can't get the Source)
		Boolean isValid() {
			if(thumbError)
				return false;
			ImageView imageView = imageViewRef.get();
			if (imageView == null)
				return false;
			TEEditorActivity editor = TEApplication.getEditorIfAny();
			// With no editor or editor state, the target is kept for later (null) rather than
			// dropped.
			if (editor == null || editor.state == null)
				return null;
			try {
				return sourceGenerator.getSource() != null;
			} catch(PendingStateException e) {
				return null;
			}
		}

		/**
		 * onError sets this flag. isValid then returns false and the worker removes the target on
		 * its next scan.
		 */
		public void setThumbError(boolean thumbError) {
			this.thumbError = thumbError;
		}


		public String toString() {
			return OH.format(this, "imageView=%s", imageViewRef.get())
					.replace("ThumbsManager$", "");
		}
	}

	/**
	 * The constructor is package-private, so subclasses cannot be declared outside this package.
	 * getSource returns null when no source can exist and throws PendingStateException when one
	 * may exist later.
	 */
	public static abstract class SourceGenerator {
		SourceGenerator() {
		}

		protected abstract Source getSource() throws PendingStateException;
	}
	public static class DocumentSourceGenerator extends SourceGenerator {
		WeakReference<Document> docRef;

		public DocumentSourceGenerator(Document doc) {
			// Holds the document weakly. getSource returns the shared DocumentSource from its
			// registry, or null once the document is collected.
			this.docRef = new WeakReference<Document>(doc);
		}

		@Override
		protected Source getSource() {
			Document doc = docRef.get();
			if (doc == null)
				return null;
			return DocumentSource.get(doc);
		}

		public String toString() {
			return OH.format(this, "doc=%s", docRef.get());
		}
	}

	// Generates a Source for the currently selected Document or Layer
	public static class SelectionSourceGenerator extends SourceGenerator {
		@Override
		protected Source getSource() throws PendingStateException {
			TEEditorActivity editor = TEApplication.getEditorIfAny();
			if (editor == null)
				return null;

			Document doc = editor.getSelectedDocument();
			if (doc == null)
				return null;

			if(doc.getContextShare() == null)
				throw new PendingStateException();

			Layer layer = doc.getSelectedLayer();
			if(layer != null)
				return LayerSource.get(layer, doc);

			return DocumentSource.get(doc);
		}
	}

	public static class LayerSourceGenerator extends SourceGenerator {
		WeakReference<Layer> layerRef;
		WeakReference<Document> docRef;

		/**
		 * Both referents are needed; getSource returns null once either one is collected.
		 */
		public LayerSourceGenerator(Layer layer, Document doc) {
			this.layerRef = new WeakReference<Layer>(layer);
			this.docRef = new WeakReference<Document>(doc);
		}

		@Override
		protected Source getSource() {
			Layer layer = layerRef.get();
			if (layer == null)
				return null;

			Document document = docRef.get();
			if(document == null)
				return null;

			return LayerSource.get(layer, document);
		}

		public String toString() {
			return OH.format(this, "layer=%s", layerRef.get());
		}
	}

	/**
	 * The renderer for one document or layer, with two entry-counted LRU caches. posedLayersCache
	 * holds up to 5 unfiltered rasters keyed by hash and pose, with a null filter. bitmapsCache
	 * holds up to 50 finished bitmaps keyed by hash, pose and filter. Because every key includes
	 * the visual hash, an edit makes older entries unreachable, and they age out of the cache.
	 */
	private static abstract class Source {
		final LruCache<Key, ImageLayer> posedLayersCache = new LruCache<Key, ImageLayer>(MAX_SOURCE_LAYERS);


		/**
		 * Pose does not override equals or hashCode, so two keys match only when they hold the
		 * same Pose instance.
		 */
		static class Key {
			private final int visualHash;
			private final Pose pose;
			/**
			 * Null for posed-layer keys, which cache the raster before any filter is applied.
			 */
			private Filter filter;

			Key(int visualHash, Pose pose, Filter filter) {
				this.visualHash = visualHash;
				this.pose = pose;
				this.filter = filter;
			}

			@Override
			public boolean equals(Object o) {
				if (o == this)
					return true;
				if (!(o instanceof Key))
					return false;

				Key other = (Key) o;
				// Equal only when the visual hash, the pose and the filter all match.
				return !(other.visualHash != visualHash || !other.pose.equals(pose) || !OH.equals(other.filter, filter));
			}

			@Override
			public int hashCode() {
				// A null filter contributes 0 to the hash.
				return OH.hash(visualHash, pose.hashCode(), this.filter != null ? this.filter.hashCode() : 0);
			}

			public String toString() {
				return OH.format(this, "vh=%s, pose=%s, filter=%s", new Object[]{OH.intHex(visualHash), pose, filter})
						.replace("ThumbsManager$", "");
			}
		}

		LruCache<Key, Bitmap> bitmapsCache = new LruCache<Key, Bitmap>(MAX_SOURCE_BITMAPS);

		/**
		 * A read-only lookup that returns null when the hash is unavailable or nothing is cached
		 * under it.
		 */
		Bitmap getCachedThumb(Pose pose, Filter filter) {
			Integer sourceVisualHash = getVisualHash();
			if(sourceVisualHash == null)
				return null;
			Key key = new Key(sourceVisualHash, pose, filter);
			return bitmapsCache.get(key);
		}

		/**
		 * On a cache hit, onComplete runs synchronously on the calling thread. On a miss,
		 * rendering is scheduled in the document's shareable context, so the callback may come
		 * later on another thread. A null hash or document returns with no callback at all; the
		 * target then keeps no applied source and is retried on the next notification.
		 */
		void getThumb(final Pose pose, final Filter filter, final OnThumbCompleteCallback onComplete) {
			try {
				final Integer visualHash = getVisualHash();
				if (visualHash == null)
					return;

				Document doc = getDocument();
				if(doc == null)
					return;

				final Key key = new Key(visualHash, pose, filter);

				synchronized (bitmapsCache) {
					Bitmap bitmap = bitmapsCache.get(key);
					if (bitmap != null) {
						onComplete.onThumbSuccess(bitmap);
						return;
					}
				}

				doc.runInShareableContextUsync(new Runnable() {
					@Override
					public void run() {
						// The Throwable is caught inside, so finish is also reached after a failed
						// render.
						XGLH.embark("generate-thumb");
						try {
							generateThumbBitmap(visualHash, pose, filter, key, onComplete);
						} catch (Throwable t) {
							onComplete.onError(t);
						}
						XGLH.finish("generate-thumb");
					}
				});
			} catch(Throwable e) {
				onComplete.onError(e);
			}
		}

		/**
		 * Works in two stages. The unfiltered raster for a hash and pose is cached and reused for
		 * every filter, and a temporary one-layer document applies only the requested filter. For
		 * example, ten filter previews of one layer at one pose rasterize once and render ten
		 * times.
		 */
		private void generateThumbBitmap(int sourceVisualHash, Pose pose, Filter filter, Key key, OnThumbCompleteCallback onComplete) {
			Key posedLayerKey = new Key(sourceVisualHash, pose, null);
			ImageLayer thumbSource = posedLayersCache.get(posedLayerKey);
			if(thumbSource == null) {
				thumbSource = generateThumbSourceLayer(pose);
				// The source layer cannot be made once its referent is gone; this returns without
				// calling onComplete.
				if(thumbSource == null) {
					return;
				}
				thumbSource.getPainter().setForcePreserveBounds(true);
				posedLayersCache.put(posedLayerKey, thumbSource);
			}
			Document thumbDoc = new Document("ThMan.generateThumbBitmap", thumbSource.getWidth(), thumbSource.getHeight(), null);
			thumbDoc.setCanvasBackground(null);
			thumbDoc.addLayers(thumbSource);

			// Clearing before adding leaves only the requested filter on the shared cached layer.
			// The finally block strips it again even if rendering throws, so the cached raster
			// stays unfiltered.
			thumbSource.clearFilters();
			thumbSource.addFilter(filter);

			Bitmap bitmap;
			try {
				bitmap = thumbDoc.renderCanvasAsBitmap(false);
			} finally {
				thumbSource.clearFilters();
			}

			// The bitmap is cached under the full key before the callback runs, because uiUpdater
			// does not use the passed bitmap; it fetches it again with getCachedThumb.
			cacheBitmap(key, bitmap);
			thumbDoc.destroy();

			onComplete.onThumbSuccess(bitmap);
		}

		/**
		 * Storing must not fail the render. On any error, the sizes are reported as a non-fatal
		 * exception and the cache is replaced by an empty one. oldLen stays -999 if size() could
		 * not be read, and a size of -1 also triggers a fresh cache.
		 */
		private void cacheBitmap(Key key, Bitmap bitmap) {
			int oldLen = -999;
			try {
				oldLen = bitmapsCache.size();
				if (bitmapsCache.size() == -1)
					bitmapsCache = new LruCache<Key, Bitmap>(MAX_SOURCE_BITMAPS);
				bitmapsCache.put(key, bitmap);
			} catch (Throwable e) {
				A.sendNonFatalException(new Error("Caching error, bitmap=" + bitmap +
						", oldSize=" + oldLen + ", newSize=" + bitmapsCache.size() + ", source.bitmapsCache=" + bitmapsCache, e));
				bitmapsCache = new LruCache<Key, Bitmap>(MAX_SOURCE_BITMAPS);
			}
		}


		/**
		 * getVisualHash and getDocument return null once their referents are gone.
		 */
		protected abstract Integer getVisualHash();
		protected abstract ImageLayer generateThumbSourceLayer(Pose pose);
		protected abstract Document getDocument();


		interface OnThumbCompleteCallback {
			void onThumbSuccess(Bitmap bitmap);
			void onError(Throwable t);
		}
	}

	/**
	 * One instance exists per layer-and-document pair, kept in a static registry so that every
	 * generator and target pointing at the pair shares the same caches.
	 */
	private static class LayerSource extends Source {
		/**
		 * Guarded by synchronizing on the list itself; it holds at most MAX_SOURCES entries.
		 */
		final static List<LayerSource> sources = new ArrayList<LayerSource>();

		WeakReference<Document> documentRef;
		WeakReference<Layer> layerRef;

		private LayerSource(Layer layer, Document doc) {
			this.layerRef = new WeakReference<Layer>(layer);
			this.documentRef = new WeakReference<Document>(doc);
		}


		/**
		 * Scans by identity and stops at the first match. Entries whose layer was collected are
		 * removed along the way, but only those before the match. A new source is appended, and
		 * the oldest is dropped past 10, so creating an eleventh source evicts the earliest one
		 * together with its caches.
		 */
		public static LayerSource get(Layer layer, Document doc) {
			synchronized (sources) {
				for (ListIterator<LayerSource> iterator = sources.listIterator(); iterator.hasNext(); ) {
					LayerSource source = iterator.next();
					Layer sourceLayer = source.layerRef.get();
					Document sourceDoc = source.documentRef.get();
					if (sourceLayer == layer && sourceDoc == doc)
						return source;
					if(sourceLayer == null)
						iterator.remove();
				}
				LayerSource source = new LayerSource(layer, doc);
				sources.add(source);
				while(sources.size() > MAX_SOURCES)
					sources.remove(0);
				return source;
			}
		}


		@Override
		public boolean equals(Object o) {
			if(!(o instanceof LayerSource))
				return false;
			LayerSource other = (LayerSource) o;
			Layer layer = layerRef.get();
			Document document = documentRef.get();
			// Compares both referents by identity. The result is false when this source's layer or
			// document has been collected, even when comparing against itself.
			return !(layer == null || other.layerRef.get() != layer) && document != null && other.documentRef.get() == document;
		}

		protected ImageLayer generateThumbSourceLayer(Pose pose) {
			Layer layer = layerRef.get();
			if (layer == null)
				return null;

			Document document = documentRef.get();
			if(document == null)
				return null;

			int layerWidth = layer.getWidth();
			int layerHeight = layer.getHeight();

			// The pose supplies both the raster size and the part of the layer to read.
			Point thumbSize = pose.getThumbSourceLayerSize(layerWidth, layerHeight);
			RectF readRect = pose.getThumbSourceLayerReadRect(layerWidth, layerHeight);

			// A GL surface of the thumb size must be bound on the document's context share before
			// rasterizing.
			TEgl.bindCompatible(thumbSize.x, thumbSize.y, document.getContextShare());

			ImageLayer thumbSourceLayer = layer.rasterize(thumbSize.x, thumbSize.y, readRect, null);
			// The blend mode is cleared and the location set to 0,0, so the raster draws plainly
			// at the origin of a thumb document that has the raster's own size.
			thumbSourceLayer.setBlendMode(null);

			thumbSourceLayer.getTexture().setName("TMls");
			thumbSourceLayer.setLocation(0, 0);

			return thumbSourceLayer;
		}

		@Override
		public String toString() {
			return OH.format(this, "layer=%s", layerRef.get())
					.replace("ThumbsManager$", "$");
		}

		@Override
		protected Integer getVisualHash() {
			Layer layer = layerRef.get();
			if (layer == null)
				return null;
			return layer.getVisualHash();
		}

		@Override
		protected Document getDocument() {
			return documentRef.get();
		}
	}
	/**
	 * The same registry scheme as LayerSource, but keyed by the document alone.
	 */
	private static class DocumentSource extends Source {
		final static List<DocumentSource> sources = new ArrayList<DocumentSource>();

		WeakReference<Document> docRef;

		private DocumentSource(Document doc) {
			this.docRef = new WeakReference<Document>(doc);
		}


		/**
		 * A linear identity scan that prunes collected documents up to the first match and evicts
		 * the oldest entry once there are more than 10.
		 */
		public static DocumentSource get(Document doc) {
			synchronized (sources) {
				for (ListIterator<DocumentSource> iterator = sources.listIterator(); iterator.hasNext(); ) {
					DocumentSource source = iterator.next();
					Document sourceDoc = source.docRef.get();
					if (sourceDoc == doc)
						return source;
					if(sourceDoc == null)
						iterator.remove();
				}
				DocumentSource source = new DocumentSource(doc);
				sources.add(source);
				while(sources.size() > MAX_SOURCES)
					sources.remove(0);
				return source;
			}
		}


		@Override
		public boolean equals(Object o) {
			if(!(o instanceof DocumentSource))
				return false;
			DocumentSource other = (DocumentSource) o;
			Document document = docRef.get();
			return document != null && other.docRef.get() == document;
		}

		/**
		 * Renders the whole document view into a texture. All changes are made on a shallow
		 * duplicate: the Y flip, background and view size are stripped so that the content sits on
		 * transparency, then the pose's viewMode is applied. No read rectangle is used here;
		 * framing comes from viewMode.
		 */
		protected ImageLayer generateThumbSourceLayer(Pose pose) {
			Document doc = docRef.get();
			if (doc == null)
				return null;

			Point thumbSize = pose.getThumbSourceLayerSize(doc.getCanvasWidth(), doc.getCanvasHeight());

			TEgl.bindCompatible(thumbSize.x, thumbSize.y, doc.getContextShare());

			Document sourceDoc = doc.shallowDuplicate("generateThumbSourceLayer_" + doc.name, false);
			sourceDoc.setDrawYFlipped(false);
			sourceDoc.setCanvasBackground(null);
			sourceDoc.setBackgroundColor(Color.TRANSPARENT);
			sourceDoc.unsetViewSize();

			sourceDoc.setViewUsync(pose.viewMode);
			TTexture bitmap = sourceDoc.renderViewAsTexture(thumbSize.x, thumbSize.y);
			bitmap.setName("TMds");

			return new ImageLayer(bitmap);
		}

		@Override
		public String toString() {
			return OH.format(this, "doc=%s", docRef.get())
					.replace("ThumbsManager$", "$");
		}

		@Override
		protected Integer getVisualHash() {
			Document document = docRef.get();
			return document != null ? document.getVisualHash() : null;
		}

		@Override
		protected Document getDocument() {
			return docRef.get();
		}
	}

	/**
	 * A bounding box plus a scale mode. The pose decides the raster size and the read region, and
	 * it is part of every cache key.
	 */
	public static class Pose {
		private int maxWidth, maxHeight;
		private ScaleMode viewMode;

		public Pose(int maxWidth, int maxHeight, ScaleMode viewMode) {
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.viewMode = viewMode;
		}
		public Pose(int maxSize, ScaleMode viewMode) {
			this(maxSize, maxSize, viewMode);
		}

		/**
		 * Example with a 100x100 box and a 400x200 layer: the ratios are 0.25 and 0.5. UNSCALED
		 * returns (0.25, 0.5), which stretches the layer to 100x100. FIT returns min(0.25, 0.5, 1)
		 * = 0.25, giving 100x50; it never enlarges, so a 50x50 layer stays 50x50. FILL returns
		 * 0.5, giving 200x100, which covers the box. Any other mode throws IllegalStateException.
		 */
		private PointF _getRatios(int thumbSourceLayerWidth, int thumbSourceLayerHeight, ScaleMode mode) {
			float widthRatio = maxWidth / (float) thumbSourceLayerWidth, heightRatio = maxHeight / (float) thumbSourceLayerHeight;
			if(mode == ScaleMode.UNSCALED)
				return new PointF(widthRatio, heightRatio);
			else if(mode == ScaleMode.FIT) {
				float ratios = Math.min(Math.min(widthRatio, heightRatio), 1);
				return new PointF(ratios, ratios);
			} else if(mode == ScaleMode.FILL) {
				float ratios = Math.max(widthRatio, heightRatio);
				return new PointF(ratios, ratios);
			}
			throw new IllegalStateException("Unsupported view-mode: " + mode);
		}

		// The size of this pose as displayed on a thumbnail or on the screen:
		public Point getThumbSize(int thumbSourceLayerWidth, int thumbSourceLayerHeight) {
			PointF ratios = _getRatios(thumbSourceLayerWidth, thumbSourceLayerHeight, viewMode);
			return new Point(Math.round(thumbSourceLayerWidth * ratios.x), Math.round(thumbSourceLayerHeight * ratios.y));
		}

		/**
		 * FIT and FORCED return null before any ratios are computed. Example with FILL, a 400x200
		 * layer and a 100x100 box: the ratio is 0.5, the read size is 200x200, and left = 100, top
		 * = 0. That gives the centered rectangle (100, 0, 300, 200). With UNSCALED the read size
		 * is 100 / 0.25 = 400, which is the whole layer width.
		 */
		RectF getThumbSourceLayerReadRect(int thumbSourceLayerWidth, int thumbSourceLayerHeight) {
			if(viewMode == ScaleMode.FIT || viewMode == ScaleMode.FORCED)
				return null;
			PointF ratios = _getRatios(thumbSourceLayerWidth, thumbSourceLayerHeight, viewMode);
			float width = maxWidth / ratios.x, height = maxHeight / ratios.y;
			float left = (thumbSourceLayerWidth - width) / 2, top = (thumbSourceLayerHeight - height) / 2;
			return new RectF(left, top, left + width, top + height);
		}

		// The size of a layer if it is to be rasterized for this scale and this view-size
		public Point getThumbSourceLayerSize(int layerWidth, int layerHeight) {
			// FILL returns exactly the box, since the read rectangle has already cropped the
			// excess. Other modes scale the layer; with FIT, a 400x200 layer in a 100x100 box
			// becomes 100x50.
			if(viewMode == ScaleMode.FILL)
				return new Point(maxWidth, maxHeight);
			PointF ratios = _getRatios(layerWidth, layerHeight, viewMode);
			return new Point(Math.round(layerWidth * ratios.x), Math.round(layerHeight * ratios.y));
		}

		public int getMaxWidth() {
			return maxWidth;
		}

		public int getMaxHeight() {
			return maxHeight;
		}

		public String toString() {
			return OH.format(this, "%dx%d %s", maxWidth, maxHeight, viewMode);
		}
	}


	/** ThumbWorker */
	private static class Worker extends Thread {

		/**
		 * The thread starts inside the constructor, before start() assigns its name.
		 */
		Worker() {
			start();
		}

		// The worker of this Thread.
		// It's looking for images to update and updated them
		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					// Try to update thumbs if not paused and needed
					__debug("FINDING VALID TARGET...");
					// The flag is cleared before each scan, so a notification that arrives during
					// a scan triggers another pass. Targets that are pending (null) are kept but
					// skipped; targets that are permanently invalid are removed.
					while(!isPaused && notifiedOfChanges) {
						notifiedOfChanges = false;
						// The loop iterates over a CopyOnWriteArrayList snapshot, so removing a
						// target mid-loop is allowed.
						for (Target target : targets) {
							Boolean isTargetValid = target.isValid();
							if(isTargetValid != null && isTargetValid == true) {
								try {
									if (!target.hasFreshThumb())
										_tryUpdateTarget(target);
								} catch (Throwable t) {
									// A failure on one target is passed to the editor and does not
									// stop the scan.
									TEApplication.getEditor().handleException(t, false);
								}
							} else if(isTargetValid != null) {
								targets.remove(target);
							}
						}
					}
					if(isInterrupted())
						return;

					// WAIT PHASE
					synchronized (this) {
						// wait until notified of changes
						__debug("WAITING...");
						// The check happens under the same monitor that notifyChanges locks, so a
						// notification between the scan and the wait is not lost. setPaused(false)
						// does not wake the thread; a paused worker sleeps until the next
						// notifyChanges. An interrupt during wait ends the thread through
						// InterruptedException.
						if (isPaused || !notifiedOfChanges)
							this.wait();
						if (isInterrupted())
							return;
					}
				}
			} catch (InterruptedException ignored) {
			}
		}

		/**
		 * The callback may run on this thread on a cache hit, or on the context's thread after a
		 * render. Success only records the source and its hash; the bitmap itself reaches the view
		 * later through uiUpdater and the cache.
		 */
		void _tryUpdateTarget(final Target target) {
			__debug(">>>> UPDATE TARGET THUMB... target=" + target);
			Source source;
			try {
				source = target.sourceGenerator.getSource();
			} catch(PendingStateException e) {
				return;
			}
			if(source == null)
				return;

			source.getThumb(target.pose, target.filter, new Source.OnThumbCompleteCallback() {
				@Override
				public void onThumbSuccess(Bitmap bitmap) {
					if(isInterrupted())
						return;
					ImageView imageView = target.imageViewRef.get();
					Integer sourceVisualHash = source.getVisualHash();
					__debug(">>>> UPDATING VIEWS... sourceVisualHash=" +
							(sourceVisualHash != null ? OH.intHex(sourceVisualHash) : "null") +
							", imageView=" + imageView);
					if (imageView != null && sourceVisualHash != null) {
						target.applyingThumb = true;
						target.appliedThumbSource = source;
						target.appliedThumbSourceContentHash = sourceVisualHash;

						// Coalesces UI posts: several successes before the UI thread runs produce
						// a single uiUpdater post.
						if(!updatingUi) {
							updatingUi = true;
							AH.runOnUI(TEApplication.getEditor(), uiUpdater);
						}
					}
				}

				@Override
				public void onError(Throwable t) {
					// Marking the error makes the next scan drop this target, so it is not retried
					// endlessly.
					target.setThumbError(true);
					t.printStackTrace();
					A.sendNonFatalException(t);
				}
			});
		}


		static volatile boolean updatingUi;

		static Runnable uiUpdater = new Runnable() {
			@Override
			public void run() {
				// The flag is reset before the loop, so successes that arrive during the loop post
				// another run.
				updatingUi = false;
				__debug(">>>> >>>> APPLY CACHED THUMBS");

				for (Target target : targets) {
					if(target.applyingThumb) {
						target.applyAnyCachedThumb();
						target.applyingThumb = false;
					}
				}
			}
		};

	}


	/**
	 * The worker and the UI thread iterate this list while add() appends to it.
	 */
	private static final CopyOnWriteArrayList<Target> targets = new CopyOnWriteArrayList<Target>();


	private static Worker worker;


	/**
	 * Does nothing when no worker exists; in that case isPaused is left unchanged.
	 */
	private static void _reset() {
		if(worker != null) {
			worker.interrupt();
			worker = null;

			targets.clear();

			isPaused = true;
		}
	}


	/**
	 * Any cached thumb is shown at once, before the worker is woken to render a missing or stale
	 * one.
	 */
	public static void add(Target target) {
		targets.add(target);
		target.applyAnyCachedThumb();
		notifyChanges();
	}


	private static volatile boolean notifiedOfChanges=false;


	public static void notifyChanges() {
		// The field is copied to a local because start() and stop() may replace or clear it
		// concurrently.
		Worker w = worker;
		if (DEBUG_DISABLE || w == null)
			return;
		synchronized(w) {
			notifiedOfChanges = true;
			w.notify();
		}
	}



	/**
	 * Starts true; start() clears it for the new worker.
	 */
	private static volatile boolean isPaused = true;

	public static void setPaused(boolean paused) {
		__debug("SET PAUSED " + paused);
		isPaused = paused;
	}

	public static void start() {
		__debug("START");
		// Any previous worker and its targets are discarded.
		_reset();

		// create a new ThumbWorker for thumb updating
		isPaused = false;
		worker = new Worker();
		worker.setName("ThumbManagerThread");
	}

	public static void stop() {
		__debug("STOP");
		_reset();
	}

	/**
	 * These limits count entries, not bytes.
	 */
	private final static int MAX_SOURCE_BITMAPS = 50;
	private final static int MAX_SOURCE_LAYERS = 5;

	private final static int MAX_SOURCES = 10;

	/**
	 * If evictAll throws, the cache is replaced with a new empty one.
	 */
	private static void trimBitmapsCache(Collection<? extends Source> sources) {
		for(Source source : sources) {
			try {
				source.bitmapsCache.evictAll();
			} catch(Throwable t) {
				source.bitmapsCache = new LruCache<Source.Key, Bitmap>(MAX_SOURCE_BITMAPS);
			}
		}
	}

	/**
	 * Each level check is applied independently. Medium and above empties the bitmap caches of
	 * every registered source. High and above drops the document sources from their registry, and
	 * critical drops the layer sources. A dropped source can still be reachable through a Target's
	 * appliedThumbSource.
	 */
	public static void trimMemory(int level) {
		if(MemoryTrimmer.isLevelMediumPlus(level)) {
			synchronized (DocumentSource.sources) {
				trimBitmapsCache(DocumentSource.sources);
			}
			synchronized (LayerSource.sources) {
				trimBitmapsCache(LayerSource.sources);
			}
		}
		if(MemoryTrimmer.isLevelHighPlus(level)) {
			synchronized (DocumentSource.sources) {
				DocumentSource.sources.clear();
			}
		}
		if(MemoryTrimmer.isLevelCritical(level)) {
			synchronized (LayerSource.sources) {
				LayerSource.sources.clear();
			}
		}
	}
}
