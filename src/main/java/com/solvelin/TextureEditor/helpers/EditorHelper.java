/*
 * Opens files, layers and new blank documents as editor tabs, loads images scaled down to fit
 * graphics and screen limits, and shares a tab or sets it as the device wallpaper. `_addTab` picks
 * the path from the URI's display name. IEF and LIM archives are parsed at once on the calling
 * thread by `readIef` and `readLim`. Any other file gets an empty tab, and its `DocumentSetup`
 * callback fills the document later on a background thread. Image loading chains
 * `_getImageSafeLoadRatio`, power-of-two sampled decoding and an exact `_resizeBitmap`. Failures
 * while opening go to `handleOpenError`, which shows a dialog and then removes the tab or closes
 * the editor.
 */
package com.solvelin.TextureEditor.helpers;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.core.app.ShareCompat;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.ShapeLayer;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.TextureEditor.tools.TransformTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.subclasses.Wrapper;
import com.solvelin.appsupport.subclasses.ZipReader;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.Common.StreamRetrieval;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorHelper {
	
	/**
	 * Formats a byte count with two decimals, switching units at 1024 and 1024*1024. For example,
	 * 1536 gives 1536/1024 = 1.5, times 100 rounds to 150, divided by 100 gives "1.5 KB". Zero and
	 * negative counts fall into the plain " B" branch.
	 */
	public static String KB(int bytes) {
		if (bytes < 1024) return bytes + " B";
		else if (bytes < 1024 * 1024) return (Math.round(bytes / 1024f * 100) / 100f) + " KB";
		else return (Math.round(bytes / 1024f / 1024f * 100) / 100f) + " MB";
	}
	
	// add new tab
	
	
	private static TEApplicationTab _addTab(final String ititle, final Uri uri, final DocumentSetup creator) {
		final TEEditorActivity activity = TEApplication.getEditor();
		// The format comes from the display name the content resolver reports, not from the URI
		// path. With no URI, or no recognized name, the code falls back to SaveFormat.DEFAULT.
		SaveFormat format = SaveFormat.getByFilePath(uri != null ? DocumentHelper.getContentResolverUriDisplayName(activity, uri) : null);
		if (format == null) format = SaveFormat.DEFAULT;
		final boolean showMinimap = activity.getSettings().getBoolean("sett_showminimap", false);
		final TEApplicationTab tab;
		
		// IEF file
		if (format == SaveFormat.IEF) {
			// Archive path: the whole archive is parsed before the tab is added, so a parse
			// failure returns null and no tab appears. The stream can be closed in finally because
			// the background job only touches the finished tab.
			InputStream istream = null;
			try {
				istream = IS.getInputStream(activity, uri);
				tab = readIef(istream);
				if (tab == null) throw new Error("Invalid tab");
				tab.setUri(uri); // the opened file, not the one a copy was saved from
				activity.addTab(tab);
				activity.runOnNewThreadHandled("TEEditorActivity.addTab", new Runnable() {
					@Override
					public void run() {
						final TEEditorActivity activity = TEApplication.getEditor();
						try {
							final Document doc = tab.getDocument();
							// The view is fitted, rendered and the tab state persisted off the UI
							// thread. A failure there shows the loading-error dialog and then
							// removes the already added tab on the UI thread.
							doc.setViewUsync(ScaleMode.FIT);
							doc.requestRender();
							tab._persistStateNow();
						} catch (final Throwable t) {
							t.printStackTrace();
							DialogInfo.show(activity, "Error", activity.getString(R.string.t_image_loading_error, t.getMessage()), null, new CompletionListener() {
								@Override
								public void onComplete(boolean complete, Throwable error) {
									TEApplication.getEditor().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											TEApplication.getEditor().removeTab(tab);
										}
									});
								}
							});
						}
					}
				});
			} catch (final Throwable t) {
				// A null tab reaches the caller, and with no tab to remove, handleOpenError may
				// finish the activity.
				handleOpenError(activity, null, t);
				return null;
			} finally {
				if (istream != null) IS.close(istream);
			}
		}
		
		// LIM file
		else if (format == SaveFormat.LIM) {
			InputStream istream = null;
			try {
				
				istream = IS.getInputStream(activity, uri);
				// Same flow as the IEF branch, but the document is rebuilt from JSON and the
				// minimap setting is passed to the new tab.
				tab = readLim(istream, showMinimap);
				if (tab == null) throw new Error("Invalid tab");
				tab.setUri(uri);
				activity.addTab(tab);
				activity.runOnNewThreadHandled("TEEditorActivity.addTab", new Runnable() {
					@Override
					public void run() {
						final TEEditorActivity activity = TEApplication.getEditor();
						try {
							final Document doc = tab.getDocument();
							doc.setViewUsync(ScaleMode.FIT);
							doc.requestRender();
							tab._persistStateNow();
						} catch (final Throwable t) {
							t.printStackTrace();
							DialogInfo.show(activity, "Error", activity.getString(R.string.t_image_loading_error, t.getMessage()), null, new CompletionListener() {
								@Override
								public void onComplete(boolean complete, Throwable error) {
									TEApplication.getEditor().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											TEApplication.getEditor().removeTab(tab);
										}
									});
								}
							});
						}
					}
				});
			} catch (final Throwable t) {
				handleOpenError(activity, null, t);
				return null;
			} finally {
				if (istream != null) IS.close(istream);
			}
		}
		
		// image file
		
		else {
			final String title = Str.isEmpty(ititle) ? TEApplicationTab.getNewName() : ititle; // empty title -> generated name
			// The tab starts with a 1x1 placeholder canvas, and the setup callback is expected to
			// set the real canvas size.
			tab = new TEApplicationTab(title, format, uri, 1, 1, showMinimap);
			activity.addTab(tab);
			activity.runOnNewThreadHandled("TEEditorActivity.addTab", new Runnable() {
				@Override
				public void run() {
					final TEEditorActivity activity = TEApplication.getEditor();
					try {
						final Document doc = tab.getDocument();
						// The setup callback runs inside runBlocking with a loading status, so
						// image decoding happens on this worker thread while the tab shows
						// progress.
						tab.runBlocking(activity.getString(R.string.t_loading_image_status), new Runnable() {
							@Override
							public void run() {
								creator.setup(doc);
							}
						});
						doc.setViewUsync(ScaleMode.FIT);
						doc.requestRender();
						// The document is reset only after the setup content is in place and the
						// view has been fitted.
						tab.resetDocument();
					} catch (final Throwable t) {
						// Passing the tab makes the error handler remove this half-built tab once
						// the dialog is closed.
						handleOpenError(activity, tab, t);
					}
				}
			});
		}
		
		// For archives the tab is returned right away even though the background fit-and-persist
		// job may still fail and remove it.
		return tab;
	}
	
	/**
	 * Callback that fills a freshly created document. It is used only on the plain image branch of
	 * `_addTab` and runs on a background thread.
	 */
	abstract static class DocumentSetup {
		abstract void setup(Document doc);
	}
	
	
	/**
	 * Returns a scale factor of at most 1, so images are only ever shrunk, never enlarged. It is
	 * first bounded by the maximum texture size TEgl reports. When the app's optimize-image-size
	 * option is on, it is also bounded by the screen.
	 */
	private static float _getImageSafeLoadRatio(Point isize) {
		Point maxImageSize = TEgl.getMaxImageSize();
		TEEditorActivity activity = TEApplication.getEditor();
		float scaleRatio = Math.min(ScaleMode.FIT.getRatio(isize.x, isize.y, maxImageSize.x, maxImageSize.y), 1); // need scaling down?
		
		// optionally limit to the screen size, in either orientation
		if (activity.app.getOptimizeImageSize()) {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			// Taking the larger of the portrait and landscape fits lets the image match the screen
			// in whichever orientation allows more pixels. The outer min keeps the GPU limit in
			// force.
			scaleRatio = Math.min(Math.max(
					ScaleMode.FIT.getRatio(isize.x, isize.y, dm.widthPixels, dm.heightPixels),
					ScaleMode.FIT.getRatio(isize.x, isize.y, dm.heightPixels, dm.widthPixels)),
					scaleRatio);
		}
		
		return scaleRatio;
	}
	
	private static Bitmap _resizeBitmap(Bitmap bitmap, final int w, final int h) {
		final Bitmap istream = bitmap;
		// Builds a filtered scaled copy through MemoryTrimmer.create, the same allocation wrapper
		// used for decoding.
		Bitmap _bitmap = MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				return Bitmap.createScaledBitmap(istream, w, h, true);
			}
		});
		return _bitmap;
	}
	
	/**
	 * Reads the stream fully into memory once. The same bytes serve both the size probe and the
	 * decode, so the content URI is opened only once. An IOException is rethrown unchecked.
	 */
	public static Bitmap readImageScaledOptimizedSafe(Context con, Uri file) {
		try {
			TEgl.insureCapabilitiesRead(); // _getImageSafeLoadRatio requires TEgl.getMaxImageSize()
			final float scaleRatio;
			final Bitmap _bitmap;
			
			// get image size
			
			InputStream file_ = con.getContentResolver().openInputStream(file);
			if (file_ == null) throw new RuntimeException("Image file stream could not be opened");
			final byte[] bytes = IS.getByteArrayFromInputStream(file_);
			if (bytes == null) throw new RuntimeException("Image file stream could not be read");
			Point isize = BitmapHelper.getImageSize(bytes);
			scaleRatio = _getImageSafeLoadRatio(isize);
			
			// load image
			
			_bitmap = MemoryTrimmer.create(new Function<Bitmap>() {
				@Override
				public Bitmap run() {
					// load sampled by the largest power of two not exceeding the required downscale
					double pow = Math.floor(-Math.log(scaleRatio) / Math.log(2)); // -log2: 1: -0f; 0.5f: 1f; 0.333f: 1.585f; 0.25f: 2f; etc
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = (int)Math.pow(2, pow);
					return  BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				}
			});
			// BitmapFactory returns null for data it cannot decode, and that case is turned into
			// an exception here.
			if (_bitmap == null) throw new RuntimeException("Image could not be read: " + file);
			
			// resize sampled bitmap to the exact required size
			
			if (scaleRatio < 1) {
				Bitmap result = _resizeBitmap(_bitmap, (int)(isize.x * scaleRatio),  (int)(isize.y * scaleRatio));
				return result;
			}
			return _bitmap;
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * File-path variant with the same sizing steps. It probes the size from the path and then
	 * decodes the path again, instead of using a shared byte buffer.
	 */
	@Deprecated // loads from a file path
	public static Bitmap readImageScaledOptimizedSafe(String file) {
		TEgl.insureCapabilitiesRead(); // _getImageSafeLoadRatio requires TEgl.getMaxImageSize()
		final float scaleRatio;
		final Bitmap _bitmap;
		
		// get image size
		
		Point isize = BitmapHelper.getImageSize(file);
		scaleRatio = _getImageSafeLoadRatio(isize);

		
		// load image
		
		final String file_ = file;
		_bitmap = MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				// load sampled by the largest power of two not exceeding the required downscale
				double pow = Math.floor(-Math.log(scaleRatio) / Math.log(2)); // -log2: 1: -0f; 0.5f: 1f; 0.333f: 1.585f; 0.25f: 2f; etc
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = (int)Math.pow(2, pow);
				return  BitmapFactory.decodeFile(file_, options);
			}
		});
		if (_bitmap == null) throw new RuntimeException("Image could not be read: " + file);
		
		// resize sampled bitmap to the exact required size
		
		if (scaleRatio < 1) {
			Bitmap result = _resizeBitmap(_bitmap, (int)(isize.x * scaleRatio),  (int)(isize.y * scaleRatio));
			return result;
		}
		return _bitmap;
	}
	
	/**
	 * Runs on a new thread under a blocking status. An unchanged tab that has a source file is
	 * shared as that file in its own format. Otherwise the document is written to a temporary file
	 * in the default format at quality 100, and that file is shared.
	 */
	public static void shareAsync(final BaseActivity activity, final TEApplicationTab tab) {
		TEApplication.getEditor().runOnNewThreadHandled("ShareThread", new Runnable() {
			@Override
			public void run() {
				tab.runBlocking(activity.getString(R.string.t_share_status), new Runnable() {
					@Override
					public void run() {
						D.w("isUiThread=" + AH.isUiThread());
						if(tab.getSourceFile() != null && !tab.isChanged())shareFile(activity, tab.getSourceFile(), tab.saveFormat);
						else {
							final SaveFormat saveFormat = SaveFormat.DEFAULT;
							final Uri imgFile = DrawerHelper.createTemporaryFilePath("share_", saveFormat.getDefaultExtension());
							// written as a copy: the tab keeps its own source and saved state
							tab.getDocument().runInWorkerAsync(new Runnable() {
								@Override
								public void run() {
									try {
										IS.writeToUri(activity, imgFile, os -> tab.saveInRasterFormat(os, saveFormat, 100));
										shareFile(activity, imgFile, saveFormat);
									} catch (Exception error) {
										activity.handleException(error, false);
									}
								}
							});
						}
					}
				});
			}
		});
	}
	
	/**
	 * Wraps setDeviceWallpaperSync in a new thread and shows the wallpaper status on the tab while
	 * it runs.
	 */
	public static void setDeviceWallpaperAsync(final Context con, final TEApplicationTab tab) {
		TEApplication.getEditor().runOnNewThreadHandled("ApplyWallpaperThread", new Runnable() {
			@Override
			public void run() {
				tab.runBlocking(con.getString(R.string.t_apply_wallpaper_status), new Runnable() {
					@Override
					public void run() {
					setDeviceWallpaperSync(tab.getDocument());
					}
				});
			}
		});
	}
	
	/**
	 * Renders a duplicate of the document so the settings changed for the wallpaper never touch
	 * the open document.
	 */
	public static void setDeviceWallpaperSync(final Document doc) {
		doc.runInShareableContextUsync(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					TEEditorActivity activity = TEApplication.getEditor();
					WallpaperManager wpm = WallpaperManager.getInstance(activity);
					
					
					// get resolution: desired minimum wallpaper size, else device size
					Size screenSize = AH.getDeviceSize(activity);
					// Each dimension uses the wallpaper manager's desired minimum when it is
					// positive, otherwise the device size. TEgl then fits the pair within its
					// image limits.
					Point maxViewSize = TEgl.getFitMaxImageSize(
							wpm.getDesiredMinimumWidth() > 0 ? wpm.getDesiredMinimumWidth() : screenSize.width,
							wpm.getDesiredMinimumHeight() > 0 ? wpm.getDesiredMinimumHeight() : screenSize.height);
					
					
					Document buffer = doc.shallowDuplicate("tmp_Wlp_" + doc.name, false);
					// The duplicate drops the canvas background, disables aliasing, stops the Y
					// flip and fills the target size, so the bitmap covers the whole wallpaper
					// area.
					buffer.setCanvasBackground(null); // remove canvas background
					buffer.setAliasingEnabled(false);
					buffer.setDrawYFlipped(false);
					buffer.unsetViewSize();
					buffer.setViewUsync(ScaleMode.FILL);
					bitmap = buffer.renderViewAsBitmap(maxViewSize.x, maxViewSize.y, true);
					wpm.setBitmap(bitmap);
					activity.showMessage(R.string.t_Wallpaper_set);
					// The app is sent to the home screen after the message so the new wallpaper is
					// visible.
					AH.minimizeToDesktop(activity);
					
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				finally {
					if (bitmap != null) {
						// The rendered bitmap is recycled after setBitmap has consumed it, and
						// also when an exception interrupts the work.
						bitmap.recycle();
					}
				}			
			}
		});
	}
	
	/**
	 * Delegates using the format's default extension to choose the MIME type.
	 */
	public static void shareFile(Activity activity, Uri _fileUri, SaveFormat saveFormat) {
		shareFile(activity, _fileUri, saveFormat.getDefaultExtension());
	}
	
	public static void shareFile(Activity activity, Uri fileUri, String extension) {
		D.w("uri=" + fileUri);
		// A URI whose path names an existing local file is converted by AH.getIntentFileUri for
		// the share intent. Other URIs, such as content URIs without a matching file, are passed
		// unchanged.
		String fileStr = fileUri.getPath();
		if (fileStr != null) {
			File file_ = new File(fileStr);
			if (file_.exists()) {
				fileUri = AH.getIntentFileUri(activity, file_);
				D.w(">uri=" + fileUri);
			}
		}
		
		ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(activity);
		builder.setSubject("Shared file");
		builder.addStream(fileUri);
		builder.setChooserTitle("Shared image");
		// set the MIME type from the extension when it is known
		if(!Str.isEmpty(extension)) {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			// If MimeTypeMap does not know the extension, no type is set on the builder.
			if(!Str.isEmpty(mimeType))builder.setType(mimeType);
		}
		builder.startChooser();
	}
	
	/**
	 * Tries the resolver display name, then the last path segment, then the document path. A null
	 * URI yields null.
	 */
	public static String getUriTitle(Context con, Uri fileUri) {
		String uriTitle = fileUri != null ? DocumentHelper.getContentResolverUriDisplayName(con, fileUri) : null;
		if (uriTitle == null && fileUri != null) uriTitle = fileUri.getLastPathSegment();
		if (uriTitle == null && fileUri != null) uriTitle = DocumentHelper.getDocumentPath(con, fileUri);
		
		// strip everything up to the last encoded '/' ("_2f")
		if (uriTitle != null) uriTitle = uriTitle.replaceFirst("^.*_2f", "");
		
		return uriTitle;
	}
	
	/**
	 * Opens a layer as its own document, titled by the layer name, with the canvas sized to that
	 * layer.
	 */
	public static TEApplicationTab addTab(Layer layer) {
		final Layer l = layer;
		final TEApplicationTab tab = _addTab(layer.getName(), null, new DocumentSetup() {
			@Override
			void setup(Document doc) {
				doc.addLayers(l);
				doc.setCanvasSize(l.getWidth(), l.getHeight());
				doc.setViewUsync(ScaleMode.FIT);
			}
		});
		return tab;
	}
	
	/**
	 * Creates an untitled w×h document, which gets a generated name, filled with a single color
	 * layer.
	 */
	public static TEApplicationTab addTab(final int w, final int h, final int color) {
		final TEApplicationTab tab = _addTab(null, null, new DocumentSetup() {
			@Override
			public void setup(Document doc) {
				doc.setCanvasSize(w, h);
				doc.addLayers(new ColorLayer(w, h, color));
			}
		});
		
		return tab;
	}
	
	/**
	 * The ImageShare's file URI also decides the format. An IEF or LIM file is therefore opened as
	 * an archive, and this setup callback is not used.
	 */
	public static TEApplicationTab addTab(final ImageShare imageShare) {
		TEApplicationTab tab;
			tab = _addTab(imageShare.getTitle(), imageShare.getFile(), new DocumentSetup() {
				@Override
				void setup(Document doc) {
					// Runs on the background thread, and the canvas takes the loaded bitmap's
					// possibly downscaled size.
					Bitmap bmp = imageShare.readImageScaledOptimizedSafe();
					
					// CANVAS
					doc.setCanvasSize(bmp.getWidth(), bmp.getHeight());
					// LAYER
					ImageLayer layer = new ImageLayer(new MemoryBitmapLoadable(bmp));
					doc.addLayers(layer);
				}
			});
			
		return tab;
	}
	
	/**
	 * Runs addNewImageLayerAndRefresh on a new thread, so decoding does not block the caller.
	 */
	public static void addNewImageLayerAndRefreshAsync(final TEApplicationTab tab, final ImageShare imageShare) {
		final TEEditorActivity editor = TEApplication.getEditor();
		editor.runOnNewThreadHandled("imageDld", new Runnable() {
			@Override
			public void run() {
				addNewImageLayerAndRefresh(tab, imageShare);
			}
		});
	}
	
	/**
	 * Adds the decoded image as a layer through AddLayerCommand, fits the view so the image is
	 * visible, then starts a transform tool on the new layer.
	 */
	public static void addNewImageLayerAndRefresh(TEApplicationTab tab, ImageShare imageShare) {
		Bitmap bmp = imageShare.readImageScaledOptimizedSafe();
		
		// LAYER
		ImageLayer layer = new ImageLayer(bmp);
		tab.executeUsync(new AddLayerCommand<>(layer));
		// REFRESH DOCUMENT
		tab.getDocument().setViewUsync(ScaleMode.FIT); // ensure image is inside view
		final TransformTool tool = new TransformTool(layer, true);
		Tool.getToolchain().startExtra(tool);
	}
	
	// Read the thumbnail entry of an IEF file as Bitmap
	public static Bitmap getIefThumb(final Context con, final Uri file, final Rect resize) {
		try {
			Bitmap bitmap = null;
			try {
				bitmap = BitmapLoader.getNativeBitmapFromStream(new StreamRetrieval() {
					@Override
					public InputStream get() {
						try {
							return TEApplicationTab.getIefEntryStream(IS.getInputStream(con, file), TEApplicationTab.IEF_THUMB_ENTRY_NAME);
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}
					}
				}, resize);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
	
	// Read an IEF archive: serialized tab plus PNG layer images
	private static TEApplicationTab readIef(InputStream istream) throws IOException {
		final Wrapper<TEApplicationTab> tab = new Wrapper<>();
		final HashMap<String, Bitmap> persistentBitmapHashMap = new HashMap<>();
		
		ZipReader.read(istream, new ZipReader.ZipReaderListener() {
			@Override
			public void readFile(String filename, InputStream stream) throws IOException {
				if (filename.equals(TEApplicationTab.IEF_DOC_ENTRY_NAME)) {
					tab.set((TEApplicationTab)BaseApplicationState.readObjectFromFile(stream));
					if (tab.get() == null) throw new Error("Invalid tab=" + tab.get());
				}
				else if (filename.equals(TEApplicationTab.IEF_THUMB_ENTRY_NAME)) {
					// skip thumb file
				}
				else if (filename.endsWith(".png")) {
					Bitmap bmp = BitmapFactory.decodeStream(stream);
					if (bmp == null) throw new Error("Invalid bitmap=" + bmp);
					persistentBitmapHashMap.put(filename, bmp);
				}
			}
		});
		// If the archive had no document entry, the wrapper is empty and this call throws.
		// `_addTab` catches that and reports it as a loading error.
		tab.get().loadIefTextureLayers(persistentBitmapHashMap); // read file bitmaps
		return tab.get();
	}
	
	// Read a LIM archive: JSON document plus PNG layer images
	private static TEApplicationTab readLim(InputStream istream, final boolean showMinimap) throws IOException, JSONException {
		final HashMap<String, Bitmap> persistentBitmapHashMap = new HashMap<>();
		final Wrapper<String> jsonContent = new Wrapper<>();
		
		ZipReader.read(istream, new ZipReader.ZipReaderListener() {
			@Override
			public void readFile(String filename, InputStream stream) throws IOException {
				if (filename.equals(TEApplicationTab.LIM_DOC_ENTRY_NAME)) {
					jsonContent.set(IS.getStringFromStream(stream));
					D.w("jsonContent.get()="+jsonContent.get());
				}
				else if (filename.equals(TEApplicationTab.LIM_THUMB_ENTRY_NAME)) {
					// skip thumb file
				}
				else if (filename.endsWith(".png")) {
					final Bitmap bmp = BitmapFactory.decodeStream(stream);
					if (bmp == null) throw new Error("Invalid bitmap=" + bmp);
					persistentBitmapHashMap.put(filename, bmp);
				}
			}
		});
		// An archive without the JSON entry is rejected before any parsing.
		if (jsonContent.get() == null) throw new Error("Invalid jsonContent.get()="+jsonContent.get());
		return newTabFromJson(jsonContent.get(), showMinimap, persistentBitmapHashMap);
	}
	
	/**
	 * Rebuilds a LIM tab from the JSON text held in `istream`. The URI is left null for the caller
	 * to set. Layers are added in array order. Missing required keys throw JSONException, while
	 * "font" and "blendMode" are optional.
	 */
	private static TEApplicationTab newTabFromJson(String istream, boolean showMinimap, HashMap<String, Bitmap> persistentImageHashMap) throws JSONException {
		JSONObject jsonObject = new JSONObject(istream);
		String name = jsonObject.getString("name");
		D.w("title="+name);
		int tabWidth = jsonObject.getInt("width");
		D.w("width="+tabWidth);
		int tabHeight = jsonObject.getInt("height");
		D.w("height="+tabHeight);
		name = Str.isEmpty(name) ? TEApplicationTab.getNewName() : name; // empty title -> generated name
		TEApplicationTab tab = new TEApplicationTab(name, SaveFormat.LIM, null, tabWidth, tabHeight, showMinimap);
		Layer layer = null;
		JSONArray array = jsonObject.getJSONArray("layers");
		for (int i = 0; i < array.length(); i++) {
			JSONObject child = array.getJSONObject(i);
			String type = child.getString("type");
			
			switch (type) {
				case "color":
					int w = child.getInt("w");
					int h = child.getInt("h");
					String colorString = child.getString("color");
					// Color.parseColor throws IllegalArgumentException on an unrecognized color
					// string, which aborts the whole load.
					layer = new ColorLayer(w, h, Color.parseColor(colorString));
					break;
				case "image":
					String file = child.getString("file");
					Bitmap bmp = persistentImageHashMap.get(file);
					// The layer's "file" value must match a PNG entry name collected from the
					// archive.
					if (bmp == null) throw new Error("Image file not found: " + file);
					layer = new ImageLayer(bmp);
					break;
				case "text":
					TextLayer textLayer = new TextLayer(child.getString("text"));
					layer = textLayer;
					textLayer.setFontName(child.optString("font", null)); // the writer leaves out a null (default) font
					textLayer.setTextSize((float) child.getDouble("textSize"));
					textLayer.setLineSpacing((float) child.getDouble("lineSpacing"));
					textLayer.setWrapWidth(child.getInt("wrapWidth"));
					textLayer.setAlign(child.getString("alignment"));
					textLayer.setTextColor(Color.parseColor(child.getString("textColor")));
					textLayer.setBold(child.getBoolean("bold"));
					textLayer.setItalic(child.getBoolean("italic"));
					textLayer.setUnderline(child.getBoolean("underline"));
					textLayer.setStrikethrough(child.getBoolean("strikethrough"));
					textLayer.setCastShadow(child.getBoolean("castShadow"));
					textLayer.setShadowColor(Color.parseColor(child.getString("shadowColor")));
					textLayer.setShadowOffset((float)child.getDouble("shadowOffsetX"), (float)child.getDouble("shadowOffsetY"));
					textLayer.setShadowRadius((float)child.getDouble("shadowRadius"));
					break;
				case "shape":
					// w and h were declared in the "color" case and are reused here because all
					// cases share the switch scope.
					w = child.getInt("w");
					h = child.getInt("h");
					String shapeName = child.getString("shape");
					D.w("shapeName="+shapeName);
					// Enum valueOf needs the exact constant name and throws for anything else.
					ShapeLayer.Shape shape = ShapeLayer.Shape.valueOf(shapeName);
					D.w("shape="+shape);
					ShapeLayer shapeLayer = new ShapeLayer(w,h,shape);
					layer = shapeLayer;
					shapeLayer.setFillColor(Color.parseColor(child.getString("fillColor")));
					shapeLayer.setStrokeColor(Color.parseColor(child.getString("strokeColor")));
					shapeLayer.setStrokeSize((float) child.getDouble("strokeSize"));
					shapeLayer.setRectangleRoundnessSize((float) child.getDouble("rectangleRoundnessSize"));
					shapeLayer.setEllipseSweepAngleDeg((float) child.getDouble("ellipseSweepAngle"));
					shapeLayer.setEllipseStartAngleDeg((float) child.getDouble("ellipseStartAngle"));
					shapeLayer.setLineSlopePositive(child.getBoolean("lineSlopePositive"));
					break;
				default:
					// Setting layer to null keeps the previous iteration's layer from being added
					// again.
					D.e("Unsupported layer type: " + type); // skip unsupported layer types
					layer = null;
			}
			if (layer != null) {
				// Name, position and opacity are required for every supported layer type.
				layer.setName(child.getString("name"));
				layer.setLocation(child.getInt("x"), child.getInt("y"));
				layer.setOpacity((float) child.getDouble("opacity"));
				if (child.has("blendMode")) {
					layer.setBlendMode(TContext.BlendMode.getBlendMode(child.getString("blendMode")));
				}
				tab.getDocument().addLayers(layer);
			}
		}
		return tab;
	}
	
	
	/**
	 * Logs the error and shows the loading-error dialog. After it closes, work on the UI thread
	 * removes the failed tab if there is one. If there is no tab and the editor has no tabs at
	 * all, the editor activity is finished.
	 */
	private static void handleOpenError(final TEEditorActivity activity, final TEApplicationTab tab, final Throwable t) {
		t.printStackTrace();
		DialogInfo.show(activity, "Error", activity.getString(R.string.t_image_loading_error, t.getMessage()), null, new CompletionListener() {
			@Override
			public void onComplete(boolean complete, Throwable error) {
				TEApplication.getEditor().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (tab != null) TEApplication.getEditor().removeTab(tab);
						else if (TEApplication.getEditor().getTabs().size() == 0) activity.finish(); // no tabs left -> close the editor
					}
				});
			}
		});
	}

}
