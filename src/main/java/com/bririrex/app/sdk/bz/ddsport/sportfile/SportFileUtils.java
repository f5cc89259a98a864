/*
 * Static helpers for sport recording files. Two of them, rename and download, queue a NamedTask
 * and return before the work is done; the download reports its outcome through the given
 * Converter. The string helpers look for the first underscore-separated segment made of exactly 14
 * digits and use it to build lookup keys, parse times and build paths. buildSportFileKey feeds
 * deleteSportFile, and isMarkedSportFile decides what buildSportFileName and stripSportFileSuffix
 * do.
 */
package com.bririrex.app.sdk.bz.ddsport.sportfile;

import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SportFileUtils {
	
	/**
	 * Scans backwards for a newline and returns the text after it. The first byte checked is the
	 * one before the final byte, so a trailing newline is passed over. For example, "a\nb\n"
	 * (length 4) checks position 2 ('b'), then position 1 ('\n'), then reads "b". An empty file,
	 * or one with no newline after byte 0, gives "". Any exception is printed and the value
	 * reached so far is returned.
	 */
	public static String readLastLine(String filePath){
        RandomAccessFile fileRead = null;
        String line = "";
        try {
            fileRead = new RandomAccessFile(filePath, "");
            long len = fileRead.length();
            if (len != 0L) {
                long pos = len - 1;
                while (pos > 0) {
                    pos--;
                    fileRead.seek(pos);
                    if (fileRead.readByte() == '\n') {
                        line = fileRead.readLine();
                        break;
                    }
                }
            }
            fileRead.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return line;
    }
	
	/**
	 * Runs on a background task, so the rename has not happened yet when this returns. A missing
	 * source is only logged.
	 */
	public static void renameSportFile(final String srcFile, final String desFile){
		new NamedTask("sport_file_rename") {
            @Override
            public void execute() {
            	File outFolderFile = new File(srcFile);
				if (!outFolderFile.exists()) {
					Logger.debug("SportUtils", "outFolderFile.exists() = false");
					return;
				} else {
					outFolderFile.renameTo(new File(desFile));
				}
            }
        }.submit();
	}
	/**
	 * convert(true) is called only after the download has been untarred into
	 * StoreManager.sportTmpDir. convert(false) is called for a file under 100 bytes, a failed
	 * untar, or an IOException thrown by download. The work runs on its own task, so this method
	 * returns at once.
	 */
	public static void downloadSportFile(final String fileUrl, final File outFile, final Converter converter){

		new NamedTask("down_sport_file") {
			@Override
			public void execute() {
				TransferListener listener = new TransferListener() {
					@Override
					public void onTotal(long total) {

					}

					@Override
					public void onProgress(long complete) {

					}

					@Override
					public void onSuccess(String downedFile) {
						File testFile = new File(downedFile);
						// Anything shorter than 100 bytes counts as a bad download and is removed
						// before the Converter hears of it.
						if (testFile.length() < 100) {
							testFile.delete();
							Logger.error("SportUtils", downedFile + " file length exception.");
							converter.convert(false);
						} else {
							Logger.debug("SportUtils", "onFinish downedFile:"+downedFile);
							if(!VersionUtil.unTar(downedFile, StoreManager.sportTmpDir, true)){
								// The archive is removed on a failed untar, so a later call starts
								// from a fresh download.
								FileUtils.deleteFile(downedFile);

								Logger.error("SportUtils", downedFile + " unTar fail. delete it.");
								converter.convert(false);
								return;
							}else{
								converter.convert(true);
							}
						}
					}

					@Override
					public void onFailure(String error) {

					}

					@Override
					public void onError(TransportError error) {
						Logger.error("SportUtils", " file download error" + error);
					}

					@Override public boolean isCancelled() {
						return false;
					}
				};

				HttpDownloader httpPool = new HttpDownloader();
				try {
					httpPool.download(fileUrl, outFile, listener , true);
				} catch (IOException e) {
					e.printStackTrace();
					converter.convert(false);
				}			
			}
		}.submit();
	}

	/**
	 * Keeps the first 14-digit all-digit segment of the base name and appends the segments after
	 * it only when exactly one or two follow. For base name x_12345678901234_a_b the key is
	 * 12345678901234_a_b. With three or more following segments, only the digit segment is kept.
	 * With no such segment, the whole base name is returned.
	 */
	public static String buildSportFileKey(String sportFileName){
		String keyName = FileUtils.getBaseName(sportFileName);
		String[] segs = keyName.split("_");
		boolean match = false;
		int dateIdx = -1;
		for (int k = 0;k<segs.length;k++) {
			match =segs[k].length() ==14 && StringUtils.isDigits(segs[k]);
			if(match){
				dateIdx = k;
				keyName = segs[k];
				break;
			}
		}
		if(dateIdx != -1){
			if(segs.length == dateIdx + 3){
			    keyName += "_"+segs[dateIdx+1]+"_"+segs[dateIdx+2];
			}
			if(segs.length == dateIdx + 2){
				keyName += "_"+segs[dateIdx+1];
			}
		}
		return keyName;
	}

	/**
	 * A new formatter is made on each call, and the English locale keeps month and day names the
	 * same on every device.
	 */
	public static String formatTime(long mills, String format) {
	    SimpleDateFormat simSdf = new SimpleDateFormat(format, Locale.ENGLISH);
	    return simSdf.format(mills);
	}
	
	/**
	 * Parses the first underscore segment with the formatter. Any failure, including a null name
	 * or an unparsable segment, falls back to the current time.
	 */
	public static long parseFileTime(String motionSportFileName){
		SimpleDateFormat sdf = new SimpleDateFormat("");
		long lastTime;
		try {
			String segs[] = motionSportFileName.split("_");
			lastTime= sdf.parse(segs[0]).getTime();
		} catch (Exception e1) {
			lastTime =System.currentTimeMillis();
		}
		return lastTime;
	}
	
	/**
	 * Finds the timestamp segment the same way as buildSportFileKey. With no 14-digit segment,
	 * lastTime stays 0 and the epoch is formatted. A parse failure formats the current time
	 * instead.
	 */
	public static String formatFileTimestamp(String fileName){
		String segs[] = fileName.split("_");
		boolean match = false;
		int dateIdx = -1;
		for (int k = 0;k<segs.length;k++) {
			match =segs[k].length() ==14 && StringUtils.isDigits(segs[k]);
			if(match){
				dateIdx = k;
				fileName = segs[k];
				break;
			}
		}
		long lastTime=0;;
		if(dateIdx != -1){
			SimpleDateFormat sdf = new SimpleDateFormat("");
			try {
				lastTime= sdf.parse(fileName).getTime();
			} catch (Exception e1) {
				lastTime =System.currentTimeMillis();;
			}
		}
		return formatTime(lastTime, "");
	}
	
	/**
	 * Deletes at most one file: the "normal_"-prefixed key path under StoreManager.sportDir if it
	 * exists, otherwise the second path built from the same key.
	 */
	public static void deleteSportFile(String fileName) {		
		if(StringUtils.isEmpty(fileName))
			return;
		String keyName = SportFileUtils.buildSportFileKey(fileName);
		String filePathUrl = StoreManager.sportDir + "normal_" +keyName +"";
		Logger.debug("SportUtils", "deleteSportFile:" + fileName + " " + filePathUrl);
		File oldFile = new File(filePathUrl);
		if (oldFile.exists()) {
			oldFile.delete();
		}else{
			filePathUrl = StoreManager.sportDir + "" +keyName +"";
			Logger.debug("SportUtils", "deleteSportFile:" + fileName + " " + filePathUrl);
			oldFile = new File(filePathUrl);
			if(oldFile.exists())
			oldFile.delete();
		}
	}

	/**
	 * Null or empty names are never marked. Otherwise the last underscore-separated segment,
	 * upper-cased, must be non-empty and pass the contains test.
	 */
	public static boolean isMarkedSportFile(String fileName){
		boolean marked = false;
		if (!StringUtils.isEmpty(fileName)) {
			String segs[] = fileName.split("_");
			if(segs.length>0){
				String lastSeg = segs[segs.length-1];
				marked = !StringUtils.isEmpty(lastSeg) && lastSeg.toUpperCase().contains("")?true:false;
			}
		}else{
			marked = false;
		}
		return marked;
	}

	/**
	 * Unmarked names are rebuilt from the name without its extension, the inserted text and the
	 * extension. Marked names come back unchanged.
	 */
	public static String buildSportFileName(String sportFileName){
		String newFileName;
		if(!isMarkedSportFile(sportFileName)){
			newFileName = FileUtils.removeExtension(sportFileName)+ "" +FileUtils.getExtension(sportFileName);
		}else{
			newFileName = sportFileName;
		}
		return newFileName;
	}

    /**
     * For marked names, everything from the first match in the upper-cased copy onward is cut off,
     * and "." plus the original extension is appended.
     */
    public static String stripSportFileSuffix(String sportFileName){
	    if(isMarkedSportFile(sportFileName) && !StringUtils.isEmpty(sportFileName)){
		    int idx = sportFileName.toUpperCase().indexOf("");
		    if(idx != -1){
		        sportFileName = sportFileName.substring(0, idx) +"."+FileUtils.getExtension(sportFileName);
            }
        }
        return sportFileName;
    }
}
