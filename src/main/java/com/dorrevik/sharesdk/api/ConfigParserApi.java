/*
 * Loads per-platform app settings from the ShareSDK.xml asset into string maps keyed by attribute
 * name. The constructor reads the platform tag names from a resource array and parses the file at
 * once, so the maps are final before any getter runs. A map stays null when the asset cannot be
 * opened, the XML fails to parse, or that platform's tag is absent. retConfigInstance creates one
 * shared instance lazily, and Activity arguments after the first are ignored.
 */
package com.dorrevik.sharesdk.api;

import android.app.Activity;
import android.content.res.AssetManager;

import com.dorrevik.sharesdk.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * xml与代码中加载
 */
public class ConfigParserApi {

	private static ConfigParserApi configInstance = null;

	/**
	 * Entries 0 to 4 are used as the tag names behind the five maps below, in declaration order,
	 * so the resource array needs at least five entries.
	 */
	private String[] allSharePlatforms = null;

	/**
	 * Each map holds the attributes of the first element with that platform's tag, keyed by names
	 * from the platform's own resource array; null means nothing was loaded for it.
	 */
	private Map<String, String> sinaPlatInfor = null;
	private Map<String, String> tencertPlatInfor = null;
	private Map<String, String> renRPlatInfor = null;
	private Map<String, String> microChatPlatInfor = null;
	private Map<String, String> friendsPlatInfor = null;

	public ConfigParserApi(Activity aty) {
		allSharePlatforms = aty.getResources().getStringArray(
				R.array.dorrevik_sharesdk_all_platforms);
		parserConfig(aty);
	}

