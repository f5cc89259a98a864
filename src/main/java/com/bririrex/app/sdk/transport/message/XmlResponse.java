package com.bririrex.app.sdk.transport.message;

import org.w3c.dom.Document;

/** 
 * DOM格式的响应结果
 */
public class XmlResponse extends Response {
	/** 请求响应结构DOM报文对象 **/
	public Document document;
}
