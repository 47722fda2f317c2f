/*
 * Wraps an OpenGL 2D texture whose GPU object is created lazily for each context share. The first
 * getTextureGPUID call in a share runs textureGPUIDs.initialValue, which builds the texture from
 * the bitmap loader if there is one, or else as an empty width×height image, with filter, wrap and
 * mipmap state applied while it is bound. Setters for sampling state bind the ID returned by
 * getTextureGPUID, reapply one parameter and unbind, so only that share's texture changes.
 * setPixels and invalidate give the content a new dataId, and invalidate drops the loader, so
 * autoPersist and duplicate then read pixels back from the GPU. GPU copies are freed per share,
 * either by delete or by a task that finalize queues.
 */
package com.solvelin.tengine.textures;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.TextureEditor.helpers.BitmapHelper;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.tengine.TFramebuffer;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TContextShareLocal;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.exceptions.XGLException;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.gl.XGLUtils;
import com.solvelin.tengine.loadables.BitmapLoadable;
import com.solvelin.tengine.programs.TProgram;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_LINEAR_MIPMAP_LINEAR;
import static android.opengl.GLES20.GL_MIRRORED_REPEAT;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_NEAREST_MIPMAP_NEAREST;
import static android.opengl.GLES20.GL_REPEAT;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;

@SuppressWarnings("WeakerAccess")
public class TTexture implements TTextureSection
{
	private static final boolean DEBUG = false;
	private static void _debug(String message) {
	}

	public static final long serialVersionUID = -3133299518573361485L;

	/**
	 * Each constructed or deserialized texture adds a weak reference here in _initTransients while
	 * holding the list's lock; code that walks the list should take the same lock.
	 */
	public static final List<WeakReference<TTexture>> allTexturesRefs;
	static {
		allTexturesRefs = new ArrayList<>();
	}
	/**
	 * Gives each instance a fixed id, used by hashCode and toString.
	 */
	private static AtomicInteger nextId = new AtomicInteger(1);
	/**
	 * One counter for all textures, so a dataId is unique across instances and a new value means
	 * new content; for example, dataId 9 becomes the next free value, such as 12, after setPixels.
	 */
	private static AtomicInteger nextDataId = new AtomicInteger(1);
	/**
	 * Run on every GPU allocation and deletion through _updateVRAMInfo, with no arguments.
	 */
	public static Runnable onVRAMInfoChanged = null;
	/**
	 * Bytes of the last upload: width*height*4 for an empty texture, or bitmap.getByteCount() for
	 * a bitmap; it is subtracted once for each GPU copy that is deleted.
	 */
	public int allocationSize = 0;

	protected int id = nextId.getAndIncrement();
	private int dataId = nextDataId.getAndIncrement();
	/**
	 * Null when the content exists only on the GPU, which is the state after invalidate.
	 */
	private AutoPersistable<BitmapLoadable> bitmapLoaderPersistable;

	/**
	 * When set, setPixels throws, invalidate only logs a warning, and TTexturePool will not keep
	 * the texture.
	 */
	private boolean readOnly = false;
	public String __trace, __dataTrace;

	Interpolation magInterpolation = Interpolation.LINEAR, minInterpolation = Interpolation.LINEAR;
	Wrap wrap = Wrap.CLAMP_TO_EDGE;
	/**
	 * The min filter uses a mipmap mode only when useMipmaps and generateMipmaps are both true;
	 * generateMipmaps alone decides whether glGenerateMipmap runs.
	 */
	boolean useMipmaps = true;
	boolean generateMipmaps;
	String name;

	protected int width, height;

	/**
	 * Maps each context share to its GL texture name; because it is transient, _initTransients
	 * rebuilds it after deserialization and the copies are then created again on demand.
	 */
	private transient TContextShareLocal<Integer> textureGPUIDs;

	/**
	 * Leaves width and height at 0; if no size or loader is set later, the first GPU access fails
	 * in _createGLTexture's size check.
	 */
	protected TTexture() {
		_initTransients();
	}

