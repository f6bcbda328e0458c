/*
 * Lists bulletins fetched as XML from the configured server and opens the tapped one in
 * BulletinActivity. onCreate builds the shared list and adapter, then a worker thread runs
 * getConnetion, which does the HTTP request and parses into a fresh list; the result is appended
 * to the shared list and the adapter refreshed on the UI thread, so the shared list is only
 * changed there. The exit dialog and LessonManager handling match BulletinActivity.
 */
package com.velreren.houdask.ui.bulletin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.bean.Bulletin;
import com.velreren.houdask.bean.Downloads;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BulletinListActivity extends Activity{

	ListView mListView;
	private ImageView backHeader;
	private TextView mTitleView;
	/**
	 * Shared by the adapter and the click handler, so a list position indexes straight into it;
	 * only the UI thread adds to it.
	 */
	List<Bulletin> list;
	private SharedPreferences mSharedPreferences;
	public LessonManager lessonManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bulletin_list_activity);
		getWindow().setWindowAnimations(0);
		
		// Must come before prepareView: the adapter keeps whatever reference list holds at that
		// moment.
		list = new ArrayList<Bulletin>();
		prepareView();
		// The list is fetched off the main thread, where the platform refuses network calls.
		new Thread() {
			@Override
			public void run() {
				final List<Bulletin> bulletins = getConnetion();
				runOnUiThread(new Runnable() {
					public void run() {
						// The fetched items are appended, not substituted, because the adapter
						// holds this exact list object.
						list.addAll(bulletins);
						((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
					}
				});
			}
		}.start();
		SysApplication.getInstance().addActivity(this);
	}

	/**
	 * True as soon as any reported network is connected; an empty array gives false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = manager.getAllNetworkInfo();
		for (int i = 0; i < info.length; i++) {
			if (info[i].isConnected()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs on the worker thread and returns a list, not null: empty on a non-200 reply, a zero
	 * content length or an exception before parsing, and partly filled if parsing fails midway.
	 * The local list shadows the field, so nothing here touches the adapter's data.
	 */
	List<Bulletin> getConnetion(){
		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;
		List<Bulletin> list = new ArrayList<Bulletin>();
		
		// Offline only posts a notice to the UI thread; the request below still runs and, with no
		// connection, normally fails into the catch.
		if(!isNetworkAvailable()){
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(BulletinListActivity.this);
					dlgBuilder.setTitle(R.string.network_title);
					dlgBuilder.setMessage(R.string.network_message); 
					dlgBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
						}
					});
					dlgBuilder.create().show();
				}
			});
		}	
		try {
			String url_str = Utils.get(this, "url")+EastStudy.bulletinUrl;
			URL url = new URL(url_str);
			Log.v("main", "公告 " + url_str);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			// The 3000 ms limit covers connecting only; no read timeout is set here.
			urlConnection.setConnectTimeout(3000);
			urlConnection.connect();

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
					&& urlConnection.getContentLength() != 0) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				factory.setIgnoringComments(true);
				// The parser neither validates against a DTD nor expands entity references, and
				// comments are dropped.
				factory.setExpandEntityReferences(false);
				inputStream = urlConnection.getInputStream();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(inputStream);
				
	            String retVal = "";
	            NodeList nodeSUCCESS = doc.getElementsByTagName("SUCCESS");
	            // If several SUCCESS elements appear, the last one's value wins; with none, retVal
	            // stays empty and the error branch runs.
	            for (int k = 0, nSUCCESS = nodeSUCCESS.getLength(); k < nSUCCESS; k++) {
	                Element elementSUCCESS = (Element) nodeSUCCESS.item(k);
	                retVal = elementSUCCESS.getAttribute("value");
	            }
	            
	            if(retVal.equals("1")){//解析成功
					NodeList nodeList = doc.getElementsByTagName("bulletin");
	        		if(nodeList.getLength() == 0)
	        			Utils.showToast(this, "暂无新闻");
	        		
	                for (int i = 0, nCount = nodeList.getLength(); i < nCount; i++) {
	                	Bulletin bulletin = new Bulletin();
	                    Element element = (Element) nodeList.item(i);
	                    bulletin.setTitle(element.getAttribute("title"));
	                    // date and sort_order must be numeric; a bad value throws, the outer catch
	                    // logs it, and the list keeps only the bulletins before it, e.g. a failure
	                    // on the third element returns two.
	                    bulletin.setDate(Long.parseLong(element.getAttribute("date")));
	                    bulletin.setSort_order(Integer.parseInt(element.getAttribute("sort_order")));
	                    bulletin.setUrl(element.getAttribute("url"));
	                    list.add(bulletin);
	                }	                
	            }else{
        			NodeList nodeList = doc.getElementsByTagName("errormsg");
        			// Each errormsg element shows its emsg text as a separate toast.
        			for (int i = 0, nCount = nodeList.getLength(); i < nCount; i++) {
                        Element element = (Element) nodeList.item(i);
                        String message = element.getAttribute("emsg");
                        Utils.showToast(this, message);
                    }
	            }
	            
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  finally {
			// The connection is dropped before the stream is closed; close errors are ignored.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
		return list;
    }
	
	private void prepareView() {
		mSharedPreferences = this.getSharedPreferences("eaststudy", MODE_PRIVATE);
		mTitleView = (TextView)findViewById(R.id.title_text);
		mTitleView.setText(R.string.bulletin);
		lessonManager = new LessonManager(this);
		
		mListView = (ListView) findViewById(R.id.bulletin_list);
		backHeader=(ImageView)findViewById(R.id.backHeader);
    	backHeader.setImageResource(R.drawable.btn_back_style);
    	OnClickListener back=new OnClickListener(){
		@Override
		public void onClick(View v) {
			BulletinListActivity.this.finish();
		}};
		backHeader.setOnClickListener(back);
		
		mListView.setAdapter(new BulletinListAdapter(BulletinListActivity.this, list));
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the shared list, which is the adapter's own data, so it names
				// the row that was tapped.
				Bulletin b = list.get(position);
				Intent mIntent = new Intent();
				// 把公告地址存入Intent
				mIntent.putExtra("url", b.getUrl());
				mIntent.setClass(BulletinListActivity.this, BulletinActivity.class);
				startActivity(mIntent);
			}
		});
	}
	
	protected void ShowExitdialog() {
		AlertDialog.Builder builder = new Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// Same cleanup as in BulletinActivity: only when saveDownload has been
						// stored as false, and exit follows regardless.
						Boolean b = mSharedPreferences.getBoolean("saveDownload", true);
						if(!b){
			              //清除所有下载项 
							try { 
								ContentResolver resolver = getContentResolver();  
								resolver.delete(Downloads.Execute.CONTENT_URI, null, null);//删除数据库表执行项
		          				resolver.delete(Downloads.Success.CONTENT_URI, null, null);//删除数据库表完成项
		          				ContentValues values = new ContentValues(); 
		          				values.put("status", Integer.valueOf(0));
		          				resolver.update(Downloads.Lesson.LESSON_URI,values, null, null);//修改数据状态
		          				
		          				File file=new File("/mnt/sdcard/eastdownloads");
								Utils.deleteDir(file);//删除文件夹
							}catch (Exception e) {
								e.printStackTrace();
							}							
						}
						
						SysApplication.getInstance().exit();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the LessonManager's download before teardown.
		lessonManager.cancelDownload();
		super.onDestroy();
	}
	
	
}
