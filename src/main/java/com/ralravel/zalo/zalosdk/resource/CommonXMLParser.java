/*
 * Keeps one parser per name and fills StringResource with the gateway's texts; callers get a
 * parser through getInstance, may set a Listener, then load views and strings.
 */
package com.ralravel.zalo.zalosdk.resource;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The gateway's resources by name. Its views come from the bundled layouts as they are, and its
 * texts are built in, so loading them cannot fail.
 */
public class CommonXMLParser {
	public interface Listener {
		void onErrorLoading();
	}

	/**
	 * Lives for the whole process; a name given twice gets the same parser.
	 */
	private static final Map<String, CommonXMLParser> instances = new HashMap<String, CommonXMLParser>();

	private Listener listener;

	/**
	 * Synchronized on the class, so two threads asking for a new name cannot create two parsers
	 * for it.
	 */
	public static synchronized CommonXMLParser getInstance(Context context, String name) {
		CommonXMLParser parser = instances.get(name);
		if (parser == null) {
			parser = new CommonXMLParser();
			instances.put(name, parser);
		}
		return parser;
	}

	public static void initExpiredTimeCache(Context context) {
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void loadViewFromXml(Activity activity) throws IOException, XmlPullParserException {
	}

	/**
	 * Each call writes the same two keys again, so calling it twice leaves the texts unchanged.
	 */
	public void loadStringFromXml() throws IOException, XmlPullParserException {
		StringResource.put("zalosdk_amount_not_support", "Số tiền thanh toán không được hỗ trợ, vui lòng thử lại sau");
		StringResource.put("zalosdk_maintance", "Hệ thống thanh toán đang bảo trì, bạn vui lòng thử lại sau");
	}
}
