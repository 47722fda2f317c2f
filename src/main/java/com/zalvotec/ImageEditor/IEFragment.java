/*
 * Builds the image editor's menus on top of the bitmap-editor fragment it extends: the per-layer
 * menu, the main menu and the options submenu. Base-class hooks call into this class.
 * _createLayerMenu fills the layer menu, and createMenu fills menu_2 through the create* helpers
 * in a fixed order. Most entries turn a click into doAction(ToolAction.OpenOptions, some ToolType,
 * a MenuType). The rest are wired through inherited listen* helpers, which hand back the item so
 * an icon can be set on it. The floating done button shares the inherited fabDone field:
 * _initFabDone assigns it, _initApplyButton hides it and _destroyApplyButton shows it again.
 */
package com.zalvotec.ImageEditor;

import android.content.ActivityNotFoundException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.solvelin.ImageEditor.activities.search.IESearchActivity;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;
import com.zalvotec.BitmapEditor.BEFragment;

/**
 * Relies on fields and helpers inherited from BEFragment (activity, fabDone, menu_2,
 * fragRootLayout, mnuLayerChangeText, mnuMainUndo, doAction, the listen* wiring). Every click
 * listener in this class returns false, so Android's menu dispatch is not told that the click was
 * consumed.
 */
public class IEFragment extends BEFragment
{
	/**
	 * Adds four submenus to the layer menu in this order: Adjust, Modify, Delete and Options. The
	 * order of the addSubMenu calls is the order in which they appear. Each submenu's own item is
	 * forced into the action bar, and its children drop down from there.
	 */
	@Override
	protected void _createLayerMenu(Menu menu_layer) {
		{
			SubMenu sublayerMenu = menu_layer.addSubMenu(R.string.Adjust);
			{
				// getItem() returns the MenuItem that stands for the submenu in its parent menu.
				// The icon and show-as-action flag set on it control the visible action-bar
				// button, not the dropdown entries.
				MenuItem itemLayers = sublayerMenu.getItem();
				itemLayers.setIcon(DH.getSubmenuDrawableTintedMenuAction(activity, R.drawable.ic_brightness_6_black_24dp));
				MenuItemCompat.setShowAsAction(itemLayers, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Effects);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_brush_magic_black_24dp));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						doAction(ToolAction.OpenOptions, ToolType.Effects, MenuType.LayerMenu);
						return false;
					}
				});
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Draw);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_edit_black_24dp));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						doAction(ToolAction.OpenOptions, ToolType.Pencil, MenuType.LayerMenu);
						return false;
					}
				});
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Fill_Area);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_format_color_fill_black_24dp));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						doAction(ToolAction.OpenOptions, ToolType.FillArea, MenuType.LayerMenu);
						return false;
					}
				});
			}
			{
				// The item returned by listenLayerChangeText is kept in the inherited field
				// mnuLayerChangeText, so other code can re-enable or disable it when the selection
				// changes. Its first state is computed here. The && chain short-circuits, so
				// getCurTab() is only called once hasCurTab() is true, and getSelectedLayer() only
				// once a layer is selected. Example: with no tab open, the item starts disabled
				// and neither getter runs.
				mnuLayerChangeText = listenLayerChangeText(sublayerMenu.add(R.string.Change_text));
				mnuLayerChangeText.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.text_black_32dp));
				mnuLayerChangeText.setEnabled(hasCurTab() && getCurTab().hasSelectedLayer() && getCurTab().getSelectedLayer().isTextLayer());
			}
		}
		{
			SubMenu sublayerMenu = menu_layer.addSubMenu(R.string.Modify);
			{
				MenuItem itemLayers = sublayerMenu.getItem();
				itemLayers.setIcon(DH.getSubmenuDrawableTintedMenuAction(activity, R.drawable.ic_crop_black_24dp));
				MenuItemCompat.setShowAsAction(itemLayers, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Crop);
				// The listen* helpers return a MenuItem, and the icon is set on that returned
				// reference rather than on the item passed in.
				item = listenLayerCrop(item);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_crop_black_24dp));
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Select);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_photo_size_select_large_black_24dp));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						doAction(ToolAction.OpenOptions, ToolType.Select, MenuType.LayerMenu);
						return false;
					}
				});
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Resize);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_action_full_screen_black_32dp));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						doAction(ToolAction.OpenOptions, ToolType.Resize, MenuType.MainMenu);
						return false;
					}
				});
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Rotate);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_action_rotate_right_black_32dp));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						doAction(ToolAction.OpenOptions, ToolType.Rotate, MenuType.MainMenu);
						return false;
					}
				});
				{
					// Although this block sits inside the Rotate block, it adds to the same Modify
					// submenu. The Transform tool entry therefore appears as a sibling right after
					// Rotate, not as a child of it.
					MenuItem item2 = sublayerMenu.add(R.string.Adjust);
					item2.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.transform_rotate_and_scale_black_32dp));
					item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override public boolean onMenuItemClick(MenuItem item) {
							doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.LayerMenu);
							return false;
						}
					});
				}
			}
			{
				// submenu is the same Modify submenu under another name, and the getItem() result
				// is discarded. Flip therefore lands at the same level as Crop, Select and the
				// other Modify entries.
				SubMenu submenu = sublayerMenu;
				submenu.getItem();
				{
					MenuItem item = submenu.add(R.string.Flip);
					item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_flip_black_24dp));
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override public boolean onMenuItemClick(MenuItem item) {
							doAction(ToolAction.OpenOptions, ToolType.Flip, MenuType.MainMenu);
							return false;
						}
					});
				}
			}
			{
				{
					// Autocrop is placed after Flip and before Align, following the order of the
					// add calls.
					MenuItem item = sublayerMenu.add(R.string.Autocrop);
					item = listenAutocrop(item);
					item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_autocrop_black_24dp));
				}
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Align);
				item = listenLayerAlign(item);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_align_black_32dp));
			}
		}
		
		{
			// The Delete submenu groups removal-type actions: delete, visibility toggle, eraser,
			// erase area and merge down.
			SubMenu sublayerMenu = menu_layer.addSubMenu(R.string.Delete);
			{
				MenuItem sublayerMenuItem = sublayerMenu.getItem();
				sublayerMenuItem.setIcon(DH.getSubmenuDrawableTintedMenuAction(activity, R.drawable.ic_delete_black_24dp));
				MenuItemCompat.setShowAsAction(sublayerMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			}
			{
				MenuItem mnuItem = sublayerMenu.add(R.string.Delete);
				mnuItem = listenLayerDelete(mnuItem);
				mnuItem.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_delete_black_24dp));
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Toggle_visibility);
				item = listenLayerToggleVisibility(item);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_visibility_black_24dp));
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Eraser);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_eraser_black_32dp));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item__) {
						doAction(ToolAction.OpenOptions, ToolType.Eraser, MenuType.MainMenu);
						return false;
					}
				});
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Erase_Area);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.drawable.ic_content_cut_black_24dp));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						doAction(ToolAction.OpenOptions, ToolType.EraseArea, MenuType.LayerMenu);
						return false;
					}
				});
			}
			{
				MenuItem item = sublayerMenu.add(R.string.Merge_down);
				// Merge down gets no icon, and the item returned by listenLayerMergeDown is not
				// kept.
				listenLayerMergeDown(item);
			}
		}
		
		{
			SubMenu sublayerMenu = menu_layer.addSubMenu(R.string.Options);
			{
				MenuItem sublayerMenuItem = sublayerMenu.getItem();
				sublayerMenuItem.setIcon(DH.getDrawableTintedMenuAction(activity, R.drawable.ic_more_vert_black_24dp));
				MenuItemCompat.setShowAsAction(sublayerMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			}
			
			// Copy
			{
				// Copy and Order are nested submenus inside Options. They use the submenu-dropdown
				// icon helper and IF_ROOM rather than ALWAYS.
				SubMenu sublayerMenuC = sublayerMenu.addSubMenu(R.string.Copy);
				{
					MenuItem item = sublayerMenuC.getItem();
					item.setIcon(DH.getSubmenuDrawableTintedMenuDropdown(activity, R.drawable.ic_content_copy_black_24dp));
					MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
				}
				{
					MenuItem item = sublayerMenuC.add(R.string.Duplicate);
					item = listenLayerDuplicate(item);
					// The icons in the Copy and Order groups are passed as theme attributes
					// (R.attr) instead of drawable ids, so the theme decides the image.
					item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.attr.iconCopy));
				}
				{
					MenuItem item = sublayerMenuC.add(R.string.Duplicate_in_new_project);
					item = listenLayerDuplicateInNewProject(item);
					item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.attr.iconCopyNewProject));
				}
				{
					MenuItem item = sublayerMenuC.add(R.string.Copy);
					item = listenLayerCopy(item);
					item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.attr.iconMark));
				}
			}
			
			// Order menu
			{
				SubMenu sublayerMenuOrder = sublayerMenu.addSubMenu(R.string.Order);
				{
					MenuItem mnuItem = sublayerMenuOrder.getItem();
					mnuItem.setIcon(DH.getSubmenuDrawableTintedMenuDropdown(activity, R.attr.iconBringForward));
					MenuItemCompat.setShowAsAction(mnuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
				}
				{
					MenuItem item = sublayerMenuOrder.add(R.string.Bring_to_front);
					item = listenLayerOrderBTF(item);
					item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.attr.iconBringToFront));
				}
				{
					MenuItem item = sublayerMenuOrder.add(R.string.Bring_forward);
					item = listenLayerOrderBF(item);
					item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.attr.iconBringForward));
				}
				{
					MenuItem item = sublayerMenuOrder.add(R.string.Send_backward);
					item = listenLayerOrderSB(item);
					item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.attr.iconSendBackward));
				}
				{
					MenuItem item = sublayerMenuOrder.add(R.string.Send_to_back);
					item = listenLayerOrderSTB(item);
					item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.attr.iconSendToBack));
				}
			}
			{
				// Layer properties is a direct child of Options and comes after the Copy and Order
				// submenus.
				MenuItem item = sublayerMenu.add(R.string.Layer_properties);
				item = listenLayerProperties(item);
				item.setIcon(DH.getDrawableTintedMenuDropdown(activity, R.attr.iconOverlay));
			}
		}
	}
	
	
	/**
	 * Undoes the hiding done in _initApplyButton, so the done button comes back when the apply
	 * button is torn down.
	 */
	@Override
	protected void _destroyApplyButton() {
		fabDone.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void _initApplyButton(Menu menu_main) {
		// super runs first and the hide comes after it. The FAB therefore ends up GONE whatever
		// visibility the parent set on it.
		super._initApplyButton(menu_main);
		fabDone.setVisibility(View.GONE);
	}
	
	@Override
	protected void _initFabDone() {
		// The lookup result is stored in the inherited fabDone field. _initApplyButton and
		// _destroyApplyButton dereference that field, so it needs to be assigned before either of
		// them runs.
		fabDone = (FloatingActionButton)findViewById(R.id.fabDone);
		WH.applyToolTipListener(fabDone, getString(R.string.Done));
	}
	
	@Override
	protected void addOptionsSubmenuItems(SubMenu optionsMenu, boolean backOrExit) {
		// Undo is added before the parent's entries, so it sits at the top of the options submenu.
		// The item is kept in mnuMainUndo so other code can refer to it later.
		mnuMainUndo = listenUndo(optionsMenu.add(R.string.Undo));
		_setIcon(mnuMainUndo, R.attr.actionUndoIcon, false);
		
		super.addOptionsSubmenuItems(optionsMenu, false);
	}
	
	
	/**
	 * Adds an Image sub-submenu under Add with three sources: a file chosen through an activity
	 * chooser, the camera and a URL opened in the Browser tool.
	 */
	protected void createAddImportImageSubsubmenu(SubMenu addMenu) {
		SubMenu importMenu = addMenu.addSubMenu(R.string.Image);
		importMenu.getItem().setIcon(DH.getSubmenuDrawableTintedMenuDropdown(activity, R.drawable.ic_photo_black_24dp));
		// From file
		{
			MenuItem item = importMenu.add(R.string.Paste_from_file);
			item.setIcon(themeDrw(R.drawable.ic_picture_in_picture_black_24dp, R.attr.drawableTintMenuDropdown));
			
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem clickedItem) {
					// When noNewActionAllowed() reports true, the click is ignored. Nothing is
					// logged and no chooser is opened.
					if(noNewActionAllowed())
						return false;
					logMainMenuSelected("Paste_from_file");
					try {
						// If no installed activity can handle the request, the
						// ActivityNotFoundException is caught and shown as a dialog, so the click
						// handler does not propagate it.
						BEFragment.showImageImportActivityChooser(activity);
					} catch(ActivityNotFoundException ex) {	dialog("No apps found to open image, please install some image apps first.", "No open apps found"); }
					return false;
				}
			});
		}
		
		// Pic
		{
			MenuItem item = importMenu.add(R.string.New_from_camera);
			item.setIcon(themeDrw(R.drawable.ic_camera_alt_black_24dp, R.attr.drawableTintMenuDropdown));
			
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem clickedItem) {
					if(noNewActionAllowed())
						return false;
					logMainMenuSelected("Import_camera");
					takePic(false);
					return false;
				}
			});
		}
		
		// Open URL
		{
			// Unlike the file and camera entries, Open URL has no icon and no noNewActionAllowed()
			// guard. It passes an extra argument array {false, null} to doAction.
			MenuItem item = importMenu.add(R.string.Open_url);
			
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem clickedItem) {
					doAction(ToolAction.OpenOptions, ToolType.Browser, MenuType.MainMenu,
							new Object[]{false, null});
					return false;
				}
			});
		}
	}
	
	/**
	 * importMenu is just addMenu under another name, and getItem() is discarded. Shapes, Paste and
	 * New empty layer therefore appear at the top level of Add, after the Image sub-submenu.
	 */
	protected void createAddMoreSubsubmenu(SubMenu addMenu) {
		SubMenu importMenu = addMenu;
		importMenu.getItem();
		{
			MenuItem item = importMenu.add(R.string.Shapes);
			item.setIcon(themeDrw(R.drawable.ic_shapes_black_32dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Shapes, MenuType.MainMenu);
					return false;
				}
			});
		}
		{
			MenuItem item = importMenu.add(R.string.Paste);
			item.setIcon(themeDrw(R.drawable.ic_content_paste_black_24dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					actionPasteLayer();
					return false;
				}
			});
		}
		{
			MenuItem item = importMenu.add(R.string.New_empty_layer);
			
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					actionNewLayer();
					return false;
				}
			});
		}
	}
	
	/**
	 * The groupId is applied only to the Add submenu's own item. Its children are added with the
	 * default group. The order is Text, Stickers, Frames, Draw, then the Image sub-submenu, then
	 * the three extra entries.
	 */
	protected void createAddSubmenu(Menu menu, int groupId) {
		SubMenu addMenu = menu.addSubMenu(groupId, Menu.NONE, Menu.NONE, R.string.Add);
		{
			MenuItem addMenuMI = addMenu.getItem();
			addMenuMI.setIcon(DH.getSubmenuDrawableTintedMenuAction(activity, R.drawable.ic_add_black_24dp));
			MenuItemCompat.setShowAsAction(addMenuMI, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		{
			MenuItem item = addMenu.add(R.string.Text);
			item.setIcon(themeDrw(R.drawable.text_black_32dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Text, MenuType.MainMenu);
					return false;
				}
			});
		}
		{
			MenuItem item = addMenu.add(R.string.Stickers);
			item.setIcon(themeDrw(R.drawable.ic_favorite_black_24dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Stickers, MenuType.MainMenu);
					return false;
				}
			});
		}
		{
			MenuItem item = addMenu.add(R.string.Frames);
			item.setIcon(themeDrw(R.drawable.ic_filter_frames_black_24dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Frames, MenuType.MainMenu);
					return false;
				}
			});
		}
		{
			MenuItem item = addMenu.add(R.string.Draw);
			item.setIcon(themeDrw(R.drawable.ic_edit_black_24dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Pencil, MenuType.MainMenu);
					return false;
				}
			});
		}
		
		createAddImportImageSubsubmenu(addMenu);
		
		createAddMoreSubsubmenu(addMenu);
	}
	
	
	@Override
	protected boolean isEffectsBarAlwaysVisible() {
		return false;
	}

	@Override
	protected boolean showBottomMenuNames() {
		return true;
	}
	
	/**
	 * Effects is a single top-level action item, not a submenu. Its title comes from t(activity,
	 * ...) rather than a resource id.
	 */
	protected void createEffectsItem(Menu menuMain, int groupId) {
		MenuItem item = menuMain.add(groupId, Menu.NONE, Menu.NONE, t(activity, R.string.Effects));
		item.setIcon(themeDrw(R.drawable.ic_brush_magic_black_24dp, R.attr.drawableTintMenuAction));
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(final MenuItem item) {
				// doAction is posted to fragRootLayout instead of being called directly. It
				// therefore runs on a later pass of the UI thread's message queue, after this
				// click callback has returned and the menu has finished dispatching the click.
				fragRootLayout.post(new Runnable() {
					@Override public void run() {
						doAction(ToolAction.OpenOptions, ToolType.Effects, MenuType.MainMenu);
					}
				});
				return false;
			}
		});
	}
	
	/**
	 * Adds six tool entries to the Modify submenu: Crop, Select, Resize, Rotate, Adjust
	 * (Transform) and Flip. The last one, Flip, comes from createModifyMoreSubsubmenu, which also
	 * adds Autofit layers and Merge layers. The first five all use MenuType.MainMenu.
	 */
	protected void createModifySubmenu(Menu menuMain, int groupId) {
		SubMenu transformMenu = menuMain.addSubMenu(groupId, Menu.NONE, Menu.NONE, R.string.Modify);
		{
			MenuItem transformMenuMI = transformMenu.getItem();
			transformMenuMI.setIcon(DH.getSubmenuDrawableTintedMenuAction(activity, R.drawable.ic_crop_black_24dp));
			MenuItemCompat.setShowAsAction(transformMenuMI, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		{
			MenuItem item = transformMenu.add(R.string.Crop);
			item.setIcon(themeDrw(R.drawable.ic_crop_black_24dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Crop, MenuType.MainMenu);
					return false;
				}
			});
		}
		{
			MenuItem item = transformMenu.add(R.string.Select);
			item.setIcon(themeDrw(R.drawable.ic_photo_size_select_large_black_24dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Select, MenuType.MainMenu);
					return false;
				}
			});
		}
		{
			MenuItem item = transformMenu.add(R.string.Resize);
			item.setIcon(themeDrw(R.drawable.ic_action_full_screen_black_32dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Resize, MenuType.MainMenu);
					return false;
				}
			});
		}
		{
			MenuItem item = transformMenu.add(R.string.Rotate);
			item.setIcon(themeDrw(R.drawable.ic_action_rotate_right_black_32dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Rotate, MenuType.MainMenu);
					return false;
				}
			});
		}
		{
			MenuItem item = transformMenu.add(R.string.Adjust);
			item.setIcon(themeDrw(R.drawable.transform_rotate_and_scale_black_32dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.MainMenu);
					return false;
				}
			});
		}
		
		createModifyMoreSubsubmenu(transformMenu);
	}
	
	/**
	 * transformMenuMore and transformMenu are the same object, so every item here is appended
	 * directly to Modify after Adjust. Autofit layers reuses listenAutocrop and is left without an
	 * icon. The resulting order is Autofit layers, Merge layers, then Flip.
	 */
	protected void createModifyMoreSubsubmenu(SubMenu transformMenu) {
		SubMenu transformMenuMore = transformMenu;
		transformMenuMore.getItem();
		listenAutocrop(transformMenuMore.add(R.string.Autofit_Layers));
		{
			MenuItem item = listenMergeAllLayers(transformMenuMore.add(R.string.Merge_layers));
			item.setIcon(themeDrw(R.drawable.ic_action_merge_black_32dp, R.attr.drawableTintMenuDropdown));
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}
		{
			MenuItem item = transformMenu.add(R.string.Flip);
			item.setIcon(themeDrw(R.drawable.ic_flip_black_24dp, R.attr.drawableTintMenuDropdown));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					doAction(ToolAction.OpenOptions, ToolType.Flip, MenuType.MainMenu);
					return false;
				}
			});
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void createSaveItem(Menu menuMain, int groupId) {
		SubMenu saveMenu = menuMain.addSubMenu(groupId, Menu.NONE, Menu.NONE, R.string.Save);
		{
			MenuItem saveMenuMI = saveMenu.getItem();
			saveMenuMI.setIcon(DH.getSubmenuDrawableTintedMenuAction(activity, R.drawable.ic_save_black_24dp));
			MenuItemCompat.setShowAsAction(saveMenuMI, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		{	MenuItem item = listenSave(saveMenu.add(groupId, Menu.NONE, Menu.NONE, R.string.Save));
			item.setIcon(themeDrw(R.drawable.ic_save_black_24dp, R.attr.drawableTintMenuDropdown)); }
		{	listenQuickSave(saveMenu.add(R.string.Quick_save));
		}
		{
			MenuItem item = listenShare(saveMenu.add(R.string.Share));
			item.setIcon(themeDrw(R.drawable.ic_share_black_24dp, R.attr.drawableTintMenuDropdown));
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}
		// The wallpaper entry is added only when the string resource reads exactly "true". Calling
		// equals on the literal keeps a null from t() from throwing. Because the comparison is
		// case-sensitive, a value of "True" leaves the entry out.
		if("true".equals(t(R.string.can_set_wallpaper))) {
			MenuItem item = listenSetWallpaper(saveMenu.add(R.string.Set_wallpaper));
			item.setIcon(themeDrw(R.drawable.ic_wallpaper_black_24dp, R.attr.drawableTintMenuDropdown));
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	/**
	 * Fills menu_2 in a fixed order: Effects, Add, Modify, Save and finally the options submenu.
	 * Menu.NONE is 0, so all four group arguments name the same group 0.
	 */
	@Override
	protected void createMenu() {
		createEffectsItem(menu_2, 0);
		createAddSubmenu(menu_2, Menu.NONE);
		createModifySubmenu(menu_2, Menu.NONE);
		createSaveItem(menu_2, Menu.NONE);
		createOptionsSubmenu(menu_2);

	}

	/**
	 * Hands the base fragment IESearchActivity as the activity class to use for search.
	 */
	@Override
	protected Class<?> getSearchActivityClass() {
		return IESearchActivity.class;
	}
	
}
