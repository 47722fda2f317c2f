/*
 * Provides the whole-document tool that sits at the bottom of the editor's tool chain, and wires
 * up the editor's top menu. In advanced mode it also inflates a bottom bar with a done button.
 * onCreate first inflates the menu and routes each item click through the editor's handled runner.
 * Items that need a document also go through the selected tab. Some items start extra tools on the
 * toolchain, some open tools on the document, and others change app settings or save, share or
 * close the tab. Both the done button and the Done menu item go through _handleDone and
 * saveAndClose, and each is given an OnSavingListener to swap its own icon while a save runs.
 */
package com.solvelin.TextureEditor.tools;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.MergeAllCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.helpers.WidgetHelper;
import com.solvelin.TextureEditor.tools.abstracts.ShortcutsTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * Tool for the entire document (in bottom bar in advanced mode)
 */
public class DocumentTool extends ShortcutsTool {
	public static final long serialVersionUID = 6798791475598399608L;

	/**
	 * Stays null unless the advanced bottom view was inflated and its layout held fabDone, so
	 * every use of it checks for null first.
	 */
	private transient FloatingActionButton fab;

	/**
	 * Package-private; instances come from the Info returned by getNewInfo, whose createTool
	 * ignores the layer passed in.
	 */
	DocumentTool() {
		super(getNewInfo());
	}

	public static Tool.Info<Layer> getNewInfo() {
		return new Tool.Info<Layer>(0, 0, "", "") {
			private static final long serialVersionUID = 7007181188811482238L;

			@Override
			public DocumentTool createTool(Layer l) {
				return new DocumentTool();
			}
		};
	}

	@Override
	public void onCreate(CreateReason reason) {
		_setupTopMenu();
		_recreateBottomView(reason);
	}

	@Override
	public void onSelectedLayerChanged(Layer newLayer) {
		// A null layer (deselection) is ignored, so this tool stays current; any real layer pushes
		// a LayerTool for it as an extra tool.
		if (newLayer != null)
			getToolchain().startExtra(new LayerTool(newLayer));
	}

	@Override
	public boolean onBackPressed() {
		// Returning false leaves the back press unhandled by this tool.
		return false;
	}

	@Override
	public void conclude(boolean applied) {
	}

	@Override
	public void onShow() {
		super.onShow();

		TEA.sendEditorScreen();
	}

	@Override
	public boolean isModal() {
		return false;
	}

	@Override
	public void onToolchainChanged(Toolchain t) {
		super.onToolchainChanged(t);

		if (fab != null) {
			TEApplication.getEditor().runOnUiThreadHandled(new Runnable() {
				@Override
				public void run() {
					// The view change is posted to the UI thread, and the button is hidden
					// whenever the toolchain's current tool is modal.
					fab.setVisibility(t.getCurrentTool().isModal() ? View.GONE : View.VISIBLE);
				}
			});
		}
	}

	@Override
	protected void _recreateBottomView(CreateReason reason) {
		TEEditorActivity editor = TEApplication.getEditor();
		LayoutInflater li = editor.getLayoutInflater();
		// Only advanced mode gets the done-button layout; otherwise the shortcuts bottom view from
		// the parent class is built.
		if (editor.isAdvanced())
			_setupAdvancedBottomView(editor, li);
		else
			super._recreateBottomView(reason);
	}

