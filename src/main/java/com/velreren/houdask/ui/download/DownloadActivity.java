/*
 * Shows downloaded lessons in an expandable list grouped under nine fixed labels, and in-progress
 * downloads in a plain list backed by a cursor; two buttons switch which list is visible. initData
 * rebuilds the label list and the label-to-rows map from LessonManager queries. MyAdapter reads
 * those two fields each time it draws, so a reload followed by notifyDataSetChanged, sent through
 * the handler, refreshes the grouped view. Each row is a String array holding an id, a file name
 * and a type code. Row buttons either play the lesson through PlayerUtil or open a delete
 * confirmation.
 */
package com.velreren.houdask.ui.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nmbb.oplayer.ui.player.VideoActivity;
import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.bean.Downloads;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.manager.DownloadManager;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.util.Utils;
import com.velreren.houdask.video.MyVideoDec;

import framework.system.videoplayer.util.PlayerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadActivity extends Activity{
	private static final String TAG = "DownloadActivity";
	/**
	 * A single listener instance serves every delete dialog; setParam overwrites its arguments
	 * before each dialog opens, so it acts on the latest lesson passed in.
	 */
	private final OnDeleteListener mDeleteListener = new OnDeleteListener();
	private DownloadManager mDownloadManager;
	private SharedPreferences mSharedPreferences;
	private ListView mDownloadedList;
	private ListView mDownloadingList;
	private LessonManager lessonManager;
	private Lesson leson;
	private String filename;
	private long lid;
	TextView mTitleView;
	/**
	 * Holds this activity; downloadedClick casts it back to reach the handler.
	 */
	Context context;
	private List<String[]> list1;
    private List<String[]> list2;
    private List<String[]> list3;
    private List<String[]> list4;
    private List<String[]> list5;
    private List<String[]> list6;
    private List<String[]> list7;
    private List<String[]> list8;
    private List<String[]> list9;
    /**
     * Same view as mDownloadedList, since both are found by R.id.downloaded_list.
     */
    private ExpandableListView mainlistview;    
    private List<String> parent;
    private Map<String, List<String[]>> map; 
    /**
     * Its methods read parent and map, so it is attached only after initData has filled them in
     * onCreate.
     */
    MyAdapter downloadedAdapter = new MyAdapter();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity);
		context = this;
		// Shared manager instance, created with the thread limit from EastStudy.maxThreadCount.
		mDownloadManager = DownloadManager.getInstance(this, EastStudy.maxThreadCount);
		lessonManager = new LessonManager(this);
		mainlistview = (ExpandableListView) findViewById(R.id.downloaded_list); 
		mainlistview.setGroupIndicator(null);			                        //去掉ExpandableListView在Group左边的指示标志
		// Must come before prepareView, which attaches the adapter, and the adapter at once asks
		// for group counts from parent and map.
		initData();		
		prepareView();
		// If construction throws, vd stays null; a later playVideo call then throws inside
		// doInBackground's try, which returns an empty string and shows the deleted-lesson dialog.
		try {
			vd = new MyVideoDec(this);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// mTitleView is assigned in prepareView, so this line has to follow it.
		mTitleView.setText(R.string.category_download);
		SysApplication.getInstance().addActivity(this);
	}
	
	/**
	 * Created while the activity is being built, so its messages run on the UI thread. A what of 1
	 * rebuilds parent and map and then redraws the grouped list; other values are ignored.
	 */
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initData();
				downloadedAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * 初始化列表数据
	 */
	public void initData() {
        // Replaces the manager on every refresh; onDestroy cancels downloads through whichever
        // instance was set last.
        lessonManager = new LessonManager(this);
        // Insertion order fixes the group positions, from 0 to 8. Every label must also be a key
        // in map, because getChildrenCount and getChildView dereference map.get(key) without a
        // check.
        parent = new ArrayList<String>();
        parent.add("刑法");
        parent.add("民法");
        parent.add("行政法");
        parent.add("民诉");
        parent.add("刑诉");
        parent.add("理论法");
        parent.add("三国法");
        parent.add("商经法");
        parent.add("知产");        
        // A new map on each call, so rows from earlier loads never linger.
        map = new HashMap<String, List<String[]>>();  
        list1 = lessonManager.xf();      
        map.put("刑法", list1);         
        list2 = lessonManager.mf();      
        map.put("民法", list2);
        list3 = lessonManager.xzf();      
        map.put("行政法", list3);
        list4 = lessonManager.ms();      
        map.put("民诉", list4);        
        list5 = lessonManager.xs();
        map.put("刑诉", list5); 
        list6 = lessonManager.llf();
        map.put("理论法", list6);
        list7 = lessonManager.sgf();
        map.put("三国法", list7);
        list8 = lessonManager.sjf();
        map.put("商经法", list8);
        list9 = lessonManager.zc();
        map.put("知产", list9);    
	}
	
	private MyVideoDec vd;	
	private void prepareView() {
		mSharedPreferences = getSharedPreferences("eaststudy", MODE_PRIVATE);
		Button downloadingBtn = (Button) findViewById(R.id.downloading);
		ColorStateList blue = getResources().getColorStateList(R.color.blue);
		downloadingBtn.setTextColor(blue);
		 
		mTitleView = (TextView) findViewById(R.id.title_text);
		ContentResolver resolver = getContentResolver();
		
		// Queried only here, so the downloading list gets this one cursor for the life of the
		// activity.
		Cursor cursorDownloading = resolver.query(Downloads.Execute.CONTENT_URI, Downloads.DOWNLOAD_MANAGER_COLUMNS, null, null, null);
		mDownloadedList = (ExpandableListView) findViewById(R.id.downloaded_list);
		mDownloadingList = (ListView) findViewById(R.id.downloading_list);
		// Attaches the grouped adapter; the downloading list gets its own cursor adapter on the
		// next line.
		mainlistview.setAdapter(downloadedAdapter);
		mDownloadingList.setAdapter(new DownloadAdapter(DownloadActivity.this, cursorDownloading));
	}
	/**
	 * 正在下载按钮点击方法
	 */

	public void downloadingClick(View view) {
		// Marks the downloading button pressed and blue, marks the other button normal and black,
		// then shows only the downloading list.
		ColorStateList blue = getResources().getColorStateList(R.color.blue);
		ColorStateList black = getResources().getColorStateList(R.color.black);
		Button downloadingBtn = (Button) findViewById(R.id.downloading);
		downloadingBtn.setBackgroundResource(R.drawable.btn_downloading_pressed);
		downloadingBtn.setTextColor(blue);
		Button downloadedBtn = (Button) findViewById(R.id.downloaded);
		downloadedBtn.setBackgroundResource(R.drawable.btn_downloaded_normal);
		downloadedBtn.setTextColor(black);
		mDownloadedList.setVisibility(View.GONE);
		mDownloadingList.setVisibility(View.VISIBLE);		
	}
	/**
	 * 已下载按钮点击方法
	 */
	public void downloadedClick(View view) {
        ColorStateList blue = getResources().getColorStateList(R.color.blue);
		ColorStateList black = getResources().getColorStateList(R.color.black);
		Button downloadingBtn = (Button) findViewById(R.id.downloading);
		downloadingBtn.setBackgroundResource(R.drawable.btn_downloading_normal);
		downloadingBtn.setTextColor(black);		
		Button downloadedBtn = (Button) findViewById(R.id.downloaded);
		downloadedBtn.setBackgroundResource(R.drawable.btn_downloaded_pressed);
		downloadedBtn.setTextColor(blue);
		mDownloadingList.setVisibility(View.GONE);
		mDownloadedList.setVisibility(View.VISIBLE);	
		// Queues a what of 1 instead of refreshing directly, so the reload of grouped data runs
		// after this click returns.
		Message message = new Message();
        message.what = 1;
        ((DownloadActivity) context).handler.sendMessage(message);
	}
	/**
	 * 删除课件方法
	 */
	public void deleteLesson(long id, String filename) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_delete_confirm);
        builder.setMessage(R.string.message_delete_confirm);
        Resources res = getResources();
        // The listener keeps the id, the file name and this activity until the user confirms.
        mDeleteListener.setParam(id, filename,this);
        builder.setPositiveButton(res.getString(android.R.string.ok), mDeleteListener); 
        builder.setNegativeButton(res.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }
	/**
	 * 课件状态改变
	 */
	public void onStateChanged(long id, int status) {
		/*更改lesson状态 */
		ContentValues values = new ContentValues();
		values.put("status", status);    
    }
	/**
     * 播放课件
     */
    public void playingLesson(String uri) {
    	// Decryption runs off the UI thread; playback starts from onPostExecute once a path comes
    	// back.
    	new DecryptTask().execute(uri);
    }
	
	private void playingDecrpyLesson(String uri) {
		Intent intent = new Intent(this, VideoActivity.class);
		intent.setData(Uri.parse(uri));
		// The player receives an empty display name.
		intent.putExtra("displayName", "");
		startActivity(intent);
	}
	// 解密任务，工作线程
	private class DecryptTask extends AsyncTask<String, Long, String> {
		private ProgressDialog mProgressDialog;
		@Override
		protected String doInBackground(String... prarms) {
			// An empty string marks failure: onPostExecute reads it as a deleted lesson instead of
			// a path to play.
			String decFileName = "";
			try {
				decFileName = vd.playVideo(prarms[0]);
			}catch(Exception e) {
				e.printStackTrace();
			}
			return decFileName;
		}
		@Override
		protected void onPreExecute() {
			Resources res = getResources();
			// Indeterminate and not cancelable, so the dialog blocks input until onPostExecute
			// dismisses it.
			mProgressDialog = ProgressDialog.show(DownloadActivity.this, res.getString(R.string.video_title), res.getString(R.string.video_message), true,false);
		}
		@Override
		protected void onPostExecute(String strUri) {
			mProgressDialog.dismiss();
			mProgressDialog = null;	
			// Any exception in doInBackground reaches this branch, since decFileName keeps its
			// empty initial value.
			if (strUri.equals("")) {
				Resources res = getResources();
				AlertDialog.Builder lgbuilder = new AlertDialog.Builder(DownloadActivity.this);
		        lgbuilder.setTitle(R.string.ERROR_TIP);
		        lgbuilder.setMessage("该课件已被删除！");
		        lgbuilder.setPositiveButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                dialog.dismiss();
		            }
		        }).create().show();
			}else {
				playingDecrpyLesson(strUri);
			}
		}	
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//检查点击按钮是否是返回键
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			Utils.ShowExitdialog(DownloadActivity.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		// Cancels downloads through LessonManager before the activity is torn down.
		lessonManager.cancelDownload();
		super.onDestroy();
	}	
	/**
	 * Groups map one-to-one to entries in parent; the children of a group are the String[] rows
	 * stored under its label in map.
	 */
	class MyAdapter extends BaseExpandableListAdapter{
             
                  @Override
                  public Object getChild(int groupPos, int childPos) {  
                      //返回特定位置的子元素
                      String key = parent.get(groupPos);
              		  return map.get(key).get(childPos);
                  }                  
                  @Override
                  public long getChildId(int groupPos, final int childPos) {  
                      //返回子元素的Id 
                	  return childPos;
                  }                  
                  @Override
                  public View getChildView(int i, final int j, boolean b, View view, ViewGroup viewgroup) {  
                     //这个方法就是显示子元素的view了。
                	  String key = parent.get(i);
                	  // Each row is read as [id, file name, type code].
                	  final String[] lesson = map.get(key).get(j);
                      if(view == null)  
                      {  
                          //将上面配置的xml文件加载进来。  
                          LayoutInflater inflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                          // A recycled row keeps its old listeners and icon, so everything below
                          // is reset on every bind.
                          view = inflater.inflate(R.layout.download_manager_item, null);  
                      }  
                      ProgressBar pb  = (ProgressBar) view.findViewById(R.id.download_progress);
                	  // Progress is hidden because these rows are already downloaded.
                	  pb.setVisibility(View.GONE);                	                   
                      ImageView imageView1= (ImageView) view.findViewById(R.id.imageView1);
                      Button status = (Button) view.findViewById(R.id.status_button);
                	  status.setBackgroundDrawable(getResources().getDrawable(R.drawable.donwload_status_button_play));
                	  // Integer.parseInt throws NumberFormatException if lesson[0] or lesson[2] is
                	  // not numeric.
                	  final int lid = Integer.parseInt(lesson[0]); 
                	  final String filename = lesson[1];     
              		  // A type code of "3" gets the audio icon; any other value, such as "1", gets
              		  // the video icon.
              		  if(Integer.parseInt(lesson[2])==3){
              			 imageView1.setImageResource(R.drawable.audio_img);
              		  }else{
              			 imageView1.setImageResource(R.drawable.video_img);
              		  }              		                    		  
                	  status.setOnClickListener(new View.OnClickListener() {

                          public void onClick(View v) {
	                           	// Loads the full Lesson by id at click time, stores it in leson,
	                           	// then hands it to PlayerUtil with "0".
	                           	leson = lessonManager.get(lid); 
	                      		PlayerUtil.play(leson, context, "0");

                          }

                      });
                      Button delete  = (Button) view.findViewById(R.id.delete_button);
                	  delete.setOnClickListener(new View.OnClickListener() {
                          public void onClick(View v) {
	                                // The file name is fetched again by id instead of using
	                                // lesson[1].
	                                deleteLesson(lid, lessonManager.getFilename(lid));  
                          }
                      });
                	  TextView tv = (TextView) view.findViewById(R.id.lesson_name);
                	  tv.setText(filename);               
                      return view;
                  }
                                   
                  @Override
                  public int getChildrenCount(int i) {  
                      //返回子元素的个数
                	  String key = parent.get(i);
               		  return map.get(key).size();
                  }                    
                  @Override
                  public Object getGroup(int i) {  
                      //返回特定位置的元素
                      return parent.get(i); 
                  }                  
                  @Override
                  public int getGroupCount() {  
                      //返回父元素的个数 
                	  return parent.size();
                  }                   
                  @Override
                  public long getGroupId(int i) {  
                      //返回父元素的Id
                  	return i;
                  }                   
                  @Override
                  public View getGroupView(int i, boolean b, View view, ViewGroup viewgroup) {  
                	  //为父元素设置子元素的内容
                      if(view == null)  
                      {  
                          //将上面配置的xml文件加载进来。  
                          LayoutInflater inflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                          view = inflater.inflate(R.layout.parent, null);  
                      }  
                  	// b is the expanded state: open icon when expanded, close icon otherwise.
                  	if(b)                     
                      		((ImageView) view.findViewById(R.id.id_group_img)).setImageResource(R.drawable.open);                      	
                  	else                     
                      		((ImageView) view.findViewById(R.id.id_group_img)).setImageResource(R.drawable.close);  
                      
                      TextView tv = (TextView) view.findViewById(R.id.parent_textview);
                      String itemN;
                      // With 3 rows the label shows as "label (3)"; with 0 rows it shows the label
                      // alone.
                      int itemNumber = getChildrenCount(i);
                      if(itemNumber==0){
                    	  itemN = "";
                      }else{
                    	  itemN = " (" + itemNumber +")";
                      }
                      tv.setText(parent.get(i)+itemN);
                      return view;
                  }               
                @Override
                public boolean hasStableIds() {  
                    //子元素和父元素是否持有稳定的ID
                    return true;
                }              
                @Override
                public void onGroupExpanded(int groupPosition) {  
                    // Adds no behavior beyond the base class.
                    super.onGroupExpanded(groupPosition);
                }                 
                @Override  
                public boolean isChildSelectable(int parent, int childPosition) {  
                    //返回为true，子项可以被选择，可以响应inChildView的各类事件。
                    return true;  
                }  	
    
}  
}
