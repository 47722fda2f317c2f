package com.zalvotec.components.holocompat;

import android.content.Context;
import android.content.res.TypedArray;

public class Functions {
	
	/*	Convert dp's to px's	*/
	public static int px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values: 9dp
        // at density 1.5 is 13.5, which gives 14.
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5);
    }
	
	/*	Get resource ID based on style-attribute ID	*/
	public static int getResIdFromStyleAttr(Context context, int resStyle, int resAttr) {
		// Any failure, including a missing style or attribute, returns 0, so callers cannot tell
		// an unset value from an error.
		try{
			TypedArray attrs = context.getTheme().obtainStyledAttributes(resStyle, new int[] {resAttr});
			int result = attrs.getResourceId(0, 0);
			
			// The value is read out before recycling; the TypedArray must not be used after
			// recycle.
			attrs.recycle();
			
			return result;
		}
		catch(Throwable t){
			return 0;
		}
		
	}
	
	/*	Get pixel value based on style-attribute ID	*/
	public static int getPxFromStyleAttr(Context context, int resStyle, int resAttr) {
		try{
			TypedArray attrs = context.getTheme().obtainStyledAttributes(resStyle, new int[] {resAttr});
			int result = attrs.getDimensionPixelSize(0, 0);
			
			attrs.recycle();
			
			return result;
		}
		catch(Throwable t){
			return 0;
		}
		
	}
	
	/*	Get resource ID based on theme-attribute ID	*/
	public static int getResIdFromThemeAttr(Context context, int resAttr) {
		try{
			// Resolves against the current theme only, with no explicit style.
			TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[] {resAttr});
			int result = attrs.getResourceId(0, 0);
			
			attrs.recycle();
			
			return result;
		}
		catch(Throwable t){
			return 0;
		}
		
	}
	
	/*	Get color value based on theme-attribute ID	*/
	public static int getColorFromThemeAttr(Context context, int resAttr) {
		try{
			TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[] {resAttr});
			// 0 is also fully transparent black, so an unresolved color draws invisibly.
			int result = attrs.getColor(0, 0);
			
			attrs.recycle();
			
			return result;
		}
		catch(Throwable t){
			return 0;
		}
		
	}
	
	/*	Get pixel value based on theme-attribute ID	*/
	public static int getPxFromThemeAttr(Context context, int resAttr) {
		try{
			TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[] {resAttr});
			int result = attrs.getDimensionPixelSize(0, 0);
			
			attrs.recycle();
			
			return result;
		}
		catch(Throwable t){
			return 0;
		}
		
	}

}
