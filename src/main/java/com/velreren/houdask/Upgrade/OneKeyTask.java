/*
 * Queues every lesson still awaiting download in one pass, behind a progress dialog on
 * HomeActivity. doInBackground asks LessonManager for the pending count, then walks
 * listByAllCourse(), resolves each lesson's address through Utils.GetActualUrl, hands the lesson
 * to the shared DownloadManager and records status 3. The dialog's cancel button sets isStop and
 * cancels all downloads, and the loop checks isStop before each lesson.
 */
package com.velreren.houdask.Upgrade;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.manager.DownloadManager;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.ui.home.HomeActivity;
import com.velreren.houdask.util.Utils;

import java.util.List;

public class OneKeyTask extends AsyncTask<Void, Void, String> { 
	public DownloadManager downloadManager;		
	private LessonManager lessonManager;	
	private ProgressDialog mProgressDialog;
	private HomeActivity context;
	/**
	 * Marked volatile because the cancel button writes it on the UI thread while the worker thread
	 * reads it.
	 */
	private volatile boolean isStop = false;
	public OneKeyTask(Context context) {     
		this.context = (HomeActivity) context;   
		// A shared instance, sized by EastStudy.maxThreadCount.
		downloadManager  =DownloadManager.getInstance(context, EastStudy.maxThreadCount);		
		lessonManager = new LessonManager(context);
    }

    @Override
    protected void onPostExecute(String result) {  
    	if (mProgressDialog != null){
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
    	
    	// A toast appears only when doInBackground set a message; msg stays null once lessons have
    	// been queued.
    	if (result != null && !"".equals(result)) {
    		Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    	} 
    }

    @Override
    protected void onPreExecute() { 
    	try {
    		mProgressDialog = new ProgressDialog(context);
    		mProgressDialog.setCancelable(false);
    		mProgressDialog.setIndeterminate(true);
    		mProgressDialog.setTitle("一键下载");
    		mProgressDialog.setMessage("请稍候...");
    		mProgressDialog.setButton("取消下载", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				isStop = true; 
    				downloadManager.cancelAll();
    				mProgressDialog.dismiss();
    				mProgressDialog = null;
    			}
    		});
    		mProgressDialog.show();
    	}
    	catch(Exception ex)
    	{
    	}
    }

    @Override
    protected String doInBackground(Void... params) {
    	String msg = null;
    	// Work proceeds only when Utils.netToast returns false.
    	if (!Utils.netToast(context)) {
	    	int count = lessonManager.unDownload();
	    	if (count == 0) {
	        	msg =  "暂无新课件下载";
	    	} else {
	    		//下载列表
	    		List<Lesson> ls = lessonManager.listByAllCourse();
	    		for (Lesson l : ls) {
	    			if (!isStop) {
	    				// Appends the fixed serial and the Utils.getTelphoneIMEI value as query
	    				// parameters.
	    				String strRequestUrl = l.getUrl() + "&tqpadsn=" + "hd0001" + "&tqpadmac=" + Utils.getTelphoneIMEI(context);
	    		        String strUrl = Utils.GetActualUrl(strRequestUrl);
	    		        // An empty resolved address skips the lesson and leaves its status
	    		        // unchanged.
	    		        if (!strUrl.equals("")) {
	    		        	l.setUrl(strUrl);
	    		        	downloadManager.execute(l);

	        				// Status 3 is stored right after the lesson is queued, not when its
	        				// download finishes.
	        				l.setStatus(3);
	        				lessonManager.updateStatus(l);	        					        		
	    		        }					
	    			} else {
	    				break;
	    			}
	    		}
	    	}
    	}
    	return msg;
    }
}
