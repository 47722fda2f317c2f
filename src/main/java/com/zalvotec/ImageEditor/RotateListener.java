/*
 * A callback that receives a rotation amount as a float.
 */
package com.zalvotec.ImageEditor;

 public interface RotateListener {
    public void onRotate( float degree);
}