	public TTexture(int width, int height, boolean generateMipmaps) {
		this();

		// Only this constructor checks the size limit; the bitmap and loader constructors do not.
		Point maxSize = TEgl.getMaxImageSize();
		if(width > maxSize.x || height > maxSize.y)
			throw new TextureSizeTooLargeException(width, height);

		this.width = width;
		this.height = height;
		this.generateMipmaps = generateMipmaps;
	}

	public TTexture(Bitmap bitmap, boolean generateMipmaps) {
		this(new MemoryBitmapLoadable(bitmap), generateMipmaps);
	}

	public TTexture(Point size, boolean generateMipmaps) {
		this(size.x, size.y, generateMipmaps);
	}

	public TTexture(BitmapLoadable bitmapLoadable, boolean generateMipmaps) {
		this();

		setBitmapLoader(bitmapLoadable);
		this.generateMipmaps = generateMipmaps;

		// The loader reports the size before loading; the Writer callbacks in
		// _createGLTexture(BitmapLoadable) can replace it with the size it actually loads.
		Point size = bitmapLoadable.getSize();
		width = size.x;
		height = size.y;
	}

	public TTexture(int[] pixels, boolean generateMipmaps) {
		this(BitmapHelper.createBitmap(pixels), generateMipmaps);
	}

	/**
	 * Checks if the texture is valid.
	 * Textures without a loader are always valid.
	 * Textures with a loader are valid if the loader is valid.
	 * @return if the texture is valid
	 */
	public boolean isValid()
	{
		return getBitmapLoader() == null || getBitmapLoader().isValid();
	}

	public void setBitmapLoader(BitmapLoadable bitmapLoader) {
		// The wrapper is created once and kept, and later calls only swap the loader it holds.
		if(bitmapLoaderPersistable == null)
			bitmapLoaderPersistable = new AutoPersistable<>(TEApplication.getApp(), false);
		bitmapLoaderPersistable.set(bitmapLoader);
	}

	public BitmapLoadable getBitmapLoader() {
		return bitmapLoaderPersistable != null ? bitmapLoaderPersistable.get() : null;
	}

	public AutoPersistable getBitmapLoaderPersistable() {
		return bitmapLoaderPersistable;
	}

	/**
	 * Writes the current content to storage through the loader wrapper, creating a memory loader
	 * from GPU pixels first when there is none.
	 */
	public void autoPersist(final Document document) {
		if(bitmapLoaderPersistable != null)
			bitmapLoaderPersistable.persist();

		else	// read the pixels from the GPU to persist them
			document.runInShareableContextUsync(new Runnable() {
			@Override
			public void run() {
				// Runs inside the document's shareable context because readPixels needs this
				// texture's GPU copy there; the pixels are read without a vertical flip.
				setBitmapLoader(new MemoryBitmapLoadable(readPixels(false)));
				bitmapLoaderPersistable.persist();
			}});
	}

	/**
	 * Needs a loader wrapper to exist, for example after a loader was set or after autoPersist.
	 */
	public String getPersistFileName() {
		return bitmapLoaderPersistable.getPersistFileName();
	}

	/**
	 * Copies sampling settings and size, but not GPU names, so the target builds its own GPU
	 * copies on first use. Content passes either as the same loader object or, when some share
	 * holds a GPU copy, as a bitmap read back in the calling thread's context; if neither holds,
	 * the target starts empty.
	 */
	protected <T extends TTexture> T _duplicateFieldsTo(T target) {
		target.magInterpolation = magInterpolation;
		target.minInterpolation = minInterpolation;
		target.wrap = wrap;
		target.useMipmaps = useMipmaps;
		target.generateMipmaps = generateMipmaps;
		target.name = name;
		target.width = width;
		target.height = height;

		if(bitmapLoaderPersistable != null) // copy the loader reference from here
			target.setBitmapLoader(getBitmapLoader());
		else if(textureGPUIDs.count() > 0) // texture exists on the GPU, read its pixels
			target.setBitmapLoader(new MemoryBitmapLoadable(readPixels(false)));

		return target;
	}
	public TTexture duplicate() {
		return _duplicateFieldsTo(new TTexture());
	}

