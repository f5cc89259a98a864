/*
 * Image item that derives its type, capture time and album from its file name and directory, and
 * creates a thumbnail when none is cached. The name-and-directory constructor does the parsing.
 * The File constructor also loads size, metadata and the thumbnail when the file exists. prepare
 * looks for a small, then a large cached thumbnail, and otherwise decodes the image into a small
 * one sized by the phone's decode level.
 */
package com.bririrex.app.sdk.bz.cache.model;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片文件
 * 
 * @ClassName VImage
 */
public class ImageFile extends FileItem {
	/** 对应视频文件 */
	public VideoFile	attachVideo		= null;
	/** 对应视频地址 */
	public String		attachVideoUrl	= null;
	/**
	 * 额外信息
	 */
	public String extraInfo;

	public ImageFile() {
	}

	public ImageFile(File file) {
		// getParentFile must be non-null, so the File needs a parent directory; the trailing "/"
		// lets the other constructor join directory and name by concatenation.
		this(file.getName(),file.getParentFile().getAbsoluteFile() + "/");
		if (file.exists()) {
			// loadFile replaces localUrl with the absolute path and runs prepare, which may decode
			// the image, so this constructor can do disk work.
			loadFile(file);
		}
	}
	
	public ImageFile(String name, String parentPath) {
		super();
		this.name = name;
		this.localUrl = parentPath + this.name;
		// The album comes from the parent directory name in the path, or the default album id when
		// it matches no album.
		this.albumsId = AlbumRegistry.getIdByPath(this.localUrl);
		//匹配文件类型
		String tempStr = name.toUpperCase(Locale.getDefault());
		/**
		 * 匹配图片的规则
		 * G_20150212112030.JPG
		 * G_20150212112030_500.JPG
		 * 
		 */
		Pattern pattern = Pattern.compile("(G|N|A|ST|ND|R|U)_((19|20)[0-9]{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])(0[0-9]|1[0-9]|2[0-3])([0-5][0-9])([0-5][0-9]))((_)?)([0-9]{0,5})((_)?)(([0-9]{0,2})?)((_)?)((L|X|D)?).JPG");
		// Matching is on the upper-cased name, so lowercase names and extensions also match. For
		// the second example in the comment above, group 1 is "G", group 2 is the 14-digit time
		// and group 11 is "500".
		Matcher matcher = pattern.matcher(tempStr);
		if (matcher.matches()) {
			// 定义文件类型
			if (matcher.group(1).equals("G") || matcher.group(1).equals("U"))
				this.type = 0;
			else if (matcher.group(1).equals("N") || matcher.group(1).equals("R"))
				this.type = 1;
			else if (matcher.group(1).equals("A"))
				this.type = 2;
			else
				this.type = 4;

			// Parsed in the default time zone; a parse error falls back to the current time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
			try {
				this.createTime = sdf.parse(matcher.group(2)).getTime();
			}
			catch (ParseException e) {
				this.createTime = System.currentTimeMillis();
				Logger.error("VImage", e);
			}
			
			if(!StringUtils.isEmpty(matcher.group(11))){//不为空则叠加秒数
				try {
					// Group 11 is added as seconds, so "500" moves createTime forward by 500000
					// ms; at most 5 digits, so the int product cannot overflow.
					this.createTime += Integer.parseInt(matcher.group(11)) * 1000;
				} catch (Exception e) {}
			}
		
		}
		else {
			// Names that do not match fall back to the file's modification time, or the current
			// time when the file is missing, and type 4.
			File imageFile = new File(this.localUrl);
			if (imageFile.exists()) {
				this.createTime = imageFile.lastModified();
			}
			else {
				this.createTime = System.currentTimeMillis();
			}
			this.type = 4;
		}
	}	

	public ImageFile(String name, Device dev) {
		// Images use the device cache directory chosen by 0; VideoFile passes 1.
		this(name, StoreManager.getCacheDir(dev, 0));
	}

	private void loadFile(File file) {
		this.localUrl = file.getAbsolutePath();
		this.fileSize = file.length();
		loadMetadata();
	}

	/**
	 * 加载文件 metada信息
	 */
	public void loadMetadata() {
		// An empty localUrl skips everything. name is filled from the path only when empty, then
		// prepare makes sure a thumbnail exists and metaInfo gets a leading space plus the
		// formatted size.
		if (!StringUtils.isEmpty(localUrl)) {
			if (StringUtils.isEmpty(name)) {
				name = FileUtils.getFileName(localUrl);
			}
			prepare();
			this.metaInfo = " " + TaskExecutor.formatSize(new File(localUrl).length());
		}
	}

	@Override
	public void prepare() {
		// Checks the small path, then the large one. If neither exists, cacheImgUrl is set back to
		// the small path and the image is decoded into it: 320x180 at decode level 1, otherwise
		// 160x90.
		cacheImgUrl = getThumbPath(true);
		File thumbFile = new File(cacheImgUrl);
		if (!thumbFile.exists()) {
			cacheImgUrl = getThumbPath(false);
			thumbFile = new File(cacheImgUrl);
			if(!thumbFile.exists()){
				cacheImgUrl = getThumbPath(true);
				thumbFile = new File(cacheImgUrl);
				if (!thumbFile.exists()) {
					// 按手机能力生成不同尺寸的缩略图
					if (PhoneManager.decodeLevel == 1) {
				         ImageUtils.saveJpeg(ImageUtils.decodeScaledFit(localUrl, 320, 180, false), cacheImgUrl);
					}
					else{
						ImageUtils.saveJpeg(ImageUtils.decodeScaledFit(localUrl, 160, 90, false), cacheImgUrl);
					}
				}
			}
		}
	}

	public static String toFileUrl(String localUrl) {
		// Null gives "" here, while VideoFile.toFileUrl gives null.
		return localUrl != null ? "file://" + localUrl : "";
	}

	/**
	 * 文件是否可用，用于判断文件是否需要被销毁
	 * 
	 * @return 返回true表示可用，则不需要销毁，返回false表示需要销毁
	 */
	@Override
	public boolean isAvailable() {
		return FileUtils.checkFile(localUrl);
	}
	
	@Override
	public boolean isVideo() {
		return false;
	}

	@Override
	public String toString() {
		return "VImage [attachVideo=" + attachVideo + ", attachVideoUrl=" + attachVideoUrl + ", id=" + fileId
		        + ", localUrl=" + localUrl + ", remoteUrl=" + remoteUrl + ", name=" + name + ", fileAttr=" + fileAttr
		        + ", isNeedDelete=" + isNeedDelete + ", fileSize=" + fileSize + ", type=" + type + ", albumsId="
		        + albumsId + ", isNew=" + isNew + ", isFave=" + isFave + ", isDeleted=" + isDeleted + ", location="
		        + location + ", longitude=" + longitude + ", latitude=" + latitude + ", createTime=" + createTime
		        + ", metaInfo=" + metaInfo + ", cacheImgUrl=" + cacheImgUrl + ", isCheck=" + isCheck + "]";
	}
}
