/*
 * Moves each target layer to line up with the document's edges or centre, with the horizontal and
 * vertical axes handled separately, and records in lastExecutionResults whether any layer actually
 * changed position. A null alignment for an axis leaves that axis untouched.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;

public class AlignCommand extends AbstractCommand {

    public static final String NAME = "align";

    public enum Vertical {
        TOP, CENTER, BOTTOM, OUT
    }

    public enum Horizontal {
        LEFT, CENTER, RIGHT, OUT
    }

    public static class ExecutionResults {
        public boolean moved;
    }
    /**
     * A fresh instance is created on every execute, so moved reflects only the most recent run.
     */
    public ExecutionResults lastExecutionResults;


    protected Horizontal pHorizontalAlign;
    protected Vertical pVerticalAlign;


    /**
     * Expects params[0] to be a Horizontal or null and params[1] a Vertical or null; fewer than
     * two params fails here.
     */
    public AlignCommand(BEDocument doc, Object... params) {
        super(doc, NAME, params);

        pHorizontalAlign = (Horizontal)params[0];
        pVerticalAlign = (Vertical)params[1];
    }



    @Override
    public void execute(boolean previewOnly, Object... params) {

        lastExecutionResults = new ExecutionResults();

        for(BELayer layer : getTargetLayers()) {

            if(pHorizontalAlign != null) {
                // All four values reach the same block, where the value picks the offset using
                // integer division, so a document 101 wide and a layer 50 wide centre at x 25.
                switch(pHorizontalAlign) {
                    case LEFT:
                    case CENTER:
                    case RIGHT:
                    case OUT: {
                        int offset;

                        if(pHorizontalAlign == Horizontal.LEFT) {
                            offset = 0;
                        }
                        else if(pHorizontalAlign == Horizontal.CENTER) {
                            offset = (doc.getWidth() - layer.getWidth()) / 2;
                        }
                        else if(pHorizontalAlign == Horizontal.RIGHT) {
                            offset = doc.getWidth() - layer.getWidth();
                        }
                        else {
                            // OUT puts the layer against the document's centre line, on the side
                            // opposite its current centre: with document width 100 and a layer 30
                            // wide at x 60, its centre 75 lies right of 50, so it goes to x 20 and
                            // ends at the centre line; a layer centred left of 50 goes to x 50.
                            offset = doc.getWidth()/2;

                            if(layer.getX() + layer.getWidth()/2 > doc.getWidth()/2) {
                                offset -= layer.getWidth();
                            }
                        }

                        // Only a real change sets moved, so a run where every layer was already
                        // aligned reports false.
                        if(layer.getX() != offset) {
                            layer.setX(offset);
                            lastExecutionResults.moved = true;
                        }

                        break;
                    }
                }
            }

            if(pVerticalAlign != null) {
                switch(pVerticalAlign) {
                    case TOP:
                    case CENTER:
                    case BOTTOM:
                    case OUT: {
                        int offset;

                        if(pVerticalAlign == Vertical.TOP) {
                            offset = 0;
                        }
                        else if(pVerticalAlign == Vertical.CENTER) {
                            offset = (doc.getHeight() - layer.getHeight()) / 2;
                        }
                        else if(pVerticalAlign == Vertical.BOTTOM) {
                            offset = doc.getHeight() - layer.getHeight();
                        }
                        else {
                            offset = doc.getHeight()/2;

                            if(layer.getY() + layer.getHeight()/2 > doc.getHeight()/2) {
                                offset -= layer.getHeight();
                            }
                        }

                        if(layer.getY() != offset) {
                            layer.setY(offset);
                            lastExecutionResults.moved = true;
                        }

                        break;
                    }
                }
            }
        }
    }
}
