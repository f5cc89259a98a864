/*
 * Loads feature switches from XML files under an assets directory into a static table keyed first
 * by mode, then by function name. A SAX handler builds one map per document and stores it under
 * that document's mode. The query methods all go through getFunction but treat a missing item
 * differently: contains and isFunctionEnabled return false and true respectively, and
 * isFunctionDisabled returns true. Until loadFromAssets has run, every query sees a missing item.
 */
package com.bririrex.app.sdk.utils.function;

import android.content.Context;
import android.text.TextUtils;

import com.bririrex.app.sdk.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Function Items reader
 *
 */
public class FunctionRegistry {

	/**
	 * Outer key is the mode from the fwfunction element and inner key is the function name; a
	 * later document with the same mode replaces the whole inner map rather than merging into it.
	 */
	private static Map<String,Map<String, FunctionItem>> functionTable = new HashMap<String, Map<String, FunctionItem>>();

	/**
	 * search corresponding function about id
	 * @param id
	 * @return the function, or null if not found
	 */
	public static FunctionItem getFunction(String mode, String id){
		Map<String, FunctionItem> functions = functionTable.get(mode);
		if(functions != null){
			FunctionItem function = functions.get(id);
			if(function != null){
				return function;
			}
		}
		return null;
	}

	/** 该模式（app或设备型号）下有此功能且已启用 */
	public static boolean contains(String mode, String id){
		FunctionItem item = getFunction(mode, id);
		return item != null && item.isEnabled();
	}

	/**
	 * Checks if the function is enabled. Enabled if the function isn't found.
	 * 
	 * @param id feature id
	 * @return if exists current function on
	 */
	public static boolean isFunctionEnabled(String mode, String id){
		FunctionItem item = getFunction(mode, id);
		// A missing item counts as enabled here, so an unknown id gives true, while contains gives
		// false for the same id.
		boolean enabled = item == null || item.isEnabled();
		return enabled;
	}

	/**
	 * Checks if the function is disabled. Disabled if the function don't find.
	 * 
	 * @param id feature id
	 * @return if exists current function off
	 */
	public static boolean isFunctionDisabled(String mode, String id){
		FunctionItem item = getFunction(mode, id);
		return item == null || !item.isEnabled();
	}

	/**
	 * 加载项目assets目录下的function配置文件(xml)
	 *
	 * @param context
	 */
	public static void loadFromAssets(String path, Context context) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser parser = spf.newSAXParser();
			// A failure to create the parser is logged and swallowed, and the table is left
			// unchanged.
			parseAssetDir(parser, context, path);
		} catch (Exception e) {
			Logger.e("FunctionUtils", e.toString());
		}
	}

	private static void parseAssetDir(SAXParser parser,Context context,String path){
		try {
			//获取缺省资源中的function.xml
			String[] files = context.getAssets().list(path);
			for (String xmlFile : files) {
				// Entries such as "function.xml" are parsed as XML; entries without a dot are
				// listed again as subdirectories.
				if(isXmlFile(xmlFile)){
					parser.parse(context.getAssets().open(path+"/"+xmlFile), new FunctionXmlHandler());
				}else{
					parseAssetDir(parser, context, path+""+ xmlFile);
				}
			}
		} catch (IOException e) {
			Logger.e("FunctionUtils", e.toString());
		} catch (SAXException e) {
			Logger.e("FunctionUtils", e.toString());
		}
	}

	private static boolean isXmlFile(String file) {
		// Only checks for a dot: "function.xml" gives true and "config" gives false.
		if (file.contains(".")) {
			return true;
		}
		return false;
	}

	/**
	 * One handler is created per parsed file, so mode and functions collect only that document's
	 * elements.
	 */
	private static class FunctionXmlHandler extends DefaultHandler {
		String mode;
		Map<String, FunctionItem> functions = new HashMap<String, FunctionItem>();
		FunctionItem currentFunction;

		@Override
		public void startDocument() {
			return;
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			if (qName.equals("fwfunction")) {
				// If several fwfunction elements appear, the last mode read wins.
				mode = atts.getValue("mode");
			} else if (qName.equals("function")) {
				currentFunction = new FunctionItem();
				currentFunction.parseAttributes(atts);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if(!qName.equals("function")){
				return;
			}
			// Remove then put means that when two function elements in one document share a name,
			// the later one wins.
			if(functions.containsKey(currentFunction.getName())){
				functions.remove(currentFunction.getName());
			}
			functions.put(currentFunction.getName(), currentFunction);
		}

		@Override
		public void endDocument() {
			// A document with a missing or empty mode is parsed, but its functions are discarded.
			if(!TextUtils.isEmpty(mode) && functionTable.get(mode) != null){
				functionTable.remove(mode);
			}
			if(!TextUtils.isEmpty(mode)){
				functionTable.put(mode,functions);
			}
			// Reset so that a reused handler starts the next document with no mode and an empty
			// map.
			mode = "";
			functions = new HashMap<String, FunctionItem>();
		}
	}
}
