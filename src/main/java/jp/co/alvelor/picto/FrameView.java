/*
 * Draws a single frame bitmap at the view's top-left corner, unscaled. setFrameBitmap replaces the
 * frame and repaints. clear swaps in the no-frame image stored in the app's files directory.
 */
package jp.co.alvelor.picto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 写真枠表示用クラスです
 */
public class FrameView extends View {
	
    private Canvas canvas;
    private Paint paint;
    private Bitmap frameBitmap;
    private boolean isClear = false;
    
    /**
     * コンストラクタです．
     * @param context このビューのコンテキスト
     */
    public FrameView(Context context) {
    	super(context);
    	canvas = new Canvas();
    	paint = new Paint();
    	paint.setAntiAlias(true);
    	setFocusable(true);
    }
    
    /**
     * 写真枠を削除します．
     */
    public void clear(){
    	try {
    		// Loads the no-frame PNG through a file URL. If opening fails, the old frame stays. If
    		// decoding fails, the frame becomes null and onDraw draws nothing.
    		URL url = new URL("file://" + getContext().getFilesDir().getPath() + "/picto_frame_noframe_0.png");
			InputStream inputStream = (InputStream)url.getContent();
			setFrameBitmap(BitmapFactory.decodeStream(inputStream));
			inputStream.close();
		} catch (IOException e) {
		}
    	invalidate();
    }
    
    /**
     * 描画を開始します．
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	if ( frameBitmap != null){
    		canvas.drawBitmap(frameBitmap, 0, 0, paint);
    	}
    }
    
    /**
     * 背景のBitmapを指定します．
     * @param frame　指定するBitmap
     */
    public void setFrameBitmap(Bitmap frame){
    	frameBitmap = frame;
    	invalidate();
    }
    
    /**
     * 現在の背景のBitmapを取得します．
     * @return　背景のBitmap
     */
    public Bitmap getFrameBitmap(){
    	return frameBitmap;
    }
}
