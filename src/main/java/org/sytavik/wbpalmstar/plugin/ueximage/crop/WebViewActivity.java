/*
 * Displays a URL in a WebView inside this activity: onCreate inflates the layout, reads the URL
 * from the "LYN" intent extra and finds the WebView, then init loads the page, keeps link
 * navigation in the same view, and turns on zoom and JavaScript.
 */
package org.sytavik.wbpalmstar.plugin.ueximage.crop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class WebViewActivity extends Activity implements View.OnClickListener{

	private String urlData;
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("layout"));
		Intent intent = getIntent();
		urlData = intent.getStringExtra("LYN");
		Log.d("lyn----->","url--------------->"+urlData);
		
		// This lookup must come after setContentView, otherwise findViewById returns null and init
		// fails.
		webView = findViewById(EUExUtil.getResIdID("webView"));
		init();
	}
	
	private void init(){
		webView.loadUrl(urlData);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
				view.loadUrl(url);
				return true;
			}
		});
		WebSettings settings = webView.getSettings();
		// 设置显示缩放按钮
		settings.setBuiltInZoomControls(true);
		//设置显示隐藏的缩放按钮
		settings.setDisplayZoomControls(true);
		//支持手动缩放页面
		settings.setSupportZoom(true);
		//设置初始化加载显示的比例
		webView.setInitialScale(120);
		settings.setJavaScriptEnabled(true);//可以动态执行js方法
		
	}

	@Override
	public void onClick(View v) {
		
	}


}
