/*
 * Runs the document work of a bitmap editor on its own looper thread. It opens images as layers
 * (natively decoded formats, PSD files, other formats through a generic loader, and URLs that are
 * downloaded first), renders text through an off-screen EditText, saves, shares, sets the
 * wallpaper and trims memory. Calls from other threads are packed as {action, params} messages and
 * handled by threadHandler, which run() builds after Looper.prepare(). Progress calls reach the
 * fragment's progress manager only when made on this thread. recycle() clears doc, handler and
 * event, drops queued messages, quits the looper and puts back the previous default
 * uncaught-exception handler; after that, the progress start and end methods and isInProgress
 * throw BEWorkerRecycledError.
 */
package com.zalvotec.BitmapEditor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.compat.MediaFile;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.DrawTextCommand;
import com.zalvotec.BitmapEditor.components.EditTextBackEvent;
import com.zalvotec.BitmapEditor.exceptions.BEWorkerRecycledError;
import com.zalvotec.BitmapEditor.filters.image.BicubicScaleFilter;
import com.zalvotec.BitmapEditor.helpers.BEMediaScannerConnectionClient;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;
import com.zalvotec.BitmapEditor.utils.MemoryTrimmer;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import com.zalvotec.messagers.WorkerMessager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import psd.model.Layer;
import psd.model.LayersContainer;
import psd.model.Psd;
import psd.parser.BlendMode;
import psd.parser.layer.LayerParser;
import psd.parser.layer.additional.LayerTypeToolHandler;
import psd.parser.layer.additional.LayerTypeToolParser;
import psd.parser.layer.additional.Matrix;
import psd.parser.object.PsdDescriptor;

public class BEWorker extends WorkerMessager implements ProgressEvents
{
	/**
	 * 100 ms expressed in nanoseconds, that is 100,000,000.
	 */
	protected static final long PROGRESS_UPDATE_INTERVAL_LIMIT_NS = TimeUnit.MILLISECONDS.toNanos(100);

	/**
	 * Holds the worker thread's own id, which run() sets once the thread starts.
	 */
	public long threadId;

	/**
	 * Set by the constructor and nulled by recycle(); almost every method dereferences it.
	 */
	public BEDocument doc = null;

