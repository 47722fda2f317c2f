/*
 * Maps indexes to five fixed shape names, building a new array on every call.
 */
package com.zalvotec.ImageEditor;

public class Shape  {

    public static String[] getShapesValues(){
        String[] list={"Rectangle","Rectangle outline","Oval","Oval outline","Line"};
        return list;
    }

    public static String getShapeValue(int index){
        String[] lst = getShapesValues();
        // Any index outside 0..4 throws ArrayIndexOutOfBoundsException.
        return lst[index];
    }
}
