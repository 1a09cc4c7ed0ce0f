/*
 * Hosts the portal site in a WebView and bridges it to native features. Page script calls an
 * object registered as "e5eapi" to start or stop Wjservice, open the QR scanner, set a menu flag
 * and send WeChat shares. Each page URL drives the UI: the WebViewClient shows or hides the bottom
 * bar, shows a loading overlay on the first load, records the URL for sharing and keeps only links
 * on the two known hosts inside the app. Scanner and file-chooser results come back through
 * onActivityResult. A broadcast receiver registered in onCreate and unregistered in onDestroy
 * loads the logout URL when asked.
 */
package com.e5e.jkbb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.e5e.service.Wjservice;
import com.e5e.socket.ConnectState;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class MainActivity extends Activity {

    // Request codes let onActivityResult tell a scanner result from a file-chooser result.
    private static final int SCANNING_REQUEST_CODE = 1;
    private static final int FILECHOOSER_RESULTCODE = 2;
    private ImageButton btnGoback = null;
    private ImageButton btnHome = null;
    private ImageButton btnShare = null;
    private LinearLayout linearLay = null;
    private WebView wView = null;
    private WebSettings wSettings;
    private FrameLayout frameLayout;
    // Stays 1 until the first page finishes, so the loading overlay appears only for the first
    // load.
    private int loadstate = 1;
    // Cleared when Back is pressed on a webid=871 page without partid, and set again when a
    // partid, business or memberadmin URL starts loading; while false, Back does not walk WebView
    // history.
    private boolean  islive = true;
    // Drives press-twice-to-exit at the history root: 1 means the next Back shows a toast and is
    // consumed, 0 means the next Back reaches the Activity.
    private int goState = 1;
    // Set by onQRCode and read in onActivityResult: "1" sends the scan to the page, "0" opens
    // NotifiUrlActivity, and any other value drops it.
    private String qrcid = "0";	
	private static int sdkVersion=0;
	private String url="http://portal.example";
	private boolean menuStatu=false;
	// Pending file-chooser callbacks, a single Uri one for older WebViews and a Uri[] one for
	// onShowFileChooser; each is nulled after it is answered.
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mUploadMessages;
	private static final String  DNSSTR="portal.example";
	// IWXAPI 是第三方app和微信通信的openapi接口
	private  IWXAPI wxApi=null;
	// APP_ID 替换为你的应用从官方网站申请到的合法appId
	private static final String APP_ID = "YOUR_WX_APP_ID";
	 // Updated on each page start and each received title, for use as the share link and title.
	 private String shareUrl="";
	 private String shareTitle="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    	
    	sdkVersion=Build.VERSION.SDK_INT;
    	goState = 1;
        btnGoback = (ImageButton) findViewById(R.id.main_footbar_back);
        btnHome = (ImageButton) findViewById(R.id.main_footbar_home);
        btnShare = (ImageButton) findViewById(R.id.main_footbar_fode);
        linearLay = (LinearLayout) findViewById(R.id.bottom_panel);
        btnGoback.setOnClickListener(new BtnGobackOnclick());
        btnHome.setOnClickListener(new BtnHomeOnclick());
        btnShare.setOnClickListener(new BtnShareOnclick());
        
        wView = (WebView) findViewById(R.id.wView);
        frameLayout = (FrameLayout) findViewById(R.id.mypic);
        wSettings = wView.getSettings();
        // Network images stay blocked until the first onPageFinished unblocks them.
        wSettings.setBlockNetworkImage(true);
        wSettings.setJavaScriptEnabled(true);
        wSettings.setAllowFileAccess(true);		
        wSettings.setDomStorageEnabled(true);
        if(dwFlag){wView.setDownloadListener(new WvDownloadListener());}
        // API 16 and above gets Wccb, which also handles the three-argument and Uri[] chooser
        // callbacks; older versions get Wccl with the two-argument form.
        if(sdkVersion>=Build.VERSION_CODES.JELLY_BEAN){wView.setWebChromeClient(new Wccb());}
        else {wView.setWebChromeClient(new Wccl());}
        
        // Methods marked @JavascriptInterface can be called from page script as e5eapi.name(...);
        // WebView runs these calls on a background thread, not the UI thread.
        wView.addJavascriptInterface(new Object(){
        	@JavascriptInterface  
            public void onBddw(){ 
            }
        	@JavascriptInterface  
            public void onPayReq(String prepayid){ 
            	Toast.makeText(getApplicationContext(), prepayid, Toast.LENGTH_SHORT).show();
            }

        	
        	@JavascriptInterface  
            public void onConnect(String uid,String user){
            	// The service is started only while ConnectState.socketState is false; uid and
            	// user are put in the shared static ConnectState fields before startService.
            	if(!ConnectState.socketState){
            		ConnectState.uid=uid;
            		ConnectState.user=user;
            		// Any failure to start the service is printed and swallowed, so the page call
            		// returns normally.
            		try{
						Intent intent = new Intent(MainActivity.this,Wjservice.class);
						startService(intent);
					}catch(Exception e){
						e.printStackTrace();
					}           		
            	}

            }
            
            @JavascriptInterface  
            public void onClose(){
				try {
					Intent intent = new Intent(MainActivity.this,
							Wjservice.class);
					stopService(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}  			
            }
            
            @JavascriptInterface  
            public void onQRCode(String cid){
            	// Stored so that onActivityResult can route the scan result once the scanner
            	// returns.
            	qrcid = cid;
    			Intent intent = new Intent();
    			intent.setClass(MainActivity.this, MipcaActivityCapture.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivityForResult(intent, SCANNING_REQUEST_CODE);
            }

            @JavascriptInterface  
            public void onMenushow(String statu){
            	// Values other than "1" or "0" leave menuStatu unchanged.
            	if("1".equals(statu)) menuStatu=true;
            	else if("0".equals(statu))menuStatu=false;
            }
            
            @JavascriptInterface  
            public void onWxShare(String title,String url,String description,String flag){
						try {
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = url;
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = title;
							msg.description = description;
							Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share);
							msg.setThumbImage(thumb);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							// The current time in milliseconds serves as the request's transaction
							// id.
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							if(flag.equals("0"))req.scene = SendMessageToWX.Req.WXSceneSession;
							else if(flag.equals("1"))req.scene = SendMessageToWX.Req.WXSceneTimeline;
							else if(flag.equals("2"))req.scene = 2;
							wxApi.sendReq(req);
						} catch (Exception e) {
							e.printStackTrace();
						} 
            }
        }, "e5eapi");
        
        wView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Back is handled; every other key event returns false and
				// passes on.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					boolean backMenu = false;
					String curUrl = wView.getUrl();//获取当前页面url					
					// On business, member-admin or login pages, Back goes to the home URL when the
					// URL lacks "act" or contains "login"; otherwise it falls through to history
					// handling.
					if (curUrl.indexOf("app=app-business") > 0|| curUrl.indexOf("app-memberadmin") > 0|| curUrl.indexOf("app-login") > 0) {
						if ((curUrl.indexOf("act") < 0)|| curUrl.indexOf("login") > 0){wView.loadUrl(url);return true;}									
					} else {
						if (!(curUrl.indexOf("partid") >= 0)&& curUrl.indexOf("webid=871") > 0) { islive = false;}			
						// On a webid=871 page history steps back once here, and if islive is still
						// true because the URL had partid, the block below can step back again.
						if(curUrl.indexOf("webid")>0&&curUrl.indexOf("webid=871")>0){
							wView.goBackOrForward(-1);
						}
					}
					// Example at the history root with goState 1: the first Back shows the toast
					// and sets goState to 0, the second returns false so the Activity handles
					// Back; any history goBack resets goState to 1.
					if (wView.canGoBack() && islive) {
						goState = 1;
						wView.goBack();
						backMenu = true;
					} else if (goState == 1) {
						goState = 0;
						Toast.makeText(getApplicationContext(),"再按一次，退出杰克宝宝", Toast.LENGTH_SHORT).show();						
						backMenu = true;
					}
					return backMenu;
				}
				return false;
			}
		});
		
        wView.setWebViewClient(new WebViewClient() {
        	
        	private void onFooterstate(String url) {
        		if (url.indexOf(DNSSTR) > 0) {
        			if (url.indexOf("webid") > 0) {
        				if (url.indexOf("webid=871") > 0) {
        					linearLay.setVisibility(android.view.View.GONE);
        				} else {
        					linearLay.setVisibility(android.view.View.VISIBLE);
        				}
        			} else {
        				linearLay.setVisibility(android.view.View.GONE);
        			}
        		} else {
        			if (url.indexOf("webid") > 0) {
        				linearLay.setVisibility(android.view.View.GONE);
        			} else if (url.indexOf("app=app-business") > 0|| url.indexOf("app-memberadmin") > 0|| url.indexOf("app-login") > 0) {
        				linearLay.setVisibility(android.view.View.GONE);        			
        			} else {
        				linearLay.setVisibility(android.view.View.VISIBLE);
        			}
        		}
        	}
        	
        	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Only non-tel: URLs whose host is exactly the portal host or main.example load
        		// inside the WebView; everything else goes to the system through ACTION_VIEW.
        		// Returning true stops WebView from loading it by itself.
        		Uri uri = Uri.parse(url);
        		if (url.indexOf("tel:") < 0 && (DNSSTR.equals(uri.getHost()) || "main.example".equals(uri.getHost()))) {view.loadUrl(url);}
        		else {
        			startActivity(new Intent(Intent.ACTION_VIEW,uri));
        		}
        	    return true;      
        	}
        	
        	@Override
        	public void onPageStarted(final WebView view, final String url,Bitmap favicon) {               
                super.onPageStarted(view, url, favicon);   
                // The overlay shows only while loadstate is 1, so later navigations keep the
                // WebView visible.
                if (loadstate == 1) { wView.setVisibility(android.view.View.GONE);frameLayout.setVisibility(android.view.View.VISIBLE);}
                // Loading these URLs re-enables Back history navigation and resets the exit toast.
                if (url.indexOf("partid") > 0|| url.indexOf("app=app-business") > 0|| url.indexOf("app-memberadmin") > 0) {
                	islive = true;
					goState = 1;
				}
                onFooterstate(url);
                shareUrl=url;
        	}
        	
        	@Override
			public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
                // After the first finish the overlay is swapped for the WebView and loadstate
                // drops to 0, so this happens once.
                if (loadstate == 1) { frameLayout.setVisibility(android.view.View.GONE);wView.setVisibility(android.view.View.VISIBLE); }
                loadstate = 0;
                wSettings.setBlockNetworkImage(false);                
        }});
        wView.loadUrl(url);
        regMsg();
        regWx();
    }

	// openFileChooser has no @Override because WebView finds it by name. onShowFileChooser saves
	// the Uri[] callback and reuses that method with a null single callback; returning true means
	// the app will answer the callback.
	class Wccb extends WebChromeClient {
		
          // For Android 4.1 to 4.4
	    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
	    {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), FILECHOOSER_RESULTCODE); 
        }

	    // For Android 5.0+
	    @Override
	    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
	    {
	        mUploadMessages = filePathCallback;
	        openFileChooser(null, "image/*", "");
	        return true;
	    }
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			shareTitle=title;
		}
	}
	
	// Chrome client for API levels below 16, where WebView calls the two-argument openFileChooser.
	class Wccl extends WebChromeClient {
		
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
        {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult( Intent.createChooser(i, "完成操作需要使用"), FILECHOOSER_RESULTCODE);
        }
	
		@Override
		public void onReceivedTitle(WebView view, String title) {
			shareTitle=title;
		}
	}
     
    // Must run before a share call, since wxApi stays null until this creates it with signature
    // checking on and registers APP_ID.
    private void regWx(){
    	// 通过WXAPIFactory工厂，获取IWXAPI的实例
    	wxApi =WXAPIFactory.createWXAPI(this, APP_ID, true);
        //注册到微信
        wxApi.registerApp(APP_ID); 
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware Menu key is consumed, so it never opens the options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver in regMsg, which onCreate always calls.
		unregisterReceiver(msgReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String result;
		Intent intent;
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// On RESULT_OK the scanner's Intent is taken to be present; the text is read from
				// its "result" extra.
				Bundle bundle = data.getExtras();
				result = bundle.getString("result");
				if (qrcid.equals("1")) {
					// escape the scanned text so it stays inside the JS string literal
					String jsArg = result == null ? null : toJsStringContent(result);
					wView.loadUrl("javascript:onUrl('" + jsArg + "')");
				} else if (qrcid.equals("0")) {
					intent = new Intent(this, NotifiUrlActivity.class);
					intent.putExtra("url", result);
					startActivity(intent);
				}
			}
			break;
		case FILECHOOSER_RESULTCODE:  
	            // A cancelled pick or empty data gives null. Both callbacks are answered, then
	            // cleared, so each is answered once and the next chooser starts fresh.
	            Uri chosenUri = data == null || resultCode != RESULT_OK ? null  
	                    : data.getData();  
	            if (null != mUploadMessages) {
	            	mUploadMessages.onReceiveValue(chosenUri == null ? null : new Uri[]{chosenUri});
	            	mUploadMessages = null;
	            }
	            if (null == mUploadMessage) return;  
	            mUploadMessage.onReceiveValue(chosenUri);  
	            mUploadMessage = null;  
	            break;  
	        default:  
	        	break;  

		}
	}

    private static String toJsStringContent(String s) {
    	StringBuilder sb = new StringBuilder(s.length() * 2);
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
    			sb.append(c);
    		} else {
    			String hex = Integer.toHexString(c);
    			sb.append("\\u");
    			for (int k = hex.length(); k < 4; k++) sb.append('0');
    			sb.append(hex);
    		}
    	}
    	return sb.toString();
    }

    // Example: when history exists and the URL has webid but not webid=871, the home URL loads; a
    // webid=871 page or a URL without webid goes back one step; with no history the home URL
    // loads.
    public class BtnGobackOnclick implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            if (wView.canGoBack()) {
                String curUrl = wView.getUrl();
                if (curUrl.indexOf("webid") > 0) {
                    if (curUrl.indexOf("webid=871") < 0) {
                        wView.loadUrl(url);
                    } else {
                        wView.goBack();
                    }
                } else {
                	wView.goBack();
                }
            } else {wView.loadUrl(url);}
        }
    }


    public class BtnHomeOnclick implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            wView.loadUrl(url);
        }
    }
    
    public class BtnShareOnclick implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
     		// Runs the page's own showwxshare() function; nothing happens natively if the page
     		// lacks it.
     		wView.loadUrl("javascript:showwxshare()");      
        }
    }

    private MsgReceiver msgReceiver;

    public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "logout" extra reads as 0; only 1 loads the logout URL.
			int logout=intent.getIntExtra("logout", 0);
			if(logout==1){
				wView.loadUrl("http://main.example/index.php?app=app-business&act=systemlogout");
			}
		}
    }
    
    private void regMsg(){
    	msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action string reach MsgReceiver.
        intentFilter.addAction("com.e5e.weijia.RECEIVER");
        registerReceiver(msgReceiver, intentFilter);
    }
    
    private void share(){
		// The index of the tapped item, 0 to 2, becomes the flag string, so the items map in order
		// to session, timeline and scene 2; the page title is sent as both title and description.
		String[] arrwxs=new String[]{"分享到微信好友","分享到朋友圈","微信收藏"};
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)  
		        .setTitle("微信分享")  
		        .setIcon(R.drawable.wx)
		        .setItems(arrwxs, new DialogInterface.OnClickListener() {  
		
		            @Override  
		            public void onClick(DialogInterface dialog, int which) {  
		            	onWxShare(shareTitle, shareUrl, shareTitle, String.valueOf(which));
		               }
		            });  
		        alertDialog.show();
    }
    
    // Native twin of e5eapi.onWxShare with the same flag mapping, used by the share dialog.
    private void onWxShare(String title,String url,String description,String flag){
		try {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share);
			msg.setThumbImage(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			if(flag.equals("0"))req.scene = SendMessageToWX.Req.WXSceneSession;
			else if(flag.equals("1"))req.scene = SendMessageToWX.Req.WXSceneTimeline;
			else if(flag.equals("2"))req.scene = 2;
			wxApi.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		} 
    }
    
    
    private boolean dwFlag = false;
    private class WvDownloadListener  implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {
			// The download's own URL is ignored; the portal home URL is opened in an external app.
			Uri uri = Uri.parse(MainActivity.this.url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}      
    }

}
