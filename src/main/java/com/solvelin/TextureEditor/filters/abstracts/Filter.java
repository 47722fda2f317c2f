/*
 * Defines what every filter provides: queueing its render passes, shifting its position-dependent
 * values, and duplicating itself. It also declares PresetBase, a serializable preset that holds a
 * title as a resource id or a literal string, an analytics label, and a generator that builds the
 * filter for given bounds.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import android.content.Context;
import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;

import java.io.Serializable;

public interface Filter {


    public void queuePasses(FilterPassQueue q);

    /**
     * Offsets the filter's location-dependent variables.
     */
    public void offsetLocationVars(float dx, float dy);


    /**
     * Returns a copy of this filter.
     */
    public Filter duplicate();

    /* Base Class ********************************************** */


    /**
     * Holds a filter preset: its title, analytics label and filter generator.
     *
     * @param <F> The filter to be generated
     */
    abstract class PresetBase<F extends Filter> implements Serializable {
        /**
         * This constructor leaves generator null, so createFilter throws unless a subclass
         * overrides it.
         */
        public PresetBase(int titleRes, String analyticsLabel) {
            this.titleRes = titleRes;
            this.analyticsLabel = analyticsLabel;
        }

        public PresetBase(int titleRes, String analyticsLabel, FilterProgram.FilterGenerator<F> generator) {
            this.titleRes = titleRes;
            this.analyticsLabel = analyticsLabel;
            this.generator = generator;
        }

        /**
         * Only this constructor sets a literal title; the other two leave title null, so getTitle
         * falls back to the resource id.
         */
        public PresetBase(String title, String analyticsLabel, FilterProgram.FilterGenerator<F> generator) {
            this.title = title;
            this.analyticsLabel = analyticsLabel;
            this.generator = generator;
        }

        private static final long serialVersionUID = 4158876132319502408L;

        protected int titleRes;
        protected String title;
        String analyticsLabel;
        private FilterProgram.FilterGenerator<F> generator;


        /**
         * The bounds are handed straight to the generator, which decides how the new filter uses
         * them.
         */
        public F createFilter(Rect bounds) {
            if (generator == null)
                throw new IllegalStateException("Missing generator; forgot to implement createFilter() ?");
            return generator.generate(bounds);
        }


        public String getAnalyticsLabel() {
            return analyticsLabel;
        }

        public CharSequence getTitle(Context ctx) {
            return title != null ? title : ctx.getText(titleRes);
        }
    }

}
