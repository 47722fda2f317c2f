// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): the affine transform of a type layer (xx, xy, yx, yy, tx, ty).
package psd.parser.layer.additional;

public class Matrix {
	private final double xx, xy, yx, yy, tx, ty;

	public Matrix(double xx, double xy, double yx, double yy, double tx, double ty) {
		this.xx = xx;
		this.xy = xy;
		this.yx = yx;
		this.yy = yy;
		this.tx = tx;
		this.ty = ty;
	}

	@Override
	public String toString() {
		return "Matrix[" + xx + ", " + xy + ", " + yx + ", " + yy + ", " + tx + ", " + ty + "]";
	}
}
