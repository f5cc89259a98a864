/*
 * Turns an XML file-list response from a device into FileItem objects and hands them to that
 * device's download task. parseFileList walks every File element, reads its NAME, FPATH, SIZE,
 * ATTR and TIME children by case-insensitive tag (other child nodes, such as whitespace text,
 * match no tag), and builds a VideoFile or ImageFile for each named entry. It then sorts the list
 * and passes it to the MediaCacheManager's download manager, while getFileName supplies the path
 * used for delete requests.
 */
package com.bririrex.app.sdk.handlers;

import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.XmlResponse;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 文件list解析器
 */
public class FileListParser {
	private MediaCacheManager fileCatalog;

	public FileListParser(ResMsgHandler resM, MediaCacheManager catalog) {
		this.fileCatalog = catalog;
	}

	/**
	 * Returns the file's remote path (FPATH from the listing), not its name; ResMsgHandler uses it
	 * as the URL for RES_EVENT_DEL.
	 */
	public String getFileName(FileItem f) {
		String name = f.remoteUrl;
		return name; 
	}

	/** 解析文件列表 */
	public void parseFileList (Response response) {
	    Device device = (Device)response.config;
		String hostStr = device.host;
		
		Document doc = ((XmlResponse)response).document;
		// A response without a parsed document is ignored and the download task is not called.
		if(doc != null){
			NodeList nodeList = doc.getElementsByTagName("File");
			ArrayList<FileItem> list = new ArrayList<FileItem>();
			// These fields are declared once outside the loop and reset for each File element,
			// so a File element that lacks a tag gets the default value.
			String name = "";
			String fpath = "";
			long size = 0;
			int attr = 0;
			long time = 0;
			boolean isUploaded = false;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			for(int i=0;i<nodeList.getLength();i++){
				name = "";
				fpath = "";
				size = 0;
				attr = 0;
				time = 0;
				isUploaded = false;
				Node node = nodeList.item(i);
				NodeList cnList = node.getChildNodes();
				for(int j=0;j<cnList.getLength();j++){
					Node n = cnList.item(j);
					String tag = n.getNodeName();
					if(tag.equalsIgnoreCase("NAME")){
						name = n.getTextContent();
					}else if(tag.equalsIgnoreCase("FPATH")){
						fpath = n.getTextContent();
					}else if(tag.equalsIgnoreCase("SIZE")){
						// A SIZE that is not a decimal number throws NumberFormatException out of
						// parseFileList, so nothing is pushed for that response.
						size = Long.valueOf(n.getTextContent());
					}else if(tag.equalsIgnoreCase("ATTR")){
						// ATTR is hex and bit 0 marks the file as uploaded: "21" gives 0x21 = 33,
						// odd, so uploaded; "20" gives 32, not uploaded.
						attr = Integer.valueOf(n.getTextContent(),16);
						if((attr&0x01) == 1){
							isUploaded = true;
						}else{
							isUploaded = false;
						}
					}else if(tag.equalsIgnoreCase("TIME")){
						try{
							String timeStr = n.getTextContent();
							if(!StringUtils.isEmpty(timeStr)){
								Date date = sdf.parse(timeStr);
								time = date.getTime();
							}
						}catch(Exception e){
							// An unparseable TIME falls back to the current time, while an empty
							// TIME keeps 0.
							time = System.currentTimeMillis();
						}
					}
				}
				// Entries without a NAME are dropped, and the name alone decides video versus
				// image.
				if(!StringUtils.isEmpty(name)){
					FileItem item;
					if(FileUtils.isVideoFile(name)){
						item = new VideoFile(name, device);
					}else{
						item = new ImageFile(name, device);
					}
					item.createTime = time;
					item.remoteUrl = fpath;
					item.fileAttr = attr;
					item.fileSize = size;
					item.isUploaded = isUploaded;
					list.add(item);
				}
			}

			// An empty listing never reaches the download task; a non-empty one is sorted by
			// FileItem's own ordering first.
			if(list.size() > 0){
				Collections.sort(list);
				fileCatalog.downloadManager.getTask(device).updateFiles(list, false, false);
			}
		}
	}
}
