/*
 * Downloads carousel images on a background thread. It reads the base address stored under "url",
 * fetches the adv XML, and checks each adv element's photo URL before decoding it into a Bitmap.
 * It saves each Bitmap to storage as t1.png, t2.png and so on. A non-200 image ends the loop, so
 * later images are skipped while earlier files stay saved.
 */
package com.velreren.houdask.Upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velreren.houdask.util.HttpUtil;
import com.velreren.houdask.util.ImageUtil;
import com.velreren.houdask.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// 异步轮播滚动图片
public class AsyncScrollRunner {
	public static void scrollTread(final Context context) {
		new Thread() {
			@Override
			public void run() {
				String mainurl = Utils.get(context, "url");
				// An empty stored url means no login result has been saved yet, so the default
				// host is used.
				if (mainurl.equals("")) {
					mainurl = "http://mobile.lessons.example";
				}
				String address = mainurl + "/xmlaction!advxml.do?tqpadsn=%s";
				String targetUrl = String.format(address, "hd0001");
				InputStream is = HttpUtil.getInputStream(targetUrl);
				try {
					DocumentBuilderFactory dbfactory = DocumentBuilderFactory
							.newInstance();
					dbfactory.setValidating(false);
					dbfactory.setIgnoringComments(true);
					DocumentBuilder db = dbfactory.newDocumentBuilder();
					Document doc = db.parse(is);
					NodeList nodeList = doc.getElementsByTagName("adv");
                    for (int i = 0, len = nodeList.getLength(); i < len; i++) {
						Element e = (Element) nodeList.item(i);
						String imgUrl = e.getAttribute("photo");
						int code = HttpUtil.getResponseCode(imgUrl);
						if (code == 200) {
							InputStream imageIs = HttpUtil.getInputStream(imgUrl);
							Bitmap bm = BitmapFactory.decodeStream(imageIs);
							imageIs.close();
							// File names are one-based: the adv element at i=2 is saved as t3.png.
							ImageUtil.storeInSD(bm, "t" + (i+1) + ".png");
						} else {
							// Throwing here leaves the loop, and the generic catch below only
							// prints the error.
							throw new Exception(
									"图片文件不存在或路径错误，错误代码：" + code);
						}
					}
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The XML stream is closed here whether parsing succeeded or not, and close
					// errors are ignored.
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}.start();
	}
}
