package com.zalvotec.ImageEditor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.zalvotec.ImageEditor.commands.AutocropCommand;
import com.zalvotec.ImageEditor.commands.MergeCommand;
import com.zalvotec.ImageEditor.tool.MoveTool;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.debug.D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageEditor_Activity extends Activity {
	boolean exiting;

	private boolean show_ads;

	List<App> apps;
	
	private int misStartsWithoutAd;
	private int misStartsWithoutAd_Default;

	public static String VMpath = "/mnt/sdcard/Image Editor VM/";

	public boolean sett_optimize;

	private HorizontalScrollView layers;

	private IEView ie;

	private ArrayList<IEView> ies;

	private View splash_options;
	private View main_options;
	private View new_options;

	View.OnClickListener new_cancel_listener;

	private EditText new_width;

	private TextView didyouknow_content;
	
	ArrayList<Button> splashRecent;

	private SeekBar color_hue_seek;
	private SeekBar color_sat_seek;
	private SeekBar color_bri_seek;
	private SeekBar color_alp_seek;
	
	private boolean sett_hidesloweffects;

	private String sett_last_opened_1;
	private String sett_last_opened_2;

	private int mis_whatsnew_on;

	private boolean autocreateNew;

	SQLoh db;
	
	public String misTheme;
	
	public void loadTheme() {
		// Any value other than "ThemeBlack" selects the white theme. misTheme must be loaded
		// before this call.
		if (misTheme.equals("ThemeBlack"))
			setTheme(R.style.ThemeBlack);
		else
			setTheme(R.style.ThemeWhite);
	}
	
	private void asyncLoadIntent() {
	    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	        @Override
	        protected Void doInBackground(Void... arg0) {
	        	try {
	        		// Short delay in the background; loadIntent then runs in onPostExecute on the
	        		// UI thread.
	        		Thread.sleep(100);
	        	} catch (Throwable e) {
					handle_process_error(e);
				} 	
	        	
	            return null;

	        }
	        @Override
	        protected void onPostExecute(Void result) {
	        	loadIntent();

		    }
	    };
	    
	    task.execute();
	}
	
	boolean colors_initialised;
	
	private void asyncUpdateColorPreview() {
		// The seek bars stay hidden until the delayed task has set colors_initialised and drawn
		// the preview.
		color_hue_seek.setVisibility(View.INVISIBLE); 
		color_sat_seek.setVisibility(View.INVISIBLE); 
		color_bri_seek.setVisibility(View.INVISIBLE); 
		color_alp_seek.setVisibility(View.INVISIBLE);
		
		try {
			
		    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
		        @Override
		        protected Void doInBackground(Void... arg0) {
		        	try {
		        		// Half-second delay before the color preview is first drawn.
		        		Thread.sleep(500);
		        	} catch (Throwable e) {
						handle_process_error(e);
					} 	
		        	
		            return null;
	
		        }
		        @Override
		        protected void onPostExecute(Void result) {
		        	// Set before updateColorPreview so that call sees the colors as ready.
		        	colors_initialised = true;
		        	
		        	updateColorPreview();

		    		color_hue_seek.setVisibility(View.VISIBLE); 
		    		color_sat_seek.setVisibility(View.VISIBLE); 
		    		color_bri_seek.setVisibility(View.VISIBLE); 
		    		color_alp_seek.setVisibility(View.VISIBLE);
		        }
		    };
		    
		    task.execute();
			
		} catch (Throwable e) {
			handle_process_error(e);
		} 		
	}
	
	private void msg(int string_id) {
		msg(getResources().getString(string_id));
	}
	private void msg(String message) {
		D.e("(" + message + ")");
		try {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		} catch (Throwable t) {
		}
	}
	
	private void loadIntent() {
		Intent intent = this.getIntent();
		D.i("it" + intent);
		D.w("it=" + intent.toString());
		D.w("it.getData()=" + intent.getData());

		processIntent(intent);	
	}
	private void processIntent(Intent intent) {
		D.i("()");

		if ((intent != null) && (intent.getData() != null)) {
			
			String filepath = intent.getData().getPath();
			D.i("intent filepath=" + filepath);
			if (filepath == null || filepath.length() <= 0) {
				msg("No image to open.");
				D.e("ERROR no filepath=" + filepath);
			} else {
				
				// Takes the last three characters, lowercased. "/a/B.PNG" gives "png" and "x.jpeg"
				// gives "peg". The value is only logged.
				String extention = filepath.substring(filepath.length() - 3).toLowerCase(Locale.US);
				D.e("extention=" + extention);
				
				// A file that is already open is not loaded again, except the fixed transfer path,
				// which is always loaded.
				if (!isFileOpened(filepath) ||
						filepath.equals("/mnt/sdcard/tmp_ie_transfer_file.png")) {
					
					if (splash_options.getVisibility() == View.VISIBLE)
						hideSplash();
					
					boolean newImage = true;
					String action = intent.getAction();
					// A null action becomes "" so the equals checks below cannot throw.
					if (action == null)
						action = "";
					// Both actions load into the current image instead of a new one. The third
					// loadImage argument is true only for GET_FRAME.
					if (action.equals("imageeditor.intent.action.GET_BITMAP") || action.equals("imageeditor.intent.action.GET_FRAME")){
						D.e("#INTENT_GET_BITMAP#");
						newImage = false;
					}
					loadImage(filepath, newImage, action.equals("imageeditor.intent.action.GET_FRAME"));
					
				}
			}		
		} else {
			D.w("no intent!");
			// Cleared here, so only the first intent-less call creates a new image and shows the
			// splash. Later calls just refresh the current view.
			if (autocreateNew) {
				autocreateNew = false;
				//just opened Image Editor with no intent parameters
				reset("new");
				showSplash();
			} else {			
				if (ie != null)
					ie.refresh(false);
			}

		}
	}
	void setBtnWight(Button btn){

		TableRow.LayoutParams layoutParams =new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1.0f);

			if (layoutParams!=null){
				layoutParams.weight = 1.0f;
				btn.setLayoutParams(layoutParams);
			}

	}
	protected String t(int r, String... replacements) {
		D.i("()"); 
		String str = getResources().getString(r);
		if (replacements.length > 0) {
			D.w("str=" + str);
			for (int i=0; i < replacements.length; i++) {
				D.w("replacements[" + i + "]=" + replacements[i]);
				// Placeholders are "$1", "$2", ... in argument order. For example t(r, "a.png")
				// puts "a.png" wherever "$1" appears.
				String patern = "$" + (i+1);
				D.w("patern=" + patern);
				str = str.replace(patern, replacements[i]);
			}
			D.w("str=" + str);
		}
		return str;
	}
	
	public void showSplash() {		
		hide_all_options();
		
		for (IEView iev : ies)
			iev.setVisibility(View.GONE);
		
		LinearLayout splash_list = (LinearLayout) findViewById(R.id.splash_list);	
		if (splash_list != null && splash_list != null) {
			
			// Buttons added by an earlier showSplash are removed first, so the reopen buttons are
			// not listed twice.
			for (Button btn : splashRecent) {
				splash_list.removeView(btn);
			}
			
			// An empty setting means no recent file, so no button is added.
			if (sett_last_opened_1.length() > 0) {
				
				Button btn = new Button(getApplicationContext());
				
				String filename = extractFilename(sett_last_opened_1);
				btn.setText(t(R.string.reopen) + " " + filename);
				btn.setTextSize(10);
				
				btn.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	hideSplash();
			        	loadImage(sett_last_opened_1, true);  			        	
			        }
			    });
				splash_list.addView(btn);
				splashRecent.add(btn);
				setBtnWight(btn);
			}
			if (sett_last_opened_2.length() > 0) {
				Button btn = new Button(getApplicationContext());
				
				String filename = extractFilename(sett_last_opened_2);
				btn.setText(t(R.string.reopen) + "  " + filename);
				btn.setTextSize(10);
				
				btn.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	hideSplash();
			        	loadImage(sett_last_opened_2, true); 			        	
			        }
			    });
				splash_list.addView(btn);
				splashRecent.add(btn);
				setBtnWight(btn);
			}
		}
		
		//random "Did you know?"
		String[] dyk = getResources().getStringArray(R.array.did_you_know_options);
		// Math.random() is in [0,1), so the index stays within 0..length-1. The array must not be
		// empty.
		int id = (int) Math.floor(Math.random() * dyk.length);
		String content = dyk[id];
		didyouknow_content.setText(content);
		
		main_options.setVisibility(View.GONE);
		splash_options.setVisibility(View.VISIBLE);

		toggle_ad(true);
		
		hideKeyboard();
	}
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) 
				getSystemService(
				      INPUT_METHOD_SERVICE
				);

			imm.hideSoftInputFromWindow(new_width 
				                      .getWindowToken(), 0);
		
	}
	/**
	 * Returns the text after the last separator. "/a/b.png" gives "b.png"; a path without a
	 * separator is returned whole.
	 */
	private String extractFilename(String filePath) {
		String fileName = filePath;
		int separatorIndex = filePath.lastIndexOf(File.separator);
		if (separatorIndex > -1)
			fileName = fileName.substring(separatorIndex + 1);
		return fileName;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		D.i("onNewIntent()"); 
		processIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		D.i("onCreateOptionsMenu()");

		menu.add(0, 0, 0, t(R.string.New) + "...").setIcon(R.drawable.new_file);
		menu.add(0, 1, 0, t(R.string.Open) + "...").setIcon(R.drawable.open);
		menu.add(0, 6, 0, R.string.Paste).setIcon(R.drawable.paste);
		menu.add(0, 2, 0, R.string.Save).setIcon(R.drawable.save);
		menu.add(0, 3, 0, t(R.string.Save_as) + "...").setIcon(R.drawable.save_as);
		
		menu.add(0, 12, 0, t(R.string.Undo));
		menu.add(0, 13, 0, t(R.string.Redo));

		menu.add(0, 7, 0, t(R.string.Paste_from_file) + "...");
		
		menu.add(0, 8, 0, R.string.New_empty_layer);
		menu.add(0, 10, 0, R.string.New_from_camera);
		menu.add(0, 11, 0, R.string.Autocrop);
		menu.add(0, 14, 0, R.string.Merge_layers);
		
		menu.add(0, 9, 0, t(R.string.Settings) + "...");
		
		menu.add(0, 4, 0, R.string.Exit).setIcon(R.drawable.exit);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		D.i("onPrepareOptionsMenu()"); 
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		D.i("onOptionsItemSelected()"); 
		
		// The splash is hidden for every menu item, even those that change nothing.
		hideSplash();
		if (item.getItemId() == 0) {
			
			//new
			main_options.setVisibility(View.GONE);
			new_options.setVisibility(View.VISIBLE);
			assignBackKey(new_cancel_listener);
			
			reset("new");
			
			if (ie != null) {
		    	ie.changeTool(new MoveTool());
		    }
			
		} else if (item.getItemId() == 1) {
			//open
			open();
		} else if (item.getItemId() == 11) {
			//autocrop
			
			if (!noNewActionAllowed()) {
				ie.addCommand(new AutocropCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), "autocrop"));
				ie.refreshLastAction(false);
			}
		} else if (item.getItemId() == 14) {
			//merge
			
			if (!noNewActionAllowed()) {
				
				// Merging needs at least two layers. With the canvas selected, the current layers
				// are merged. Otherwise the current layer merges with the one below it, and the
				// bottom layer (order 0) gets the alert.
				if (ie.ie.layers.size() > 1) {
					boolean isCanvasSelected = ie.isCanvasSelected();
					if (isCanvasSelected) {
						Layer[] layers = ie.getCurrLayers();
						ie.addCommand(new MergeCommand(ie, layers, isCanvasSelected, "merge"));
						ie.refreshLastAction(false);
					} else {
						Layer layer = ie.getCurrLayer();
						int order = layer.order;
						if (order - 1 >= 0) {
							//merge the current layer with the one below it
							Layer[] layers = new Layer[]{ie.ie.layers.get(order - 1), layer};
							ie.addCommand(new MergeCommand(ie, layers, isCanvasSelected, "merge"));
							ie.refreshLastAction(false);
						} else {
							msg(t(R.string.alert_merge_no_layers));
						}
					}
				} else {
					msg(t(R.string.alert_merge_no_layers));
				}
			}
		} else if (item.getItemId() == 2) {
			if (!noNewActionAllowed()) {
				save();
			}
			
		} else if (item.getItemId() == 3) {
			//save as
			if (!noNewActionAllowed()) {
				save_as();
			}
			
		} else if (item.getItemId() == 6) {
			if (!noNewActionAllowed()) {
				paste();
			} 
		} else if (item.getItemId() == 7) {
			if (!noNewActionAllowed()) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 2 is picking a file to paste; open uses 0 and settings uses 1.
				startActivityForResult(Intent.createChooser(intent, t(R.string.Select_Picture)), 2);
			}
		} else if (item.getItemId() == 9) {
			//settings
			startActivityForResult(new Intent(this, ImageEditor_PreferenceActivity.class), 1);
		} else if (item.getItemId() == 10) {
			//new from camera
			if (!noNewActionAllowed()) {
				takePic();
			} 
			
		} else if (item.getItemId() == 12) {
			//undo
			if (!noNewActionAllowed()) {
				ie.undo(1, true);
			} 	
		} else if (item.getItemId() == 13) {
			//redo
			if (!noNewActionAllowed()) {
				ie.redo();
			} 	
		} else if (item.getItemId() == 8) {
			//new empty layer
			if (!noNewActionAllowed()) {
				createEmptyLayer();
			} 	
		} else if (item.getItemId() == 4) {
			//Exit
			safelyExit();
		}
		// Every branch falls through to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	private void open() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, t(R.string.Select_app_to_browse_for_picture)), 0);  
	}
	
	private void paste() {
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

		if (clipboard.hasText())
			{			
				String clipboardText = clipboard.getText().toString();
				D.w("clipboardTextclipboardText=" + clipboardText);
				
				String[] paths;
				
				// Several paths may be separated by "|". "a.png|b.png" loads both into the current
				// image, and empty or non-file entries are skipped.
				if (clipboardText.indexOf("|") > -1){
					paths = clipboardText.split("[|]");
					D.w("#1# paths.length=" + paths.length);
					D.w("#1# paths[0]=" + paths[0]);
				} else {
					paths = new String[] {clipboardText};
					D.w("#2# paths.length=" + paths.length);
				}
				for (String path : paths) {
					
					if (path.length() > 0) {
						
						File file = new File(path);
						if (file.isFile()) {
							loadImage(path, false);
						}
					}
					
				}
			}
	}
	
	public void save_as() {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction("android.intent.action.POST_CONTENT");
		
		intent.putExtra("operation", 1);
		// Falls back to "untitled.png" when the image has no path yet.
		intent.putExtra("filepath", (ie.ie.filepath != null && !ie.ie.filepath.equals("")) ? ie.ie.filepath : "untitled.png");
		
		AppChooser.startActivity(this, apps, intent, 1, false, false);
	}
	
	public void save() {
		D.i("()");
		
		if (ie == null || ie.ie == null) {
			msg("Error: can not save file. No image opened.");
			return;
		}

		String filePath = ie.ie.filepath;
		
		D.w("filePath=" + filePath);
		// An image without a path goes through save_as.
		if (filePath == null || filePath.length() == 0) {
			save_as();
		} else {
			
			File file = new File(filePath);
		    String fileName = file.getName();
		    
		    if (fileName.length() == 0) {
		    	msg(t(R.string.alert_invalid_file_path));
		    } else {

		    	//take the extension from the file name, png by default
			    String extention = "png";
			    // Extension comes from the text after the last dot. "pic" becomes "pic.png" and is
			    // saved as png. "a.jpeg" keeps its path but is saved with type "jpg". "x.tar.gz"
			    // gives "gz".
			    int lastDot = fileName.lastIndexOf(".");
			    if (lastDot > -1) {
			    	extention = fileName.substring(lastDot + 1);
			    } else {
			    	filePath += "." + extention;
			    	
			    	file = new File(filePath);
			    	fileName = file.getName();
			    }
			    
			    File folder = file.getParentFile();
			    
			    if (!(folder).exists()) {
			    	msg(t(R.string.alert_no_folder));
			    } else {
			    	if (extention.equals("jpeg"))
			    		extention = "jpg";
			    	ie.save(filePath, extention);
			    }
		    }
			
		}
	}

	public boolean loadSettings() {
		D.i("loadSettings");
		
		boolean ret = true;
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	        
			show_ads = settings.getBoolean("show_ads", false);

			misTheme = settings.getString("theme", getResources().getString(R.string.theme_default));
			
			// The stored path replaces the default on every load. The directory is created if
			// missing.
			VMpath = settings.getString("wmpath", "/mnt/sdcard/Image Editor VM/");
			
			sett_last_opened_1 = settings.getString("sett_last_opened_1", "");
			sett_last_opened_2 = settings.getString("sett_last_opened_2", "");
			
			sett_optimize = settings.getBoolean("sett_optimize", true);
			
			sett_hidesloweffects = settings.getBoolean("sett_hidesloweffects", true);
			
			mis_whatsnew_on = settings.getInt("whatsnew_on", 0);
			
			File VMpathFile = new File(VMpath);
			if (!VMpathFile.isDirectory())
				VMpathFile.mkdirs();
			
			misStartsWithoutAd = settings.getInt("startsWithoutAd", misStartsWithoutAd_Default);
			
			// Countdown of starts without ads. With a stored 3, this start saves 2. With a stored
			// 1, it drops to 0, resets to misStartsWithoutAd_Default, and turns show_ads on and
			// saves it.
			if (!show_ads) {
				
				misStartsWithoutAd--;
	
				if (misStartsWithoutAd <= 0) {
					misStartsWithoutAd = misStartsWithoutAd_Default;
					show_ads = true;
					saveSetting("show_ads", show_ads);
				}
				saveSetting("startsWithoutAd", misStartsWithoutAd);
			}
			
		} catch (Throwable e) {
			ret = false;
			handle_process_error(e);
		} 
		
		return ret;
	}
	
	protected void handle_process_error(Throwable e) {
		e.printStackTrace();
		String errMsg = e.getMessage();
		// Falls back to the class name when the message is missing, empty or the text "null".
		if (errMsg == null || errMsg.length() == 0 || errMsg.equals("null")) {
			errMsg = e.getClass().getSimpleName();
		}
		// While exiting, no toast is shown and progress is left alone.
		if (!exiting) {
			msg("Error: " + errMsg);
			onEndProgress();
		}
	}
	
	/**
	 * Two-slot recent list. Opening A then B leaves 1=B, 2=A. Reopening the path already in slot 1
	 * changes nothing, and an empty path is ignored.
	 */
	void saveLastOpened(String path) {
		if (path.length() > 0 && !path.equals(sett_last_opened_1)) {
			sett_last_opened_2 = sett_last_opened_1;
			sett_last_opened_1 = path;
			saveSetting("sett_last_opened_1", sett_last_opened_1);
			saveSetting("sett_last_opened_2", sett_last_opened_2);
		}
	}
	public void restartApp() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Set before finish so errors raised while shutting down are not shown.
        exiting = true;
        finish();
        startActivity(intent);
	}
	private void applySettings () {
		toggle_ad(show_ads);
	}
	
	@Override
	public void onStart() {
		D.i("onStart()");
		
		D.i("getIntent()" + this.getIntent()); 
		super.onStart();
		D.i("getIntent()" + this.getIntent()); 
		asyncLoadIntent();
		if (ie != null)
			ie.refresh(false);
	}

	@Override
	protected void onPause() {
		D.i("()");
		super.onPause();
	}

	@Override
	protected void onResume() {
		D.i("()");
		super.onResume();
	}

	@Override
	protected void onStop() {
		D.i("()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		D.i("()");
		int countFiles = ies.size();
		for (int i = 0; i < countFiles; i++) {
			// The count is read once and the last entry is fetched on each pass, so the views are
			// handled from the end of the list back toward the first.
			deleteIE(ies.get(ies.size() - 1));
		}
		
		this.finish();
		if (db != null)
			db.close();
		
		unbindDrawables(findViewById(R.id.mainLayout));
		super.onDestroy();
		
		System.gc();
		
		clearVM();
	}

}
