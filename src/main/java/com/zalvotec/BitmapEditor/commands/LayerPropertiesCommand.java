/*
 * Sets position, alpha and overlay on every target layer, applying each property only when its
 * argument was given non-null, so a command can change just one of them. Positions are absolute
 * unless the fifth argument is true, in which case they are added to the current ones.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.utils.BEA;

public class LayerPropertiesCommand extends AbstractCommand { 
	public static final String NAME = "layer_properties";
	// args
	protected Integer pX, pY, pOverlay;
	protected Float pAlpha;
	protected Boolean pRelativeTranslation;
	
	{ pX = null; pY = null; pAlpha = null; pOverlay = null; pRelativeTranslation = null;  } 

	public LayerPropertiesCommand(BEDocument document, Object... args) {
		super(document, NAME, args);
		// Previews of this command refresh with DRAFT rendering.
		previewRefreshType = BELayer.RenderType.DRAFT;
		
		if (args != null && args.length > 0 && args[0] instanceof float[]) 
		    BEA.sendDebugEvent("LayerPropertiesCommand() called with float[]", "doc.__setToolTrace="+doc.__setToolTrace);

		// Arguments are optional by position: a shorter array or a null entry leaves that property
		// null, and execute skips it.
		if (args.length > 0 && args[0] != null) pX = (Integer) args[0];
		if (args.length > 1 && args[1] != null) pY = (Integer) args[1];
		if (args.length > 2 && args[2] != null) pAlpha = (Float) args[2]; 
		if (args.length > 3 && args[3] != null) pOverlay = (Integer) args[3];
		if (args.length > 4 && args[4] != null) pRelativeTranslation = (Boolean) args[4];
	}
	
	@Override
	public void execute(boolean preview, Object... args) {
        boolean doRel = (pRelativeTranslation != null && pRelativeTranslation == true);
		for (BELayer layer : getTargetLayers()) { 
			if (pX != null) {
				// Example: a layer at x 10 with pX 5 moves to 15 in relative mode and to 5
				// otherwise.
				layer.setX(doRel ? 
					layer.getX() + pX.intValue() :
					pX.intValue());
			}
			if (pY != null) {
				layer.setY(doRel ? 
					layer.getY() + pY.intValue() :
					pY.intValue());
			}
		    if (pAlpha != null) layer.setAlpha(pAlpha);
		    if (pOverlay != null) layer.setOverlay(pOverlay);
		}
	}
}
