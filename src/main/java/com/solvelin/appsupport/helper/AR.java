/*
 * Static helpers for growing a String array, turning byte arrays or other objects into Strings
 * with an optional charset name, and finding the first index of a value in int, CharSequence or
 * String arrays.
 */
package com.solvelin.appsupport.helper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class AR
{

    /**
     * Returns a new array one element longer and leaves the input unchanged; for example,
     * ["a","b"] plus "c" gives ["a","b","c"]; a null array throws.
     */
    public static String[] addToArray(String[] ret, String toAdd)
    {
        String[] tmp = Arrays.copyOf(ret, ret.length + 1);
        tmp[tmp.length - 1] = toAdd;
        ret = tmp;
        return ret;
    }

    ////////////////////////////////////////////////////////////////
    //
    // bytes <-> String engine
    //
    ////////////////////////////////////////////////////////////////

    public static String getString(Object raw)
    {
        // Anything that is not a byte[] goes through String.valueOf, so a null argument returns
        // the text "null", not null.
        return (raw instanceof byte[]) ? getString((byte[]) raw) : String.valueOf(raw);
    }

    public static String getString(byte[] data)
    {
        return data == null ? null : getString(data, null);
    }


    /**
     * Get String from raw;<br>
     * @param data Data to be converted
     * @param encoding if null, use the default charset
     */
    public static String getString(byte[] data, String encoding)
    {
        if (data == null) return null;
        try
        {
            if(encoding != null)
                return new String(data, encoding);
            else
                return new String(data, Charset.defaultCharset());
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // Reached only when the named encoding is unsupported; it falls back to the platform
        // default charset.
        return new String(data);
    }


    //////////////////////////////////////////////////////////////////
    //
    //  Array utils
    //
    //////////////////////////////////////////////////////////////////

    public static int indexOf(int[] ar, int val)
    {
        // Returns the first exact match, or -1 when there is none or the array is empty.
        for (int i = 0; i < ar.length; i++)
            if (ar[i] == val) return i;
        return -1;
    }

    /**
     * Compares case-insensitively through toString, so a null element or a null elem throws.
     */
    public static int indexOf(CharSequence[] arr, CharSequence elem)
    {
        for (int i = 0; i < arr.length; i++)
            if(arr[i].toString().equalsIgnoreCase(elem.toString()) == true) return i;
        return -1;
    }

    /**
     * Matches ignoring case; a null elem matches nothing and gives -1, while a null array entry
     * throws.
     */
    public static int indexOf(String[] arr, String elem)
    {
        for (int i = 0; i < arr.length; i++)
            if (arr[i].equalsIgnoreCase(elem) == true) return i;
        return -1;
    }

}
