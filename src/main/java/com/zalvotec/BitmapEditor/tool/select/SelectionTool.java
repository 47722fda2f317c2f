/*
 * Same selection tool as CropTool, except that each reset switches the action to Delete.
 */
package com.zalvotec.BitmapEditor.tool.select;

import com.zalvotec.BitmapEditor.BEDocument;

public class SelectionTool extends CropTool {

    public SelectionTool(BEDocument tab) {
        super(tab);
    }

    @Override
    public void reset(BEDocument doc) {
        super.reset(doc);
        type = SelectionType.Delete;
    }
}
