/*
 * Describes one album folder for display: its album id, a cover file and a file count. The
 * constructor starts from the registry's default album id. Equality and hashing compare only
 * albumId and fileNum and ignore coverFile.
 */
package com.bririrex.app.sdk.bz.cache.model;

public class FolderInfo {
	/**
	 * 相册 id
	 */
	public int        albumId;
	/**
	 * 显示图片
	 */
	public FileItem coverFile;
	/**
	 * 文件数量
	 */
	public int        fileNum;

	public FolderInfo() {
		albumId = AlbumRegistry.getCurrentId();
	}
	@Override
	public String toString() {
		return "VFolder [albumId=" + albumId + ", fileNum=" + fileNum + ", coverFile=" + coverFile + "]";
	}
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + albumId;
		result = PRIME * result + fileNum;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FolderInfo other = (FolderInfo) obj;
		if (albumId != other.albumId) {
			return false;
		}
		if (fileNum != other.fileNum) {
			return false;
		}
		return true;
	}
	
	
}
