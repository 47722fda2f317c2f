/*
 * Chains two filters: filter1's result becomes filter2's source. The same dst goes to both, so
 * when filter1 returns dst, filter2 reads and writes one image.
 */
package com.zalvotec.ImageEditor.filters.image;

import com.zalvotec.ImageEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;

import java.io.IOException;

public class CompoundFilter 
	extends AbstractBufferedImageOp 
{
    private BufferedImageOp filter1, filter2;
    
    public CompoundFilter(BufferedImageOp filter1, BufferedImageOp filter2, ProgressEvents event) {
    	super(event);
		this.filter1 = filter1;
		this.filter2 = filter2;
    }

    @Override
    public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		src = filter1.filter(src, dst);
		dst = filter2.filter(src, dst);
		return dst;
    }

}
