package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

public abstract class AbstractPartialBufferedImageOp extends AbstractBufferedImageOp {
	/**
	 * A null context means the whole image is being rendered, so the getters fall back to the
	 * rendered size, zoom 1 and offset 0.
	 */
	AbstractTransformFilter.PartialRenderContext prc;
	
	AbstractPartialBufferedImageOp(ProgressEvents _event) {
		super(_event);
	}
	
	/**
	 * Returns the height of the entire image from the partial render context,
	 * or the given height when there is no such context
	 * @param height	The height of the rendered image
	 */
	protected float getOrigHeight(int height){
		return prc!=null?prc.origH:height;
	}
	/**
	 * Returns the height of the entire image from the partial render context,
	 * or the height of src when there is no such context
	 * @param src	The rendered image
	 */
	protected float getOrigHeight(BufferedImage src){
		return getOrigHeight(src.getHeight());
	}
	/**
	 * Calculates the smaller size of the image (width, height) with this partial render context
	 */
	protected float getOrigSize(int width, int height){
		// E.g. an 800x600 full image gives 600.
		return Math.min(getOrigWidth(width), getOrigHeight(height));
	}
	/**
	 * Calculates the smaller size of the image (width, height) with this partial render context
	 */
	protected float getOrigSize(BufferedImage src){
		return getOrigSize(src.getWidth(), src.getHeight());
	}
	/**
	 * Returns the width of the entire image from the partial render context,
	 * or the given width when there is no such context
	 * @param width	The width of the rendered image
	 */
	protected float getOrigWidth(int width){
		return prc!=null?prc.origW:width;
	}
	/**
	 * Returns the width of the entire image from the partial render context,
	 * or the width of src when there is no such context
	 * @param src	The rendered image
	 */
	protected float getOrigWidth(BufferedImage src){
		return getOrigWidth(src.getWidth());
	}
	protected float getOrigZoom(){
		return prc!=null?prc.origZoom:1;
	}
	
	public AbstractTransformFilter.PartialRenderContext getPartialRenderContext() {
		return prc;
	}
	
	/**
	 * Offsets are truncated to whole pixels, e.g. 12.7 becomes 12.
	 */
	protected int getPartialRenderOffsetX(){
		return prc!=null?(int)prc.offsetX:0;
	}
	protected int getPartialRenderOffsetY(){
		return prc!=null?(int)prc.offsetY:0;
	}

	/**
	 * Sets the render context for a filter.
	 * The context holds the offset of the rendered part and the size
	 * of the entire image.
	 * @param prc	The partial render context of a filter
	 */
	public void setPartialRenderContext(AbstractTransformFilter.PartialRenderContext prc) {
		this.prc = prc;
	}
	

}
