/*
 * Shows the stored chat history in a list and lets the user add a text message or a picture. Each
 * one is stored through ChatManager before AsyncChatRunner sends it to the server. Text goes out
 * only on Wi-Fi, pictures whenever a network is available. Pictures come back through
 * onActivityResult from the camera (request 33) or a handwriting editor (request 112) and are
 * compressed into a new file before being stored and uploaded.
 */
package com.velreren.houdask.ui.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.Chat;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.manager.ChatManager;
import com.velreren.houdask.util.ImageUtil;
import com.velreren.houdask.util.NetUtil;
import com.velreren.houdask.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天activity
 * 
 */

public class ChatActivity extends Activity implements View.OnClickListener {

	private Button mBtnSend;
	private Button mBtnPhoto;
	private ImageView mBtnBack;
	private EditText mEditTextContent;
	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	private List<Chat> chats = new ArrayList<Chat>();
	private ChatManager chatManager;
	/**
	 * Static, so the camera target path set in takePicture outlives this instance until
	 * onActivityResult consumes it.
	 */
	static Uri imageUri;

	/**
	 * Holds the most recently created instance, set in onCreate.
	 */
	public static ChatActivity self = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.chat_activity);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		chatManager = new ChatManager(this);

		initView();
		initData();
	}

	public void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mBtnPhoto = (Button) findViewById(R.id.btn_photo);
		mBtnPhoto.setOnClickListener(this);
		mBtnBack = (ImageView) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);

	}

	public void initData() {
		// Replaces the list with a fresh one from the database and builds a new adapter around it,
		// so send and sendPic append to whichever list this call produced last.
		chats = chatManager.list();
		mAdapter = new ChatMsgViewAdapter(this, chats);
		mListView.setAdapter(mAdapter);
		mListView.setSelection(mListView.getCount() - 1);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send:
			send();
			break;
		case R.id.btn_photo:
			takePicture();
			break;
		}
	}

	private void send() {
		if (!Utils.isNetworkAvailable(ChatActivity.this)) {
			Utils.showToast(this, "网络不可用，无法咨询");
		} else {
			String contString = mEditTextContent.getText().toString();
			if (contString.length() > 0) {
				Chat entity = new Chat();
				entity.setDate(System.currentTimeMillis());
				entity.setName("我");
				// Type 1 marks messages sent from this device; the poller in AsyncChatRunner sends
				// the highest type 1 _id as mobile_qid.
				entity.setType(1);
				entity.setContent(contString);
				chats.add(entity);
				// The insert must come before the upload because the server request carries the
				// row id returned here.
				int id = chatManager.add(entity);
				entity.set_id(id);
				// Off Wi-Fi the message is only stored locally and shown.
				if(NetUtil.isWifi(this))
					AsyncChatRunner.chat(this,entity);

				mAdapter.notifyDataSetChanged();
				mEditTextContent.setText("");
				mListView.setSelection(mListView.getCount() - 1);
			}
		}
	}

	private void sendPic(String picPath) {
		if (!Utils.isNetworkAvailable(ChatActivity.this)) {
			Utils.showToast(this, "网络不可用，无法咨询");
		} else {
			// An empty path yields null without compressing anything, and a null from createPic
			// means nothing is added.
			String photo = picPath.equals("") ? null : createPic(picPath);
			if (photo != null) {
				Chat entity = new Chat();
				entity.setDate(System.currentTimeMillis());
				entity.setName("我");
				entity.setType(1);
				entity.setPhoto(photo);
				chats.add(entity);
				entity.set_id(chatManager.add(entity));
				// Unlike text, pictures are uploaded on any available network, not only Wi-Fi.
				AsyncChatRunner.uploadFile(entity.getPhoto(), this, entity);
				mAdapter.notifyDataSetChanged();
				mEditTextContent.setText("");
				mListView.setSelection(mListView.getCount() - 1);
			}
		}
	}

	public void takePicture() {
		try {
	        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
	        // A millisecond time stamp names the file, for example 1234.jpg, under eastdownloads
	        // on external storage.
	        String imageName = System.currentTimeMillis() + ".jpg";
	        File photo = new File(Environment.getExternalStorageDirectory(),"eastdownloads/" + imageName);
	        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			imageUri = Uri.fromFile(photo);
	        startActivityForResult(getImageByCamera, 33);
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
	}

	public void write() {
		try {
	        Intent mHandwriteIntent = new Intent();
			mHandwriteIntent.setComponent(new ComponentName("com.ginwave.mms.doodle", "com.ginwave.mms.doodle.MmsEditor"));

			// The editor writes to share.jpg, and any old file there is deleted first so that a
			// previous drawing is not picked up again.
			File photo = new File(Environment.getExternalStorageDirectory(), "GWData/HandwriteMms/share.jpg");
			if (photo.exists())
				photo.delete();

			mHandwriteIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(mHandwriteIntent, 112);
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
	}

	private String createPic(String mPicPath) {
		// share.jpg is the handwriting output path, so that image is recompressed by
		// compressWrite; any other path goes through ImageUtil.compressPicture.
		if (!mPicPath.contains("share.jpg")) {
			return ImageUtil.compressPicture(mPicPath);
		} else {
			return compressWrite(mPicPath);
		}
	}

	private String compressWrite(String path) {
		// The copy gets a new millisecond name, so a later drawing written to share.jpg does not
		// overwrite a picture already sent.
		String picPath = System.currentTimeMillis() + ".jpg";
		try {
			Bitmap bitmap = null;
			try{
				// An OutOfMemoryError while decoding leaves bitmap null; the compress call then
				// throws, and the method returns null.
				bitmap = BitmapFactory.decodeFile(path);
			} catch (OutOfMemoryError error) {
			}
			FileOutputStream out = new FileOutputStream(EastStudy.ImagePath + "/" + picPath);
			try {
				// Writes JPEG at quality 90, then recycles the bitmap so its memory is released
				// before the next picture.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				if(!bitmap.isRecycled()) {
					bitmap.recycle();
					System.gc();
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return EastStudy.ImagePath + "/" + picPath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 33:
			if (resultCode == Activity.RESULT_OK) {//拍照
				// The camera writes the picture to the EXTRA_OUTPUT file, so the path comes from
				// imageUri; clearing it stops a repeated result from sending the same picture
				// twice.
				if(imageUri != null) {
					sendPic(imageUri.getPath());
					imageUri = null;				
				}
			}
			break;
		case 112:
			if (resultCode == Activity.RESULT_OK) {//手写照片
				if (data != null) {
					// For the handwriting editor, the file path is taken from the URI returned in
					// the result data.
					Uri uri = data.getData();
					sendPic(uri.getPath());
				}
			}
			break;
		}
	}
	
	/**
	 * Reloads everything from the database, clears the input and scrolls to the newest message.
	 */
	public void treadInitData(){
		initData();
		mAdapter.notifyDataSetChanged();
		mEditTextContent.setText("");
		mListView.setSelection(mListView.getCount() - 1);
	}
}
