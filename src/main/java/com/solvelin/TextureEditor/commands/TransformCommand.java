/*
 * Applies a scale, rotation and translation about an origin to target layers, or to the whole
 * canvas when no targets are named, and re-renders each layer into a new texture. Changes holds
 * the transform and builds its 4x4 matrix, and getInfo derives a slightly enlarged copy of it plus
 * the rounded pixel bounds of the result. applyLog rasterizes each layer, asks getInfo for those
 * bounds and calls apply, which wraps the layer in a TransformLayer and draws it through
 * TransformFilter into a texture of that size. apply shifts the Changes while drawing and shifts
 * it back, so each target sees the same transform.
 */
package com.solvelin.TextureEditor.commands;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.filters.tools.TransformFilter;
import com.solvelin.TextureEditor.helpers.GeomHelper;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;

import java.io.Serializable;

public class TransformCommand extends Command {



	private static final long serialVersionUID = -450139301771670770L;

	private static final float SOB_EPSILON = 0.01f;

	/**
	 * Divisor for _r; 1000 keeps three decimals.
	 */
	private static final float CHANGES_ROUNDING_ACCURACY_DIV = 1000;



	/**
	 * One instance serves every target; apply offsets it temporarily and then restores it.
	 */
	protected Changes changes;



	public TransformCommand(Changes changes) {

		this.changes = changes;
	}



	// ==================== IMPLEMENTATION ====================



	public static TTexture apply(TextureLayer l, Changes changes, Rect fr, TTexture dest) {

		TransformLayer _l = new TransformLayer(l, changes);
		if(dest == null)
			dest = new TTexture(fr.width(), fr.height(), true);

		// Moves fr's top-left to the texture origin so the drawn area lands at (0,0); fr at
		// (30,40) shifts everything by (-30,-40). The reverse call restores the caller's Changes
		// for the next target.
		changes.translate(-fr.left, -fr.top);
		_l.drawReplaceTo(dest, new RectF(0, 0, fr.width(), fr.height()), new Rect(0, 0, fr.width(), fr.height()));
		changes.translate(fr.left, fr.top);

		return dest;
	}



	@Override
	public void applyLog(Document doc, Log log) {

		Rect db = doc.getCanvasRect();
		if(log.targetIds.length == 0) {
			// With no targets the whole canvas is transformed: its transformed box, rounded
			// outward to whole pixels, becomes the new canvas.
			RectF b = changes.getTransformedBoundsF(db);
			db = GeomHelper.roundOut(b);
		}

		Layer[] ls = log.getTargets(doc, true);

		for(Layer l : ls) {

			ImageLayer rasterized = _makeWritableRasterizedLayer(doc, l);

			// The document is passed as the renderer; fr is in document coordinates, so the new
			// location is made relative to the canvas origin db.
			Rect fr = changes.getInfo(l.getBounds(), doc).getFinalBounds();

			// The new texture is sized to fr, which can be larger than the old layer when rotated.
			rasterized.setTexture(apply(rasterized, changes, fr, null));
			rasterized.setLocation(fr.left - db.left, fr.top - db.top);
		}

		doc.setCanvasBounds(db);
	}

	@Override
	public String getDescription() {

		return getString(R.string.t_command_transform);
	}

	@Override
	public int getIcon() {

		return R.drawable.baseline_transform_24;
	}
	@Override
	public boolean requiresGLContext() { return true; }



	// ==================== HELPERS ====================



	public static class AntiAliasedInfo {

		public Changes changes;
		/**
		 * Size of the scaled layer plus the rotation margin on each side, so it starts at minus
		 * the margin; the filter receives it as vertex coordinates.
		 */
		RectF scaledBounds;

		private Rect finalBounds;
		public Rect getFinalBounds() { return finalBounds; }
	}



	public static class Changes implements Serializable {

		private static final long serialVersionUID = 6286446315478442058L;

		float originX_cc, originY_cc;
		public float scaleX = 1, scaleY = 1;
		public float rotationDeg = 0;
		public float translateX_c = 0, translateY_c = 0;



