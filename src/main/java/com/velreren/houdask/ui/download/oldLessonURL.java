/*
 * Finds the course a lesson belongs to by requesting a catalogue update from the site server and
 * scanning the reply's lesson elements for a matching _id.
 */
package com.velreren.houdask.ui.download;

import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.util.HttpUtil;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 向站点服务器查询课件所属的课程。
 */
public class oldLessonURL {

	private static final String SITE = "http://mobile.lessons.example";

	/**
	 * @return 课件 lid 所属课程的 id，查不到时 "0"
	 */
	public static String posturl(String lid) {
		// Sends the largest int as the course id and lid minus 1 as the lesson id, so lid 57 is
		// sent as 56. lid must parse as a long or this throws.
		String url = SITE + String.format(EastStudy.UPGRADE_URL_FORMAT, EastStudy.tqpadsn, EastStudy.IMEI, "",
				Integer.MAX_VALUE, Long.parseLong(lid) - 1);
		InputStream is = HttpUtil.getInputStream(url);
		if (is != null) {
			try {
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
						.getElementsByTagName("lesson");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);
					if (lid.equals(e.getAttribute("_id"))) {
						return e.getAttribute("course_id");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		// Returned when the request fails, parsing throws, or no lesson has a matching _id.
		return "0";
	}
}
