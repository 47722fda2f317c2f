/*
 * Keeps the editor's tools as a stack, with a DocumentTool at the bottom and the current tool on
 * top. Touch, drag, pinch and tap events go only to the top tool. Adding and removing change the
 * list under its lock, then post the tools' create, show, hide and destroy callbacks to the UI
 * thread. Each public change that goes ahead ends with onChanged, which refreshes the layers bar
 * and tells every tool.
 */
package com.solvelin.TextureEditor.tools;

import android.view.MotionEvent;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.tengine.views.TRendererView;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.Serializable;
import java.util.ArrayList;

public class Toolchain implements TRendererView.OnInteractionListener, Serializable
{
	private static final long serialVersionUID = 3599101461778622309L;


	/**
	 * Ordered bottom to top, so the last element is the current tool; the list also serves as the
	 * lock for changes and serialization.
	 */
	protected ArrayList<Tool> tools;


	public Toolchain()
	{
		tools = new ArrayList<>();
		tools.add(new DocumentTool());
	}


	private void _add(final Tool tool, final Tool.CreateReason createReason)
	{
		synchronized (tools) { tools.add(tool); }
		TEApplication.getEditor().runOnUiThreadHandled(new Runnable()
		{
			@Override
			public void run()
			{
				tool.onCreate(createReason);
				tool.onShow();
			}
		});
	}


	@Override
	public void onDrag(float dX, float dY)
	{
		getCurrentTool().onDrag(dX, dY);
	}

	@Override
	public void onDragEnd()
	{
		getCurrentTool().onDragEnd();
	}

	@Override
	public void onPinch(float pXSpan, float pYSpan, float pDist)
	{
		getCurrentTool().onPinch(pXSpan, pYSpan, pDist);
	}

	@Override
	public void onTap(float pX, float pY)
	{
		getCurrentTool().onTap(pX, pY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return getCurrentTool().onTouchEvent(event);
	}

	private void _destroyLastToolsUntil(int pos, final Tool.DestroyReason destroyReason)
	{
		// Index 0 is never removed: a smaller position is reported and raised to 1.
		if (pos < 1) {
			A.sendNonFatalException("called with closePos < 1, closePos=" + pos + ", tools=" + tools
					+ ", trace=" + D.getTrace());
			pos = 1;
		}

		int last = tools.size() - 1;

		for (int x = last; x >= pos; x--) {
			// With no given reason, only the topmost tool gets REMOVE and the rest get
			// QUICK_REMOVE; for size 4 and pos 2, index 3 gets REMOVE and index 2 gets
			// QUICK_REMOVE.
			final Tool.DestroyReason dr = destroyReason != null ? destroyReason : x == last ? Tool.DestroyReason.REMOVE : Tool.DestroyReason.QUICK_REMOVE;
			final Tool tool = tools.get(x);
			_remove(tool, dr);
		}
	}


	private void _remove(final Tool tool, final Tool.DestroyReason destroyReason)
	{
		synchronized (tools) { tools.remove(tool); }
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				tool.onHide();
				tool.onDestroy(destroyReason);
			}
		});
	}

	/** Persisting the app state reads tools on another thread, so it takes their lock too */
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
	{
		synchronized (tools) { out.defaultWriteObject(); }
	}

	public Tool getCurrentTool()
	{
		return tools.get(tools.size() - 1);
	}

	public TEEditorActivity getActivity()
	{ return TEApplication.getEditor(); }

	public void add(Tool tool)
	{
		// A tool that declines in onPrepare is never pushed, and the current tool is not hidden.
		if (!tool.onPrepare())
			return;
		// The previous top is hidden before the new tool is created and shown.
		getCurrentTool().onHide();
		_add(tool, Tool.CreateReason.ADD);
		onChanged();
	}

	public void removeFrom(Tool tool, Tool.DestroyReason destroyReason)
	{
		// Removes the given tool and every tool above it, then shows whichever tool is now on top.
		int pos = tools.indexOf(tool);
		if (pos == -1)
			return;

		_destroyLastToolsUntil(pos, destroyReason);
		getCurrentTool().onShow();
		onChanged();
	}

	public void replaceCurrentTool(Tool tool, boolean clear)
	{
		_remove(getCurrentTool(), Tool.DestroyReason.REPLACE);
		_add(tool, clear ? Tool.CreateReason.RESET : Tool.CreateReason.REPLACE);
		onChanged();
	}

	public void removeAllExtra(boolean keepFirstLayer)
	{
		int pos = 1;
		// Keeps index 0, and also index 1 when it is a LayerTool and keepFirstLayer is set.
		if (keepFirstLayer && tools.size() >= 2 && tools.get(1) instanceof LayerTool)
			pos = 2;

		_destroyLastToolsUntil(pos, null);
		getCurrentTool().onShow();
		onChanged();
	}

	void removeFrom(Class<? extends Tool> pType)
	{
		int pos = -1;
		// Searches from the top, so the topmost instance of the type and every tool above it are
		// removed.
		for (int x = tools.size() - 1; x >= 0; x--)
			if (pType.isInstance(tools.get(x))) {
				pos = x;
				break;
			}
		if (pos == -1)
			return;

		_destroyLastToolsUntil(pos, null);
		getCurrentTool().onShow();
		onChanged();
	}

	public void onChanged()
	{
		getActivity().updateLayersBarVisibility();

		for (Tool s : tools)
			s.onToolchainChanged(this);
	}

	public void startExtra(Tool tool)
	{
		removeAllExtra(true);
		add(tool);
	}


	public void notifyInterfaceAvailable()
	{
		// Runs onCreate on the calling thread rather than posting it, and does not call onShow.
		for (Tool tool : tools)
			tool.onCreate(Tool.CreateReason.INTERFACE_RECREATION);
		onChanged();
	}

}
