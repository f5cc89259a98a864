package com.tencent.upload;

/** Stand-in for the Tencent cloud upload SDK's constants (no registry serves the SDK). */
public class Const {
    public enum FileType {
        Photo, Video, File
    }
}