	public boolean getGenerateMipmaps() {
		return generateMipmaps;
	}

	/**
	 * Switching mipmaps off does not remove existing levels; only the min filter drops back to a
	 * non-mipmap mode, and only for the current share's texture.
	 */
	public void setGenerateMipmaps(boolean generateMipmaps) {
		if(generateMipmaps != this.generateMipmaps) {
			this.generateMipmaps = generateMipmaps;

			int textureGPUID = getTextureGPUID();
			XGL.glBindTexture(GL_TEXTURE_2D, textureGPUID);

			_updateMipmaps(textureGPUID);
			_applyMinFilter();

			XGL.glBindTexture(GL_TEXTURE_2D, 0);
		}
	}

	private void _applyWrap() {
		XGL.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrap.param);
		XGL.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrap.param);
	}

	public void setWrap(Wrap _wrap) {
		// The problem is reported, and the wrap mode is still applied.
		if(_wrap != Wrap.CLAMP_TO_EDGE && !TEgl.OES_texture_npot) {
			A.sendNonFatalException("TTexture.setWrap() called with non-CLAMP_TO_EDGE " +
					"on device without OES_texture_npot support, wrap=" + _wrap);
		}

		if(_wrap != wrap)
		{
			wrap = _wrap;
			XGL.glBindTexture(GL_TEXTURE_2D, getTextureGPUID());
			_applyWrap();
			XGL.glBindTexture(GL_TEXTURE_2D, 0);
		}
	}

	private void _applyMagFilter() {
		XGL.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magInterpolation.getParam(false));
	}

	public void setMagInterpolation(Interpolation _magInterpolation) {
		if(_magInterpolation != magInterpolation) {
			magInterpolation = _magInterpolation;
			XGL.glBindTexture(GL_TEXTURE_2D, getTextureGPUID());
			_applyMagFilter();
			XGL.glBindTexture(GL_TEXTURE_2D, 0);
		}
	}

	public Interpolation getMagInterpolation() {
		return magInterpolation;
	}
	/**
	 * Example: minInterpolation LINEAR, with both mipmap flags true on a device with
	 * OES_texture_npot, gives GL_LINEAR_MIPMAP_LINEAR; if either flag is false, it gives
	 * GL_LINEAR.
	 */
	private void _applyMinFilter() {
		XGL.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER,
							minInterpolation.getParam(generateMipmaps && useMipmaps));
	}
	public void setMinInterpolation(Interpolation _minInterpolation) {
		if(_minInterpolation != minInterpolation) {
			minInterpolation = _minInterpolation;
			XGL.glBindTexture(GL_TEXTURE_2D, getTextureGPUID());
			_applyMinFilter();
			XGL.glBindTexture(GL_TEXTURE_2D, 0);
		}
	}

	public Interpolation getMinInterpolation() {
		return minInterpolation;
	}

	/**
	 * A null argument leaves that setting as it is. GL is touched only when a value really
	 * changes, with one bind for all changes; useMipmaps affects only the min filter.
	 */
	public void setProperties(Interpolation _magInterpolation, Interpolation _minInterpolation, Boolean _useMipmaps) {
		boolean magChanged = _magInterpolation != null && _magInterpolation != magInterpolation;
		boolean minChanged = _minInterpolation != null && _minInterpolation != minInterpolation;
		boolean mipmapsChanged = _useMipmaps != null && _useMipmaps != useMipmaps;
		if(magChanged || minChanged || mipmapsChanged) {
			if(_magInterpolation != null) magInterpolation = _magInterpolation;
			if(_minInterpolation != null) minInterpolation = _minInterpolation;
			if(_useMipmaps != null) useMipmaps = _useMipmaps;
			XGL.glBindTexture(GL_TEXTURE_2D, getTextureGPUID());
			if(magChanged) _applyMagFilter();
			if(minChanged || mipmapsChanged) _applyMinFilter();
			XGL.glBindTexture(GL_TEXTURE_2D, 0);
		}
	}

	public boolean getUseMipmaps() {
		return useMipmaps;
	}
	public void setUseMipmaps(boolean _useMipmaps) {
		if(_useMipmaps != useMipmaps) {
			useMipmaps = _useMipmaps;
			XGL.glBindTexture(GL_TEXTURE_2D, getTextureGPUID());
			_applyMinFilter();
			XGL.glBindTexture(GL_TEXTURE_2D, 0);
		}
	}

	/**
	 * Returns the shares that currently hold a GPU copy of this texture.
	 */
	public Set<TContextShare> getDataContextShares() {
		return textureGPUIDs.getContextShares();
	}

	public int getId() {
		return id;
	}

	public int getDataId() {
		return dataId;
	}
	/**
	 * Changes whenever the content changes, since it is the dataId.
	 */
	public int getVisualHash() {
		return dataId;
	}

	@Override
	protected void finalize() throws Throwable {
		// The deletion is queued on the editor's worker for every share that holds a copy; with no
		// editor activity nothing is deleted here, and any throwable is ignored so super.finalize
		// still runs.
		try {
			TEEditorActivity editorActivity = TEApplication.getEditorIfAny();
			if(editorActivity != null)
				editorActivity.getWorker().addTask(new Runnable() {@Override public void run() {
					textureGPUIDs.runInAllShareableContextsUsync(new TContextShareLocal.ValueRunnable<Integer>() {
						@Override
						public void run(TContextShare share, Integer textureGPUID) {
							_deleteLocalGLTexture(textureGPUID);
						}
					});
			}});
		}
		catch(Throwable e) {}
		super.finalize();
	}

	/**
	 * Marks the texture data as changed and regenerates the mipmaps if needed
	 */
	public void invalidate() {
		if(readOnly)
			D.w("[TTexture] invalidate() called on read-only texture: " + this);

		// A new dataId marks the content as changed for any code that compares visual hashes.
		dataId = nextDataId.getAndIncrement();
		// The stored loader no longer matches the GPU content, so persisting and duplicating read
		// pixels back instead.
		bitmapLoaderPersistable = null;

		if(generateMipmaps) {
			// only regenerate mipmaps when texture data changes
			int gl = getTextureGPUID();
			XGL.glBindTexture(GL_TEXTURE_2D, gl);
			_updateMipmaps(gl);
			XGL.glBindTexture(GL_TEXTURE_2D, 0);
		}
	}

	public boolean delete(TContextShare tContextShare) {
		// Returns true only if this share held a copy; that copy is deleted and the VRAM total is
		// reduced.
		Integer textureGPUID = textureGPUIDs.remove(tContextShare);

		if(textureGPUID != null)
			_deleteLocalGLTexture(textureGPUID);

		return textureGPUID != null;
	}

	public boolean deleteLocalIfAny() {
		TContext localContext = TEgl.contextIfAny();
		if(localContext != null)
			return delete(localContext.getShare());
		return false;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	public int getTextureGPUID() {
		// On the first call in a share this creates the GL texture through initialValue.
		return textureGPUIDs.get();
	}

	public int getArea() {
		return getWidth() * getHeight();
	}

	/**
	 * Callbacks a BitmapLoadable uses to upload data into the texture currently bound to
	 * GL_TEXTURE_2D; each records allocationSize and notifies the VRAM listener.
	 */
	private class Writer implements BitmapLoadable.Writer {
		@Override
		public void createEmpty(int width, int height) {
			Bitmap bitmap = MemoryTrimmer.createBitmap(width, height, ARGB_8888);
			// A temporary bitmap of the requested size is uploaded as level 0 and recycled in
			// finally, even if the upload throws.
			try {
				XGLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
			}
			finally {
				bitmap.recycle();
			}
			// ARGB_8888 uses 4 bytes per pixel, so a 512×512 texture records 1048576.
			allocationSize = width * height * 4;
			_updateVRAMInfo(allocationSize, 1);
		}

		@Override
		public void createFrom(Bitmap bitmap) {
			_writeTextureData(bitmap, true);
			allocationSize = bitmap.getByteCount();
			_updateVRAMInfo(allocationSize, 1);
		}
	}

	/**
	 * Order matters: generate, bind, set parameters, upload level 0, build mipmaps from it,
	 * unbind. It is used when there is no loader, and a 0×0 texture from the protected constructor
	 * is rejected here.
	 */
	private int _createGLTexture(int width, final int height) {
		if(width <= 0 || height <= 0)
			throw new RuntimeException("Invalid texture size: " + width + "x" + height);

		this.width = width;
		this.height = height;

		// Paired with XGLH.finish under the same label at the end.
		XGLH.embark("texture.set-wh");

		int gl = XGLH.genTexture();
		XGL.glBindTexture(GL_TEXTURE_2D, gl);

		// Don't assume texture parameter defaults.
		_applyDefaults();

		new Writer().createEmpty(width, height);
		_updateMipmaps(gl);

		XGL.glBindTexture(GL_TEXTURE_2D, 0);

		XGLH.finish("texture.set-wh");

		return gl;
	}

	/**
	 * The bitmap is uploaded as premultiplied through Writer.createFrom.
	 */
	protected int _createGLTexture(Bitmap bitmap) {
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();

		XGLH.embark("texture.set-bmp");

		int gl = XGLH.genTexture();
		XGL.glBindTexture(GL_TEXTURE_2D, gl);

		// Don't assume texture parameter defaults.
		_applyDefaults();

		new Writer().createFrom(bitmap);
		_updateMipmaps(gl);

		XGL.glBindTexture(GL_TEXTURE_2D, 0);

		XGLH.finish("texture.set-bmp");

		return gl;
	}

	private int _createGLTexture(final BitmapLoadable bitmapLoader) {
		XGLH.embark("texture.set-bmp");

		int gl = XGLH.genTexture();
		XGL.glBindTexture(GL_TEXTURE_2D, gl);

		// Don't assume texture parameter defaults.
		_applyDefaults();

		// The loader chooses between an empty or a bitmap upload; these overrides store the size
		// that is actually loaded before uploading, so it replaces the size set in the
		// constructor.
		bitmapLoader.load(new Writer() {
			@Override
			public void createEmpty(int width, int height) {
				TTexture.this.width = width;
				TTexture.this.height = height;
				super.createEmpty(width, height);
			}

			@Override
			public void createFrom(Bitmap bitmap) {
				TTexture.this.width = bitmap.getWidth();
				TTexture.this.height = bitmap.getHeight();
				super.createFrom(bitmap);
			}
		});
		_updateMipmaps(gl);

		XGL.glFlush();

		XGL.glBindTexture(GL_TEXTURE_2D, 0);

		XGLH.finish("texture.set-bmp");

		return gl;
	}

	private void _applyDefaults() {
		_applyMagFilter();
		_applyMinFilter();
		_applyWrap();
	}

	/**
	 * Acts on the current GL_TEXTURE_2D binding, which is why every caller binds the texture
	 * first.
	 */
	private void _updateMipmaps(int textureID) {
		if(generateMipmaps && TEgl.OES_texture_npot)
			// mipmaps are only generated on devices with OES_texture_npot support
			XGL.glGenerateMipmap(GL_TEXTURE_2D);
	}

	private void _prepare() {
		// create the texture GPU ID if needed
		getTextureGPUID();
	}

	/**
	 * Reads the texture pixels into a new bitmap
	 * @param flipYDirection if the image should be flipped vertically
	 * @return texture as bitmap
	 */
	public Bitmap readPixels(final boolean flipYDirection) {
		// The texture must exist in this share before the framebuffer can attach it for the read
		// of width×height pixels at level 0.
		_prepare();

		return TFramebuffer.quickReadFrom(this, 0, new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				return XGLH.readPixels(width, height, flipYDirection, true);
			}
		});
	}

	/**
	 * If the size differs, the new bitmap becomes the loader and every GPU copy is deleted, so
	 * each share rebuilds from it on next use. If the size matches, each existing copy is
	 * rewritten in place. Either way dataId advances, and unlike invalidate a read-only texture
	 * throws.
	 */
	public void setPixels(Bitmap bitmap, boolean premultiplied) {
		if(readOnly)
			throw new IllegalStateException("Cannot write to read-only texture");

		// Example: a 256×256 texture given a 512×256 bitmap takes this branch.
		if(bitmap.getWidth() != width || bitmap.getHeight() != height) {
			setBitmapLoader(new MemoryBitmapLoadable(bitmap, premultiplied));
			textureGPUIDs.runInAllShareableContextsUsync(new TContextShareLocal.ValueRunnable<Integer>() {
				@Override
				public void run(TContextShare share, Integer textureGPUID) {
					_deleteLocalGLTexture(textureGPUID);
				}
			});
			textureGPUIDs.removeAll();
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		else
			textureGPUIDs.runInAllShareableContextsUsync(new TContextShareLocal.ValueRunnable<Integer>() {
				@Override
				public void run(TContextShare share, Integer textureGPUID) {
					XGL.glBindTexture(GL_TEXTURE_2D, textureGPUID);
					_writeTextureData(bitmap, premultiplied);
					_updateMipmaps(textureGPUID);
					XGL.glBindTexture(GL_TEXTURE_2D, 0);
				}
			});

		dataId = nextDataId.getAndIncrement();
	}

	/**
	 * Uploads to level 0 of the bound texture, converting alpha premultiplication only for
	 * ARGB_8888 bitmaps whose state differs from the requested one; other configs with a mismatch
	 * are reported and uploaded unchanged.
	 */
	private static void _writeTextureData(Bitmap bitmap, boolean premultiplied) {
		Bitmap.Config config = bitmap.getConfig();
		boolean premultipliedBitmap = BitmapHelper.isPremultiplied(bitmap);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if(config != ARGB_8888 && premultipliedBitmap != premultiplied)
			A.sendNonFatalException("Invalid config=" + config + ", premultiplied=" + premultipliedBitmap + "/" + premultiplied);

		if(premultipliedBitmap != premultiplied && config == ARGB_8888) {
			// The pixels are copied into an int buffer, converted in place, written into a new
			// bitmap, uploaded, and that bitmap is then recycled.
			IntBuffer buffer = IntBuffer.allocate(w * h);
			bitmap.copyPixelsToBuffer(buffer);
			buffer.position(0);
			if(premultiplied)
				XGLH.premultiplyPixels(buffer.array());
			else
				XGLH.unpremultiplyPixels(buffer.array());

			Bitmap convertedBitmap = MemoryTrimmer.createBitmap(w, h, ARGB_8888);
			try {
				convertedBitmap.copyPixelsFromBuffer(buffer);

				XGLUtils.texImage2D(GL_TEXTURE_2D, 0, convertedBitmap, 0);
			}
			finally {
				convertedBitmap.recycle();
			}
		} else
			XGLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
	}

	/**
	 * Runs the draw calls with level 0 of this texture as the render target.
	 */
	public void drawCalls(final Rect sourceRect, final Rect destinationRect, final Runnable drawCallsRunnable)
	{
		TFramebuffer.quickDrawTo(this, 0,  sourceRect, destinationRect, 0, true, drawCallsRunnable);
	}
	@Override
	public void drawCalls(Runnable drawCallsRunnable) {
		drawCalls(null, null, drawCallsRunnable);
	}
	/**
	 * Draws this texture into textureBottom with the base program; the program object is locked
	 * while its texture is set and drawn, so other code that locks it cannot interleave.
	 */
	public void drawFilledTo(final TTexture textureBottom)
	{
		textureBottom.drawCalls(new Runnable() { @Override public void run() {
			TProgram program = TProgram.createBase();
			synchronized(program) {
				program.setTexture(TTexture.this);
				program.draw();
			}
		}});
	}

	/**
	 * Notifies the listener that the texture memory use changed
	 */
	private static void _updateVRAMInfo(int allocationSizeChange, int countChanged) {
		_debug("[TTexture] _updateVRAMInfo(assignedVRAMChange=" + EditorHelper.KB(allocationSizeChange) +
				", countChange=" + countChanged + ")");

		if(onVRAMInfoChanged != null)
			onVRAMInfoChanged.run();
	}

	/**
	 * Restores the serialized fields, then rebuilds the transient GPU map and registers the
	 * texture; no GPU copies exist until they are requested.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		_initTransients();
	}

	public enum Wrap {
		CLAMP_TO_EDGE(GL_CLAMP_TO_EDGE),
		REPEAT(GL_REPEAT),
		MIRRORED_REPEAT(GL_MIRRORED_REPEAT)
		;
		Wrap(int param) {
			this.param = param;
		}
		public int param;
	}

	public enum Interpolation
	{
		NEAREST, LINEAR;

		/**
		 * Example: NEAREST with withMipmaps true gives GL_NEAREST_MIPMAP_NEAREST when
		 * OES_texture_npot is present and GL_NEAREST without it, which matches _updateMipmaps
		 * skipping generation on such devices.
		 */
		public int getParam(boolean withMipmaps) {
			return withMipmaps && TEgl.OES_texture_npot ? this == NEAREST ? GL_NEAREST_MIPMAP_NEAREST : GL_LINEAR_MIPMAP_LINEAR:
					this == NEAREST ? GL_NEAREST : GL_LINEAR;
		}
	}

	/**
	 * Called from the constructors and from readObject, which rebuilds the transient field.
	 */
	void _initTransients() {
		textureGPUIDs = new TContextShareLocal<Integer>() {
			private static final long serialVersionUID = 930336718240110425L;

			@Override
			protected Integer initialValue() {
				BitmapLoadable bitmapLoader = getBitmapLoader();
				int gl;
				if(bitmapLoader != null)
					gl = _createGLTexture(bitmapLoader);
				else
					gl = _createGLTexture(width, height);

				return gl;
			}
		};
		synchronized(allTexturesRefs) {
			allTexturesRefs.add(new WeakReference<>(this));
		}
	}

	private static String _getTrace() {
		String trace = D.getTrace();
		trace = trace.replaceAll("com[.]byteexperts[.]", "");
		return trace;
	}

	/**
	 * Deletes the name in the current context and subtracts allocationSize once for this copy.
	 */
	private void _deleteLocalGLTexture(int gl) {
		XGLH.logGPUResource("DELETE GL TEXTURE " + gl + ", TTexture=" + this);
		XGL.glDeleteTextures(1, new int[] {gl}, 0);
		_updateVRAMInfo(-allocationSize, -1);
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getName() { return name; }

	public void setName(String name) {
		this.name = name;
	}

	public void clear() {
		clear(Color.TRANSPARENT);
	}
	/**
	 * Fills level 0 with the given color and runs no draw calls.
	 */
	public void clear(int color) {
		TFramebuffer.quickDrawTo(this, 0,  null, null, color, true, null);
	}

	public static class TextureSizeTooLargeException extends XGLException
	{
		private static final long serialVersionUID = 4820375861916375023L;

		public final int width, height;
		/**
		 * Holds the rejected size so callers can report it.
		 */
		TextureSizeTooLargeException(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return OH.format(this, "id=%d, dataId=%d, size=%dx%d%s",
				id, dataId, width, height, readOnly ? " READONLY" : "");
	}

	public void trimMemory(int level) {
		if(MemoryTrimmer.isLevelHighPlus(level)) {
			boolean memoryLoader = getBitmapLoader() instanceof MemoryBitmapLoadable;
		}
	}
}
