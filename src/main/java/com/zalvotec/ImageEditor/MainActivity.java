/*
 * Hosts the editor fragment. On creation it applies the theme and analytics setting stored in
 * default shared preferences, inflates the main layout and looks up the IEFragment. Menus, key
 * events, context menus, activity results and dialog requests are then forwarded to that fragment,
 * and the A helper is notified on start, stop and destroy.
 */
package com.zalvotec.ImageEditor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalvotec.analytics.A;
import com.zalvotec.components.interfaces.DialogActivity;
import com.zalvotec.debug.D;

public class MainActivity extends SherlockFragmentActivity implements DialogActivity {

	IEFragment frag;
	String sett_theme="";
	int sett_theme_resid=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init runs before super.onCreate so that setTheme takes effect before any view, including
		// the fragment in R.layout.main, is inflated.
		init();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The fragment comes from the layout, so this lookup must follow setContentView; every
		// delegating method below assumes frag is non-null.
		frag=(IEFragment)getSupportFragmentManager().
				findFragmentById(R.id.mainFragment);
	}
	
	void init(){
		D.Activate(this);
		D.clear();
		D.i("");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		//and change settings
		sett_theme=settings.getString("theme", getResources().getString(R.string.theme_default));
    	sett_theme=Functions.validateTheme(this, sett_theme, settings); //check if in the list
    	// The validated theme name is resolved to a style resource id by name.
    	sett_theme_resid=Functions.getResourceId(getApplicationContext(),sett_theme,"style");
		setTheme(sett_theme_resid);
		
		//set analytics
    	boolean sett_enableanalytics=settings.getBoolean("sett_enableanalytics", true);
    	// The analytics preference defaults to true when it was never stored, and A is activated
    	// with that value.
    	D.w("sett_enableanalytics="+sett_enableanalytics);
		A.Activate(sett_enableanalytics);
	}
	
	@Override
	public void onStart() {
		D.i("()");
		super.onStart();
		A.activityStart(this);	
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The fragment adds its items first; the superclass result is what gets returned.
		frag.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
		
	}
	@Override
	public void onStop() {
		D.i("()");
		super.onStop();
		A.activityStop(this);
	}
	
	@Override
	public void onDestroy() {
		D.i("()");
		// Pending data is dispatched before the superclass tears the activity down.
		A.dispatch();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		D.i("");
    	super.onBackPressed();
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		D.i("");
		// Key-up and long-press results come only from the fragment; the superclass is not
		// consulted.
		return frag.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		D.i("");
		return frag.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		D.i("");
		
		return frag.onOptionsItemSelected(item);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		D.i("");
		// The fragment gets the first chance, and default dispatch runs only when it returns
		// false.
		if (frag.dispatchKeyEvent(event))
			return true;
		else 
			return super.dispatchKeyEvent(event);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		D.i("");
		frag.onCreateContextMenu(menu, v, menuInfo);
		
	}
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		D.i("");
		// Context item selections go to the superclass only, not to the fragment.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		D.e("");
		super.onActivityResult(requestCode, resultCode, data);
		// The superclass handles the result first, then the fragment receives it as well.
		frag.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void showDialogFragment(int id) {
		D.i("");
		frag.showDialogFragment(id);
	}
}