		public Changes(float originX_cc, float originY_cc) {

			this.originX_cc = originX_cc;
			this.originY_cc = originY_cc;
		}



		// ==================== UTILS ====================



		// Vrátí bounding box, do kterého se vejde zadaný obdelník (w,h)
		// s přihlédnutím dané rotace a převedené na GL souřadnice
		RectF _getScaledOffsetBounds(int w, int h, TRenderer renderer) {

			// Without a renderer both sizes fall back to 1, as when getWidth or getHeight run
			// before any draw.
			float gl_w = renderer != null ? renderer.getCanvasSizeX(1) : 1;
			float gl_h = renderer != null ? renderer.getCanvasSizeY(1) : 1;

			float dtan = (float) Math.abs(Math.tan(Math.toRadians(rotationDeg)));
			// tan ends up in [0,1]: 0 at multiples of 90 degrees and 1 at 45. At 0 degrees dtan is
			// 0 and 1/dtan is infinity, so min gives 0.
			float tan = Math.min(dtan, 1f/dtan);
			// The margin is never below 0.49 and grows with rotation: with gl_w 4 at 45 degrees it
			// is 0.49*4 = 1.96 per side.
			float expand_x = 0.49f * Math.max(gl_w * tan, 1f);
			float expand_y = 0.49f * Math.max(gl_h * tan, 1f);
			return new RectF(-expand_x, -expand_y, Math.abs(w*scaleX)+expand_x, Math.abs(h*scaleY)+expand_y);
		}

		// Rounds to three decimal places
		float _r(double n) {

			// 99.99996 * 1000 rounds to 100000, which gives 100.0.
			return (float) Math.round(n * CHANGES_ROUNDING_ACCURACY_DIV) / CHANGES_ROUNDING_ACCURACY_DIV;
		}

		// Apply this.transformation to matrix
		void applyToMatrix(float[] matrix) {

			// Each Matrix call post-multiplies, so points undergo these steps in reverse: shift by
			// -origin, scale, rotate, then move to origin plus translation. With origin (10,10),
			// scale 2 and nothing else, (11,10) goes to (1,0), then (2,0), then (12,10).
			Matrix.translateM(matrix, 0, originX_cc + translateX_c, originY_cc + translateY_c, 0f);
			if(rotationDeg != 0f)
				Matrix.rotateM(matrix, 0, rotationDeg, 0, 0, 1f);
			if(scaleX != 1f || scaleY != 1f)
				Matrix.scaleM(matrix, 0, scaleX, scaleY, 1f);
			Matrix.translateM(matrix, 0, -originX_cc, -originY_cc, 0f);
		}



		// ==================== API ====================



		public Changes copy() {

			Changes r = new Changes(originX_cc, originY_cc);
			r.scaleX = scaleX;
			r.scaleY = scaleY;
			r.rotationDeg = rotationDeg;
			r.translateX_c = translateX_c;
			r.translateY_c = translateY_c;
			return r;
		}

		/**
		 * renderer may be null and only affects the margin. scaledBounds lie in the layer's own
		 * unrotated frame, while finalBounds are r transformed by the enlarged copy and rounded,
		 * so they include the margin.
		 */
		public AntiAliasedInfo getInfo(Rect r, TRenderer renderer) {

			AntiAliasedInfo info = new AntiAliasedInfo();

			int w = r.width();
			int h = r.height();

			// A. expand r to accommodate changes.rotation
			info.scaledBounds = _getScaledOffsetBounds(w,h, renderer);

			// B. scale changes after expansion
			float sx_diff = info.scaledBounds.width() / (scaleX*w);
			// w, h and the scales must be nonzero, or the ratio is infinite or NaN. Example:
			// scaledBounds width 200.98 with scaleX*w = 200 gives 1.0049. A negative scale gives a
			// negative ratio, which makes the copy's scale positive. Mirroring is sent to the
			// filter from the original changes instead. The copy turns and scales about r's centre,
			// moved to where these changes put it, so r keeps its place and size.
			float sy_diff = info.scaledBounds.height() / (scaleY*h);
			// Taken from the original matrix, before the copy is altered.
			PointF c = getTransformedPoint(r.exactCenterX(), r.exactCenterY());
			info.changes = copy();
			info.changes.scale(sx_diff, sy_diff);
			info.changes.originX_cc = r.exactCenterX();
			info.changes.originY_cc = r.exactCenterY();
			info.changes.translateX_c = c.x - r.exactCenterX();
			info.changes.translateY_c = c.y - r.exactCenterY();

			// C. compute final bounds
			info.finalBounds = GeomHelper.round(info.changes.getTransformedBoundsF(r));

			return info;
		}

