/*
 * Provides a list adapter whose rows show getLabel(item) instead of toString, so subclasses
 * control how non-text items read. Every constructor funnels into the List one, which stores the
 * layout and text view ids. getView and getDropDownView both call createViewFromResource with the
 * same layout. A textViewResourceId of 0 means the layout's root itself is the TextView.
 */
package com.solvelin.appsupport.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Same as {@link ArrayAdapter} but supporting for T that isn't easily convertable to String
 * - calls {@link #getLabel(Object)} for conversion instead of calling toString()
 * - supports only resources with id=textViewResourceId as holder of the item toString() text
 */
@SuppressLint("Instantiatable")
public class ObjectArrayAdapter<T> extends ArrayAdapter<T> {

    int resource, textViewResourceId;
    LayoutInflater inflater;

    public ObjectArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        // Arrays.asList gives a fixed-size list backed by the array, so ArrayAdapter's add and
        // remove throw UnsupportedOperationException for adapters built from arrays.
        this(context, resource, textViewResourceId, Arrays.asList(objects));
    }

    public ObjectArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        this.inflater = LayoutInflater.from(context);

        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
    }

    public ObjectArrayAdapter(Context context, int resource, T[] objects) {
        this(context, resource, 0, Arrays.asList(objects));
    }

    public ObjectArrayAdapter(Context context, int resource, List<T> objects) {
        this(context, resource, 0, objects);
    }

    public ObjectArrayAdapter(Context context, int resource, int textViewResourceId) {
        this(context, resource, textViewResourceId, new ArrayList<T>());
    }

    public ObjectArrayAdapter(Context context, int resource) {
        this(context, resource, 0, new ArrayList<T>());
    }

    protected View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent, int resource) {
        View view = convertView;
        TextView text;

        // Reuses convertView when given; otherwise inflates into parent without attaching, since
        // the adapter view attaches it itself.
        if (view == null) {
            view = inflater.inflate(resource, parent, false);
        }

        try {
            if (textViewResourceId == 0) { // If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else { // Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(textViewResourceId);
                // A non-zero id missing from the layout fails with its resource name in the
                // message.
                if (text == null) {
                    throw new RuntimeException("Failed to find view with ID "
                            + getContext().getResources().getResourceName(textViewResourceId)
                            + " in item layout");
                }
            }
        } catch (ClassCastException e) {
            // A root or found view that is not a TextView surfaces as IllegalStateException, with
            // the cast failure kept as the cause.
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);
        // CharSequence items keep their formatting and skip getLabel; all other items go through
        // getLabel.
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(getLabel(item));
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(inflater, position, convertView, parent, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(inflater, position, convertView, parent, resource);
    }

    /**
     * Override point for labels; the default toString throws NullPointerException for a null item.
     */
    protected String getLabel(T t) {
        return t.toString();
    }

}