	/**
	 * 解析xml中的配置参数
	 * 
	 * @param aty
	 */
	private void parserConfig(Activity aty) {
		InputStream is = getXmlStream(aty);
		if (is != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(is);
				// getElementsByTagName searches every descendant of the root, not only its
				// children, and only item(0) is read, so when a tag appears twice the first in
				// document order wins.
				Element ele = doc.getDocumentElement();
				// 新浪
				NodeList sinaNodes = ele
						.getElementsByTagName(allSharePlatforms[0]);
				// 腾讯
				NodeList tencertNodes = ele
						.getElementsByTagName(allSharePlatforms[1]);
				// 人人
				NodeList renRNodes = ele
						.getElementsByTagName(allSharePlatforms[2]);
				// 微信
				NodeList microChatNodes = ele
						.getElementsByTagName(allSharePlatforms[3]);
				// 朋友圈
				NodeList friendsNodes = ele
						.getElementsByTagName(allSharePlatforms[4]);

				// 新浪节点
				if (sinaNodes.getLength() > 0 && sinaNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
					// The first four names in the SinaWeibo array are read as attributes, so that
					// array needs at least four entries. A key is put even when its attribute is
					// missing from the element.
					Element sinaElement = (Element) sinaNodes.item(0);
					sinaPlatInfor = new HashMap<String, String>();
					String[] sinaKeys = aty.getResources().getStringArray(
							R.array.SinaWeibo);
					sinaPlatInfor.put(sinaKeys[0], sinaElement.getAttribute(sinaKeys[0]));
					sinaPlatInfor.put(sinaKeys[1], sinaElement.getAttribute(sinaKeys[1]));
					sinaPlatInfor.put(sinaKeys[2], sinaElement.getAttribute(sinaKeys[2]));
					sinaPlatInfor.put(sinaKeys[3], sinaElement.getAttribute(sinaKeys[3]));
				}

				// 腾讯节点
				if (tencertNodes.getLength() > 0 && tencertNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
					// Same four-attribute copy as the Sina node, with names taken from the
					// TencentWeibo array.
					Element tencertElement = (Element) tencertNodes.item(0);
					tencertPlatInfor = new HashMap<String, String>();
					String[] tencertKeys = aty.getResources().getStringArray(
							R.array.TencentWeibo);
					tencertPlatInfor.put(tencertKeys[0], tencertElement.getAttribute(tencertKeys[0]));
					tencertPlatInfor.put(tencertKeys[1], tencertElement.getAttribute(tencertKeys[1]));
					tencertPlatInfor.put(tencertKeys[2], tencertElement.getAttribute(tencertKeys[2]));
					tencertPlatInfor.put(tencertKeys[3], tencertElement.getAttribute(tencertKeys[3]));
				}

				// 人人节点
				if (renRNodes.getLength() > 0 && renRNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
					// Same copy, with names from the RenRenNet array; RenRenNShareSDKApi reads
					// AppKey, AppSecret, RedirectUrl and BaseUrl from this map.
					Element renRElement = (Element) renRNodes.item(0);
					renRPlatInfor = new HashMap<String, String>();
					String[] renRKeys = aty.getResources().getStringArray(
							R.array.RenRenNet);
					renRPlatInfor.put(renRKeys[0], renRElement.getAttribute(renRKeys[0]));
					renRPlatInfor.put(renRKeys[1], renRElement.getAttribute(renRKeys[1]));
					renRPlatInfor.put(renRKeys[2], renRElement.getAttribute(renRKeys[2]));
					renRPlatInfor.put(renRKeys[3], renRElement.getAttribute(renRKeys[3]));
				}

				// 微信节点
				if (microChatNodes.getLength() > 0 && microChatNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
					// Same copy, with names from the MicroChat array.
					Element microChatElement = (Element) microChatNodes.item(0);
					microChatPlatInfor = new HashMap<String, String>();
					String[] microChatKeys = aty.getResources().getStringArray(
							R.array.MicroChat);
					microChatPlatInfor.put(microChatKeys[0], microChatElement.getAttribute(microChatKeys[0]));
					microChatPlatInfor.put(microChatKeys[1], microChatElement.getAttribute(microChatKeys[1]));
					microChatPlatInfor.put(microChatKeys[2], microChatElement.getAttribute(microChatKeys[2]));
					microChatPlatInfor.put(microChatKeys[3], microChatElement.getAttribute(microChatKeys[3]));
				}

				// 朋友圈节点
				if (friendsNodes.getLength() > 0 && friendsNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
					// Same copy, with names from the FriendsCircles array.
					Element friendsElement = (Element) friendsNodes.item(0);
					friendsPlatInfor = new HashMap<String, String>();
					String[] friendCKeys = aty.getResources().getStringArray(
							R.array.FriendsCircles);
					friendsPlatInfor.put(friendCKeys[0], friendsElement.getAttribute(friendCKeys[0]));
					friendsPlatInfor.put(friendCKeys[1], friendsElement.getAttribute(friendCKeys[1]));
					friendsPlatInfor.put(friendCKeys[2], friendsElement.getAttribute(friendCKeys[2]));
					friendsPlatInfor.put(friendCKeys[3], friendsElement.getAttribute(friendCKeys[3]));
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 获取实例对象 */
	public static ConfigParserApi retConfigInstance(Activity aty) {
		if (configInstance == null) {
			configInstance = new ConfigParserApi(aty);
		}
		return configInstance;
	}

	/** 获取ShareSDK.xml 的InputStream */
	private InputStream getXmlStream(Activity activity) {
		// Stays null when the asset cannot be opened, which makes parserConfig skip parsing and
		// leave every map null.
		InputStream ins = null;
		AssetManager assetManager = activity.getAssets();
		try {
			ins = assetManager.open("ShareSDK.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ins;
	}

	/**
	 * Each getter returns the stored map itself, so a change made by one caller is seen by every
	 * other caller.
	 */
	public Map<String, String> retSinaInfor() {
		return sinaPlatInfor;
	}

	public Map<String, String> retTencertInfor() {
		return tencertPlatInfor;
	}

	public Map<String, String> retRenRInfor() {
		return renRPlatInfor;
	}

	public Map<String, String> retMicroChatInfor() {
		return microChatPlatInfor;
	}

	public Map<String, String> retFriendCInfor() {
		return friendsPlatInfor;
	}
}