		public float[] getMatrix() {

			// Each call returns a new array, so callers may modify the result.
			float[] r = new float[16];
			Matrix.setIdentityM(r, 0);
			applyToMatrix(r);
			return r;
		}

		// Transforms the four corners and returns their bounding box
		RectF getTransformedBoundsF(float l, float t, float r, float b) {

			float[] matrix = getMatrix();

			float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
			float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
			float[] src = new float[4];
			float[] dst = new float[4];
			// The two loops visit the four corners; z 0 and w 1 make the translation apply. A
			// 10x10 square turned 45 degrees about its centre yields a box about 14.142 wide.
			for(int x = 0; x <= 1; ++x) {

				for(int y = 0; y <= 1; ++y) {
					src[0] = x == 0 ? l : r;
					src[1] = y == 0 ? t : b;
					src[2] = 0;
					src[3] = 1;
					Matrix.multiplyMV(dst, 0, matrix, 0, src, 0);
					minX = Math.min(minX, dst[0]);
					minY = Math.min(minY, dst[1]);
					maxX = Math.max(maxX, dst[0]);
					maxY = Math.max(maxY, dst[1]);
				}
			}

			return new RectF(_r(minX), _r(minY),
					_r(maxX), _r(maxY));
		}
		public RectF getTransformedBoundsF(Rect r) {

			return getTransformedBoundsF(r.left, r.top, r.right, r.bottom);
		}

		public PointF getTransformedPoint(float x, float y) {

			float[] src = new float[4];
			float[] dst = new float[4];
			src[0] = x;
			src[1] = y;
			src[2] = 0;
			src[3] = 1;
			Matrix.multiplyMV(dst, 0, getMatrix(), 0, src, 0);
			return new PointF(dst[0], dst[1]);
		}

		public boolean isIdentity() {

			// The origin is ignored because, with no scale, rotation or translation, the two
			// origin shifts in applyToMatrix cancel.
			return scaleX == 1f && scaleY == 1f && rotationDeg == 0f && translateX_c == 0f && translateY_c == 0f;
		}

		public void scale(float d) { scale(d,d); }
		/**
		 * Multiplies into the current scale, so scale(2) on a scaleX of 1.5 gives 3.
		 */
		public void scale(float dx, float dy) { scaleX *= dx; scaleY *= dy; }

		@Override
		public String toString() {

			return OH.format(this, "o=%.3f,%.3f, s=%.3f,%.3f, r=%.3f, t=%.3f,%.3f",
					originX_cc, originY_cc, scaleX, scaleY, rotationDeg, translateX_c, translateY_c);
		}

		public void translate(float dx, float dy) {

			// Adds to the existing offset; apply relies on this to undo its own shift.
			translateX_c += dx;
			translateY_c += dy;
		}
	}

	/**
	 * Wraps a texture layer's texture and position and draws them through TransformFilter, sized
	 * by the enlarged bounds; apply creates one per call.
	 */
	private static class TransformLayer extends Layer<Layer.State> {

		public static final long serialVersionUID = -2669664845771534921L;
		private final TransformFilter filter;
		private AntiAliasedInfo aaInfo;
		private Changes changes;
		private TTexture texture;
		private float x, y;

		TransformLayer(TextureLayer l, Changes changes) {

			super(l.getState().duplicate(false, null));
			this.filter = new TransformFilter();
			this.texture = l.getTexture();
			this.x = l.getX();
			this.y = l.getY();
			this.changes = changes;
		}

