/*
 * Wraps an Android ContentValues map in a chainable builder: each p overload stores a value under
 * String.valueOf(key) and returns this, so calls can be strung together before g() hands the map
 * to a database call. Reads through g(key), gi and containsKey use key.toString() instead, so a
 * null key throws there.
 */
package com.solvelin.appsupport.db;

import android.content.ContentValues;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.AR;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Map;

public class CV {
    /**
     * Null only when the ContentValues constructor is given null, in which case g() throws.
     */
    ContentValues cv;

    public CV() {
        cv = new ContentValues();
    }

    public CV(ContentValues values) {
        this.cv = values;
    }

    public void c() {
        cv.clear();
    }

    public CV concat(ContentValues values) {
        // Copies every value with its own type, so nulls, numbers and blobs stay as they are.
        cv.putAll(values);
        return this;
    }

    public CV concat(CV wValues) {
        return concat(wValues.g());
    }

    public boolean containsKey(Object key) {
        return cv.containsKey(key.toString());
    }

    public ContentValues g() {
        if (null == cv)
            throw new Error("invalid state: cv=" + cv);
        return cv;
    }

    public String g(Object key) {
        return AR.getString(cv.get(key.toString()));
    }

    public int gi(Object key) {
        // getAsInteger gives null for a missing or non-convertible value, and unboxing that into
        // int throws NullPointerException.
        return cv.getAsInteger(key.toString());
    }

    public ArrayList<String> keySet() {
        ArrayList<String> al = new ArrayList<String>();
        // Keys are read from the valueSet() entries, in the map's iteration order.
        for (Map.Entry<String, Object> entry : cv.valueSet())
            al.add(entry.getKey());
        return al;
    }

    public CV p(Object key, byte value) {
        cv.put(String.valueOf(key), value);
        return this;
    }

    public CV p(Object key, double value) {
        cv.put(String.valueOf(key), value);
        return this;
    }

    public CV p(Object key, float value) {
        cv.put(String.valueOf(key), value);
        return this;
    }

    public CV p(Object key, int value) {
        cv.put(String.valueOf(key), value);
        return this;
    }

    public CV p(Object key, long value) {
        cv.put(String.valueOf(key), value);
        return this;
    }

    public CV p(Object key, Object value) {
        // String.valueOf turns a null value into the text "null" and any other object into its
        // toString(), so this overload never stores an SQL NULL.
        cv.put(String.valueOf(key), String.valueOf(value));
        return this;
    }

    public CV p(Object key, String value) {
        cv.put(String.valueOf(key), value);
        return this;
    }

    public CV p(Object key, short value) {
        cv.put(String.valueOf(key), value);
        return this;
    }

    public CV p(Object key, boolean value) {
        cv.put(String.valueOf(key), value);
        return this;
    }

    public CV p(Object key, byte[] value) {
        cv.put(String.valueOf(key), value);
        return this;
    }

    @Override
    public String toString() {
        // Stays null when the join fails, for example when g() throws because cv is null; the
        // failure is only logged.
        String s = null;
        try {
            s = AH.join(g(), ",");
        } catch (Throwable e) {
            D.e("### e=" + e);
            e.printStackTrace();
            D.w();
        }
        return s;
    }
}
