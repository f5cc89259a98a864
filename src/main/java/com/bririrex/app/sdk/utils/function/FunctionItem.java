/*
 * Holds one feature switch read from an XML element: parseAttributes fills the fields from SAX
 * attributes, and the registry later reads its name and enabled flag.
 */
package com.bririrex.app.sdk.utils.function;

import android.text.TextUtils;

import java.util.Arrays;

import org.xml.sax.Attributes;

public class FunctionItem {
	private String name;
	private String action;
	/**
	 * Stays false unless the "enable" attribute is exactly "true"; a missing or other value leaves
	 * the default.
	 */
	private boolean enabled = false;
	private String[] languages = {};
	private String[] regions = {};
	private String value;
	private Object target;
	
	/**
	 * 解析function.xml配置属性
	 * @param attributes
	 */
	public void parseAttributes(Attributes attributes){
		name = attributes.getValue("name");
		String actionTem = attributes.getValue("action");
		// Any action other than exactly "restart", including a missing attribute, is stored as
		// "soon".
		action = "restart".equals(actionTem)?actionTem:"soon";
		String enableTem = attributes.getValue("enable");
		if(!TextUtils.isEmpty(enableTem) && (enableTem.equals("true") || enableTem.equals("false"))){
			enabled = "true".equals(enableTem)?true:false;
		}
		String languageTem = attributes.getValue("language");
		if(!TextUtils.isEmpty(languageTem) && (languageTem.equals("true") || languageTem.equals("false"))){
			languages = languageTem.split(",");
		}

		String regionTem = attributes.getValue("region");
		if(!TextUtils.isEmpty(regionTem) && (regionTem.equals("true") || regionTem.equals("false"))){
			regions = regionTem.split(",");
		}
		value = attributes.getValue("");
		// Keeps the raw "object" attribute string, or null when it is absent.
		target = attributes.getValue("object");
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Determines whether is enabled current function
	 * @return enable
	 */
	public boolean isEnabled(){
		return enabled;
	}

	@Override
	public String toString() {
		return "VFunction{" +
				"name='" + name + '\'' +
				", action='" + action + '\'' +
				", enable=" + enabled +
				", languages=" + Arrays.toString(languages) +
				", regions=" + Arrays.toString(regions) +
				"" + value + '\'' +
				", obj=" + target +
				'}';
	}
}
