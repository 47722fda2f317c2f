/*
 * Holds text styling as public mutable fields: the string, font name, colour, size, and bold and
 * italic flags. toString renders them in a compact form for display or logging.
 */
package com.zalvotec.ImageEditor;

import android.graphics.Color;

/**
 * The field initialisers are always overwritten, because the only constructor assigns every field.
 */
public class TextProp{
    public String text = null;
    public String fontName = null;
    public int color = Color.BLACK;
    public float size = 11;
    public boolean bold = false;
    public boolean italic = false;
    public TextProp(String text, String fontName, int color, float size, boolean bold, boolean italic){
        this.text = text;
        this.fontName = fontName;
        this.color = color;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
    }

    public String toString(){
        String txt = "{";
        // The text is passed through Functions.shrink with limit 10, and the colour at the next
        // step through Functions.hex, so the output is not the raw values.
        txt += "text:\"" +Functions.shrink(text,10)+"\";";
        txt += "font:\"" +fontName+"\";";
        txt += "color:" +Functions.hex(color)+";";
        txt += "size:" +size+";";
        txt += "bold:" +bold+";";
        txt += "italic:" +italic+";";
        return txt+"}";
    }
}
