/*
 * Plain holder for one transfer's total length, bytes done, remote and local paths; toString
 * leaves out extraInfo.
 */
package com.beltetix.transfer;

public class LoadInfo {
    public long length;
    public long loadSize;
    public String remotePath;
    public String localPath;
    public String extraInfo;

	@Override
	public String toString() {
		return "LoadInfo [length=" + length + ", loadSize=" + loadSize
				+ ", remotePath=" + remotePath + ", locaPath=" + localPath
				+ "]";
	}
    
}
