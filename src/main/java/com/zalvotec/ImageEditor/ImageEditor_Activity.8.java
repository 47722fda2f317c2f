package com.zalvotec.ImageEditor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.tool.MoveTool;
import com.zalvotec.ImageEditor.tool.PencilTool;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ImageEditor_Activity extends Activity {

    public String misTheme;

    public static String VMpath = "/mnt/sdcard/Image Editor VM/";
    public static String VMpath_cam = "camera.jpg";

	private ArrayList<IEView> ies;
	private IEView ie;
	private PencilTool pt;
    int curr_action;
	private RelativeLayout body;
	private int currColor;
	private EditText new_width;
	private EditText new_height;
	private ToggleButton new_transparent;
	View.OnClickListener back_shortcut_for_btn;
	private LinearLayout actions_list;
	private LinearLayout files_list;
	CheckButton undo_history;
	View curr_action_btn;
	private LinearLayout layers_list;
	private View contextMenuView;
	SQLoh db;
	private LinearLayout saved_actions_list;
    CheckButton renameActionBtn;
    int maxProps;
    Layer copy_layer;
	IEView copy_layer_iev;
    Command copyCommand;

	private boolean longPressed;

	private boolean keep_back_shortcut;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    D.e("() requestCode="+requestCode);
	    
	    super.onActivityResult(requestCode, resultCode, data);
        // Runs whatever the result code: settings are reloaded, and the app restarts only when the
        // theme string changed; otherwise settings apply in place.
        if (requestCode == 1) {
            D.e("#REQ_SYSTEM_SETTINGS#");
            String oldTheme = misTheme;
            loadSettings();
            if(! oldTheme.equals(misTheme) ) {
                restartApp();
            } else {
                applySettings();
            }
        }
        
	    // Result codes are checked only from here on, so requestCode 1 below is also treated as a
	    // save-as result, after the settings block above has run.
	    if (resultCode == RESULT_OK) {
	    	if (requestCode == 0) {
				D.w("#OPEN_PICTURE_REQUEST_CODE#");
		        Uri selectedImageUri = data.getData();
	        
		        String filemanagerstring = selectedImageUri.getPath();

		        // The MediaStore path is preferred; the raw Uri path is the fallback, and with
		        // neither the result is dropped.
		        String selectedImagePath = getPath(selectedImageUri);

		        String filepath = null;
		        
		        if (selectedImagePath != null) {
		          filepath = selectedImagePath;
		        } else if (filemanagerstring != null) {
		          filepath = filemanagerstring;
		        } else {
		          return;
		        }

		        loadImage(filepath, true);
	    	}
	    	if (requestCode == 1) {
				D.w("#SAVE_AS_PICTURE_REQUEST_CODE#");
		        Uri selectedImageUri = data.getData();
	        
		        String filemanagerstring = selectedImageUri.getPath();

		        String selectedImagePath = getPath(selectedImageUri);
		        
		        if (selectedImagePath != null) {
		           if (ie != null && ie.ie != null) ie.ie.filepath = selectedImagePath;
		        } else if (filemanagerstring != null) {
			           if (ie != null && ie.ie != null) ie.ie.filepath = filemanagerstring;
		        } else {
		          return;
		        }
		        save();
	    	}
	    	
	    	if (requestCode == 2) {
				D.w("#IMPORT_PICTURE_REQUEST_CODE#");
		        Uri selectedImageUri = data.getData();
	        
		        String filemanagerstring = selectedImageUri.getPath();

		        String selectedImagePath = getPath(selectedImageUri);

		        String filePath = null;
		        
		        if (selectedImagePath != null) {
		          filePath = selectedImagePath;
		        } else if (filemanagerstring != null) {
		          filePath = filemanagerstring;
		        } else {
		          return;
		        }
		        
		        loadImage(filePath, false);
	    	}
	    	
	    	if (requestCode == 3) {
	        	// open the captured camera picture as a new image
	        	try {
		            IEView iev = addIE(t(R.string.Untitled), null);
		            selectIE(iev);
		            updateTitle();
		            ie.changeTool(new MoveTool());
		            
	        		// The camera writes to the fixed file VMpath + VMpath_cam, so every capture
	        		// replaces the previous one.
	        		ie.addLayerFromFile(VMpath + VMpath_cam, true, false);
				} catch (Throwable e) {
					handle_process_error(e);
				}

	        }
	        if (requestCode == 4) {
	        	// processIntent runs for codes 4 and 5; only code 4 also scrolls to the layer
	        	// tools.
	        	processIntent(data);
	    		scrollToLayerTools();
	        }
	        if (requestCode == 5) {
	        	processIntent(data);
	        }
	    }
	}
	
    public void create_new(Layer layer) {
        String nm = layer.name;
        IEView iev = addIE(nm, null);
        selectIE(iev);
        BufferedImage bi = null;
        try {
        	// The layer's bitmap goes into a new BufferedImage owned by the new view, which is
        	// freed below if adding it fails.
        	bi = new BufferedImage(layer.getBitmap(), ie.ie);
            // Cleared so the new project starts with no undo history from setup.
            ie.ie.undoList.clear();
            ie.setZoom(1f, false);
            ie.addLayer(bi, true, 0, 0);
        	updateTitle();
        	ie.ie.filepath = ""; // to mark as to save as
        } catch (Throwable e) {
        	handle_process_error(e);
        	if (bi != null) {
				try { bi.recycle(); } catch (IOException e1) { handle_process_error(e1);}
			}
        	msg("ERROR creating new sheet. " + e.getMessage());
        }
    }

    public void create_new() {
        String nm = t(R.string.Untitled);
        IEView iev = addIE(nm, null);
        selectIE(iev);
        float[] hsv = new float[3];
        int w = Integer.parseInt(String.valueOf(new_width.getText()));
        int h = Integer.parseInt(String.valueOf(new_height.getText()));
        Bitmap bmp = null;
        try {
        	bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        	hsv[0] = 35;
        	hsv[1] = .25f;
        	hsv[2] = .95f;
        	// A transparent sheet skips the fill; otherwise the background is HSV (35, 0.25,
        	// 0.95).
        	if (!new_transparent.isChecked()) bmp.eraseColor(Color.HSVToColor(hsv));
        	
            ie.ie.undoList.clear();
            ie.setZoom(1f, false);
            ie.ie.filepath = ""; // to mark as to save as
            updateTitle();

    		pt = new PencilTool(ie);
    		hsv[0] = 0;
        	hsv[1] = 0;
        	hsv[2] = .3f;
        	currColor = Color.rgb(0x66, 0x44, 0x33);
    		pt.setColor(currColor);
    		pt.setStrokeWidth(10);
    		// The pencil is installed before the first layer is added, so the new sheet opens
    		// ready to draw with a colour of 0x66/0x44/0x33 and width 10.
    		ie.changeTool(pt);
    		
            ie.addLayer(new BufferedImage(bmp, ie.ie), true, 0, 0);
        } catch (Throwable e) {
        	if (bmp != null) bmp.recycle();
        	msg("ERROR creating new sheet. " + e.getMessage());
        	handle_process_error(e);
        }
    }
    
    private boolean isFileOpened(String filePath) {
		for (IEView iev : ies) {
			if (iev != null && iev.ie != null && iev.ie.filepath != null && iev.ie.filepath.equals(filePath)) {
				return true;
			}
		}
		// Exact string match on the stored path; views with a null entry, model or path never
		// match.
		return false;
	}

	public void loadImage(String filePath, boolean newImage) {
		loadImage(filePath, newImage, false);
	}
	
	/**
	 * newImage true opens the file as its own view; false adds it as a layer of the current view
	 * and needs one to be open.
	 */
	public void loadImage(String filePath, boolean newImage, boolean stretchToCanvas) {
		D.i("(filePath="+filePath+", newImage="+newImage+")");
		
		// check if the file exists
		File f = new File(filePath);
		if (!f.exists()) {
			msg(t(R.string.File_does_not_exist));
		} else {
			if (newImage) {
				// temporary transfer file: opened as an untitled image
				if (filePath.equals("/mnt/sdcard/tmp_ie_transfer_file.png")) {
					String nm = t(R.string.Untitled);
				    IEView iev = addIE(nm, filePath);
					selectIE(iev);
				} else {
					// use filename as object name
					String nm = filePath.substring(filePath.lastIndexOf("/") + 1);
				    IEView iev = addIE(nm, filePath);
					selectIE(iev);
					saveLastOpened(filePath);
				}
			} else {
				if (ie != null) {
        			ie.addLayerFromFile(filePath, false, stretchToCanvas);
        		} else {
        			msg(t(R.string.no_image_opened));
        			return;
        		}
			}
			updateTitle();
		}
	}

	private void updateTitle() {
		String nm = t(R.string.Untitled);
		if (ie != null && ie.ie != null) {
			if (ie.ie.filepath != null && ie.ie.filepath.length() > 0) {
				File f = new File(ie.ie.filepath);
				nm = f.getName();
			}
			// The window title is set before the asterisk is added, so only the file button shows
			// unsaved state.
			setTitle(nm + " - " + t(R.string.app_name));
			if (ie.ie.event != null && ie.ie.event.tag != null) {
				if (!ie.saved) nm = "*" + nm;
				// Button text is three lines; zoom 0.756 shows as "75%" because it is floored.
				String txt = shrink(nm, 9) + "\n" + ie.ie.canvasWidth + "x" + ie.ie.canvasHeight 
					+ "\n" + (int) Math.floor(ie.ie.getZoom()*100) + "%";
				Button btn = (Button) ie.ie.event.tag;
				btn.setText(txt);
			}
		}
	}

	/**
	 * max must be at least 2; with 9, "landscape_photo" becomes "landsca.." (7 chars plus two
	 * dots, 9 in all).
	 */
	private String shrink(String nm, int max) {
		return (nm.length() > max) ? nm.substring(0, max - 2) + ".." : nm;
	}

	/**
	 * Returns null when the query yields no cursor, so callers fall back to the Uri's own path.
	 */
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    String s = null;
	    if (cursor != null) {
	    	int column_index = cursor
	    	        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	if (cursor.getColumnCount() > column_index) {
	    		cursor.moveToFirst();
	    		s = cursor.getString(column_index);
	    	}
	    }
	    return s;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        D.i("onCreateContextMenu");
        // Kept because onContextItemSelected gets only the item; it decides the list from this
        // view's parent.
        contextMenuView = v;
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		if (v.getParent() == files_list) {
			Button el = (Button) v;
			
		    inflater.inflate(R.menu.files_context, menu);
			menu.setHeaderTitle(el.getText());
		}
		if (v.getParent() == layers_list) {
			if (noNewActionAllowed()) return;
			
			Button el = (Button) v;

		    inflater.inflate(R.menu.layers_context, menu);
			menu.setHeaderTitle(el.getText());
		}
		if (v.getParent() == actions_list) {
            // this "v" is the button selected
			Button el = (Button) v;
			// While the undo history is the shown action, its entries get the history menu instead
			// of the saved-action menu.
			if (curr_action_btn != undo_history) {
			    inflater.inflate(R.menu.actions_context, menu);
			} else {
			    inflater.inflate(R.menu.history_context, menu);
			}
			menu.setHeaderTitle(el.getText());
		}
		if (v.getParent() == saved_actions_list) {
			Button el = (Button) v;
		    inflater.inflate(R.menu.saved_actions_context, menu);
			menu.setHeaderTitle(el.getText());
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    D.i("onContextItemSelected()");
	    
		if (contextMenuView.getParent() == layers_list) {
            Button el = (Button) contextMenuView;
			// The tag is read through String.valueOf, so a numeric or string tag both parse; only
			// the upper bound is checked.
			int id = Integer.parseInt(String.valueOf(el.getTag()));
			
			if (id >= ie.ie.layers.size()) {
				msg("Invalid layer order index");
				return true;
			}
			
			Layer layer = ie.ie.layers.get(id);
			
			if (item.getItemId() == R.id.delete) {
				if (noNewActionAllowed()) return true;

				ie.deleteLayer(layer);
				return true;
			} else if (item.getItemId() == R.id.duplicate) {
				if (noNewActionAllowed()) return true;

				try {
					ie.addLayer(new BufferedImage(layer.getBitmap(), ie.ie), false, layer.x, layer.y, layer.alpha, layer.overlay, false);
				} catch (Throwable e) {
					handle_process_error(e);
				}
				return true;
			} else if (item.getItemId() == R.id.bring_to_front) {
				if (noNewActionAllowed()) return true;

				ie.bringToFront(layer);
				return true;
			} else if (item.getItemId() == R.id.bring_forward) {
				if (noNewActionAllowed()) return true;

				ie.bringForward(layer);
				return true;
			} else if (item.getItemId() == R.id.send_backward) {
				if (noNewActionAllowed()) return true;

				ie.sendBackward(layer);
				return true;
			} else if (item.getItemId() == R.id.send_to_back) {
				if (noNewActionAllowed()) return true;

				ie.sendToBack(layer);
				return true;
			} else if (item.getItemId() == R.id.layer_copy) {
				if (noNewActionAllowed()) return true;

				// copy
				copy_layer = layer;
				// The source view is stored with the layer so deleteIE can clear the clipboard
				// when that view closes.
				copy_layer_iev = ie;
				msg(t(R.string.layer_copied_select_paste));
				
				return true;
			} else if (item.getItemId() == R.id.duplicate_new_project) {
				if (noNewActionAllowed()) return true;

				create_new(layer);

				return true;
			}
		} else if (contextMenuView.getParent() == files_list) {
            Button el = (Button) contextMenuView;
            IEView iev = (IEView) el.getTag();

			if (item.getItemId() == R.id.close) {
				deleteIE(iev);
	
				if (ies.size() > 0) {
					// After closing, the first remaining view becomes current; with none left, ie
					// stays null.
					selectIE(ies.get(0));
				}
				return true;
			} else if (item.getItemId() == R.id.close_others) {
				if (ie != iev) {
					selectIE(iev);
				}
				// close all opened files except for this one
                ArrayList<IEView> copyArr = (ArrayList<IEView>) ies.clone();
                // Iterates a copy because deleteIE removes entries from ies.
                for (IEView v : copyArr) {
					if (v != iev) deleteIE(v);
				}
				System.gc();
				return true;
			} else if (item.getItemId() == R.id.paste_layer) {
				// paste a layer that was copied
				if (copy_layer == null) {
					msg(t(R.string.select_copy_layer_first));
				} else {
					Layer layer = copy_layer;
					
					try {
						iev.addLayer(new BufferedImage(layer.getBitmap(), iev.ie), false, layer.x, layer.y, layer.alpha, layer.overlay, false);
					} catch (Throwable e) {
						handle_process_error(e);
					}
				}
				return true;
			}
		} else if (contextMenuView.getParent() == saved_actions_list) {
            Button el = (Button) contextMenuView;
            int id = (Integer) el.getTag();
			if (item.getItemId() == R.id.saved_action_rename) {
				renameActionBtn = (CheckButton) el;
				
				showDialog(2);
				return true;
			} else if (item.getItemId() == R.id.saved_action_delete) {
				// The action row and all its command rows are removed together.
				db.delete("actions", "id="+id);
				db.delete("commands", "action_id="+id);
				refresh_saved_actions();

				// if it is the currently selected saved action
				if (curr_action == id) {
					select_action(undo_history);
				}
				return true;
			} else if (item.getItemId() == R.id.saved_action_paste) {
				if (copyCommand == null) {
					msg(t(R.string.select_copy_command_first));
				} else {
					// paste command
					Command command = copyCommand;
					
					saveCommandToAction(id, command);
					
					select_action(el);
				}
				return true;
			}
		} else if (contextMenuView.getParent() == actions_list) {
			Button el = (Button) contextMenuView;
            Command command = (Command) el.getTag();
			if (item.getItemId() == R.id.action_run) {
				if (noNewActionAllowed()) return true;

                ArrayList<Command> commands = new ArrayList<Command>();
				commands.add(command);
                ie.runActions(commands);
                return true;
			} else if (item.getItemId() == R.id.action_delete) {
				db.delete("commands", "id="+command.id);
				select_action(curr_action_btn);
				return true;
			} else if (item.getItemId() == R.id.history_action_run) {
				if (noNewActionAllowed()) return true;

				// run individual historical action
                ArrayList<Command> commands = new ArrayList<Command>();
				commands.add(command);
                ie.runActions(commands);
                return true;
			} else if (item.getItemId() == R.id.history_action_undo) {
				if (noNewActionAllowed()) return true;

				// undo up to this action
				int count = actions_list.indexOfChild(el) + 1;
				
				ie.ie.undo(count, false);
				ie.fullRefresh();
				return true;
			} else if (item.getItemId() == R.id.history_action_copy) {
				// copy one history action
				copyCommand = command;
				msg(R.string.command_copied);
				return true;
			} else if (item.getItemId() == R.id.action_copy) {
				copyCommand = command;
				msg(R.string.command_copied);
				return true;
			}
			
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Only the first maxProps params are stored, as columns prop0, prop1 and so on; later params
	 * are dropped and null params become SQL NULL.
	 */
	private void saveCommandToAction(long action_id, Command command) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("name", command.name);
			cv.put("action_id", action_id);
			cv.put("layers", saveLayers(command.layers));
			cv.put("all_canvas", command.applyToAllCanvas ? 1 : 0);

			for (int j = 0; j < Math.min(maxProps, command.params.length); j++) {
				Object prm = command.params[j];
				if(prm != null) {
					cv.put("prop" + j, objectToBytes(prm));
				} else {
					cv.putNull("prop" + j);
				}
			}
			db.insert("commands", cv);
		} catch (Throwable e) {
			msg("Error saving command to action. " + e.getMessage());
			handle_process_error(e);
		}
	}
	
	/**
	 * Serializable is tested first, so an object that is both goes through Java serialization. ob
	 * must not be null, since getClass() is called on the fallback branch.
	 */
	public byte[] objectToBytes(Object ob) throws IOException {
		byte[] bs = null;
		if ( Serializable.class.isInstance(ob)) {
			bs = ser(ob);
		} else if (Parcelable.class.isInstance(ob)) {
			bs = parcelableToBytes((Parcelable) ob);
		} else {
			msg("ERROR: Argument must be Serializable or Parcelable, but it is " + ob.getClass().getName());
		}
		return bs;
	}

	public  byte[] parcelableToBytes(Parcelable parcelable) throws IOException {
	    Parcel parcel = Parcel.obtain();
	    parcelable.writeToParcel(parcel, 0);
	    byte[] dst = parcel.marshall();
	    // The bytes are copied out by marshall, so the parcel can go back to the pool at once.
	    parcel.recycle();
	    return dst;
	}

	private Parcel bytesToParcel(byte[] src) throws IOException,ClassNotFoundException {
	    Parcel parcel = Parcel.obtain();
	    parcel.unmarshall(src, 0, src.length);
	    // unmarshall leaves the position at the end; without rewinding, reads would start past the
	    // data. The caller owns the returned parcel.
	    parcel.setDataPosition(0);
	    return parcel;
	}

	public byte[] ser(Object ob) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeObject(ob);
        return baos.toByteArray();
    }
	
	private RectF bytesToRectF(byte[] src) throws IOException,ClassNotFoundException {
	    Parcel parcel = bytesToParcel(src);
	    RectF dst = RectF.CREATOR.createFromParcel(parcel);
	    return dst;
	}

    private Object unser(byte[] src) throws IOException,ClassNotFoundException
    {
    	// A null column stays null, matching the putNull used when saving.
    	if (src == null) {
    		return null;
    	} else {
    		ByteArrayInputStream bais = new ByteArrayInputStream(src);
    		ObjectInputStream in = new ObjectInputStream(bais);
    		return  in.readObject();
    	}
    }

	void deleteIE(IEView iev) {
        D.i("() ie=" + ie);
        D.w("iev=" + iev);
		if (iev != null) {
			// Flagged first so the view is marked recycled before its buttons and bitmaps are torn
			// down.
			iev.recycled = true;
			if (ie == iev) {
				// delete layers buttons
				D.w("#removing layers buttons#");
				// Each layer button is hidden and removed one by one, then the list is cleared for
				// any child not tied to a layer.
				for (Layer layer : iev.ie.layers) {
					Button b = (Button) layer.event.tag;
					D.w("#removing layer btn: " + b);
					b.setVisibility(View.GONE);
					layers_list.removeView(b);
				}
				layers_list.removeAllViews();
				D.w("layers_list.getChildCount()=" + layers_list.getChildCount());
			}
			if (iev.ie.event != null && iev.ie.event.tag != null) {
				Button b = (Button) iev.ie.event.tag;
				files_list.removeView(b);
			}
			// Clears the copied layer when its source view goes, so a later paste cannot read from
			// a recycled view.
			if (copy_layer_iev == iev) {
				copy_layer = null;
				copy_layer_iev = null;
			}
			ies.remove(iev);
			iev.recycle();
			body.removeView(iev);
			// ie becomes null here; callers must select another view themselves.
			if (ie == iev) ie = null;
		}
		// Runs even for a null argument, so the progress indicator is always ended.
		System.gc();
		onEndProgress();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    D.i("onKeyDown");
	    boolean r = true;
	    switch (keyCode) {
	    // Back is handled in order: a running long process, a pending one-shot shortcut, zoom back
	    // to fit, then the splash.
	    case KeyEvent.KEYCODE_BACK:
	        if (ie != null && ie.long_process_running) {
	            toggleSplash();
	        } else if (back_shortcut_for_btn != null) {
	            back_shortcut_for_btn.onClick(null);
	            // The shortcut survives one press only when keep_back_shortcut was set, and that
	            // flag is reset on every use.
	            if (!keep_back_shortcut) back_shortcut_for_btn = null;
	            keep_back_shortcut = false;
	            r = false;
	        } else if (!longPressed) { // back
	            if (ie != null) {
	                try {
	                    float fitZoom = ie.ie.getFitCanvasZoom();
	                    if (ie.getZoom() != fitZoom) {
	                        // Zooms to fit, centred on the canvas middle; a second press at fit
	                        // zoom, or any failure here, shows the splash.
	                        ie.setZoomTo(fitZoom, false, ie.ie.canvasWidth/2, ie.ie.canvasHeight/2);
	                    } else {
	                        toggleSplash();
	                    }
	                } catch (Throwable e) {
	                    toggleSplash();
	                }
	            } else {
	                toggleSplash();
	            }
	        } else { // long press back key
	            // The long-press flag is reset so the next short press acts as a normal back.
	            longPressed = false;
	            // don't propagate the event to the system
	            r = false;
	        }
	        break;
	    default:
	        r = super.onKeyUp(keyCode, event);
	    }
	    return r;
	}
}
