/*
 * Shows the lessons the user has marked as favorites in a list, loaded once from LessonManager
 * when the adapter is built. Each row gets a favorite toggle and a download/play button whose icon
 * and click action depend on the lesson's status. Downloading first resolves the real file address
 * through an XML request on a new thread, then hands the lesson to the shared DownloadManager.
 * Playing checks the stored file size, decrypts the file in a DecryptTask and opens the video
 * player with the decrypted path.
 */
package com.velreren.houdask.ui.favor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.manager.CourseManager;
import com.velreren.houdask.manager.DownloadManager;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.util.Utils;
import com.velreren.houdask.video.MyVideoDec;

import framework.system.videoplayer.VideoPlayerActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FavorListAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	/**
	 * Held as the concrete activity so rows can restart and finish it; the constructor casts its
	 * Context argument, so any other context type throws ClassCastException.
	 */
	public FavorCourseActivity context;
	/**
	 * Filled only in the constructor; later changes to favorites are not seen until a new adapter
	 * is built.
	 */
	public List<Lesson> lessons;
	public LessonManager lessonManager;
	public CourseManager courseManager;
	private SharedPreferences mSharedPreferences;
	public DownloadManager downloadManager;
	private MyVideoDec vd;
	
	/**
	 * Sets up the managers, the "eaststudy" preferences and the video decoder, then loads the
	 * favorites and shows a toast when there are none.
	 */
	public FavorListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		lessonManager = new LessonManager(context);
		courseManager = new CourseManager(context);
		this.context=(FavorCourseActivity)context;
		lessonManager= new LessonManager(context);
		mSharedPreferences = context.getSharedPreferences("eaststudy", Context.MODE_PRIVATE);
		// One DownloadManager shared across the app, sized by EastStudy.maxThreadCount.
		downloadManager = DownloadManager.getInstance(context, EastStudy.maxThreadCount);
		try {
			// A failure here is only printed, so the adapter is still built.
			vd = new MyVideoDec(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		lessons = lessonManager.findByFavor();
		if(lessons.size()==0){
			Utils.showToast(this.context, "暂无收藏");
		}
	}
	@Override
	public int getCount() {
		return lessons.size();
	}

	@Override
	public Lesson getItem(int i) {
		return lessons.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The row position doubles as the id; it is not the lesson's database id.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled convertView is filled again for the lesson at this position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_child_item,
					null);
		}
		// Title and teacher text are reset on every call so a recycled row never shows the
		// previous lesson's values.
		Lesson l=getItem(position);
		TextView textView1 = (TextView) convertView.findViewById(R.id.textView1);
		TextView textView3 = (TextView) convertView.findViewById(R.id.textView3);
		textView3.setText("");
		if(l!=null){
			textView1.setText(l.getName());
			try {
				// Any failure looking up the course or its teacher is swallowed and leaves the
				// teacher line blank.
				String teacherName=courseManager.get(l.getCourse_id()).getTeacherid();
				if (!teacherName.equals("")) {
					textView3.setText("主讲教师 ："+teacherName);
				}
			} catch (Exception e) {
				
			}
			bindDownloadView(convertView, l, context);
		}
		ImageView imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
		Utils.getImage(context, l.getPhoto(), imageView1);
		bindDownloadView(convertView, l, context);
		return convertView;
	}
	
	/**
	 * Sets the favorite and download icons from the lesson's state and attaches click handlers
	 * that act on that lesson.
	 */
	private void bindDownloadView(View convertView, Lesson l,
			final FavorCourseActivity acAct) {
		ImageView isdownload = (ImageView) convertView
				.findViewById(R.id.imageView2);
		ImageView imageView3 = (ImageView) convertView
				.findViewById(R.id.imageView3);
		// A null favor flag is treated as not favorite.
		if(l.getFavor()!=null&&l.getFavor()==1){
			imageView3.setImageResource(R.drawable.favor_cancel_but_background);
		}else{
			imageView3.setImageResource(R.drawable.fav_but_background);
		}
		// Statuses 0 and 2 show the download icon, 1, 3 and 4 the play icon; other values leave
		// whatever icon the recycled row had.
		switch (l.getStatus()) {
		// 未下载
		case 0:
			isdownload.setImageResource(R.drawable.download_but_background);
			break;
		case 1:
			isdownload.setImageResource(R.drawable.play_but_background);
			break;
		case 2:
			isdownload.setImageResource(R.drawable.download_but_background);
			break;
		case 3:
			isdownload.setImageResource(R.drawable.play_but_background);
			break;
		case 4:
			isdownload.setImageResource(R.drawable.play_but_background);
			break;

		}
		// Unfavoriting restarts FavorCourseActivity because the list is loaded only once, so
		// relaunching is what drops the row.
		imageView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				l.setFavor(0);
				lessonManager.updateFavor(l);
				Intent intent = new Intent(context,
						FavorCourseActivity.class);
				context.startActivity(intent);
				context.finish();
			}
		});
		isdownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only status 0 starts a download and only status 4 plays; 1, 2 and 3 just show a
				// toast.
				switch (l.getStatus()) {
				// 加入下载
				case 0:
					if(!isNetworkAvailable()){
						Toast.makeText(context, "网络不可用,请确认网络连接!", Toast.LENGTH_SHORT).show();
						break;
					}
					Resources res = context.getResources();
					// Defaults to true, so the confirmation dialog appears until the user ticks
					// its checkbox.
					boolean isDownloadConfirm = mSharedPreferences.getBoolean("downloadConfirm", true);
					if(isDownloadConfirm) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.download_title);
						builder.setView(LayoutInflater.from(context).inflate(R.layout.download_confirm,null));
						builder.setPositiveButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {	
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Dialog dlg = (Dialog) dialog;
								SharedPreferences.Editor edit = mSharedPreferences.edit();
				            	// Stores the inverse of the checkbox: ticking it saves false and
				            	// later clicks download directly.
				            	edit.putBoolean("downloadConfirm", !((Checkable) dlg.findViewById(R.id.download_confirm_check)).isChecked());
				            	edit.commit();
								dialog.dismiss();
								download(l, acAct);
							}
						});
						builder.setNegativeButton(res.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					} else {
						download(l, acAct);
					}
					
					break;
				case 1:
					Toast.makeText(context, "课件已被删除或正在下载", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context, "课件已被删除或正在下载", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(context, "课件已被删除或正在下载", Toast.LENGTH_SHORT).show();
					break;
				// 播放
				case 4:
					// Before playback the recorded size is compared with the file on disk.
					// Example: recorded 1000 bytes, file 900 bytes, so the corrupt toast shows and
					// playback stops; a recorded size of 0 skips the check.
					String uri = lessonManager.getFilePathName(l.get_id());
					int fileSize;
					try {
						fileSize = lessonManager.getFileSize(l.get_id());
						File file = new File(uri);
						if (fileSize != 0 && fileSize != file.length()) {
							Toast.makeText(context, "课件已损坏,请重新下载", Toast.LENGTH_SHORT).show();
							break;
						}

					} catch (Exception e) {
					}
					
					if (uri != null) {
						// Set before decryption starts so the player side can tell which lesson is
						// playing.
						EastStudy.PLAYING_LESSON_ID = l.get_id();
						new DecryptTask(context).execute(uri);
					}
					
					break;
				default:
					break;
				}
			}

			private void download(Lesson l,FavorCourseActivity acAct) {
				// The lesson's address is resolved off the main thread, where the platform refuses
				// network calls.
				new Thread() {
					@Override
					public void run() {
						// Device identifiers are appended to the lesson link as query parameters
						// before it is resolved.
						String lessonUrl= GetActualUrl(l.getUrl()+"&tqpadsn="+"hd0001"+"&tqpadmac="+Utils.getTelphoneIMEI(context));
						// An empty result means resolving failed, and the lesson is left unchanged
						// at status 0.
						if (!lessonUrl.equals("")) {
							l.setUrl(lessonUrl);
							downloadManager.execute(l);
							// Status 3 is saved after queuing, so further clicks show the toast
							// instead of queuing it again.
							l.setStatus(3);
							lessonManager.updateStatus(l);
							Utils.showToast(context, "已经开始下载");
						}
					}
				}.start();
			}
		});
	}

	/**
	 * Decrypts a lesson file off the main thread behind a progress dialog, then opens the player
	 * or reports that the file is gone.
	 */
	private class DecryptTask extends AsyncTask<String, Long, String> {
		private FavorCourseActivity ctx;
		private ProgressDialog mProgressDialog;
		
		/**
		 * Needs the activity both for resources and for showing dialogs.
		 */
		public DecryptTask(FavorCourseActivity context) {
			ctx = context;
		}

		@Override
		protected void onPostExecute(String strUri) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			// An empty path is what doInBackground returns when decryption throws.
			if (strUri.equals("")) {
				Resources res = ctx.getResources();
				AlertDialog.Builder lgbuilder = new AlertDialog.Builder(ctx);
				lgbuilder.setTitle(R.string.ERROR_TIP);
				lgbuilder.setMessage("该课件已被删除！");
				lgbuilder.setPositiveButton(
						res.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else {
				playingDecrpyLesson(strUri);
			}
		}

		@Override
		protected void onPreExecute() {
			Resources res = ctx.getResources();
			// Not cancelable, so the user waits until decryption finishes.
			mProgressDialog = ProgressDialog.show(ctx, res.getString(R.string.video_title),
					res.getString(R.string.video_message), true, false);
		}

		@Override
		protected String doInBackground(String... prarms) {
			// Starts as "" so any exception from the decoder reaches onPostExecute as that empty
			// value.
			String decFileName = "";
			try {
				decFileName = vd.playVideo(prarms[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return decFileName;
		}
	}

	/**
	 * Passes the decrypted file path to the player under the "playingUri" extra.
	 */
	private void playingDecrpyLesson(String uri) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.putExtra("playingUri", uri);
		context.startActivity(intent);
	}
	
	/**
	 * Resolves a lesson link to its real download URL by fetching an XML reply. Returns that URL
	 * only when the last SUCCESS element has value "1"; any other case yields "", which callers
	 * treat as "do not download". Runs on the calling thread, which here is the download's own thread.
	 */
	private String GetActualUrl(String LUrl) {
		InputStream is = null;
		// Starts true, so a reply with SUCCESS not "1" and no errormsg element still returns
		// mLessonUrl, which is "" there.
		boolean bRet = true;
		HttpURLConnection conn = null;
		String mLessonUrl = "";
		try {
			String reqUri = LUrl;
			URL mUrl = new URL(reqUri);
			conn = (HttpURLConnection) mUrl.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(5000);
			conn.connect();
			// An empty response (getContentLength of 0) is handled as a failure even when the status
			// is 200; one with no declared length (-1) is read.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && conn.getContentLength() != 0) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        dbf.setValidating(false);
		        dbf.setIgnoringComments(true);
		        try {
		        	// Refusing DOCTYPE declarations keeps the parser from loading external
		        	// entities named in the reply.
		        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        } catch (Exception e) {
		        	// parser does not support this feature
		        }
		        is=conn.getInputStream();
		        Document doc = dbf.newDocumentBuilder().parse(is);
		        String retVal="";
		        NodeList nl=doc.getElementsByTagName("SUCCESS");     
		        // When several SUCCESS elements exist, only the last one's value counts.
		        for(int i=0,len=nl.getLength();i<len;i++){                   
		            Element el = (Element)nl.item(i);               
		            retVal=el.getAttribute("value");     
		        }
		        if(retVal.equals("1"))
		        {
			        nl=doc.getElementsByTagName("downurl");                
			        // The last downurl element wins; with none, the result stays "".
			        for(int i=0,len=nl.getLength();i<len;i++){
			            Element el = (Element)nl.item(i);                
			            mLessonUrl=el.getAttribute("value");   
			            bRet = true;
			        }
		        }else{
		        	nl=doc.getElementsByTagName("errormsg");                
			        for(int i=0,len=nl.getLength();i<len;i++){                   
			            Element el = (Element)nl.item(i);                
			            mLessonUrl=el.getAttribute("emsg");     
			            bRet = false;
			        }
		        }
			} else {
				// A non-200 status or empty body gives the same toast as an exception.
				mLessonUrl = "网络连接不可用，请检查网络配置";
				Utils.showToast(context, mLessonUrl);
				bRet = false;
			}
		} catch (Exception e) {
			mLessonUrl = "网络连接不可用，请检查网络配置";
			Utils.showToast(context, mLessonUrl);
			return "";
		} finally {
			if( conn != null ) {
				conn.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					
				}
			}
		}
		// Example: SUCCESS value "0" with one errormsg gives bRet false, so "" is returned.
		mLessonUrl = (bRet ? mLessonUrl : "");
		return  mLessonUrl;
	}

	/**
	 * Returns true as soon as any network the system reports is connected, whatever its type.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo[] aniInfo = connMgr.getAllNetworkInfo();
		for (int i = 0; i < aniInfo.length; i++) {
			if (aniInfo[i].isConnected()) {
				return true;
			}
		}
		return false;
	}
}
