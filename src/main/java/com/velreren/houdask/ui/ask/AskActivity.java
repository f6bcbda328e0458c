/*
 * Hosts the consultation page in a WebView inside a tab of a parent TabActivity, loading the
 * remote ask page when NetUtil reports a connection and a bundled asset copy otherwise.
 * prepareView wires the header back button, the WebView settings, a progress handler and a link
 * filter, with isOwnPage deciding which links stay in the WebView. The activity itself is exposed
 * to page scripts as "api", so pages can call tel and sms.
 */
package com.velreren.houdask.ui.ask;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.util.NetUtil;
import com.velreren.houdask.util.Utils;

public class AskActivity extends Activity{

    private static final String ASK_URL = "http://app.example/ask.html";
    private static final String ASSET_PATH = "/android_asset/";

    private WebView mWebView;
    private ImageView backHeader;
    private TextView mTitleView;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        setContentView(R.layout.webview_activity);
        getWindow().setWindowAnimations(0);
        prepareView();   
        SysApplication.getInstance().addActivity(this); 
    }
    
    private void prepareView(){
        mTitleView = (TextView)findViewById(R.id.title_text); 
        mTitleView.setText("我要咨询");
    	backHeader=(ImageView)findViewById(R.id.backHeader);
    	backHeader.setImageResource(R.drawable.btn_back_style);
    	OnClickListener back=new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The header button steps back through WebView history first; only with no history
			// does it switch the parent's TabHost to the "home" tab, which requires this activity
			// to be hosted by a TabActivity or the cast fails.
			if(!mWebView.canGoBack())
			{ 
				TabActivity activity = (TabActivity) AskActivity.this.getParent();
                activity.getTabHost().setCurrentTabByTag("home");
			}
			else
				mWebView.goBack();
		}};
		backHeader.setOnClickListener(back);
    	
        mWebView = (WebView)findViewById(R.id.web_view);
        
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setPluginsEnabled(true);
        webSettings.setJavaScriptEnabled(true); 
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // No-cache mode makes every load fetch from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);    
        webSettings.setDefaultTextEncodingName("GBK");
        
        mWebView.setWebChromeClient(new WebChromeClient(){
        	public void onProgressChanged(WebView view, int progress) { 
                if(progress==100){
                    // If the layout has no progressBar1, findViewById returns null and the
                    // resulting exception is swallowed here.
                    try{
                        // Hide the progress bar when loading is complete
                        findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    }catch(Exception e){
                    }
                }
            }
        }); 
        
        mWebView.setWebViewClient(new WebViewClient(){
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	    // Asset pages and pages on the ask host stay in this WebView; any other URL goes
        	    // to whatever app handles ACTION_VIEW, and returning true stops the WebView
        	    // loading it. With no such app the link is ignored.
        	    if (isOwnPage(url)) {
        	        view.loadUrl(url);
        	        return false;
        	    }
        	    try {
        	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        	    } catch (ActivityNotFoundException e) {
        	    }
        	    return true;
        	}
        	
        	@Override
        	public void onReceivedError(WebView view, int errorCode,
        			String description, String failingUrl) {
        		super.onReceivedError(view, errorCode, description, failingUrl);
        		// Any load error replaces the page with the bundled error page.
        		view.loadUrl("file:///android_asset/weixin/error.html");
        	}
        });
        
        // Binds this activity under the script name "api", which is how page scripts reach tel and
        // sms.
        mWebView.addJavascriptInterface(this, "api");
        
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);//webview滚动条界限的变化
       
        if(NetUtil.isConnect(this))//判断网络
        	mWebView.loadUrl(ASK_URL);
    	else //无网络时加载本地页面
    		mWebView.loadUrl("file:///android_asset/weixin/ask.html");
    } 
   
    private boolean isOwnPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            return path != null && path.startsWith(ASSET_PATH) && !path.contains("..");
        }
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return Uri.parse(ASK_URL).getHost().equalsIgnoreCase(uri.getHost());
        }
        return false;
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy(); 
    }
    
    public void tel(String n){
    	// ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
    	Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + n)); 
    	startActivity(it); 
    	
    }
    
    public void sms(String n){
		Uri uri = Uri.parse("smsto:" + n);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri); 
		startActivity(it); 
    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		   
		// Only the first press of a held back key opens the exit dialog and is consumed, so this
		// key does not walk WebView history; repeats and other keys get default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
        	Utils.ShowExitdialog(this);
        	return true; 
        }
    	    	
    	return super.onKeyDown(keyCode, event);
    }

    
}
