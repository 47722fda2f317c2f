/*
 * Contract for layers that name the tool info used to edit them.
 */
package com.solvelin.TextureEditor.documents.layers.abstracts;

import com.solvelin.TextureEditor.tools.abstracts.Tool;

public interface EditableLayer<L extends Layer> {

	Tool.Info<L> getEditToolInfo();

}
