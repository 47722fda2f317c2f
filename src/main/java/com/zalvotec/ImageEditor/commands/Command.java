package com.zalvotec.ImageEditor.commands;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.debug.D;

import java.io.IOException;

/**
 * Base for editor actions: it holds the target layers and params, and invoke wraps execute in a
 * progress lock.
 */
public abstract class Command {
	public IEView ie;
	public IELayer[] layers;
	public Object[] params;
	public int id;
	public String name = "";
	public Object tag = null;
	public boolean applyToAllCanvas = true;
	//by default yes, so we can block if user's doing something
	private boolean canLock = true;

	public Command(IEView ie, IELayer[] layers, boolean applyToAllCanvas, String name, Object[] params) {
		super();
		// ie and layers must be non-null. name must also be non-null because it is compared below,
		// while params may be null.
		if (ie==null) {
			throw new IllegalArgumentException("ie is null: ie="+ie);
		}
		if (layers==null) {
			throw new IllegalArgumentException("layers is null: target="+layers);
		}
		this.ie = ie;
		this.layers = layers;
		this.params = params;
		this.name = name;
		//can't lock it on moving it!
		if (name.equals("move")) {
			canLock = false;
		}
		this.applyToAllCanvas = applyToAllCanvas;
	}

	public abstract void execute(boolean useBuffer, Object... params) throws IOException;

	/**
	 * Only non-buffer runs lock the UI, and commands named "move" never lock. If execute throws,
	 * the unlock call is skipped.
	 */
	public void invoke(boolean useBuffer) throws IOException {
		D.i("(useBuffer="+useBuffer+")");

		D.i("useBuffer="+useBuffer);
		D.i("canLock="+canLock);
		//lock it! (block user on layers! disables more buttons and press on buttons)
		if (!useBuffer && canLock) ie.ie.onStartLongProgress();

		//execute it
		execute(useBuffer, params);

		//unlock it! (unblock user on layers! enables more buttons and press on buttons)
		if (!useBuffer && canLock) ie.ie.onEndLongProgress();
	}

	@Override
	public String toString() {
		return String.format("{Command: name=%s}", name);
	}

}
