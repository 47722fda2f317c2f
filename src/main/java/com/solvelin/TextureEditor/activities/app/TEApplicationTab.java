/*
 * Manages one editor tab: it owns a Document, the renderer view that draws it, and the link to the
 * file the tab was opened from or last saved to. Commands go through executeUsync. Commands that
 * need a GL context run on the document's worker. After each command, onAfterExecute posts a
 * render and persists state on a new thread. Saving runs saveAsync, then the busy check, then the
 * document worker under the blocking view, then saveNow, which writes an IEF zip, a LIM zip or a
 * flattened raster image. Unsaved changes are detected by comparing saveHistoryStep with the
 * history's current step. After deserialization, readObject reattaches listeners, and
 * createContentView must run before getDocumentView, runBlocking or isBlocked.
 */
package com.solvelin.TextureEditor.activities.app;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.documents.drawables.MiniMap;
import com.solvelin.TextureEditor.documents.history.HistoryStep;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.ShapeLayer;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.TextureEditor.helpers.GeneralHelper;
import com.solvelin.TextureEditor.helpers.MediaHelper;
import com.solvelin.TextureEditor.helpers.WidgetHelper;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.solvelin.TextureEditor.widgets.BlockingStatusView;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.COL;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.appsupport.subclasses.ZipWriter;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;
import com.solvelin.tengine.views.TRendererView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TEApplicationTab extends TabbedBaseActivityTab
{
	/**
	 * Java serialization checks this value when a stored tab is read back, so changing it makes
	 * previously stored tabs unreadable.
	 */
	public static final long serialVersionUID = 1902506755637599432L;

	/**
	 * Process-wide counter shared by all tabs: the first tab built takes 1, the next 2, and so on.
	 */
	public static final AtomicInteger nextId = new AtomicInteger(1);
	/**
	 * Only getNewName advances this, so untitled numbers keep increasing within a process and are
	 * not reused when a tab closes.
	 */
	private static final AtomicInteger nextUntitledId = new AtomicInteger(1);


	/**
	 * Assigned once when the tab is constructed; as a serialized field it is restored from the
	 * stream rather than drawn again on deserialization, and hashCode returns it.
	 */
	private int id = nextId.getAndIncrement();
	
	/**
	 * Volatile so threads other than the one calling destroy() see the flag without extra locking.
	 */
	private volatile boolean destroyed = false;

	/**
	 * Transient, so it is null after deserialization until createContentView runs; runBlocking and
	 * isBlocked dereference it directly.
	 */
	private transient BlockingStatusView blockingStatusView;
	/**
	 * History step that was current at the last successful save or reset; isChanged and close
	 * compare it by reference, and null means no saved baseline.
	 */
	private HistoryStep saveHistoryStep;

	public boolean isOpenedFromTempFile;

	private final Document document;
	private transient TRendererView rendererView;

	@Deprecated private File sourceFile;  // deprecated (replaced by uri) but kept for persistence
	/**
	 * Current source or save target, wrapped for serialization; may be null after unsetUri, and
	 * getSourceFile unwraps it.
	 */
	private ObjectSerializable<Uri> uri;
	/** allows overwriting file in "Save" button if saved to source file. Will become false if saveAs is used */
	private boolean sourceFileOverridable;
	/**
	 * Besides picking the writer, this decides in close() whether "Yes" quick-saves (IEF and LIM)
	 * or opens the save dialog.
	 */
	public SaveFormat saveFormat;
	public boolean showsMinimap;

	/**
	 * Zip entry names used by saveInIefFormat and saveInLimFormat; both containers place the
	 * thumbnail under the same name.
	 */
	public static String IEF_DOC_ENTRY_NAME = "document.iet";
	public static String IEF_THUMB_ENTRY_NAME = "thumb.png";
	public static String LIM_DOC_ENTRY_NAME = "document.json";
	public static String LIM_THUMB_ENTRY_NAME = "thumb.png";


	public TEApplicationTab(String name, SaveFormat saveFormat, Uri uri, int canvasWidth, int canvasHeight, boolean showsMinimap)
	{
		super(name);

		// this.name is checked rather than the parameter because it is the value super(name)
		// stored; an empty name aborts construction with an Error.
		if(Str.isEmpty(this.name)) throw new Error("Invalid name=" + this.name);

		// setUri catches any failure from the permission request, so a null or non-persistable uri
		// is still stored here.
		this.setUri(uri);
		this.saveFormat = saveFormat;

		this.document = new Document(name, canvasWidth, canvasHeight);
		if(showsMinimap)
		{
			this.showsMinimap = true;
			// The minimap drawable is added only when requested; showsMinimap otherwise keeps its
			// default false.
			document.addDrawables(new MiniMap());
		}
		// readObject makes the same call, so restored tabs get the layer listeners as well.
		_initTransients();
	}

	/**
	 * Wraps the uri, then asks the active editor's content resolver to keep read and write access
	 * across restarts; any Throwable, including a missing editor or a uri that cannot be
	 * persisted, is only reported and the uri is kept anyway.
	 */
	public void setUri(Uri uri)
	{
		this.uri = new ObjectSerializable<Uri>(uri);
		// uri permission
		try
		{
			TEApplication.activeEditor.get().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		catch(Throwable t)
		{
			D.w("WARNING takePersistableUriPermission: e=" + t);
		}
	}

	/**
	 * Releases the persisted read/write grant for the current source, if any, then clears the
	 * field, so getSourceFile returns null afterwards; a failing release is reported with its
	 * callers and does not stop the clear.
	 */
	public void unsetUri()
	{
		try
		{
			Uri su = getSourceFile();
			if(su != null)
				TEApplication.activeEditor.get().getContentResolver().releasePersistableUriPermission(su, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		catch(Throwable t)
		{
			D.w("WARNING releasePersistableUriPermission: e=" + t);
			D.printCallers();
		}
		uri = null;
	}

	private Uri _generateNewSaveFile(SaveFormat format)
	{
		// The regex strips only a final dot plus word characters: "scene.v2.png" becomes
		// "scene.v2", while a name with no such suffix is kept whole.
		String newName = !Str.isEmpty(this.name) ? this.name.replaceFirst("\\.(\\w+)$", "") : "Untitled";
		// sdcard/Pictures/TextureEditor/Unknown.jpg  -->  sdcard/Pictures/TextureEditor/Unknown_2.jpg
		return SaveLocationHelper.createNextNonExistentFile(TEApplication.activeEditor.get(), newName, format, SaveFormat.values());
	}

	/**
	 * Resolves a format from the target's name, trying the display name, then uri.getPath(), then
	 * DocumentHelper.getDocumentPath; a null uri or an extension that getByExtension does not
	 * recognise ends at SaveFormat.DEFAULT.
	 */
	private SaveFormat _getFileSaveFormat(Uri uri)
	{
		SaveFormat sf = null;
		if(uri != null)
		{
			Context context = TEApplication.getEditor();
			// name from file
			String n = DocumentHelper.getContentResolverUriDisplayName(context, uri);
			if(n == null) n = uri.getPath();
			// use extension
			String ext = SaveFormat.getExtension(n == null ? DocumentHelper.getDocumentPath(context, uri) : n);
			sf = SaveFormat.getByExtension(ext);
		}
		if(sf == null) sf = SaveFormat.DEFAULT;
		return sf;
	}

	private void _initTransients()
	{
		document.addOnLayersChangedListener(new TEEditorActivity.OnEditorLayersChangedListener());
		document.addOnSelectedLayerChangedListener(new TEEditorActivity.OnEditorSelectedLayerChangedListener());
	}

	/**
	 * The Error is created on the calling thread so that, if the background persist fails, the
	 * report carries the scheduling caller's stack as its cause; the failure is then rethrown to
	 * the thread's handler.
	 */
	private void _persistStateAsync()
	{
		final Error e = new Error("");
		TEApplication.getEditor().runOnNewThreadHandled("TabPersistThread", new Runnable()
		{
			public void run()
			{
				try
				{
					_persistStateNow();
				}
				catch(Throwable t)
				{
					A.sendNonFatalException(new Error("Cause is async caller for e=" + t, e));
					throw t;
				}
			}
		});
	}

	public void _persistStateNow()
	{
		_persistStateNow(null);
	}

	/**
	 * Has two modes. With a map, the current pixels of every ImageLayer are collected under the
	 * texture's persist file name, for export. With null, each such texture persists itself. The
	 * application state is persisted in both modes. The else belongs to the inner null check, so
	 * non-image layers are skipped either way.
	 */
	private void _persistStateNow(HashMap<String, Bitmap> textureLayers)
	{
		for(Layer l : document.getLayers())
			if(l instanceof ImageLayer)
				if(textureLayers != null)
				{
					TTexture texture = ((TextureLayer)l).getTexture();
					textureLayers.put(texture.getPersistFileName(), texture.readPixels(false));
				}
				else
					((TextureLayer)l).getTexture().autoPersist(document);
		TEApplication.getApp().persistState(false);
	}

	public Document getDocument()
	{
		return this.document;
	}

	/**
	 * For each ImageLayer, looks up a bitmap under the .png name derived from the texture's
	 * persist name; a hit installs an in-memory loader, a miss keeps the existing loader, and the
	 * persist path is refreshed in both cases. Keys must follow getIefTextureLayerFilename, as the
	 * save methods write them.
	 */
	public void loadIefTextureLayers(HashMap<String, Bitmap> loadedEditIefTextureLayers) throws IOException
	{
		TEEditorActivity editor = TEApplication.getEditor();
		for(Layer l : document.getLayers())
		{
			if(l instanceof ImageLayer)
			{
				TTexture t = ((TextureLayer)l).getTexture();
				Bitmap b = loadedEditIefTextureLayers.get(getIefTextureLayerFilename(t.getPersistFileName()));
				if(b != null)
				{
					MemoryBitmapLoadable mbl = new MemoryBitmapLoadable(b);
					t.setBitmapLoader(mbl);
				}
				t.getBitmapLoaderPersistable().updatePersistFilePath(editor.app);
			}
		}
	}

	/**
	 * Maps a texture persist name to its zip entry name: with Str.cutSuffix removing a trailing
	 * ".obj", "layer3.obj" becomes "layer3.png".
	 */
	public static String getIefTextureLayerFilename(String textureFilename)
	{
		return Str.cutSuffix(textureFilename, ".obj") + ".png";
	}

	/**
	 * Reads entries in order and returns the same ZipInputStream positioned at the start of the
	 * first entry whose name matches exactly, so the caller reads only that entry's bytes; returns
	 * null once entries run out. The caller owns the returned stream and the one passed in.
	 */
	public static InputStream getIefEntryStream(InputStream inputStream, String name) throws IOException
	{
		ZipInputStream zin = new ZipInputStream(inputStream);
		for(;;)
		{
			ZipEntry entry = zin.getNextEntry();
			if(entry != null && entry.getName().equals(name))
				return zin;
			zin.closeEntry();
			if(entry == null)
				return null;
		}
	}

	public interface InputStreamRunnable
	{
		public void onRead(InputStream is);
	}

	public static String getNewName()
	{
		// Fills the untitled-title string resource with the next counter value; needs an editor to
		// resolve the resource.
		return TEApplication.getEditor().getString(R.string.t_document_untitled_title, nextUntitledId.getAndIncrement());
	}

	public void setSourceFileOverridable(boolean sourceFileOverridable)
	{
		this.sourceFileOverridable = sourceFileOverridable;
	}

	public boolean isSourceFileOverridable()
	{
		return sourceFileOverridable;
	}

	/**
	 * Returns null both when the field was cleared and when the wrapper holds null.
	 */
	public Uri getSourceFile()
	{
		return uri != null ? uri.get() : null;
	}

	/**
	 * Uses the theme's colorBackground for the area around the canvas; it needs the editor as
	 * context, so it runs from createContentView.
	 */
	private void updateDocumentBackgroundColor()
	{
		Context context = TEApplication.getEditor();

		int areaBg = AH.getColorFromThemeAttr(context, android.R.attr.colorBackground);
		document.setBackgroundColor(areaBg);
	}

	/**
	 * Builds the tab's view and binds the renderer to the document. The editor's toolchain
	 * receives touch interaction. The blocking status view is kept for runBlocking and isBlocked.
	 */
	@Override
	public View createContentView(ViewGroup container)
	{
		TEEditorActivity editor = TEApplication.getEditor();

		View v = editor.getLayoutInflater().inflate(R.layout.tab, container, false);

		rendererView = (TRendererView)v.findViewById(R.id.renderer);
		rendererView.setRenderer(document);

		updateDocumentBackgroundColor();

		rendererView.setOnInteractionListener(editor.getToolchain());

		blockingStatusView = (BlockingStatusView)v.findViewById(R.id.blocking_status);

		return v;
	}

	/**
	 * A hidden tab is shrunk to 1×1 px and shifted up one pixel rather than removed, so its view
	 * stays in the hierarchy; becoming visible restores MATCH_PARENT and a zero top margin.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		View contentView = this.getContentView();
		if(contentView != null)
		{
			ViewGroup.LayoutParams lp = contentView.getLayoutParams();
			lp.width = visible ? ViewGroup.LayoutParams.MATCH_PARENT : 1;
			lp.height = visible ? ViewGroup.LayoutParams.MATCH_PARENT : 1;
			if(lp instanceof ViewGroup.MarginLayoutParams)
				((ViewGroup.MarginLayoutParams)lp).topMargin = visible ? 0 : -1;
			contentView.setLayoutParams(lp);
		}
	}

	public TRendererView getDocumentView()
	{
		// The renderer view is null before createContentView and after destroy, and both cases
		// throw here.
		if(rendererView == null) throw new IllegalStateException();
		return rendererView;
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}

	@Override
	public void destroy()
	{
		// The flag is set first so concurrent checks of isDestroyed stop work early. The renderer
		// is detached before the document is destroyed, so the view no longer holds it.
		destroyed = true;
		if(rendererView != null)
		{
			rendererView.setRenderer(null);
			rendererView = null;
		}
		this.document.destroy();
		super.destroy();
	}


	/**
	 * The current tool sees the command first on the caller's thread. A command that needs a GL
	 * context runs on the document worker, and the method returns before it finishes. Any other
	 * command runs synchronously here. In both cases onAfterExecute follows on the thread that
	 * executed.
	 */
	public void executeUsync(final Command command)
	{
		TEApplication.getEditor().getCurrentTool().onBeforeCommandExecution(command);
		if(command.requiresGLContext())
			document.runInWorkerAsync(new Runnable()
			{
				public void run()
				{
					document.execute(command);
					onAfterExecute();
				}
			});
		else
		{
			document.execute(command);
			onAfterExecute();
		}
	}

	/**
	 * May run on the worker, so the render request is posted to the UI thread; thumbnails are
	 * flagged as changed, the renderer is asked to collect, and state persistence goes to a new
	 * thread so the caller is not held up.
	 */
	public void onAfterExecute()
	{
		TEApplication.getEditor().runOnUiThreadHandled(new Runnable()
		{
			public void run()
			{
				document.requestRender();
			}
		});
		ThumbsManager.notifyChanges();
		TRenderer.GC();
		_persistStateAsync();
	}

	@Override
	public void onPersistState()
	{
		_persistStateAsync();
	}

	public int getId()
	{
		return id;
	}

	public void runBlocking(String text, Runnable r)
	{
		// Requires createContentView to have run; see the blockingStatusView field.
		blockingStatusView.run(text, r);
	}

	public boolean isBlocked()
	{
		return blockingStatusView.isBlocked();
	}

	/**
	 * While the tab is blocked, for example during a save, the action is dropped and a busy
	 * message is shown instead.
	 */
	public void interactHandled(Runnable r)
	{
		if(isBlocked())
			TEApplication.getEditor().showMessage(R.string.t_document_busy_toast);
		else
			TEApplication.getEditor().runHandled(r);
	}

	/**
	 * Encodes the JSON as UTF-8 and writes it to os without closing it, because os is a zip entry
	 * stream owned by the caller.
	 */
	private void writeJsonToFile(TEApplicationTab tab, OutputStream os) throws IOException, JSONException
	{
		String jsonDoc = getJsonContent(tab);
		D.w("jsonContent=" + jsonDoc);
		byte[] bytes = jsonDoc.getBytes("UTF-8");
		D.w("bytes.length=" + bytes.length);
		D.w("bytes.length=" + AH.getByteArrayDebug(bytes));
		os.write(bytes);
	}

	/**
	 * Builds the LIM document: top-level name, width, height and a layers array in document order.
	 * Every layer carries name, x, y, opacity and blend mode name, plus type-specific fields.
	 * Colors are ARGB hex strings. Output is indented by four spaces.
	 */
	private String getJsonContent(TEApplicationTab tab) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("name", tab.getName());
		json.put("width", tab.document.getCanvasWidth());
		json.put("height", tab.document.getCanvasHeight());

		JSONArray layersArray = new JSONArray();
		for(Layer l : tab.getDocument().getLayers())
		{
			JSONObject jsonLayer = new JSONObject();
			jsonLayer.put("name", l.getName());
			jsonLayer.put("x", l.getX());
			jsonLayer.put("y", l.getY());
			jsonLayer.put("opacity", l.getOpacity());
			String blendMode = TContext.BlendMode.getName(l.getBlendMode());
			D.w("blendMode=" + blendMode);
			jsonLayer.put("blendMode", blendMode);

			if(l instanceof ImageLayer)
			{
				// This names the PNG entry for the layer, using the same .obj to .png rule that
				// saveInLimFormat applies to layer entries.
				String filePath = getIefTextureLayerFilename(((TextureLayer)l).getTexture().getBitmapLoaderPersistable().getPersistFileName());
				jsonLayer.put("type", "image");
				jsonLayer.put("file", filePath);
			}
			else if(l instanceof ColorLayer)
			{
				ColorLayer cLayer = (ColorLayer)l;
				jsonLayer.put("type", "color");
				jsonLayer.put("w", l.getWidth());
				jsonLayer.put("h", l.getHeight());
				jsonLayer.put("color", COL.getARGBColorHex(cLayer.getColor()));
			}
			else if(l instanceof TextLayer)
			{
				TextLayer textLayer = (TextLayer)l;
				jsonLayer.put("type", "text");
				jsonLayer.put("text", textLayer.getText());
				jsonLayer.put("font", textLayer.getFontName());
				jsonLayer.put("textSize", textLayer.getTextSize());
				jsonLayer.put("lineSpacing", textLayer.getLineSpacing());
				jsonLayer.put("wrapWidth", textLayer.getWrapWidth());
				jsonLayer.put("alignment", textLayer.getAlign());
				jsonLayer.put("textColor", COL.getARGBColorHex(textLayer.getTextColor()));
				jsonLayer.put("bold", textLayer.getBold());
				jsonLayer.put("italic", textLayer.getItalic());
				jsonLayer.put("underline", textLayer.getUnderline());
				jsonLayer.put("strikethrough", textLayer.getStrikethrough());
				jsonLayer.put("castShadow", textLayer.getCastShadow());
				jsonLayer.put("shadowColor", COL.getARGBColorHex(textLayer.getShadowColor()));
				jsonLayer.put("shadowOffsetX", textLayer.getShadowOffsetX());
				jsonLayer.put("shadowOffsetY", textLayer.getShadowOffsetY());
				jsonLayer.put("shadowRadius", textLayer.getShadowRadius());
			}
			else if(l instanceof ShapeLayer)
			{
				ShapeLayer shapeLayer = (ShapeLayer)l;
				jsonLayer.put("type", "shape");
				jsonLayer.put("w", l.getWidth());
				jsonLayer.put("h", l.getHeight());
				jsonLayer.put("shape", shapeLayer.getShape().name());
				jsonLayer.put("fillColor", COL.getARGBColorHex(shapeLayer.getFillColor()));
				jsonLayer.put("strokeColor", COL.getARGBColorHex(shapeLayer.getStrokeColor()));
				jsonLayer.put("strokeSize", shapeLayer.getStrokeSize());
				jsonLayer.put("rectangleRoundnessSize", shapeLayer.getRectangleRoundnessSize());
				jsonLayer.put("ellipseSweepAngle", shapeLayer.getEllipseSweepAngle());
				jsonLayer.put("ellipseStartAngle", shapeLayer.getEllipseStartAngle());
				jsonLayer.put("lineSlopePositive", shapeLayer.getLineSlopePositive());
			}
			else
			{
				jsonLayer.put("type", "Unsupported_" + l.getClass().getSimpleName());
				D.w("Unsupported layer type: layer=" + l);
			}
			layersArray.put(jsonLayer);
		}
		json.put("layers", layersArray);
		return json.toString(4);
	}


	public void trimMemory(int level)
	{
		document.trimMemory(level);
	}

	/**
	 * After clearing history, a tab with a source file treats the new current step as saved, so
	 * isChanged is false. A tab without one gets a null baseline and reads as changed unless the
	 * current step is null.
	 */
	public void resetDocument()
	{
		document.clearHistory();
		saveHistoryStep = getSourceFile() != null ? document.getHistory().getCurrentStep() : null;
		_persistStateAsync();
	}

	public boolean isChanged()
	{
		// Reference comparison: undoing back to the saved step makes this false again, while any
		// other step, even with identical pixels, counts as changed.
		return saveHistoryStep != document.getHistory().getCurrentStep();
	}

	/**
	 * A changed tab asks Save changes? before closing. Cancel keeps it open and No removes it
	 * unsaved. Yes quick-saves IEF and LIM tabs and opens the save dialog for any other format. In
	 * the Yes cases the tab is removed on the UI thread only after onSuccess. An unchanged tab is
	 * removed only if the editor still lists it. With no editor, a report is sent only off the UI
	 * thread.
	 */
	public void close()
	{
		TEEditorActivity editor = TEApplication.getEditorIfAny();
		if(editor != null)
		{
			if(saveHistoryStep != document.getHistory().getCurrentStep())
				new MaterialAlertDialogBuilder(editor)
					.setTitle(R.string.t_Close)
					.setMessage("Save changes?")
					.setCancelable(true)
					.setNeutralButton(R.string.t_Cancel, null)
					.setNegativeButton(R.string.t_No, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							TEApplicationTab selectedTab = TEApplicationTab.this;
							if(selectedTab != null)
								editor.removeTab(selectedTab);
						}
					})
					.setPositiveButton(R.string.t_Yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							TEApplicationTab selectedTab = TEApplicationTab.this;
							if(selectedTab != null)
							{
								D.w("selectedTab.saveFormat=" + selectedTab.saveFormat);
								boolean layersFormat = selectedTab.saveFormat.equals(SaveFormat.IEF) || selectedTab.saveFormat.equals(SaveFormat.LIM);
								D.w("isLayersFormat=" + layersFormat);
								if(layersFormat)
									WidgetHelper.quickSave(selectedTab, new CompletionListener()
									{
										@Override
										protected void onSuccess()
										{
											editor.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													editor.removeTab(selectedTab);
												}
											});
										}
									});
								else
									WidgetHelper.showSaveDialog(selectedTab, new CompletionListener()
									{
										@Override
										protected void onSuccess()
										{
											editor.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													editor.removeTab(selectedTab);
												}
											});
										}
									});
							}
						}
					}).show();
			else if(editor.getTabs().contains(this))
				editor.removeTab(this);
		}
		else if(!AH.isUiThread())
			A.sendNonFatalException("TEEditorActivityTab.close() null editor, trace=" + D.getTrace() + ", info=" + TEA.stdInfo());
	}

	/**
	 * Picks the format from the target's extension and saves at quality 100.
	 */
	public void saveToOverwriteAsync(final Uri uri, final CompletionListener onComplete)
	{
		SaveFormat f = _getFileSaveFormat(uri);
		saveAsync(f, 100, uri, onComplete);
	}


	/**
	 * Always PNG; the null uri makes the save generate a new file, which needs storage permissions
	 * first.
	 */
	public void saveNewToGalleryAsync(final CompletionListener onComplete)
	{
		saveAsync(SaveFormat.PNG, 100, null, onComplete);
	}

	/**
	 * An explicit target skips the permission request and is deferred through AH.runOnUIDelayed
	 * with 1000. A null target requests read/write permissions first. If they are granted the save
	 * proceeds. If not, a dialog offers App info, Save as or Cancel, and nothing is saved.
	 */
	public void saveAsync(final SaveFormat f, final int quality, final Uri saveUri, final CompletionListener onComplete)
	{
		if(saveUri != null)
		{
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					saveAsyncHavingPermissionsIfNecessary(f, quality, saveUri, onComplete);
				}
			};
			AH.runOnUIDelayed(1000, r);
		}
		else
		{
			final TEEditorActivity editor = TEApplication.getEditor();
			editor.runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener()
				{
					@Override
					public void onPermissionsGranted(boolean success, int[] grantResults)
					{
						if(success)
							editor.runHandled(new Runnable()
							{
								public void run()
								{
									saveAsyncHavingPermissionsIfNecessary(f, quality, saveUri, onComplete);
								}
							});
						else
						{
							AlertDialog.Builder dlg = new AlertDialog.Builder(editor);
							dlg.setTitle("Permission denied");
							dlg.setMessage("Cannot save to new image file.\n\nTo fix this, open 'App info', open Permissions and allow 'Photos and Videos'.\n\nYou can also open the 'Save' dialog and chose 'Browse'.");
							dlg.setPositiveButton("App info", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface d, int which)
								{
									AH.showAppInfo(editor, editor.getPackageName());
								}
							});
							dlg.setNeutralButton("Save as", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface d, int which)
								{
									WidgetHelper.showSaveDialog(TEApplicationTab.this, null);
								}
							});
							dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface d, int which)
								{
								}
							});
							dlg.create().show();
						}
					}
				}
			);
		}
	}

	/**
	 * Rejects the save with a busy message while another blocking task, such as a previous save,
	 * is running.
	 */
	public void saveAsyncHavingPermissionsIfNecessary(final SaveFormat format, final int quality, final Uri saveUri, final CompletionListener onComplete)
	{
		if(isBlocked())
			TEApplication.getEditor().showMessage(R.string.t_document_busy_toast);
		else
			saveAsyncHavingPermissionsIfNecessaryLocked(format, quality, saveUri, onComplete);
	}

	/**
	 * Runs on the document worker under the "Saving" blocking view, choosing a generated file when
	 * no target is given. A failure is sent to onComplete(false, e) on the UI thread when a
	 * listener exists; otherwise it is rethrown.
	 */
	public void saveAsyncHavingPermissionsIfNecessaryLocked(final SaveFormat format, final int quality, final Uri outputFile, final CompletionListener onComplete)
	{
		document.runInWorkerAsync(new Runnable()
		{
			@Override
			public void run()
			{
				runBlocking("Saving", new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							StorageHelper.invalidateDirs();
							Uri uri = outputFile != null ? outputFile : _generateNewSaveFile(format);
							saveNow(uri, format, quality, onComplete);
						}
						catch(Throwable e)
						{
							if(onComplete != null)
								AH.runOnUiThread(TEApplication.getEditor(), new Runnable()
								{
									@Override
									public void run()
									{
										onComplete.onComplete(false, e);
									}
								});
							else
								throw e;
						}
					}
				});
			}
		});
	}

	private void saveNow(Uri outputFile, final SaveFormat saveFormat, final int quality, final CompletionListener onComplete)
	{
		TEEditorActivity editor = TEApplication.getEditor();

		try
		{
			// The tab's location fields are switched to the new target before writing, because
			// saveInIefFormat serializes this tab and the stored document must record where it was
			// saved; these snapshots let a failed write restore them.
			final ObjectSerializable<Uri> prevUri = this.uri;
			final String prevName = this.name;
			final SaveFormat prevFormat = this.saveFormat;
			final boolean prevOverridable = sourceFileOverridable;
			// Saving back to the current source keeps the overwrite flag, while any other target
			// clears it.
			if(!outputFile.equals(getSourceFile()))
				sourceFileOverridable = false;
			this.setUri(outputFile);
			// The name comes from the display name, falling back to the last path segment, so
			// ".../Pictures/scene.ief" yields "scene.ief".
			this.name = DocumentHelper.getContentResolverUriDisplayName(editor, this.uri.get());
			if(this.name == null)
				this.name = this.uri.get().getLastPathSegment();
			this.saveFormat = saveFormat;
			try
			{
				IS.writeToUri(TEApplication.getEditor(), outputFile, new IS.OutputStreamRunnable()
				{
					@Override
					public void run(OutputStream os) throws IOException, JSONException
					{
						if(saveFormat == SaveFormat.IEF)
						{
							A.sendBehaviorEvent("save_format", saveFormat.getDefaultExtension());
							saveInIefFormat(os);
						}
						else if(saveFormat == SaveFormat.LIM)
						{
							A.sendBehaviorEvent("save_format", saveFormat.getDefaultExtension());
							saveInLimFormat(os);
						}
						else
							saveInRasterFormat(os, saveFormat, quality);
					}
				});
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				// The restore puts all four fields back, so a failed save leaves the tab pointing
				// at its previous file and format.
				this.uri = prevUri;
				this.name = prevName;
				this.saveFormat = prevFormat;
				sourceFileOverridable = prevOverridable;
				// From API 29 a RecoverableSecurityException carries a system consent action. On
				// RESULT_OK the whole saveNow is retried on a new thread, and the fields are
				// switched again there. Any other result reports failure to onComplete.
				if(Build.VERSION.SDK_INT >= 29 && t instanceof RecoverableSecurityException)
				{
					RecoverableSecurityException rse = ((RecoverableSecurityException)t);
					IntentSender fss = rse.getUserAction().getActionIntent().getIntentSender();

					// ask the user for write access, then retry the save
					try
					{
						TEApplication.getEditor().startIntentSenderForResult(fss, new StaticRequestCallback<TEEditorActivity>()
						{
							private static final long serialVersionUID = 8753318302265555647L;

							@Override
							public void onComplete(TEEditorActivity a, int resultCode, Intent result)
							{
								D.wc("result=" + result);
								if(resultCode == Activity.RESULT_OK)
									TEApplication.getEditor().runOnNewThreadHandled("retrySaveNow", new Runnable()
									{
										public void run()
										{
											saveNow(outputFile, saveFormat, quality, onComplete);
										}
									});
								else if(onComplete != null)
									onComplete.onComplete(false);
							}
						});

					}
					catch(IntentSender.SendIntentException e)
					{
						throw new RuntimeException(e);
					}
				}
				else if(IS.isWritePermissionDenial(t))
				{
					if(onComplete != null)
						onComplete.onComplete(false);
					editor.runOnUiThreadHandled(new Runnable()
					{
						@Override
						public void run()
						{
							DialogConfirm.show(editor, "Cannot overwrite file", "Opened file is read-only. To overwrite file, you must open it from:\nOpen Photo > Storage\n(not from Recent or Images).\n\nDo you want to save as another file?", "Save as..", "Cancel", new LIS.OnFinishedListener()
							{
								@Override
								public void onFinished(boolean success)
								{
									if(success)
										WidgetHelper.showSaveDialog(TEApplicationTab.this, null);
								}
							});
						}
					});
				}
				else if(t instanceof FileNotFoundException)
				{
					GeneralHelper.logSaveError((FileNotFoundException)t, outputFile.toString());
					A.sendNonFatalException(new Error("save() error, writeFile=" + outputFile.toString() + ", saveFormat=" + saveFormat + ", quality=" + quality, t));
					CompletionListener.propagateError(t, onComplete);
				}
				else
					throw t;
				// Each handled failure returns here, skipping the media scan, the baseline update
				// and the saved message.
				return;
			}

			updateMediaScanner(editor, outputFile);
			// Moving the baseline to the current step makes isChanged false until the next
			// command.
			saveHistoryStep = document.getHistory().getCurrentStep();

			D.i("Image saved to " + outputFile);

			BaseActivity activity = TEApplication.getActiveActivityIfAny();
			D.w("activity=" + activity);
			if(activity != null)
			{
				// A review prompt is offered only for IEF or LIM saves, documents with at least
				// three layers, or editors with at least three tabs. For example, a PNG save of
				// two layers in a single tab shows a plain message.
				if(activity.app.canPromptUserToReviewApp() && (saveFormat == SaveFormat.IEF || saveFormat == SaveFormat.LIM || this.document.getLayers().size() >= 3 || editor.getTabs().size() >= 3))
				{
					String text = editor.getString(R.string.t_Image_has_been_saved);
					activity.showActionMessage(text, "OK", new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							activity.app.promptUserToReviewApp(activity);
						}
					});
				}
				else
				{
					String text = activity.getString(R.string.t_Image_has_been_saved);
					activity.showMessage(text);
				}
			}
			else
			{
				final String text = editor.getString(R.string.t_Image_has_been_saved);
				AH.toast(editor, text);
			}
			if(onComplete != null)
				onComplete.onComplete(true);

		}
		catch(Throwable t)
		{
			// Everything rethrown above is wrapped here; the message uses the uri field, which
			// after a restore holds the previous target rather than outputFile.
			throw new Error("Error saving uri=" + uri, t);
		}
	}

	/**
	 * Only targets that resolve to a filesystem path are scanned; content uris without one are
	 * skipped.
	 */
	public static void updateMediaScanner(Context context, Uri file)
	{
		String filePath = DocumentHelper.getDocumentPath(context, file);
		if(filePath != null)
			MediaHelper.scanFile(context, filePath, new Runnable()
			{
				@Override
				public void run()
				{
					D.w("file scan finished");
				}
			});
	}

	/**
	 * Zip order is: one PNG per image layer, then the serialized tab under IEF_DOC_ENTRY_NAME,
	 * then a flattened PNG thumbnail. Collecting the layer pixels also persists the app state. The
	 * map is cleared after compression to drop the bitmap references before the rest is written.
	 */
	public void saveInIefFormat(OutputStream os) throws IOException, JSONException
	{
		ZipWriter.write(os, new ZipWriter.ZipWriterListener()
		{
			@Override
			public void writeFiles(ZipWriter zipWriter) throws IOException
			{
				final HashMap<String, Bitmap> textureLayers = new HashMap<String, Bitmap>();
				_persistStateNow(textureLayers);
				for(String n : textureLayers.keySet())
				{
					Bitmap b = textureLayers.get(n);
					String filePath = getIefTextureLayerFilename(n);
					OutputStream stream = zipWriter.add(filePath);
					b.compress(Bitmap.CompressFormat.PNG, 100, stream);
				}
				textureLayers.clear();
				BaseApplicationState.writeObjectToFile(TEApplicationTab.this, zipWriter.add(IEF_DOC_ENTRY_NAME));
				OutputStream thumbStream = zipWriter.add(IEF_THUMB_ENTRY_NAME);
				saveInRasterFormat(thumbStream, SaveFormat.PNG, 100);
			}
		});
	}

	/**
	 * Same layout as IEF, except the document entry is the JSON from getJsonContent. Layer entries
	 * and the JSON "file" fields share the .png naming rule, so they point at each other.
	 */
	public void saveInLimFormat(OutputStream os) throws IOException, JSONException
	{
		ZipWriter.write(os, new ZipWriter.ZipWriterListener()
		{
			@Override
			public void writeFiles(ZipWriter zipWriter) throws IOException, JSONException
			{
				final HashMap<String, Bitmap> textureLayers = new HashMap<String, Bitmap>();
				_persistStateNow(textureLayers);

				for(String n : textureLayers.keySet())
				{
					D.w("key=" + n);
					Bitmap b = textureLayers.get(n);
					String filePath = getIefTextureLayerFilename(n);
					OutputStream stream = zipWriter.add(filePath);
					b.compress(Bitmap.CompressFormat.PNG, 100, stream);
				}
				textureLayers.clear();
				writeJsonToFile(TEApplicationTab.this, zipWriter.add(LIM_DOC_ENTRY_NAME));
				OutputStream thumbStream = zipWriter.add(LIM_THUMB_ENTRY_NAME);
				saveInRasterFormat(thumbStream, SaveFormat.PNG, 100);
			}
		});
	}

	/**
	 * Renders a shallow duplicate, so the transparent background, missing canvas background and
	 * unflipped drawing do not touch the displayed document. The bitmap is recycled even if
	 * compress throws. Android ignores quality for lossless PNG.
	 */
	public void saveInRasterFormat(OutputStream os, final SaveFormat saveFormat, final int quality)
	{
		Bitmap.CompressFormat compressFormat = saveFormat.getCompressFormat();
		Document doc2 = document.shallowDuplicate("tmpRaster_" + this.name, false);
		doc2.setBackgroundColor(Color.TRANSPARENT);
		doc2.setCanvasBackground(null);
		doc2.setDrawYFlipped(false);
		Bitmap canvasb = doc2.renderCanvasAsBitmap(true);
		try
		{
			canvasb.compress(compressFormat, quality, os);
		}
		finally
		{
			if(canvasb != null)
				canvasb.recycle();
		}
	}

	@Override
	public int hashCode()
	{
		// Uses the id, which survives serialization as a field, so a restored tab hashes the same
		// as before.
		return id;
	}

	@Override
	public String toString()
	{
		return OH.format(this, "id=%d, name=%s", id, this.name);
	}

	/**
	 * After the default read, a stored File is converted to a uri only if it still exists, then
	 * cleared either way so the File is not kept once restored; listeners are reattached as in the
	 * constructor.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		if(sourceFile != null)
		{
			if(sourceFile.exists())
				setUri(AH.getIntentFileUri(TEApplication.activeEditor.get(), sourceFile));
			sourceFile = null;
		}
		_initTransients();
	}
}
