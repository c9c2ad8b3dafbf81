/*
 * Extends the Unity player activity with public methods for copying text to the clipboard,
 * confirming before quitting, opening the app's own store page, reading a device ID, and
 * forwarding start and login details to the CPSHelper singleton. onCreate stores the activity in a
 * static field and builds a WebView, which GPGengxing uses as a fallback. The WebView's client
 * shows a dialog on certificate errors. Confirming the quit dialog stops CPSHelper, which blocks
 * for five seconds, and then kills the process.
 */
package com.prinotor.bubblehome;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;
import com.torlevel.cps.CPSHelper;

public class MainActivity extends UnityPlayerActivity  {
	
	public static Handler hd               = new Handler();
	/**
	 * Holds the most recently created activity. It stays null until onCreate runs.
	 */
	public static MainActivity mInstance = null;
	private String uId;
	private WebView webView;
	
	/**
	 * Shared process-wide instance, so any other holder sees the same state.
	 */
	private CPSHelper CPS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CPS = CPSHelper.getInstance();
		
		// Must be assigned before the WebView and the certificate dialog builder use it as their
		// context.
		mInstance = this;
		
		webView = new WebView(mInstance);
		
		// The page load waits until the user picks an answer, which calls proceed or cancel on the
		// handler.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {
			      final AlertDialog.Builder builder = new AlertDialog.Builder( mInstance );
			      String message = "SSL Certificate error.";
			      // Error kinds not listed here keep the generic text. For example, SSL_EXPIRED
			      // produces "The certificate has expired. Do you want to continue anyway?".
			      switch (error.getPrimaryError()) {
			          case SslError.SSL_UNTRUSTED:
			              message = "The certificate authority is not trusted.";
			              break;
			          case SslError.SSL_EXPIRED:
			              message = "The certificate has expired.";
			              break;
			          case SslError.SSL_IDMISMATCH:
			              message = "The certificate Hostname mismatch.";
			              break;
			          case SslError.SSL_NOTYETVALID:
			              message = "The certificate is not yet valid.";
			              break;
			      }
			      message += " Do you want to continue anyway?";

			      builder.setTitle("SSL Certificate Error");
			      builder.setMessage(message);
			      builder.setPositiveButton("continue",
			              new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
			                      handler.proceed();
			                  }
			              });
			      builder.setNegativeButton("cancel",
			              new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
			                      handler.cancel();
			                  }
			    });
			    final AlertDialog dialog = builder.create();
			    dialog.show();
			}
		});	
	}
	
	/**
	 * Replaces the current primary clip with a plain-text clip, then shows a long toast.
	 */
	public void CopyText(String copyText) {
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("simple text copy",
				copyText);
		clip.setPrimaryClip(clipData);
		Toast.makeText(this, "Copy success", Toast.LENGTH_LONG).show();
	}
	
	public void GameExit(){
		dialog_Exit(this);
	}
	
	/**
	 * First tries a market: URI built from this app's package name. If no activity handles it,
	 * switches to the https store page. The WebView becomes the content view only when some
	 * activity resolves that https intent; otherwise a toast is shown.
	 */
	public void GPGengxing() {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW,     
		     Uri.parse("market://details?id=" + getPackageName()));     
		if (viewIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(viewIntent); 
		} else {
			viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
			// The load starts before the check below, so the page is fetched even when the WebView
			// is not then shown.
			webView.loadUrl(viewIntent.getDataString());
			if (viewIntent.resolveActivity(getPackageManager()) != null) {
				setContentView(webView);
			} else {
			    Toast.makeText(this, "You don't have an app marketplace installed, not even a browser", Toast.LENGTH_SHORT).show();
			}
		} 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("eeeee", "onDestroy");
	}
	
	/**
	 * Returns an empty string when the telephony service is null or when any exception is thrown,
	 * such as a SecurityException without phone-state permission.
	 */
	public String getimeiid() {
        try {
        	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	if (tm != null) {
                return tm.getDeviceId();
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }
	
	void dialog_Exit(Context context) {  
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);  
	    builder.setMessage("Do you really want to quit the game?");  
	    builder.setTitle("Quit");  
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {              
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	            dialog.dismiss();
	            // Stop sleeps for five seconds on this UI thread before stopping native
	            // protection.
	            CPS.Stop();
	            // Ends the whole process instead of finishing the activity, so onDestroy does not
	            // run.
	            android.os.Process.killProcess(android.os.Process.myPid());
	        }  
	    });  
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	        dialog.dismiss();  
	        }  
	    });  
	    builder.create().show();  
	}
	
	/**
	 * Passes this activity as the context that the scan thread uses to query running services.
	 */
	public void CPSHelperStart(String AppSN, String gameID, String GameSecretKey)
	{
		CPS.Start(AppSN, this, gameID, GameSecretKey);
	}
	
	/**
	 * Forwards the details straight to native code; nothing is kept on the Java side.
	 */
	public void CPSHelperLogin(String userId, String userName, String userToken)
	{
		CPS.SetCurrentUserInfo(userId, userName, userToken);
	}
	
}
