/*
 * Shows the app manual in a full-screen WebView with JavaScript enabled and picks the page by the
 * device locale. A button closes the activity.
 */
package jp.co.alvelor.picto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Locale;

/**
 * 取説のアクティビティです．
 */
public class ManualActivity extends Activity {
	public static final String MANUAL_JP = "http://manual.example/app/";
	public static final String MANUAL_ZH = "http://manual.example/app/simplified_chinese.html";
	public static final String MANUAL_ZH_TW = "http://manual.example/app/traditional_chinese.html";
	
    /**
     * クリエイトです．
     * WebViewを作成し，読み込んで表示させます．
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because requesting a window feature after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manual);
        WebView manualWeb = (WebView) findViewById(R.id.manual_web);
        manualWeb.setVerticalScrollbarOverlay(true);
        manualWeb.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps links loading inside this WebView instead of handing them
        // to a browser. Both overrides only call through to the superclass.
        manualWeb.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		super.onPageStarted(view, url, favicon);
        	}
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        	}
        });
        
        // Locale.toString gives language_country, so zh_TW selects the Traditional Chinese page
        // and zh_CN the Simplified one. Every other locale, including other Chinese regions such
        // as zh_HK, gets the Japanese page.
        String myLocale = String.valueOf(Locale.getDefault());
    	
        if(myLocale.equals("zh_TW")){
        	manualWeb.loadUrl(MANUAL_ZH_TW);
        }else if(myLocale.equals("zh_CN")){
        	manualWeb.loadUrl(MANUAL_ZH);
        }else{
	        manualWeb.loadUrl(MANUAL_JP);
        }
        
        Button manualButton = (Button) findViewById(R.id.button_manual_close);
        // The close button finishes the activity and returns to the previous screen.
        manualButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ManualActivity.this.finish();
            }
        }); 
    }
}
