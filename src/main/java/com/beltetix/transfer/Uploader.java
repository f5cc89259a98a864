/*
 * Forwards uploads to a Qiniu upload manager created once per instance, passing the token, source
 * file, download prefix, file type and listener straight through.
 */
package com.beltetix.transfer;

import android.content.Context;

import com.beltetix.upload.qiniu.QiniuUploadManager;

import java.io.File;

public class Uploader {
	private Context context;
	private QiniuUploadManager uploaderImpl;
	
	public Uploader(Context context) {
	    this.context = context;
	    
	    this.uploaderImpl= new QiniuUploadManager(context);
	        
	}
	
	public void upload(QiniuToken token, File src, String downPrePath, String fileType,TransferListener listener){
	    uploaderImpl.uploadFile(token,src, downPrePath,fileType,listener);
	}
}
