/*
 * Performs the same two-stage XML login as the course-list task, opening its own HttpURLConnection
 * for each stage, and then acts on the outcome for HomeActivity. login() returns 1 for an accepted
 * login, 0 for a refusal, 2 for network, HTTP or parse failures, and 3 when the entry server names
 * a new app address. While bGetRet is true, onPostExecute offers an update through UpdateManager
 * on 3 and starts OneKeyUpgradeTask with randSerialNo on any code other than 2 or 3. When bGetRet
 * is false, it shows the refusal text in an alert instead. The "url" setting saved in stage one is
 * read back to build stage two.
 */
package com.velreren.houdask.Upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.velreren.houdask.R;
import com.velreren.houdask.manager.UpdateManager;
import com.velreren.houdask.ui.home.HomeActivity;
import com.velreren.houdask.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OneKeyLoginTask extends AsyncTask<String, Long, Cursor[]> {
	private ProgressDialog mProgressDialog;      
	private HomeActivity context;
	/**
	 * Cleared only when login() returns 0, which sends onPostExecute to the error alert instead of
	 * the follow-up branch.
	 */
	private boolean bGetRet = true;	
	/**
	 * Has two uses: it holds the randserial value handed to OneKeyUpgradeTask after a success, or
	 * the emsg text shown in the alert after a refusal.
	 */
	private String randSerialNo;
	private int nLoginRet;
	private String new_app_url;

    private boolean mNetworkAvailable;
    
	/**
	 * The context is cast to HomeActivity, so any other Context throws ClassCastException here.
	 */
	public OneKeyLoginTask(boolean aNetworkAvailable, Context context, boolean aIsWifi){
		mNetworkAvailable = aNetworkAvailable;
		this.context = (HomeActivity) context;
	}
	@Override
	protected void onPostExecute(Cursor[] result) {
        if(mNetworkAvailable)
        {
    		// The test matches the one in onPreExecute, which is the only place the dialog is
    		// created.
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}

        if (bGetRet)
        {        	
        	if (nLoginRet == 3)
        	{
        		// A failure while building or showing the update prompt is only printed, so the
        		// exception does not propagate out of onPostExecute.
        		try {
					UpdateManager mUpdate = new UpdateManager(context);	
	            	mUpdate.showNoticeDialog(new_app_url);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	else
        	{
        		// Code 2 ends with no message; any other code here passes the serial from the
        		// second login to a new OneKeyUpgradeTask.
        		if (nLoginRet != 2)
            		new OneKeyUpgradeTask(mNetworkAvailable, context, randSerialNo).execute("");
        	}            	
        }
        else
        {
			AlertDialog.Builder lgbuilder = new AlertDialog.Builder(context);
	        lgbuilder.setTitle(R.string.ERROR_TIP);
	        // Shows the emsg text that login() stored after a refusal.
	        lgbuilder.setMessage(randSerialNo);
	        lgbuilder.setPositiveButton(android.R.string.ok,
		            new DialogInterface.OnClickListener() {
	
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            }).create().show();
        }
	}

	@Override
	protected void onPreExecute() {    	
        if(mNetworkAvailable)
        {
    	    Resources res = context.getResources();    
		    // The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
		    // dismisses it.
		    mProgressDialog = ProgressDialog.show(context, null, res.getString(R.string.login_message), true, false);
        }
	}

	@Override
	protected Cursor[] doInBackground(String... arg0) {    		
        if(mNetworkAvailable)

        {   
    	    // Both requests run on this worker thread, and each is bounded by the timeouts set in
    	    // login().
    	    nLoginRet = login();

            if (nLoginRet == 0)
            {
            	bGetRet = false;
            } 
            else
            {
            	bGetRet = true;
            }
		}    		
        
		return null;
	}
	
	
	
	/**
	 * Returns the outcome code; con and inputstream1 are shared by both stages, and each stage's
	 * finally disconnects the connection and closes the stream.
	 */
	private int login()
	{		
		InputStream inputstream1 = null;
		HttpURLConnection con = null;
		try
		{
			if(!mNetworkAvailable)
				return 2;
			try {				
                String loginUri = String
                        .format("http://mobile.lessons.example/xmlaction!mainloginxml.do?tqpadsn=%s&tqpadver=%s",
                        		"hd0001", Utils.getVersion(context));
                Log.v("main", loginUri);
                URL url = new URL(loginUri);     
                con = (HttpURLConnection) url.openConnection();
                // Redirects are followed, and 3 * 1000 = 3000 ms limits both the connect and each
                // read, so a stalled server throws and yields code 2.
                con.setInstanceFollowRedirects(true);	          
                con.setReadTimeout(3 * 1000);
                con.setConnectTimeout(3 * 1000);
                con.connect();                
                int status = con.getResponseCode();     
                // getContentLength returns -1 when the length is unknown, so only an explicit zero
                // length is rejected; any status other than 200 gives 2.
                if (status == HttpURLConnection.HTTP_OK
                        && con.getContentLength() != 0) {
    				DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory
    						.newInstance();
    				documentbuilderfactory.setValidating(false);
    				documentbuilderfactory.setIgnoringComments(true);
                    inputstream1 = con.getInputStream();
                    DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
                    Document document = documentbuilder.parse(inputstream1);
                    // The last SUCCESS element wins; with none, the string stays empty and ends in
                    // return 2.
                    NodeList nodelist = document.getElementsByTagName("SUCCESS");
                    String strSuccess = "";
                    for (int i = 0, nodelen = nodelist.getLength(); i < nodelen; i++) {
                        Element element = (Element) nodelist.item(i);
                        strSuccess = element.getAttribute("value");
                    }
    				if (strSuccess.equals("1")) {
    					String strRequestUrl = "";    				    
    					NodeList nlist = document.getElementsByTagName("randserial");    					
        				for (int i = 0, nodelen = nlist.getLength(); i < nodelen; i++) {
        					Element element = (Element) nlist.item(i);
        					strRequestUrl = element.getAttribute("value");    					
    					}
        				// The saved address feeds the second stage through Utils.get.
        				if ("".equals(strRequestUrl)==false)
        					Utils.add(context,"url",strRequestUrl);
        				else
        					return 2;//没有得到合理的访问地址，报错
					}
    				else if (strSuccess.equals("2")) {
    					NodeList nlist = document.getElementsByTagName("randserial");    					
        				for (int i = 0, nodelen = nlist.getLength(); i < nodelen; i++) {
        					Element element = (Element) nlist.item(i);
        					new_app_url = element.getAttribute("value");
    					}
        				// It is null when the response has no randserial element.
        				if (new_app_url != null && "".equals(new_app_url) ==false)
        					return 3;
        				else 
        					return 2;
					}
    				else
    				{
    					return 2;
    				}
                }
                else
                {
                	return 2;
                }
			} catch (Exception e) {
				return 2;
			}
			finally
			{
				if (con != null)
					con.disconnect();
				if (inputstream1 != null) {
					try {
						inputstream1.close();
					} catch (Exception e) {						
					}
				}
			}	
            // Only a first response with SUCCESS 1 and a saved address reaches this block.
            try {
                //进入第二次连接，详细登录
                String mainurl = Utils.get(context, "url");
                // The version, the Utils.getTelphoneIMEI value and the fixed serial fill the three
                // %s slots that follow the stored base address.
                String loginUri = String.format(
                		mainurl + "/xmlaction!loginxml.do?tqpadver=%s&tqpadmac=%s&tqpadsn=%s", 
                		Utils.getVersion(context), 
                		Utils.getTelphoneIMEI(context),
                		"hd0001");
                Log.v("main","1 LOGIN "+loginUri);
                // A malformed address throws here and is reported as 2 by the catch.
                URL url = new URL(loginUri);   
                con = (HttpURLConnection) url.openConnection();
                con.setInstanceFollowRedirects(true);	          
                con.setReadTimeout(3 * 1000);
                con.setConnectTimeout(3 * 1000);
                con.connect();                
                int status = con.getResponseCode();     
                if (status == HttpURLConnection.HTTP_OK
                        && con.getContentLength() != 0) {
                    DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
                    documentbuilderfactory.setValidating(false);
                    documentbuilderfactory.setIgnoringComments(true);
                    inputstream1 = con.getInputStream();
                    DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
                    Document document = documentbuilder.parse(inputstream1);
                    NodeList nodelist = document.getElementsByTagName("SUCCESS");
                    String strSuccess = "";
                    for (int i = 0, nodelen = nodelist.getLength(); i < nodelen; i++) {
                        Element element = (Element) nodelist.item(i);
                        strSuccess = element.getAttribute("value");
                    }

                    if (strSuccess.equals("1")) {
                        NodeList nlist = document.getElementsByTagName("randserial");
        				// The last randserial value wins, and each weibo attribute is saved with
        				// Utils.add.
        				for (int i = 0, nodelen = nlist.getLength(); i < nodelen; i++) {
        					Element element = (Element) nlist.item(i);
        					randSerialNo = element.getAttribute("value");
        					String weibo = element.getAttribute("weibo");
        					Log.v("main","main  weibo"+weibo);
        					Utils.add(context,"weibo",weibo);
        				}
                        return 1;/*LOGIN OK*/
                    } else {
                        NodeList nlist = document.getElementsByTagName("errormsg");
        				for (int i = 0, nodelen = nlist.getLength(); i < nodelen; i++) {
        					Element element = (Element) nlist.item(i);
        					// The error text is kept for the alert built in onPostExecute.
        					randSerialNo = element.getAttribute("emsg");
        				}
                        return 0;/*LOGIN Failed*/
                    }                	
                } 
                else
                {
                	return 2;
                }
                
            } catch (Exception e) {
                return 2;/*LOGIN EXCEPTION*/
            } finally {
            	if (con != null)
            		con.disconnect();
                if (inputstream1 != null) {
                    try {
                        inputstream1.close();
                    } catch (Exception e) {

                    }
                }
            }
		}
		catch(Exception ex)
		{
			// Catches anything thrown outside the two inner try blocks and reports it as 2.
			return 2;
		}
		finally
		{
			if (con != null)
        		con.disconnect();
			if (inputstream1 != null) {
				try {
					inputstream1.close();
				} catch (Exception e) {

				}
			}
		}
	}   
}
