package com.beltetix.filecache;

import java.io.File;
import java.util.List;

/**
 * Serialized objects and lists kept in files named by key, used to show the last loaded data
 * before a screen reloads it.
 */
public class ObjectCache extends ObjectFileStore {
    private final String dirPath;

    public ObjectCache(String dirPath) {
        super(dirPath);
        this.dirPath = dirPath.endsWith("/") ? dirPath : (dirPath + "/");
    }

    public void put(String key, List<?> objList) {
        putList(key, objList);
    }

    /** Keeps at most limit items, in list order. */
    public void putList(String key, List<?> objList, int limit) {
        putListLimit(key, objList, limit);
    }

    public void saveList(String key, List<?> objList, int limit) {
        putListLimit(key, objList, limit);
    }

    public <T> List<T> loadList(String key, Class<T> clazz) {
        return getList(key, clazz);
    }

    public void remove(String key) {
        new File(dirPath + key).delete();
    }
}