	private void _setupAdvancedBottomView(final TEEditorActivity editor, LayoutInflater li) {
		// Passing the container as root attaches the inflated layout directly to it.
		li.inflate(R.layout.tool_document_bottom, editor.getBottomContainer());

		fab = editor.findViewById(R.id.fabDone);
		if (fab != null) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The editor is fetched again at click time, because it may be gone by then;
					// in that case the click does nothing.
					TEEditorActivity editor = TEApplication.getEditorIfAny();
					if (editor == null)
						return;
					editor.runHandled(new Runnable() {
						@Override
						public void run() {
							TEApplicationTab tab = TEApplication.getEditor().getSelectedTab();
							if (tab != null) {
								// A blocked tab shows a busy toast here, whereas the menu's Done
								// item only logs the same case.
								if (tab.isBlocked())
									TEApplication.getEditor().showMessage(R.string.t_document_busy_toast);
								else
									_handleDone(tab, new OnSavingListener() {
										@Override
										public void onSavingEnded() {
											// Restores the done icon after a save ends, whether or
											// not it succeeded.
											fab.setImageResource(R.drawable.baseline_done_24);
										}

										@Override
										public void onSavingStarted() {
											fab.setImageResource(R.drawable.baseline_history_toggle_off_24);
										}
									});
							}
						}
					});
				}
			});
		}

		// Lets views in the editor container draw outside their parent's bounds.
		editor.getContainer().setClipChildren(false);
	}

	private void _setupTopMenu() {
		final TEEditorActivity editor = TEApplication.getEditor();
		Menu menu = editor.menuToolbar.getMenu();
		editor.getMenuInflater().inflate(R.menu.document, menu);

		// The two checkable items start out mirroring the app's stored settings.
		menu.findItem(R.id.actionShowSlowEffects).setChecked(editor.app.getShowSlowEffects());
		menu.findItem(R.id.actionShowAdvancedEffects).setChecked(editor.app.getShowAdvancedEffects());

		editor.menuToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				final TEEditorActivity editor = TEApplication.getEditorIfAny();
				if (editor == null)
					return false;

				editor.runHandled(new Runnable() {
					@Override
					public void run() {
						final TEApplication app = TEApplication.getApp();
						final TEApplicationTab tab = editor.getSelectedTab();
						// This first if-chain holds items that need no tab; the document items
						// further down only run when a tab is selected.
						if (item.getItemId() == R.id.actionZoom) {
							TEA.sendMainMenuEvent("Zoom");
							TEA.sendMainMenuEvent("OpenOptions Zoom");
							TEA.sendOptionsScreen("Zoom");
							Tool.getToolchain().startExtra(new ZoomTool());
						} else if (item.getItemId() == R.id.actionShowSlowEffects) {
							// The setting is flipped first, and the checkmark is then read back
							// from the app. notifyShortcutsUpdate lets the shortcut list reflect
							// the changed filter.
							app.setShowSlowEffects(!app.getShowSlowEffects());
							item.setChecked(app.getShowSlowEffects());
							notifyShortcutsUpdate();
						} else if (item.getItemId() == R.id.actionShowAdvancedEffects) {
							app.setShowAdvancedEffects(!app.getShowAdvancedEffects());
							item.setChecked(app.getShowAdvancedEffects());
							notifyShortcutsUpdate();
						} else if (item.getItemId() == R.id.actionShowLayers) {
							// The new layers state is the inverse of the item's current checkmark;
							// the checkmark itself is not changed here.
							editor.setUserManualLayersShow(!item.isChecked());
							TEA.sendMainMenuEvent("Show_layers");
						} else if (item.getItemId() == R.id.actionActions) {
							Tool.getToolchain().startExtra(new ActionsTool());
							TEA.sendMainMenuEvent("Actions");
							TEA.sendMainMenuEvent("OpenOptions Actions");
							TEA.sendOptionsScreen("Actions");
						}

						// With no selected tab, every document action below is skipped without any
						// message.
						if (tab != null) {
							tab.interactHandled(new Runnable() {
								@Override
								public void run() {
									final Document document = tab.getDocument();

									if (item.getItemId() == R.id.actionDone) {
										if (tab.isBlocked())
											D.e("tab blocked");
										else
											_handleDone(tab, new OnSavingListener() {
												@Override
												public void onSavingEnded() {
													item.setIcon(R.drawable.baseline_done_24);
												}

												@Override
												public void onSavingStarted() {
													item.setIcon(R.drawable.baseline_history_toggle_off_24);
												}
											});
									} else if (item.getItemId() == R.id.actionUndo) {
										document.undo();
										TEA.sendMainMenuEvent("Undo");
									} else if (item.getItemId() == R.id.actionRedo) {
										document.redo();
										TEA.sendMainMenuEvent("Redo");
									} else if (item.getItemId() == R.id.actionRevert) {
										// Revert is asynchronous; its callback requests a render
										// and refreshes thumbnails once the revert has finished.
										document.revertUsync(new Runnable() {
											public void run() {
												Tool.requestRender();
												ThumbsManager.notifyChanges();
											}
										});
										TEA.sendMainMenuEvent("Revert");
									} else if (item.getItemId() == R.id.actionMergeAllLayers) {
										Tool.executeUsync(new MergeAllCommand());
										TEA.sendMainMenuEvent("Merge_layers");
									} else if (item.getItemId() == R.id.actionSave) {
										TEA.sendMainMenuEvent("Save");
										WidgetHelper.showSaveDialog(tab, null);
									} else if (item.getItemId() == R.id.actionOverwrite) {
										TEA.sendMainMenuEvent("Save_over");
										WidgetHelper.quickSave(tab, null);
									} else if (item.getItemId() == R.id.actionClose) {
										tab.close();
										TEA.sendMainMenuEvent("Close");
									} else if (item.getItemId() == R.id.actionFilters) {
										Tool.getToolchain().startExtra(new FiltersTool());
										TEA.sendMainMenuEvent("Effects");
									} else if (item.getItemId() == R.id.actionText) {
										TextTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Text");
									} else if (item.getItemId() == R.id.actionStickers) {
										StickersTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Stickers");
									} else if (item.getItemId() == R.id.actionFrames) {
										FramesTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Frames");
									} else if (item.getItemId() == R.id.actionDraw) {
										DrawTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Draw");
									} else if (item.getItemId() == R.id.actionGallery) {
										GalleryTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Gallery");
									} else if (item.getItemId() == R.id.actionCamera) {
										CameraTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Camera");
									} else if (item.getItemId() == R.id.actionWebBrowser) {
										WebBrowserTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Browser");
									} else if (item.getItemId() == R.id.actionShape) {
										ShapeTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Shape");
									} else if (item.getItemId() == R.id.actionPasteFromClipboard) {
										// The clipboard read and image load run on a separate
										// thread so this handler returns immediately; the
										// analytics event is sent before the paste finishes.
										Thread thread = new Thread(new Runnable() {
											@Override
											public void run() {
												pasteFromClipboard(editor);
											}
										});
										thread.start();
										TEA.sendMainMenuEvent("PasteFromClipboard");
									} else if (item.getItemId() == R.id.actionPasteLayer) {
										PasteTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Paste layer");
									} else if (item.getItemId() == R.id.actionEmptyLayer) {
										EmptyLayerTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("EmptyLayer");
									} else if (item.getItemId() == R.id.actionCrop) {
										CropTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Crop");
									} else if (item.getItemId() == R.id.actionSelect) {
										SelectTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Select");
									} else if (item.getItemId() == R.id.actionResize) {
										ResizeTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Resize");
									} else if (item.getItemId() == R.id.actionRotate) {
										RotateTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Rotate");
									} else if (item.getItemId() == R.id.actionTransform) {
										TransformTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Transform");
									} else if (item.getItemId() == R.id.actionAutoCrop) {
										AutoCropTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("AutoCrop");
									} else if (item.getItemId() == R.id.actionFlip) {
										FlipTool.getNewInfo().open(document);
										TEA.sendMainMenuEvent("Flip");
									} else if (item.getItemId() == R.id.actionSetWallpaper) {
										EditorHelper.setDeviceWallpaperAsync(editor, tab);
										TEA.sendMainMenuEvent("SetWallpaper");
									} else if (item.getItemId() == R.id.actionShare) {
										EditorHelper.shareAsync(editor, tab);
										TEA.sendMainMenuEvent("Share");
									} else if (item.getItemId() == R.id.actionDetails) {
										WidgetHelper.showDetailsDialog(tab);
										TEA.sendMainMenuEvent("Details");
									}
								}
							});
						}
					}
				});

				// Always returns false, so the toolbar never sees a click as consumed, even after
				// handling it.
				return false;
			}
		});

		// Runs after the menu listener is installed, so the layers bar matches the current editor
		// state.
		editor.updateLayersBarVisibility();
	}

	/**
	 * Runs on the background thread started from the menu, and reports all outcomes through
	 * editor.showMessage. A null clipboard URI gives a plain message. Any Throwable is printed,
	 * reported as non-fatal and shown together with its message. The new layer goes to this tool's
	 * own tab, not to the tab that was selected when the menu was clicked.
	 */
	private void pasteFromClipboard(TEEditorActivity editor) {
		try {
			Uri uri = CB.getClipboardUri(editor);
			if (uri == null) {
				editor.showMessage("No image in clipboard");
				return;
			}

			ImageShare imageShare = new ImageShare(TEApplication.getEditor(), uri);
			EditorHelper.addNewImageLayerAndRefresh(getTab(), imageShare);

		} catch (Throwable ex) {
			ex.printStackTrace();
			A.sendNonFatalException(ex);

			editor.showMessage("No valid image in clipboard:\n" + ex.getMessage());
		}
	}

	private void _handleDone(final TEApplicationTab tab, final OnSavingListener onSavingListener) {
		// A tab counts as having something to save if it was changed or was opened from a temp
		// file; for example, an unchanged tab opened from a temp file still gets the save prompt.
		if (!tab.isChanged() && !tab.isOpenedFromTempFile) {
			DialogConfirm.showActionAndCancel(tab.getActivity(), "No changes to save.", "Close", new Runnable() {
				public void run() {
					tab.close();
				}
			});
		} else {
			DialogConfirm.showActionAndCancel(tab.getActivity(), "New image will be created in Gallery.", "Save & close",
					new Runnable() {
						public void run() {
							saveAndClose(tab, onSavingListener);
						}
					});
		}

		// The Done event is sent as soon as the dialog is shown, before the user confirms or
		// cancels.
		TEA.sendMainMenuEvent("Done");
	}

	private void saveAndClose(final TEApplicationTab tab, final OnSavingListener onSavingListener) {
		// The listener is told the save started synchronously, before the asynchronous gallery
		// save begins, so the icon changes at once.
		onSavingListener.onSavingStarted();
		tab.saveNewToGalleryAsync(new CompletionListener() {
			@Override
			public void onComplete(final boolean success, final Throwable exception) {
				// The completion may arrive off the UI thread, so icon updates, closing and error
				// handling are posted to it.
				AH.runOnUI(new Runnable() {
					@Override
					public void run() {
						// Called before any other check, so the icon is restored even if no
						// activity remains.
						onSavingListener.onSavingEnded();

						BaseActivity activity = TEApplication.getActiveActivityIfAny();
						// Without an active activity nothing more happens: the tab is not closed
						// and no error is shown.
						if (activity == null)
							return;
						// On success the tab closes only while an editor still exists. A failure
						// with an exception goes to the app's exception handler, and a failure
						// without one is silent.
						if (success) {
							if (TEApplication.getEditorIfAny() != null) // else the app has been closed in that time
								tab.close();
						} else if (exception != null)
							TEApplication.handleException(activity, exception, null);
					}
				});
			}
		});
	}

	/**
	 * Lets the FAB and the menu item each swap their own icon while a save is running.
	 */
	interface OnSavingListener {
		void onSavingStarted();
		void onSavingEnded();
	}
}