	/**
	 * Keeps one EditTextBackEvent per calling thread, built from doc.frag.activity on that
	 * thread's first get(), so doc must still be set at that time. drawMultilineText falls back to
	 * it when no EditText is passed.
	 */
	public ThreadLocal<EditTextBackEvent> textViewCache = new ThreadLocal<EditTextBackEvent>()
	{
		@Override
		protected EditTextBackEvent initialValue()
		{
			EditTextBackEvent et = new EditTextBackEvent(doc.frag.activity, null, 0);
			et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			// updateEditText rejects an EditText that has no layout params, so wrap-content params
			// are set here.
			et.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
															   RelativeLayout.LayoutParams.WRAP_CONTENT));
			return et;
		}
	};

	/**
	 * Keeps one ImageButton per calling thread, built lazily with a tinted background, the edit
	 * icon and zero padding.
	 */
	public ThreadLocal<ImageButton> imageButtonCache = new ThreadLocal<ImageButton>()
	{
		@Override
		protected ImageButton initialValue()
		{
			ImageButton ibTextProperties = new ImageButton(doc.frag.activity);
			ibTextProperties.setBackgroundDrawable(DH.getAttrTintedDrawable(doc.ct, R.drawable.ic_selected_black_30dp, R.attr.colorPrimary));
			ibTextProperties.setImageDrawable(DH.getDrawableTintedMenuAction(doc.frag.activity, R.drawable.ic_edit_black_24dp));
			ibTextProperties.setPadding(0, 0, 0, 0);
			return ibTextProperties;
		}
	};

	/**
	 * Set only by recycle() and checked by checkRecycledAndThrow.
	 */
	protected boolean recycled = false;

	/**
	 * Holds the process-wide default handler as it was before the constructor replaced it, so
	 * recycle() can reinstall it.
	 */
	protected Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * Each format has a MIME type, a minimum API level, and its accepted extensions, the first of
	 * which is the default.
	 */
	public static enum SaveFormat
	{
		PNG("image/png", 0, "png"),
		JPG("image/jpeg", 0, "jpg", "jpeg"),
		/**
		 * On API levels below 14, isSupported is false and _writeImage writes PNG instead.
		 */
		WEBP("image/webp", Build.VERSION_CODES.ICE_CREAM_SANDWICH /* 14 */, "webp");

		public String mimeType;
		public int minApiLevelSupport;
		public String[] extensions;

		private SaveFormat(String mimeType, int minApiLevelSupport, String... extensions)
		{
			this.mimeType = mimeType;
			this.minApiLevelSupport = minApiLevelSupport;
			this.extensions = extensions;
		}

		/**
		 * Returns the extension, without . or anything else in it. For example it would return 'png'
		 */
		public static String getExtension(String url)
		{
			// The dot is searched across the whole string and not only the last path segment. For
			// example "a/b.png" gives "png", while "name." and "name" give null.
			String ext = null;
			if(url != null)
			{
				int p = url.lastIndexOf(".");
				if(p > -1 && p< url.length()-1)
					ext = url.substring(p + 1);
			}

			return ext;
		}

		/**
		 * Returns the first format in declaration order that accepts the extension, ignoring case:
		 * "JPEG" gives JPG. It returns null when nothing matches, including for a null ext,
		 * because equalsIgnoreCase(null) is false.
		 */
		public static SaveFormat getByExtension(String ext)
		{
			for(SaveFormat sf : values())
			{
				if(sf.isValidExtension(ext))
					return sf;
			}
			return null;
		}

		public boolean isValidExtension(String ext)
		{
			boolean valid = false;
			for(String _ext : extensions)
			{
				if(_ext.equalsIgnoreCase(ext))
				{
					valid = true;
					break;
				}
			}
			return valid;
		}

		/**
		 * Replaces an invalid or missing extension of the path with the default extension
		 */
		public String fixExtension(String filepath)
		{
			// Example for PNG: "img.bmp" has ext "bmp", so it is cut to substring(0, 6 - 3) =
			// "img" and becomes "img.png". "photo" becomes "photo.png", and "x.JPEG" is left as it
			// is for JPG.
			String ext = getExtension(filepath);
			if(ext != null && !isValidExtension(ext))
				filepath = filepath.substring(0, (filepath.length() - 1) - ext.length()) + "." + getDefaultExtension();
			else if(ext == null)
				filepath += "." + getDefaultExtension();
			return filepath;
		}

		public String getDefaultExtension()
		{
			// Returns "png", "jpg" or "webp" for the three formats.
			return extensions[0];
		}

		public String getMimeType()
		{
			return mimeType;
		}

		public boolean isSupported()
		{
			return Build.VERSION.SDK_INT >= minApiLevelSupport;
		}

		/**
		 * share() writes in this format.
		 */
		public static SaveFormat DEFAULT = PNG;
	}

	/**
	 * Receives onDeleteLayer, onZoom and onColorChange; it is set by setEvents and nulled by
	 * recycle().
	 */
	public BEViewEvents event;
	public Handler handler;

	public BEWorker(final BEDocument doc, Handler handler, String filepath)
	{
		// The name passed here is replaced by setName right after.
		super("Thread " + SystemClock.elapsedRealtime());

		this.doc = doc;
		this.handler = handler;

		setName("BEWorkerThread");
		// The document's file path is set before the thread runs.
		doc.filepath = filepath;
		// setDefaultUncaughtExceptionHandler is static, so the handler installed here applies to
		// every thread in the process until recycle() restores the captured one.
		mDefaultHandler = getDefaultUncaughtExceptionHandler();
		final Thread.UncaughtExceptionHandler previousHandler = mDefaultHandler;
		setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				doc.frag.handleProcessError(ex, "UNCAUGHT");
				// Chaining to the previous handler keeps whatever it did, such as ending the
				// process, after the error has been reported to the fragment.
				if(previousHandler != null)
					previousHandler.uncaughtException(thread, ex);
			}
		});
	}

	MediaScannerConnection mediaScannerConnection;

	/** Adds the file to the media store; with wait the callback runs after the scan, otherwise right away */
	public static void galleryAddFile(Context ctx, String filePath, boolean wait, Runnable callback)
	{
		BEMediaScannerConnectionClient tmpClient = new BEMediaScannerConnectionClient(ctx);

		if(wait)
			tmpClient.scanFile(filePath, callback);
		else
		{
			// Without wait the scan is started with no callback and callback runs at once,
			// possibly before the file is indexed; callback must be non-null in this branch.
			tmpClient.scanFile(filePath, null);
			callback.run();
		}
	}

	/** Adds the visible PSD layers recursively, combining each layer's alpha with its parent's */
	void _addPsdLayersContainer(LayersContainer<Layer> pc, float parentAlpha)
	{
		for (int i=0; i< pc.getLayersCount(); i++)
		{
			Layer l = pc.getLayer(i);
			if(!l.isVisible())
				continue;

			// Alpha combines down the tree. For example, a parent alpha of 0.5 and a layer alpha
			// byte of 128 give 0.5 * 128 / 255 ≈ 0.251.
			float currentAlpha = parentAlpha * l.getAlpha() / 255f;
			if(l.getImage() != null)
			{
				BufferedImage bi = l.getImage();
				// Only these five blend modes map to non-zero layer flags; every other mode keeps
				// flag 0.
				int layertype = 0;
				if(l.getBlendMode() == BlendMode.DARKEN) { layertype = 2; }
				if(l.getBlendMode() == BlendMode.MULTIPLY) { layertype = 9; }
				if(l.getBlendMode() == BlendMode.SCREEN) { layertype = 10; }
				if(l.getBlendMode() == BlendMode.LIGHTEN) { layertype = 8; }
				if(l.getBlendMode() == BlendMode.DIFFERENCE) { layertype = 1; }
				// Each image is added at the layer's own offset without resizing the document, so
				// the new layer is also selected.
				addLayer(bi, false, l.getX(), l.getY(), currentAlpha, layertype, false, null);
			}
			// Recursion happens even for layers that have an image, so their children are added
			// after them; a hidden layer skips its whole subtree.
			_addPsdLayersContainer(l, currentAlpha);
		}
	}

	boolean _addPsdLayers(String psdPath, boolean newDocument)
	{
		try
		{
			// Parses the PSD with this worker as progress listener. The subclass registers a
			// "TySh" parser whose handler only logs the text-tool transform and descriptor.
			Psd psd = new Psd(new File(psdPath), this)
			{
				@Override
				protected Layer createLayer(LayerParser lp)
				{
					lp.putAdditionalInformationParser("TySh", new LayerTypeToolParser(new LayerTypeToolHandler()
					{
						@Override
						public void typeToolTransformParsed(Matrix matrix)
						{
							D.w("transform: " + matrix);
						}

						@Override
						public void typeToolDescriptorParsed(int version, PsdDescriptor psdDescriptor)
						{
							D.w("version: " + version + ", " + psdDescriptor);
						}
					}));
					return super.createLayer(lp);
				}
			};
			D.w("psd.getLayersCount()=" + psd.getLayersCount());

			// For a new document the canvas takes the PSD size and init() recycles and removes any
			// existing layers before the PSD layers are added.
			if(newDocument)
			{
				doc.setSizeAndCenterView(psd.getWidth(), psd.getHeight());
				init();
			}

			_addPsdLayersContainer(psd, 1f);
			return true;
		}
		catch (IOException e)
		{
			// Only IOException is reported here and turned into false; other throwables propagate
			// to the caller.
			doc.handleProcessError(e);
		}

		return false;
	}

	/**
	 * Renders the canvas, writes it to filePath + ".temp" and then moves that file onto filePath.
	 * onFinished gets true from the media-scan callback, or false on any failure.
	 */
	protected void _writeImage(final String filePath, final SaveFormat saveFormat, int quality, boolean wait, final Runnable1<Boolean> onFinished)
	{
		final String tmpFilepath = filePath + ".temp";

		LogBitmap bi1;

		// A one-element array lets the anonymous callback below reach the stream opened later.
		final OutputStream[] out = {null};

		try
		{
			try
			{
				bi1 = doc.getPainter().renderCanvasOptimized().getBitmap();
			}
			catch (OutOfMemoryError e)
			{
				String preMemInfo = AH.getFreeMemoryInfo();
				MemoryTrimmer.onTrimMemory.run();
				BEA.sendDebugEvent("save() OutOfMemoryError",
						"filePath=" + filePath +
						", doc.getMemoryInfo()=" + doc.getMemoryInfo() +
						", AH.getFreeMemoryInfo()=" + AH.getFreeMemoryInfo() +
						", space[" + BESettings.STORAGE_PATH + "]=" + AH.getFreeSpaceInfo(BESettings.STORAGE_PATH) +
						", space[" + BESettings.STORAGE_VM_PATH + "]=" + AH.getFreeSpaceInfo(BESettings.STORAGE_VM_PATH) +
						", preMemInfo=" + preMemInfo +
						", oom=" + ErrorDescriptor.getExceptionInfo(e));
				bi1 = doc.getPainter().renderCanvasOptimized().getBitmap();
			}

			try
			{
				out[0] = new FileOutputStream(tmpFilepath);
			}
			catch(FileNotFoundException fnfe)
			{
				File envExtStDir = Environment.getExternalStorageDirectory();
				// True only on API 19 or newer, when the cause message is an EACCES permission
				// denial and the temp path lies outside the primary external storage directory.
				boolean isMarshmallowWriteLimitation = Build.VERSION.SDK_INT >= 19 && fnfe.getCause() != null && fnfe.getCause().getMessage() != null && fnfe.getCause().getMessage().contains("open failed: EACCES (Permission denied)") && !tmpFilepath.startsWith(envExtStDir.getAbsolutePath());
				// Diagnostics are logged only for other failures; the inner catch makes sure
				// logging errors do not hide the original exception.
				if(!isMarshmallowWriteLimitation)
				{
					try
					{
						File envExtStPubDirPics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						File envDataDir = Environment.getDataDirectory();
						File tmpCtxExtFilesDir = doc.activity.getExternalFilesDir(null);
						File tmpCtxExtCacheDir = doc.activity.getExternalCacheDir();

						BEA.sendDebugEvent("save() FileNotFoundException",
								"out=" + out[0] +
								", tmpFilePath=" + tmpFilepath +
								", new File(tmpFilePath).canWrite()=" + new File(tmpFilepath).canWrite() +
								", envExtStState=" + Environment.getExternalStorageState() +
								", envExtStDir=" + envExtStDir + " [" + envExtStDir.canWrite() + "]" +
								", envExtStPubDirPics=" + envExtStPubDirPics + " [" + envExtStPubDirPics.canWrite() + "]" +
								", envDataDir=" + envDataDir + " [" + envDataDir.canWrite() + "]" +
								", ctxExtFilesDir=" + tmpCtxExtFilesDir + " [" + tmpCtxExtFilesDir.canWrite() + "]" +
								", ctxExtCacheDir=" + tmpCtxExtCacheDir + " [" + tmpCtxExtCacheDir.canWrite() + "]" +
								", savePath=" + BESettings.STORAGE_PATH + " [" + new File(BESettings.STORAGE_PATH).canWrite() + "]" +
								", savePath=" + BESettings.STORAGE_VM_PATH + " [" + new File(BESettings.STORAGE_VM_PATH).canWrite() + "]" +
								", fnfe=" + ErrorDescriptor.getExceptionInfo(fnfe));
					}
					catch (Throwable th)
					{
						BEA.sendDebugEvent("save() FileNotFoundException log error",
								"e=" + ErrorDescriptor.getExceptionInfo(th) +
								", tmpFilePath=" + tmpFilepath);
					}
				}

				// The dialog case reports failure and returns at once, skipping the cleanup step;
				// any other failure is rethrown to the outer catch.
				if(isMarshmallowWriteLimitation)
				{
					MediaFile.showWriteLimitationDialog(doc.frag.activity);
					onFinished.run(false);
					return;
				}
				else
					throw fnfe;
			}
			// Out-of-range quality becomes 100; for example -1 or 150 both give 100.
			if(quality < 0 || quality > 100)
				quality = 100;
			// WEBP falls back to PNG where unsupported, and any format other than WEBP or JPG is
			// written as PNG, where Android ignores quality.
			if(saveFormat == SaveFormat.WEBP && saveFormat.isSupported())
				bi1.compress(Bitmap.CompressFormat.WEBP, quality, out[0]);
			else if(saveFormat == SaveFormat.JPG)
				bi1.compress(Bitmap.CompressFormat.JPEG, quality, out[0]);
			else
				bi1.compress(Bitmap.CompressFormat.PNG, quality, out[0]);

			// The rendered bitmap is recycled as soon as it has been compressed.
			bi1.recycle();

			File from = new File(tmpFilepath);
			File to = new File(filePath);
			// The target is deleted first so the temp file can be renamed onto it.
			if(to.exists())
				to.delete();
			from.renameTo(to);

			if(doc != null)
			{
				final int finalQuality = quality;
				// Success is reported before cleanup, which then closes the stream and removes any
				// temp file left behind.
				galleryAddFile(doc.getContext(), filePath, wait, new Runnable()
				{
					@Override
					public void run()
					{
						onFinished.run(true);
						_writeImageCleanUp(tmpFilepath, out[0], filePath, finalQuality, saveFormat);
					}
				});
			}
		}
		catch (Throwable e)
		{
			// Known errors are shown to the user by informIfKnownError; only unknown ones are
			// logged and reported.
			if(doc != null && doc.frag != null && !doc.frag.informIfKnownError(e))
			{
				BEA.sendDebugEvent("save() error",
						"filePath=" + filePath +
						", saveFormat=" + saveFormat +
						", quality=" + quality +
						", e=" + ErrorDescriptor.getExceptionInfo(e));
				doc.handleProcessError(e);
			}
			onFinished.run(false);
			_writeImageCleanUp(tmpFilepath, out[0], filePath, quality, saveFormat);
		}
	}

	/**
	 * Removes the temp file if it still exists, then flushes and closes the stream. Each step has
	 * its own catch, so a failure in the first does not stop the second.
	 */
	protected void _writeImageCleanUp(String tmpFilepath, OutputStream out, String filePath, int quality, SaveFormat saveFormat)
	{
		if(tmpFilepath != null)
			try
			{
				File tmpFile = new File(tmpFilepath);
				if(tmpFile.exists())
					tmpFile.delete();
			}
			catch(Throwable th2)
			{
				BEA.sendDebugEvent("save() close delete tmp file error",
						"tmpFilePath=" + tmpFilepath +
						", filePath=" + filePath +
						", saveFormat=" + saveFormat +
						", quality=" + quality +
						", e=" + ErrorDescriptor.getExceptionInfo(th2));
			}

		if(out != null)
			try
			{
				out.flush();
				out.close();
			}
			catch(Throwable th2)
			{
				BEA.sendDebugEvent("save() close error",
						"filePath=" + filePath +
						", saveFormat=" + saveFormat +
						", quality=" + quality +
						", e=" + ErrorDescriptor.getExceptionInfo(th2));
			}
	}

	/**
	 * Guards methods that need doc, which recycle() clears.
	 */
	protected void checkRecycledAndThrow()
	{
		if(recycled)
			throw new BEWorkerRecycledError();
	}

	/// COMMANDS
	 
	public BELayer addLayer(BufferedImage bi, boolean create)
	{
		// Adds the image at the origin with full opacity, flag 0 and no name.
		return addLayer(bi, create, 0, 0);
	}

	public BELayer addLayer(BufferedImage bi, boolean create, int x, int y)
	{
		// Uses opacity 1, flag 0, no stretching and no name.
		return addLayer(bi, create, x, y, 1f, 0, false, null);
	}

	public BELayer addLayer(BufferedImage bi, boolean create, int x, int y, float opacity, int flag, boolean full_frame_insert, String name)
	{
		// create makes the image define the document: the canvas takes its size and init()
		// recycles and removes every existing layer.
		if(create)
		{
			doc.setSizeAndCenterView(bi.getWidth(), bi.getHeight());
			init();
		}
		// The image is rescaled to exactly the document size and the original is recycled; if
		// scaling fails, the error is reported and null is returned without adding anything.
		if(full_frame_insert)
		{
			try
			{
				BufferedImage newbi = bi.scaleForced(doc.getWidth(), doc.getHeight());
				bi.recycle();
				bi = newbi;
			}
			catch (IOException e)
			{
				doc.handleProcessError(e);
				return null;
			}
		}
		BELayer l = new BELayer(x, y, opacity, flag, name, bi, doc);
		// A newly created document does not select its first layer, while layers added to an
		// existing document become selected.
		doc.layersHistory.addLayer(l);
		if(!create)
			doc.layersHistory.setSelectedLayer(l);

		// Redraws at once only when the surface has a positive size; otherwise the surface is
		// flagged to refresh later, and nothing happens when there is no surface.
		if(doc.getPainter().getSurfaceView() != null && doc.getPainter().getSurfaceView().getWidth() > 0 && doc.getPainter().getSurfaceView().getHeight() > 0)
			doc.refreshFast();
		else if(doc.getPainter().getSurfaceView() != null)
			doc.getPainter().getSurfaceView().needsRefresh = true;
		return l;
	}

	public void clearBuffers()
	{
		// Only the per-layer buffers are released; layer bitmaps stay.
		for(BELayer l : doc.getLayers())
			l.recycleBuffers();
	}

	public void deleteLayer(final BELayer l)
	{
		// The layer is deselected before removal so the selection never points at a removed layer.
		if(doc.getSelectedLayer() == l)
			doc.layersHistory.setSelectedLayer(null);

		try
		{
			// A failure while marking the layer deleted is reported, but the layer is still
			// removed and the view refreshed.
			l.setDeleted(true);
		}
		catch(Throwable ex)
		{
			doc.handleProcessError(ex);
		}
		doc.getLayers().remove(l);
		doc.refreshFast();

		// The UI callback goes through doc.worker.event on the main thread.
		doc.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				doc.worker.event.onDeleteLayer(l);
			}
		});
	}

	public void drawMultilineText(EditText et, LogBitmap bitmap, final Rect box, String text, String fontName, int color, float fontSize, boolean isBold, boolean isItalics, boolean isStrikeThru, boolean isUnderlined, int alignment, boolean justify, float lineSpacing, boolean useShadow, float shadowBlur, float shadowDx, float shadowDy, int shadowColor)
	{
		if(text == null)
			throw new IllegalArgumentException("invalid text=" + text);

		// With no EditText given, this thread's cached one is reused, so consecutive calls on one
		// thread share the same view.
		if(et == null)
			et = textViewCache.get();

		updateEditText(et, bitmap, box, text, fontName, color, fontSize, isBold, isItalics, isStrikeThru, isUnderlined, alignment, justify, lineSpacing, useShadow, shadowBlur, shadowDx, shadowDy, shadowColor);

		// Any clipRect(float, float, float, float) call on this canvas is widened by this padding,
		// so shadow and glyph overhang drawn near the box edges is kept.
		final Rect pad = DrawTextCommand.getTextExtendedPadding(fontSize, shadowBlur, shadowDx, shadowDy);

		Canvas c = new Canvas(LogBitmap.getBitmap(bitmap))
		{
			@Override
			public boolean clipRect(float left, float top, float right, float bottom)
			{
				return super.clipRect(left - pad.left,
									  top - pad.top,
									  right + pad.right,
									  bottom + pad.bottom);
			}
		};

		// The translate places the view's origin at the box's top-left; save and restore keep that
		// offset from leaking to later drawing on the bitmap.
		c.save();
		c.translate(box.left, box.top);

		et.draw(c);

		c.restore();
	}

	public void init()
	{
		// Errors are reported per layer, so one failed recycle does not stop the rest; the list is
		// then emptied.
		for(BELayer l : doc.getLayers())
		{
			try
			{
				l.getBitmap().recycle();
			}
			catch(Throwable t)
			{
				doc.handleProcessError(t);
			}
		}
		doc.getLayers().clear();
	}
	////

	public void addLayerFromFileAsync(final String filename, final boolean newDoc, final boolean stretchToFit, final String fileName, final Runnable1<Boolean> onFinished)
	{
		// Both storage permissions are requested first. If they are denied, the method returns
		// without loading and onFinished is never called.
		doc.activity.runWithPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new BaseActivity.OnPermissionsGrantedListener()
		{
			@Override
			public void onPermissionsGranted(boolean granted, int[] customData)
			{
				if(!granted)
					return;

				addLayerFromFileSync(filename, newDoc, stretchToFit, fileName, onFinished);
			}
		});
	}

	/**
	 * Loads a file or URL into a layer, or into a new document when newDoc is set. Progress ends
	 * and onFinished(loaded) runs on the calling thread whatever the outcome.
	 */
	public void addLayerFromFileSync(String filepath, final boolean newDoc, final boolean stretchToFit, final String fileName, final Runnable1<Boolean> onFinished)
	{
		onStartProgress("Opening file, please wait...", 10);
		LogBitmap bmp;

		boolean wasDownloaded = false;
		// Any path that contains "://" is treated as a URL, downloaded to the fixed camera file
		// path, and then loaded from there.
		if(filepath.indexOf("://") > -1)
		{
			final String newFilepath = BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME;
			download_file(filepath, newFilepath);
			filepath = newFilepath;
			wasDownloaded = true;
		}

		boolean loaded = false;
		// The format is taken from the last three characters, lowercased: "art.PSD" gives "psd". A
		// path shorter than three characters throws.
		String extension = filepath.substring(filepath.length()-3).toLowerCase(Locale.US);
		if(extension.equals("psd"))
			loaded = _addPsdLayers(filepath, newDoc);
		else if(F.isNativeImageFormat(filepath))
		{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;

			String realPath = filepath;
			try{
				// With the optimize setting, only the bounds are decoded first. The sample size is
				// floor(max(1, 1 / zf)), where zf is the larger fit zoom for either screen
				// orientation; for example zf 0.3 gives 3, and any zf of 1 or more gives 1.
				if(doc.frag.activity.app.settOptimize)
				{
					o.inJustDecodeBounds = true;
					LogBitmapFactory.decodeFile(realPath, o);
					DisplayMetrics dm = doc.frag.getResources().getDisplayMetrics();
					int dw = dm.widthPixels;
					int dh = dm.heightPixels;
					int iw = o.outWidth;
					int ih = o.outHeight;
					float zf1 = BEPainter.getZoomFit(iw, ih, dw, dh);
					float zf2 = BEPainter.getZoomFit(iw, ih, dh, dw);
					float zf = Math.max(zf1, zf2);
					o.inSampleSize = (int)Math.floor(Math.max(1, 1 / zf));
				}

				o.inJustDecodeBounds = false;
				bmp = LogBitmapFactory.decodeFile(realPath, o);
				// A null decode shows a message only for local files; a new document that failed
				// to open is deleted.
				if(bmp == null)
				{
					if (!wasDownloaded)
						doc.frag.msg("ERROR opening file " + realPath);
					if(newDoc)
						doc.deleteIE();
				}
				else
				{
					onProgress(3);
					addLayer(new BufferedImage(bmp, this), newDoc, 0, 0, stretchToFit, fileName);
					// A file that was loaded from the camera path is deleted after use, which also
					// removes downloaded copies.
					final String newFilepath = BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME;
					if(realPath.equals(newFilepath))
					{
						File tmpFile = new File(newFilepath);
						if(tmpFile.exists())
							tmpFile.delete();
					}
					loaded = true;
				}
			}
			catch (OutOfMemoryError e)
			{
				// On OutOfMemoryError only the bounds are decoded again, so the message can give
				// the size. For a new document the size is set before it is deleted.
				o.inJustDecodeBounds = true;
				LogBitmapFactory.decodeFile(realPath, o);
				if(newDoc)
					doc.setSize(o.outWidth, o.outHeight);

				// The estimate is 4 bytes per ARGB_8888 pixel; for example 8000 x 6000 gives
				// 192,000,000 bytes, shown as 183 MB.
				long mem = (long)o.outWidth * o.outHeight * 4;
				doc.frag.msg(t(R.string.alert_insufficient_memory_left, o.outWidth + " x " + o.outHeight) + " (" + (mem / 1024 / 1024) + " MB)");
				doc.handleProcessError(e);
				if(newDoc)
					doc.deleteIE();
			}
			catch (Throwable th)
			{
				doc.handleProcessError(th);
			}
		}
		else
		{
			// not a natively decoded format, try the generic loader
			try
			{
				// Formats the platform does not decode go through BitmapLoader; a null result
				// closes a new document.
				bmp = LogBitmap.wrap(BitmapLoader.getBitmapFromFile(filepath, (BitmapLoader.LoadOptions) null));

				if(bmp != null)
				{
					onProgress(3);
					addLayer(new BufferedImage(bmp, this), newDoc, 0, 0, stretchToFit, fileName);
					loaded = true;
				}
				else
				{
					doc.frag.dialog("Image could not be loaded", "Error");
					if(newDoc)
						doc.closeActiveDoc();
				}
			}
			catch (Throwable th)
			{
				doc.handleProcessError(th);
				if(newDoc)
					doc.closeActiveDoc();
			}
		}

		// Runs on every path, including failures, so the progress step is always closed before
		// onFinished.
		onEndProgress("Opening file, please wait...");
		D.w("doc.frag.isInLongProgress=" + doc.frag.isInLongProgress);
		onFinished.run(loaded);
	}

	public BELayer addLayer(BufferedImage bi, boolean create, int x, int y, String fileName)
	{
		return addLayer(bi, create, x, y, 1.0f, 0, false, fileName);
	}
	
	public BELayer addLayer(BufferedImage bi, boolean create, int x, int y, boolean full_frame_insert, String fileName)
	{
		return addLayer(bi, create, x, y, 1.0f, 0, full_frame_insert, fileName);
	}

	/**
	 * Always consumes the event without looking at it.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}

	/**
	 * Keeps the top-left of currentRect and takes the size from the EditText's last measure, so
	 * updateEditText must have run first.
	 */
	public Rect getEditTextBounds(EditText et, Rect currentRect)
	{
		return new Rect(currentRect.left, currentRect.top,
						currentRect.left + et.getMeasuredWidth(),
						currentRect.top + et.getMeasuredHeight());
	}

	public Tool getCurrentTool()
	{
		return doc.currentTool;
	}

	/**
	 * A null name throws Error. Otherwise the fonts are initialized and searched by exact,
	 * case-sensitive name, and null is returned when none matches.
	 */
	public FontInfo getFontInfo(String fontName)
	{
		if(fontName == null)
			throw new Error("invalid fontName=" + fontName);

		doc.frag.initFonts();
		for(FontInfo fi : doc.frag.fontInfos)
		{
			if(fi.name.equals(fontName))
				return fi;
		}

		D.e("getFontInfo not found fontName=*" + fontName + "*");
		return null;
	}

	/**
	 * Replaces "$0", "$1" and so on with the params in order; for example "Need $0" with "800 x
	 * 600" gives "Need 800 x 600".
	 */
	public String t(int id, String... params)
	{
		String s = doc.frag.getResources().getString(id);
		for(int i=0; i<params.length; i++)
			s = s.replace("$"+i, params[i]);
		return s;
	}

	public void onZoom()
	{
		// The UI listener is notified on the main thread, while the current tool is notified on
		// the calling thread.
		doc.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				event.onZoom(doc.getViewZoom());
			}
		});
		if (doc.currentTool != null) doc.currentTool.onZoom(doc);
	}
	
	void onColorChange(int c)
	{
		// Both run on the calling thread, and event must already be set.
		event.onColorChange(c);
		if (doc.currentTool != null) doc.currentTool.onColorChange(doc, c);
	}

	@SuppressLint("NewApi")
	public void save(final String filepath, final SaveFormat saveFormat, final int quality, boolean wait, final Runnable1<Boolean> onSaved)
	{
		D.e("save('" + filepath + "', " + saveFormat + ", " + quality + ")");

		// A step count of -1 is passed for saving.
		onStartProgress("Saving...", -1);
		try
		{
			// On success the callback marks the document saved, records the path as last opened,
			// updates the title and shows a message; onSaved gets the result on the main thread
			// either way.
			_writeImage(filepath, saveFormat, quality, wait, new Runnable1<Boolean>()
			{
				@Override
				public void run(Boolean success)
				{
					onEndProgress("Saving...");
					doc.runOnMainThread(onSaved, success);
					if(success)
					{
						doc.saved = true;
						doc.runOnMainThread(new Runnable()
						{
							@Override
							public void run()
							{
								doc.frag.activity.registerLastOpened(filepath);
								doc.frag.updateTitle();
							}
						});
						doc.frag.msg(t(R.string.image_saved), true);
					}
				}
			});
		}
		catch (Throwable th)
		{
			onEndProgress("Saving...");
			doc.runOnMainThread(onSaved, false);
		}
	}

	public void share()
	{
		final SaveFormat saveFormat = SaveFormat.DEFAULT;

		onStartProgress("Exporting...", -1);
		try
		{
			// This runs before doc.filepath is read below.
			doc.generateFilename(BESettings.STORAGE_PATH, saveFormat);

			// With wait set to false, the share chooser opens right after the scan has started.
			_writeImage(doc.filepath, saveFormat, 100, false, new Runnable1<Boolean>()
			{
				@Override
				public void run(Boolean success)
				{
					onEndProgress("Exporting...");

					if(success)
					{
						Intent startIntent = new Intent();
						startIntent.setAction(Intent.ACTION_SEND);
						startIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + doc.filepath));
						startIntent.setType(saveFormat.getMimeType());
						doc.activity.startActivity(Intent.createChooser(startIntent, t(R.string.Send)));
					}
				}
			});
		}
		catch (Throwable th)
		{
			onEndProgress("Exporting...");
		}
	}

	protected void setAsWallpaper()
	{
		onStartProgress("Applying wallpaper", 10);
		WallpaperManager wpm = WallpaperManager.getInstance(doc.frag.ct);
		boolean resized = false;
		try
		{
			doc.refreshFast();
			Size devSize = AH.getDeviceSize(doc.frag.ct);
			// The wallpaper manager's desired minimum size is used when positive, otherwise the
			// device size.
			int devW = wpm.getDesiredMinimumWidth() > 0 ? wpm.getDesiredMinimumWidth() : devSize.width;
			int devH = wpm.getDesiredMinimumHeight() > 0 ? wpm.getDesiredMinimumHeight() : devSize.height;
			float zf = BEPainter.getZoomFill(doc.getWidth(), doc.getHeight(), devW, devH);
			int imgW = Math.round(doc.getWidth() * zf);
			int imgH = Math.round(doc.getHeight() * zf);
			BufferedImage bi2 = doc.getPainter().renderCanvasOptimized();

			// Only images larger than the target in either dimension are scaled, using bicubic
			// filtering. For example a 4000 x 3000 document with zf 0.5 becomes 2000 x 1500;
			// smaller images are set unchanged.
			if(doc.getWidth() > imgW || doc.getHeight() > imgH)
				resized = true;

			if(resized)
				bi2 = new BicubicScaleFilter(imgW, imgH, this).filter(bi2, null);

			wpm.setBitmap(LogBitmap.getBitmap(bi2.getBitmap()));
			doc.frag.msg(t(resized ? R.string.alert_wallpaper_resized : R.string.alert_wallpaper_set), true);
			AH.minimizeToDesktop(doc.frag.activity);
		}
		catch (Throwable th)
		{
			doc.handleProcessError(th);
		}
		finally
		{
			onEndProgress("Applying wallpaper");
		}
	}

	public void setEvents(BEViewEvents event)
	{
		this.event = event;
	}

	@Override
	public BEFragment.ProgressStep onStartProgress(String prog, int steps)
	{
		checkRecycledAndThrow();

		BEFragment.ProgressStep ps = null;
		// Called off the worker thread, nothing is registered and null is returned; the end and
		// update calls skip the manager in the same way.
		if(Thread.currentThread() == this)
		{
			ps = BEFragment.ProgressStep.obtain(prog, steps);
			doc.frag.progressManager.addStep(ps);
		}

		return ps;
	}

	protected long lastProgressUpdateNs = 0;

	@Override
	public boolean onProgress(int step)
	{
		// This overload always returns false, so the caller cannot see a cancellation through it.
		boolean wasCancelled = false;

		if(Thread.currentThread() == this)
			doc.frag.progressManager.updateCurrentStep(step);

		return wasCancelled;
	}

	@Override
	public boolean onProgress(BEFragment.ProgressStep ps, int step)
	{
		boolean wasCancelled = false;

		if(ps != null)
		{
			if(Thread.currentThread() == this)
				doc.frag.progressManager.updateStep(ps, step);

			// Cancellation is read from the step whatever thread calls; a null step gives false.
			wasCancelled = ps.isCancelled();
		}

		return wasCancelled;
	}

	@Override
	public void onEndProgress(String prog)
	{
		checkRecycledAndThrow();

		if(Thread.currentThread() == this)
			doc.frag.progressManager.endStep(prog);
	}

	@Override
	public void onEndProgress(BEFragment.ProgressStep ps)
	{
		checkRecycledAndThrow();

		if(ps != null && Thread.currentThread() == this)
			doc.frag.progressManager.endStep(ps);
	}

	public void trimMemory(BEDocument.MemoryTrimLevel memTrimLevel)
	{
		clearBuffers();

		// Levels are compared by enum order. Buffers are always cleared, and from Medium up the
		// painter is cleaned too.
		if(memTrimLevel.compareTo(BEDocument.MemoryTrimLevel.Medium) >= 0)
			doc.getPainter().clean();

		// From High up every layer is asked to use VM and to drop its tiny preview; at exactly
		// Medium only the unselected layers are asked, so the selected layer's data stays in
		// place.
		if(memTrimLevel.compareTo(BEDocument.MemoryTrimLevel.High) >= 0)
		{
			// ask all layers to put their data in VM and drop their tiny previews
			for(BELayer l : doc.getLayers())
			{
				l.tryUseVM();
				l.clearTinyPreview();
			}
		}
		else if(memTrimLevel == BEDocument.MemoryTrimLevel.Medium)
		{
			for(BELayer l : doc.getUnselectedLayers())
				l.tryUseVM(); // ask layers to put their data in VM if they can hold and if they want
		}
	}

	public void sendMsgToWorkerThread(int msgId, Object[] params)
	{
		// force the threadHandler to initialize before it is used below
		waitForThreadHandler();

		// Only the newest queued MSG_CALL_IEFUNC_SINGLE message is kept. Any older ones still waiting are
		// removed before the new one is sent.
		if(msgId == BEDocument.MSG_CALL_IEFUNC_SINGLE)
		{
			// drop queued messages with this id, only the newest one is kept
			threadHandler.removeMessages(msgId);
		}

		// Other message ids are queued without dropping any earlier ones.
		sendMsg(msgId, params);
	}

	/**
	 * Wraps the Runnable as a MSG_CALL_IEFUNC message, which is never coalesced.
	 */
	public void runOnWorkerThreadHandled(final Runnable func)
	{
		// The BEAction ignores the doc and params it is called with and just runs func.
		runOnWorkerThreadHandled(BEDocument.MSG_CALL_IEFUNC, new BEAction()
		{
			@Override
			public void run()
			{
				func.run();
			}
		});
	}

	/** Runs the action at once when called on the worker thread, otherwise queues it there */
	public void runOnWorkerThreadHandled(int msgId, BEAction action, Object... params)
	{
		// A null action is ignored. On the worker thread the action runs at once and errors are
		// reported, not rethrown; from any other thread it is queued with its params.
		if(action != null)
		{
			if(Thread.currentThread() == this)
			{
				try
				{
					action.call(doc, params);
				}
				catch(Throwable t)
				{
					if(doc != null)
						doc.handleProcessError(t);
				}
			}
			else
				sendMsgToWorkerThread(msgId, new Object[]{action, params});
		}
	}

	@Override
	public void run()
	{
		// Recorded on the worker thread itself.
		threadId = Thread.currentThread().getId();

		try
		{
			Looper.prepare();

			// The handler is created after Looper.prepare(), so it is bound to this thread's
			// looper. It dispatches only MSG_CALL_IEFUNC and MSG_CALL_IEFUNC_SINGLE. Each message carries {action, params},
			// as packed by runOnWorkerThreadHandled.
			threadHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					Object[] params = (Object[])msg.obj;

					try
					{
						// Messages with other ids, or arriving while the document is invalid, are
						// dropped without running.
						if(msg.what == BEDocument.MSG_CALL_IEFUNC || msg.what == BEDocument.MSG_CALL_IEFUNC_SINGLE)
							if(!BEDocument.hasInvalidState(doc))
								((BEAction)params[0]).call(doc, (Object[])params[1]);
					}
					catch(Throwable t)
					{
						// Errors that F.hasIgnorableRootError accepts are dropped silently; the
						// rest are reported.
						if(!F.hasIgnorableRootError(t, doc))
							doc.handleProcessError(t);
					}
					finally
					{
						super.handleMessage(msg);
					}
				}
			};

			Looper.loop();
			// Looper.loop blocks until quit() is called on the looper
		}
		catch(Throwable th)
		{
			// Errors from preparing or running the loop end the thread; they are reported, or
			// printed when doc is already null.
			if(doc != null)
				doc.handleProcessError(th);
			else
				th.printStackTrace();
		}
	}

	@Override
	public boolean allowMultiThreading()
	{
		// Multithreading defaults to allowed when the setting is missing.
		return doc.activity.getSettings().getBoolean("sett_allow_multithreaded", true);
	}

	@Override
	public void setAllowMultiThreading(boolean value)
	{
		// commit() writes the preference synchronously before returning.
		doc.activity.getSettings().edit().putBoolean("sett_allow_multithreaded", value).commit();
	}

	@Override
	public boolean isInProgress()
	{
		checkRecycledAndThrow();
		return doc.isInProgress();
	}

	/**
	 * Failures are printed and the file at filePath is removed, so the caller finds nothing to read.
	 */
	protected void download_file(String fileUrl, String filePath)
	{
		D.w("");
		InputStream is = null;
		FileOutputStream output = null;
		try
		{
			// The URL's content is cast to InputStream and copied in 8 KB chunks.
			URL myFileUrl = new URL(fileUrl);
			is = (InputStream) myFileUrl.getContent();

			byte[] buffer = new byte[8192];
			int bytesRead;

			output = new FileOutputStream(filePath);
			while((bytesRead = is.read(buffer)) != -1)
				output.write(buffer, 0, bytesRead);
			output.close();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			// A partial or empty file is removed so nothing half-written is left at the path.
			new File(filePath).delete();
		}
		finally
		{
			// Each stream is closed in its own try, so a failure closing one does not skip the
			// other.
			try { if(is != null) is.close(); } catch(IOException e) { e.printStackTrace(); }
			try { if(output != null) output.close(); } catch(IOException e) { e.printStackTrace(); }
		}
	}

	public void updateEditText(EditText et, LogBitmap bitmap, Rect box, String text, String fontName, int color, float fontSize, boolean isBold, boolean isItalics, boolean isStrikeThru, boolean isUnderlined, int alignment, boolean justify, float lineSpacing, boolean useShadow, float shadowBlur, float shadowDx, float shadowDy, int shadowColor)
	{
		if(et == null)
			throw new IllegalArgumentException("invalid et=" + et);

		if(text == null)
			throw new IllegalArgumentException("invalid text=" + text);

		// An unknown font throws Error rather than falling back to another font.
		FontInfo fi = getFontInfo(fontName);
		if(fi == null)
			throw new Error("FontInfo fi=" + fi + " for fontName=" + fontName);

		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		if(isStrikeThru)
			paint.setStrikeThruText(true);
		if(isUnderlined)
			paint.setUnderlineText(true);
		// Shadow values are fractions of the font size; for example blur 0.1 at size 40 gives a 4
		// px blur.
		if(useShadow)
			paint.setShadowLayer(shadowBlur * fontSize, shadowDx * fontSize, shadowDy * fontSize, shadowColor);

		Typeface tf;
		// Device fonts get real bold and italic styles; other fonts load their normal face and
		// emulate the style with fake bold and a -0.25 skew.
		if(fi.deviceFont)
			tf = fi.tryGetTypeface((isBold ? Typeface.BOLD : 0) | (isItalics ? Typeface.ITALIC : 0));
		else
		{
			tf = fi.tryGetTypeface(Typeface.NORMAL);
			if(isBold && !fi.deviceFont) paint.setFakeBoldText(true);
			if(isItalics && !fi.deviceFont) paint.setTextSkewX(-0.25f);
		}

		// A typeface that cannot be loaded only shows a message; the text is still laid out with
		// the default typeface.
		if(tf != null)
			paint.setTypeface(tf);
		else
			doc.frag.msg(t(R.string.Invalid_font_file));

		if(et.getLayoutParams() == null)
			throw new IllegalArgumentException("layout params must be set: " + et.getLayoutParams());
		et.setText(text);
		et.setTextColor(color);
		et.setGravity(alignment);

		// The spacing is a multiplier and is applied only when positive.
		if(lineSpacing > 0)
			et.setLineSpacing(0, lineSpacing);

		// The configured paint is copied into the EditText's own paint after the text, color and
		// gravity are set.
		et.getPaint().set(paint);

		// Padding is a quarter of the font size, rounded up; for example 30 gives 8.
		int padding = (int)Math.ceil(fontSize * 0.25f);
		et.setPadding(padding, padding, padding, padding);
		// With justify the width is exactly box.width(); otherwise the mode is 0, which is
		// MeasureSpec.UNSPECIFIED, so the width is not held to the box. The height is never
		// constrained.
		et.measure(View.MeasureSpec.makeMeasureSpec(box.width(), justify ? View.MeasureSpec.EXACTLY : 0), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		// Laying out at the origin with the measured size lets the view be drawn without being
		// attached to a window.
		et.layout(0, 0, et.getMeasuredWidth(), et.getMeasuredHeight());
	}

	public void runActions(ArrayList<AbstractCommand> actions, BEAction _onFinished)
	{
		try
		{
			// The first failing command stops the loop and is reported; the full refresh and the
			// callback on the main thread run either way.
			for(AbstractCommand a : actions)
				doc.executeCommand(a);
		}
		catch(Throwable th)
		{
			doc.handleProcessError(th);
		}

		doc.refreshFull();
		doc.runOnMainThread(_onFinished);
	}

	public void recycle()
	{
		// Set first, so any later progress start or end call throws instead of reaching the
		// cleared doc.
		recycled = true;

		doc = null;
		handler = null;
		event = null;

		if(threadHandler != null)
		{
			try
			{
				// Queued messages with what 0 and the three call ids are removed before the looper
				// quits, so run() leaves Looper.loop().
				threadHandler.removeMessages(0);
				threadHandler.removeMessages(BEDocument.MSG_CALL_IEFUNC);
				threadHandler.removeMessages(BEDocument.MSG_CALL_IEFUNC_PROGRESS);
				threadHandler.removeMessages(BEDocument.MSG_CALL_IEFUNC_SINGLE);

				threadHandler.getLooper().quit();
			}
			catch(Throwable t)
			{
				BEA.sendDebugEvent("BEWorker.recycle() looper cleanup error",
						"e=" + ErrorDescriptor.getExceptionInfo(t));
			}
			threadHandler = null;
		}

		// Puts back the default handler that was captured in the constructor.
		setDefaultUncaughtExceptionHandler(mDefaultHandler);
		mDefaultHandler = null;
	}

}
