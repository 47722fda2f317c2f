package com.zalvotec.BitmapEditor;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.AutocropCommand;
import com.zalvotec.BitmapEditor.commands.LayerAddCommand;
import com.zalvotec.BitmapEditor.dialogs.DialogCollageFragment;
import com.zalvotec.BitmapEditor.tool.FiltersTool;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.tool.select.TextTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.widgets.LayersDrawerLayout;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class BEFragment
	extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
	implements SeekBar.OnSeekBarChangeListener {

	public static enum ToolType {
		LayerProperties,
		Align,
		Zoom, Flip,
		Effects, Frames, Stickers,
		Crop,
		Pencil, Eraser, FillArea, EraseArea,
		Shapes, Text,
		Select,
		Actions, Browser, Transform, Rotate, Resize
	}

	public static enum ToolAction {
		OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
	}

	public static int DEFAULT_NEW_BACKGROUND_COLOR = 0xfff3e4ce;


	public boolean autorun_set_wallpaper = false;
	public int selected_filter_id = -1;
	public int selected_filter_preset_id = -1;
	public int chosen_details_filter_id = -1;
	public ArrayList<Filter> allFilters;

	protected boolean _processActivityResult(int requestCode, int resultCode, final Intent intent) {
		boolean result;

		if (requestCode == 257 || requestCode == 258) {
			if (resultCode == Activity.RESULT_OK)
				_processIntent(intent, requestCode);
			result = true;
		} else {
			if (requestCode == 1000) {
				String settTheme = ((BEApplication) app).settTheme;
				_loadSettings();
				if (!settTheme.equals(((BEApplication) app).settTheme)) {
					safelyThemeRestartApp(new Runnable() {
						@Override
						public void run() {
							restartActivity();
						}
					});
					return true;
				}
				applySettings();
			}

			if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
				final Uri data = intent.getData();
				if (data != null) {
					((BEActivity) activity).runWithPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new BaseActivity.OnPermissionsGrantedListener() {
						@Override
						public void onPermissionsGranted(boolean permissionsGranted, int[] grantResults) {
							if (permissionsGranted) {
								String path = AH.getPath(activity, data);
								if (path != null)
									importImage(path, true);
							} else {
								AH.msg(activity, "Permission denied to open image");
							}
						}
					});
				}
			}

			if (requestCode == 2) {
				if (resultCode == Activity.RESULT_OK) {
					Uri data = intent.getData();
					String filepath = AH.getPath(activity, data);
					if (filepath != null)
						if (hasCurTab() && getCurTab().worker != null) {
							getCurTab().filepath = filepath;
							getCurTab().canOverwrite = true;
							save(browseSaveFormat, browseSaveFormatQuality, false, onSaveAsPictureRequestListener);
							browseSaveFormat = null;
							browseSaveFormatQuality = 0;
						}
					return true;
				}
				if (onSaveAsPictureRequestListener != null)
					onSaveAsPictureRequestListener.run(false);
			}

			if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
				((BEActivity) activity).runWithPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new BaseActivity.OnPermissionsGrantedListener() {
					@Override
					public void onPermissionsGranted(boolean permissionsGranted, int[] grantResults) {
						if (permissionsGranted) {
							String path = AH.getPath(activity, intent.getData());
							if (path != null)
								importImage(path, false);
						} else {
							AH.msg(activity, "Permission denied to open image");
						}
					}
				});
			}
			if (requestCode == 4) {
				if (resultCode != Activity.RESULT_OK) { // canceled or ERROR
					show_main_toolbars();
					return true;
				}
				try {
					BEDocument doc = addDoc(t(R.string.Untitled), null, true);
					selectDocument(doc);
					updateTitle();
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().addLayerFromFile(BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME, true, false, null, null);
					return true;
				} catch (final Throwable e) {
					handleProcessError(e);
				}
			}
			if (requestCode == 83 && resultCode == Activity.RESULT_OK) {
				if (hasCurTab()) {
					try {
						getCurTab().addLayerFromFile(BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME, false, false, null, null);
					} catch (Throwable e) {
						handleProcessError(e);
					}
				} else {
					dialog("There is no opened image to import the taken picture over.\n\nThis can happen if you have run out of memory.", "Import Error");
					BEA.sendDebugEvent("BEFragment._processActivityResult() take-picture import with null current-tab", "");
				}
				result = true;
			} else if (requestCode == 96 && resultCode == Activity.RESULT_OK) {
				D.e("getCurTab().currentTool=" + getCurTab().currentTool);
				if (hasCurTab() && getCurTab().currentTool instanceof TextTool) {
					addFontFromFile(AH.getPath(activity, intent.getData()));
				} else {
					dialog("There is no opened image with text tool to import the font into.\n\nThis can happen if you have run out of memory.", "Import Error");
					BEA.sendDebugEvent("BEFragment._processActivityResult() text-tool font import with null current-tab", "getCurTab().currentTool=" + (getCurTab() != null ? getCurTab().currentTool : "?"));
				}
				result = true;
			} else if ((requestCode == 5 || requestCode == 6) && resultCode == Activity.RESULT_OK) {
				_processIntent(intent, requestCode);
				result = true;
			} else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
				if (collageDialog != null)
					collageDialog.onFolderSelected(AH.getPath(activity, intent.getData()));
				result = true;
			} else if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
				if (collageDialog != null)
					collageDialog.onDstSelected(AH.getPath(activity, intent.getData()));
				result = true;
			} else {
				if (autorun_set_wallpaper && resultCode != Activity.RESULT_OK && requestCode != 4)
					autorun_set_wallpaper = false; // cancelled
				result = false;
			}
		}

		return result;
	}

	protected void _processIntent(Intent intent) {
		if (intent != null) {
			if ("com.zalvotec.PhotoEditor.action.NEW".equals(intent.getAction())) {
				Runnable _intentOnCreatedFixup = null;

				if (intent.hasExtra("TOOL")) {
					final ToolType toolType = ToolType.valueOf(intent.getStringExtra("TOOL"));
					_intentOnCreatedFixup = new Runnable() {
						@Override
						public void run() {
							doAction(ToolAction.OpenOptions, toolType, null);
						}
					};
				} else {
					String custom = intent.getStringExtra("START_ACTION_CUSTOM");
					if ("stickers_collections".equals(custom)) {
						_intentOnCreatedFixup = new Runnable() {
							@Override
							public void run() {
								openStickerCollections();
							}
						};
					}
				}

				DisplayMetrics dm = AH.getDefaultDisplayMetrics(activity);
				int width = intent.getIntExtra("WIDTH", dm.widthPixels);
				int height = intent.getIntExtra("HEIGHT", dm.heightPixels);
				int background_color = intent.getIntExtra("BACKGROUND_COLOR", DEFAULT_NEW_BACKGROUND_COLOR);
				String custom = intent.getStringExtra("START_ACTION_CUSTOM");
				if ("just_draw".equals(custom))
					createNewJustDraw(width, height, background_color);
				else
					createNew(width, height, background_color, _intentOnCreatedFixup);
			} else if ("com.zalvotec.PhotoEditor.action.PASS_ACTIVITY_RESULT".equals(intent.getAction())) {
				_processActivityResult(intent.getIntExtra("requestCode", 0), intent.getIntExtra("resultCode", 0), intent.getParcelableExtra("intent"));
			} else if ("com.zalvotec.PhotoEditor.action.COLLAGE_DIALOG".equals(intent.getAction())) {
				collageDialog = new DialogCollageFragment();
				collageDialog.show(((BEActivity) activity).getSupportFragmentManager(), null);
			} else
				_processIntent(intent, null);
		}
	}

	protected void _processIntent(Intent intent, Integer requestCode) {
		if (intent != null) {
			try {
				String filepath = null;
				if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
					ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (uris != null) {
						boolean found = false;
						for (Uri uri : uris) {
							filepath = AH.getPath(activity, uri);
							if (!Str.isEmpty(filepath)) {
								if (!found && new File(filepath).exists())
									found = true;
								_openImage(intent, filepath, requestCode);
							}
						}
						if (!found) {
							msg("No image to open.");
							D.e("ERROR no filepath");
						}
					}
				} else {
					if (Intent.ACTION_MAIN.equals(intent.getAction()))
						return; // no filepath
					if (Intent.ACTION_SEND.equals(intent.getAction())) {
						Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
						if (uri != null)
							filepath = AH.getPath(activity, uri);
					} else
						filepath = intent.getData() == null ? null : AH.getPath(activity, intent.getData());

					if (!Str.isEmpty(filepath)) {
						new File(filepath).exists();
						_openImage(intent, filepath, requestCode);
					} else {
						msg("No image to open.");
						D.e("ERROR no filepath=" + filepath);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				msg("Error reading image: " + e.getMessage());
			}
		}
	}

	protected boolean _readChosenFilterProps(Object[] pobjFilterDetailsValues) {
		Filter dFilter = allFilters.get(chosen_details_filter_id);

		FilterProperty[] pfiProperties = dFilter.properties;
		boolean modified = false;
		Object[] pobjTmp = toolFilters.getValues();
		for (int idx = 0; idx < 17; idx++) {
			if (idx < pfiProperties.length) {
				Object objValue = pobjTmp[idx];

				FilterProperty dProperty = pfiProperties[idx];
				String strPreset = dFilter.getPresetParamAsString(selected_filter_preset_id, idx);

				if (dProperty.type == FilterProperty.Type.BOOL) {
					boolean bValue = (Boolean) objValue;
					pobjFilterDetailsValues[idx] = bValue;
					modified |= bValue ^ FilterProperty.isTruthy(strPreset);
				} else if (dProperty.type == FilterProperty.Type.COLOR) {
					int iValue = (Integer) objValue;
					pobjFilterDetailsValues[idx] = iValue;
					modified |= iValue != Integer.parseInt(strPreset);
				} else if (dProperty.type == FilterProperty.Type.LIST) {
					int iValue = (Integer) objValue;
					pobjFilterDetailsValues[idx] = iValue;
					modified |= iValue != (int) dProperty.min;
				} else { // float
					float fValue = (Float) objValue;
					pobjFilterDetailsValues[idx] = fValue;
					modified |= Math.abs(fValue - Float.parseFloat(strPreset)) > 0.0001f;
				}
			} else // dummy property
				pobjFilterDetailsValues[idx] = "";
		}

		return modified;
	}

	protected void _selectEffectPreset(int preset_id) {
		if (selected_filter_id != -1 && preset_id != selected_filter_preset_id) {
			Filter filter = allFilters.get(selected_filter_id);
			BEA.sendBehaviorEvent("filter presets selected", filter.getPresetLogName(preset_id), .05f);
		}
		selected_filter_preset_id = preset_id;
		D.w("selected_filter_preset_id=" + selected_filter_preset_id);
		effects_presets_list.selectTab(preset_id);
		applyEffects();
	}


	protected void _setIcon(MenuItem mi, int idResIcon) {
		_setIcon(mi, idResIcon, false);
	}

	protected void _setIcon(MenuItem mi, int idResIcon, boolean isMenuAction) {
		int idAttrColor;
		if (isMenuAction)
			idAttrColor = R.attr.drawableTintMenuAction;
		else
			idAttrColor = R.attr.drawableTintMenuDropdown;

		mi.setIcon(((BEActivity) activity).getDrawable(idResIcon, idAttrColor));
		if (isMenuAction)
			MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	protected void _slideFilterPresets(boolean slide_up) {
		effects_presets_container.clearAnimation();
		Animation slide;
		if (slide_up) {
			effects_presets_container.setVisibility(View.VISIBLE);
			slide = AnimationUtils.loadAnimation(activity, R.anim.filter_presets_slide_up);
			slide.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					effectsPresetsViewFullyVisible = true;
					onceEffectsPresetsViewFullyVisible.callAndClear();
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
		} else {
			effectsPresetsViewFullyVisible = false;
			slide = AnimationUtils.loadAnimation(activity, R.anim.filter_presets_slide_down);
			slide.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					effects_presets_container.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
		}
		effects_presets_container.setAnimation(slide);
	}

	public Drawable _themeDrwBkg(String res_id) {
		if (!((BEApplication) ((BEActivity) activity).app).settLightTheme)
			return ((BEActivity) activity).getResourceDrawable(res_id + "_light");
		else {
			int idAttrColor = R.attr.drawableTint;
			return ((BEActivity) activity).getDrawable(res_id, idAttrColor);
		}
	}

	public void _toggleEffectsPreview(boolean value) { // enables / disables the preview of effects
		effects_preview = value;
		if (mnuEffectsPreview != null) {
			// the menu item shows the opposite checked state of the preview
			mnuEffectsPreview.setChecked(!effects_preview);
			mnuEffectsPreview.setIcon(themeToggle(R.drawable.ic_visibility_black_24dp, R.drawable.ic_visibility_off_black_24dp, effects_preview, R.attr.drawableTintMenuAction));
		}
		if (effectsPreviewMnu != null) {
			effectsPreviewMnu.setChecked(activity, effects_preview);
		}
	}

	void _togglePencilErase(boolean pencilErase) {
		toolPencil.pencilErase = pencilErase;
		miOptionsPencilErase.setChecked(pencilErase);
		miOptionsPencilErase.setIcon(themeToggle(R.drawable.ic_erase_black_24dp, R.drawable.ic_erase_off_black_24dp, pencilErase, R.attr.drawableTintMenuAction));
	}


	protected volatile boolean effectsPresetsViewFullyVisible = false;
	protected Event onceEffectsPresetsViewFullyVisible = new Event();


	protected void _unsetListeners() {
	}

	protected void _updateAdLayout() {
		boolean show = ((BEApplication) app).settShowAds && ((BEApplication) app).settAdType.equals("banner");

		footerBottom.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	protected void _updateEffectsOptionsMenuItems() {
		if (mnuEffectsOptions != null)
			mnuEffectsOptions.setVisible(chosen_details_filter_id == -1 && selected_filter_id != -1);
		if (mnuEffectsPreview != null)
			mnuEffectsPreview.setVisible(chosen_details_filter_id != -1 || selected_filter_id != -1);
		if (miOptionsReset != null)
			miOptionsReset.setVisible(chosen_details_filter_id != -1);
	}

	protected void _updateLayersLock() {
		editor_layout.setDrawerLockMode(layersVisible || !actionModeCompat.isActionModeOpened() ?
				DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
	}

	protected void _updateLayout() {
		if (isBottomBarAlwaysVisible()) {
			boolean show_bottom = actionModeCompat.getActionModeListener() == null || actionModeCompat.getActionModeListener() == layersAM;
			if (isEffectsBarAlwaysVisible() && curAType == ToolType.Effects)
				show_bottom = true;
			getBottomBar().setVisibility(show_bottom ? View.VISIBLE : View.GONE);
			if (show_bottom) {
				if (isEffectsBarAlwaysVisible() && effectsMenuToolbar != null)
					((ViewGroup) effects_options).removeView(effectsMenuToolbar);
			}
		}
		_updateAdLayout();
		_updateLayersLock();
	}

	protected void actionAutocrop() {
		getCurTab().executeCommand(new AutocropCommand(getCurTab()));
	}

	protected void actionNewLayer() {
		if (noNewActionAllowed())
			return;

		logMainMenuSelected("New_empty_layer");

		try {
			BufferedImage img = new BufferedImage(getCurTab().getWidth(), getCurTab().getHeight(), getCurTab().worker);
			final LayerAddCommand layerAddCmd = new LayerAddCommand(getCurTab(), new BELayer(img, getCurTab()));
			getCurTab().executeCommand(layerAddCmd, new Runnable() {
				@Override
				public void run() {
					getCurTab().layersHistory.setSelectedLayer(layerAddCmd.lastExecutionInfo.newLayer);
				}
			});
		} catch (IOException e) {
			handleProcessError(e);
		}
	}

	protected LinearLayout footerBottom;
	protected LinearLayout effects_presets_container;
	protected LayersDrawerLayout editor_layout;
	protected View effects_options;
	protected TabsView<?> effects_presets_list;

	protected MenuItem mnuEffectsPreview, mnuEffectsOptions, miOptionsReset, miOptionsPencilErase;
	ToolbarMenu effectsMenuToolbar;
	public CheckMenu effectsPreviewMnu;
	protected PencilTool toolPencil;
	public FiltersTool toolFilters;

	public ToolType curAType = null;

	protected boolean layersVisible = false;

	protected ActionModeListener layersAM;

	protected DialogCollageFragment collageDialog;

	Runnable1<Boolean> onSaveAsPictureRequestListener;
	BEWorker.SaveFormat browseSaveFormat;
	int browseSaveFormatQuality;

	public boolean effects_preview;
}
