/*
 * Draws icon stamps where the user touches and keeps each stamp so gestures can be undone and
 * redone. In tap mode a touch-down places one copy of the icon. In stamp mode each move posts
 * run() to the UI thread, and run() adds a copy once the finger has gone more than iconSize from
 * the last stamp. Every stamp is added to drawHistory, and onDraw repaints the view from that
 * history. countList holds how many stamps each finished gesture placed, so undo takes back a
 * whole drag at once.
 */
package jp.co.alvelor.picto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class DrawView extends View implements Runnable {
	
	private int iconSize;
	private Bitmap iconBitmap;
	/**
	 * Holds one entry per placed stamp. undo and redo move entries through it, and onDraw paints
	 * whatever iterateUndo() returns.
	 */
	private final HistoryStack<IconList> drawHistory = new HistoryStack<IconList>();
	private Canvas canvas;
	private Paint paint;
	private boolean isStampMode;
	
    public DrawView(Context context) {
    	super(context);
    	canvas = new Canvas();
    	paint = new Paint();
    	paint.setAntiAlias(true);
    	setFocusable(true);
    }
    
    /**
     * The stamp placed most recently in the current gesture. onDraw paints it after the history,
     * and ACTION_UP sets it back to null.
     */
    private IconList<Bitmap, PointF> iconList;
    
    /**
     * Counts the stamps placed since the last ACTION_UP, and is moved into countList when the
     * finger lifts.
     */
    private int stampCount;
    
    /**
     * Holds one count per finished gesture, newest last. A gesture that placed nothing still adds
     * 0, so undoing it removes its entry but no stamp.
     */
    private ArrayList<Integer> countList = new ArrayList<Integer>();
    
    public void undo(){
    	// 直前のタッチ操作で押したスタンプの数だけ取り消す
    	if ( countList.size() > 0 ) {
	    	for (int i = 0; i < countList.get(countList.size() - 1); i++) {
	    		drawHistory.undo();
	    		invalidate();
	    	}
	    	countList.remove(countList.size() - 1);
    	}
    }
    
    public void redo(){
    	// Redo steps one history entry, not one gesture. The restored stamp counts as a gesture of
    	// its own, so the next undo takes back just that stamp.
    	if (drawHistory.redo()) countList.add(1);
    	invalidate();
    }
    
    public void reset(){
    	drawHistory.reset();
    	invalidate();
    }
    
    /**
     * Centre of the last drag stamp. These are not reset between gestures, so a new drag stamps
     * only once it is more than iconSize from where the previous drag's last stamp was.
     */
    private float lastStampX = 0;
    private float lastStampY = 0;
    
    private boolean isMove;
    
    private float moveX;
    private float moveY;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean result = true;
	    	// In tap mode a touch-down places one stamp centred on the finger. With iconSize 64
	    	// and a touch at (200, 150), the top-left is (168, 118). Nothing is placed until an
	    	// icon has been set.
	    	if ((event.getAction() == MotionEvent.ACTION_DOWN) && (iconBitmap != null)) {
	    		if (isStampMode == false) {
		    		Bitmap resizeIconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, true);		
    	    		canvas.drawBitmap(resizeIconBitmap, (int)event.getX() - iconSize / 2, (int)event.getY() - iconSize / 2, paint);
    	    		invalidate();
    	    		// 前の履歴icon情報を破棄して新しいicon情報を生成する。
    		    	iconList = new IconList<Bitmap, PointF>();
    		    	iconList.setIconBitmap(resizeIconBitmap);
    		    	iconList.setIconPoint(new PointF(event.getX() - iconSize / 2, event.getY() - iconSize / 2));
    		    	stampCount++; 
    		    	// 新しいイメージをhistoryに追加する。
    		    	drawHistory.add(iconList);
    		    }
    		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
    			if (isStampMode) {
    				moveX = event.getX();
    				moveY = event.getY();
    				// Each MOVE posts run() to the UI thread, which reads moveX and moveY as they are
    				// when it runs. It runs before the next touch event, so no stamp misses its gesture.
    				post(this);
    				isMove = true;
    			}
   			} else if (event.getAction() == MotionEvent.ACTION_UP) {
   				// Closes the gesture. Its stamp count goes to countList so undo can remove exactly
   				// those stamps.
   				countList.add(stampCount);
   				stampCount = 0;
   				if (isMove) isMove = false;
		    	iconList = null;
   				invalidate();
   			} else {
   				result = super.onTouchEvent(event);
    		}
    	
		return result;
    }
    
    private void drawBitmap(Canvas canvas, Paint paint, Bitmap iconBitmap, PointF iconPoint) {
    	canvas.drawBitmap(iconBitmap, iconPoint.x, iconPoint.y, paint);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	try {
			// A ConcurrentModificationException during the loop abandons the rest of this frame,
			// and the next invalidate repaints it.
			for (IconList<Bitmap, PointF> icon : drawHistory.iterateUndo()) {
				this.drawBitmap(canvas, paint, icon.getIconBitmap(), icon.getIconPoint());
			}
			
			if (iconList != null) {
				this.drawBitmap(canvas, paint, iconList.getIconBitmap(), iconList.getIconPoint());
			}
    	} catch (ConcurrentModificationException e) {
    		
    	}
    }
    
    public void setIconSize(int size) {
    	iconSize = size;
    }
    
    public int getIconSize() {
    	return iconSize;
    }
    
    public void setIconBitmap(Bitmap bitmap) {
    	// Bitmap用変数にBitmap情報を格納する。
    	iconBitmap = bitmap;
    }
    
    public Bitmap getIconBitmap() {
    	return iconBitmap;
    }
    
    public void setStampMode(Boolean mode) {
    	isStampMode = mode;
    }
    
    public boolean getStampMode() {
    	return isStampMode;
    }
    
    @Override
    public void run() {
    	// Stamps only when the finger is more than iconSize from the last stamp on either axis.
    	// With iconSize 64 and the last stamp at (100, 100), a move to (150, 180) qualifies
    	// because dy is 80, and the stamp's top-left is (118, 148).
    	if (((moveX - lastStampX) > iconSize) || ((moveY - lastStampY) > iconSize) || (-(moveX - lastStampX) > iconSize) || (-(moveY - lastStampY) > iconSize)){
    		Bitmap resizeIconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, true); 
    		canvas.drawBitmap(resizeIconBitmap, moveX - iconSize / 2, moveY - iconSize / 2, paint);
        	iconList = new IconList<Bitmap, PointF>();
        	iconList.setIconBitmap(resizeIconBitmap);
        	iconList.setIconPoint(new PointF(moveX - iconSize / 2, moveY - iconSize / 2));
        	lastStampX = moveX;
        	lastStampY = moveY;
        	stampCount++; 
        	drawHistory.add(iconList);
    		// run() is posted to the UI thread, so it redraws directly.
    		invalidate();
    	}
    }
}
