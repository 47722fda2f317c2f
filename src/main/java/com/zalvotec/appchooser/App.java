/*
 * Builds app entries from JSON. parse reads one object's optional keys into the five-argument
 * constructor, turns an intent_filters array into IFilter entries, and decodes an optional base64
 * icon into a Bitmap. parseAppList runs parse on each element of an array and keeps their order.
 */
package com.zalvotec.appchooser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {
  public String iconResource, packageName, className,  label; 
  /**
   * Null when the JSON had no intent_filters key, and an empty array when that key held an empty
   * array.
   */
  public IFilter[] intents; // nullable
  public double rating;
  public Bitmap iconBitmap; // base64 encoded resource decoded into a Bitmap object
  
  /**
   * The chained constructors leave iconResource, className, intents and iconBitmap null.
   */
  public App(double rating, String label, String packageName) {
    this(label, packageName);
    this.rating = rating;
  }
  
  public App(String label, String packageName) {
    this(label, null, packageName, null, null);
  }
  
  public App(String label, String iconResource, String packageName, String className, IFilter[] intents) {
    this.label = label;
    this.iconResource = iconResource;
    this.packageName = packageName;
    this.className = className;
    this.intents = intents;
  }
  
  
  public static App parse(JSONObject jo) throws JSONException {
    IFilter[] intents;
    if (jo.has("intent_filters")) {
      JSONArray joa = jo.getJSONArray("intent_filters");
      intents = new IFilter[joa.length()];
      for (int i=0; i<joa.length(); ++i) {
        JSONObject intent = joa.getJSONObject(i);
        // Each key missing from a filter object becomes a null argument rather than an error.
        intents[i] = new IFilter( (intent.has("action") ? intent.getString("action") : null),
                                  (intent.has("category") ? intent.getString("category") : null),
                                  (intent.has("mime_type") ? intent.getString("mime_type") : null)
                                );
      }
    } else {
      intents = null;
    }
    
    // Absent keys become null fields, so label and packageName can also be null after parsing.
    App app = new App( (jo.has("label") ? jo.getString("label") : null), 
                       (jo.has("icon") ? jo.getString("icon") : null), 
                       (jo.has("package") ? jo.getString("package") : null), 
                       (jo.has("class") ? jo.getString("class") : null), 
                       intents
                     );
    
    // See if this app contains a base64 encoded icon, if yes, decode into a Bitmap object
    if (jo.has("icon_base64")) {
      try {
        // Flag 0 is Base64.DEFAULT. Malformed base64 throws IllegalArgumentException, which is
        // reported but not rethrown, so the app is still returned with iconBitmap left null.
        byte[] decodedByte = Base64.decode(jo.getString("icon_base64"), 0);
        app.iconBitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
      } catch (IllegalArgumentException iae) {
        iae.printStackTrace();
        A.sendNonFatalException("App.parse() icon base64 decode error iae=" + D.getExceptionInfo(iae));
      }
    }

    return app;
  }
  
  public static App[] parseAppList(JSONArray joa) throws JSONException {
    App[] apps = new App[joa.length()];
    // A JSONException from any single element aborts the whole list.
    for (int i=0; i<joa.length(); ++i) {
      JSONObject jo = joa.getJSONObject(i);
      
      // interpret a single app object from the list
      apps[i] = App.parse(jo);
    }
    return apps;
  }
}