		// Draws the texture through the transform filter, using the anti-aliased changes
		@Override protected void _drawFiltered(TRenderer renderer) {

			// The margin and the view mapping both read the renderer.
			if(renderer == null)
				throw new IllegalArgumentException();

			// Recomputed on each draw so the margin matches this renderer's canvas size.
			_updateAAInfo(renderer);
			AntiAliasedInfo aaInfo = this.aaInfo;
			int w = texture.getWidth();
			int h = texture.getHeight();

			float[] ms = _getViewMatrixIdentity();

			synchronized(filter) {

				texture.setProperties(TTexture.Interpolation.LINEAR, TTexture.Interpolation.LINEAR, true);
				filter.setTexture(texture);
				TUniformVec2 u_scaledSize_c = filter.u_scaledSize_c;
				// Size and vertex coordinates use absolute scales; mirroring travels only through
				// u_mirror.
				u_scaledSize_c.set(Math.abs(changes.scaleX * w), Math.abs(changes.scaleY * h));
				filter.u_mirror.set(changes.scaleX < 0f, changes.scaleY < 0f);
				filter.a_coords_cl.set(new float[] {

						aaInfo.scaledBounds.left, aaInfo.scaledBounds.top,
						aaInfo.scaledBounds.right, aaInfo.scaledBounds.top,
						aaInfo.scaledBounds.left, aaInfo.scaledBounds.bottom,
						aaInfo.scaledBounds.right, aaInfo.scaledBounds.bottom
				});

				// Vertexes are in range left,top=-1,-1 ... right,bottom=1,1
				// Change this to left,top=0,0 ... right,bottom=w,h x1

				float gl_w = renderer.getCanvasSizeX(renderer.getViewWidth_v());
				float gl_h = renderer.getCanvasSizeY(renderer.getViewHeight_v());
				// Later calls act on vertices before this one, so this mapping to clip space is
				// the last step applied, with y negated when the renderer draws flipped.
				Matrix.scaleM(ms, 0, 2f/gl_w, (renderer.getDrawYFlipped() ? -1f : 1f) * 2f/gl_h, 1); // Convert (0,0)(w,h) x1 back to (-1,-1)(1,1) - need to apply the flip step

				Matrix.translateM(ms, 0, -renderer.getViewCenterX(), -renderer.getViewCenterY(), 0); // Move to the view center

				aaInfo.changes.applyToMatrix(ms);
				Matrix.translateM(ms, 0, x, y, 0); // Move to anchor point
				Matrix.scaleM(ms, 0, w,h, 1); // Restore layer size (w,h), change it to (x1,x1) so it will be more easily scaled / rotated

				Matrix.scaleM(ms, 0, 0.5f, 0.5f, 1); // Convert (-1,-1)(1,1) -> (-0.5,-0.5)(0.5,0.5) - prepare for vertex/fragment pipeline

				// As the last call, this shift is the first one applied to each vertex.
				Matrix.translateM(ms, 0, 1, 1, 0);

				// Uses the final bounds that _updateAAInfo computed at the start of this draw.
				filter.setResAlias(0, 0, getWidth(), getHeight());
				filter.setVertexTransform(ms);
				filter.draw();
			}
			filter.setTexture(null);
		}

		void _updateAAInfo(TRenderer renderer) {

			int w = texture.getWidth();
			int h = texture.getHeight();
			// x and y are truncated to int, so a layer at 3.7 is measured from 3.
			aaInfo = changes.getInfo(new Rect((int) x, (int) y, (int) x + w, (int) y + h), renderer);
		}

		@Override
		public Layer<Layer.State> duplicate(boolean resetDimension) {
			return this;
		}

		@Override
		public int getHeight() {

			// Before any draw the info is built with no renderer, giving a 0.49 margin; after a
			// draw the sizes reflect the last renderer used.
			if(aaInfo == null)
				_updateAAInfo(null);
			return aaInfo.getFinalBounds().height();
		}

		@Override
		public int getWidth() {

			if(aaInfo == null)
				_updateAAInfo(null);
			// For a 200-wide layer at scale 1 and 0 degrees, the width is 200.98 before rounding.
			return aaInfo.getFinalBounds().width();
		}
	}
}
