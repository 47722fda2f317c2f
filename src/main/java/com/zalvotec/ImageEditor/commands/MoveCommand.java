package com.zalvotec.ImageEditor.commands;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;

/**
 * Sets position, alpha and overlay on the given layers. Params are checked at construction and
 * again at execution.
 */
public class MoveCommand extends Command {
	private String TAG = "MoveCommand";
	
	public MoveCommand(IEView ie, IELayer[] layersToApplicateTo, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, layersToApplicateTo, applyToAllCanvas, name, params);
		validate(params);
	}
	
	/**
	 * @param params Integer x, Integer y, Float alpha, Integer overlay
	 * @throws IllegalArgumentException 
	 */
	private void validate(Object[] params) {
		if(!(params[0] instanceof Integer)) {
			throw new IllegalArgumentException("java.lang.Integer expected but was "+params[0].getClass());
		}
		if(!(params[1] instanceof Integer)) {
			throw new IllegalArgumentException("java.lang.Integer expected but was "+params[1].getClass());
		}
		if(!(params[2] instanceof Float)) {
			throw new IllegalArgumentException("java.lang.Float expected but was "+params[2].getClass());
		}
		if(!(params[3] instanceof Integer)) {
			throw new IllegalArgumentException("java.lang.Integer expected but was "+params[3].getClass());
		}
	}

	/**
	 * Excecute param based command
	 * @param useBuffer No effect on move
	 * @param params Integer x, Integer y, Float alpha, Integer overlay
	 * @throws IllegalArgumentException
	 */
	@Override
	public void execute(boolean useBuffer, Object... params) {
		validate(params);
		
		// Every layer gets the same absolute values, not an offset, so several layers end up
		// stacked at one spot.
		for(IELayer layer : layers) {
			layer.x = (Integer) params[0];
			layer.y = (Integer) params[1];
			layer.alpha = (Float) params[2];
			layer.overlay = (Integer) params[3];
		}
	}
}
