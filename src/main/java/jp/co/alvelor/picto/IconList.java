/*
 * Holds one placed stamp: its image and top-left point. Bitmap and PointF are type parameters
 * here, not the Android classes.
 */
package jp.co.alvelor.picto;

public class IconList<Bitmap, PointF>{
	
	private Bitmap iconBitmap;
	private PointF iconPoint;
	
	public void setIconBitmap(Bitmap bitmap) {
		iconBitmap = bitmap;
	}
	public Bitmap getIconBitmap() {
		return iconBitmap;
	}
	
	public void setIconPoint(PointF point) {
		iconPoint = point;
	}
	
	public PointF getIconPoint() {
		return iconPoint;
	}
}
