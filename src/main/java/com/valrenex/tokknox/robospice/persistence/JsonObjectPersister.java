/*
 * Stores and restores cached objects of one class as UTF-8 JSON files, using a Gson instance with
 * Joda-Time type converters registered. A read locks on the interned absolute path string. It
 * treats a missing file as no data and an empty file as an error, and wraps other failures in
 * CacheLoadingException. A save either writes on the calling thread or, when async saving is
 * enabled, starts a new thread and returns the data at once.
 */
package com.valrenex.tokknox.robospice.persistence;

import android.app.Application;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import roboguice.util.temp.Ln;

public class JsonObjectPersister<T> extends InFileObjectPersister<T> {
    private final Gson gson;

    public JsonObjectPersister(Application application, Class<T> clazz, File cacheFolder) throws CacheCreationException {
        super(application, clazz, cacheFolder);
        // Converters.registerAll adds Joda-Time serializers so date and time fields round-trip
        // through JSON.
        gson = Converters.registerAll(new GsonBuilder()).create();
    }

    public JsonObjectPersister(Application application, Class<T> clazz) throws CacheCreationException {
        this(application, clazz, null);
    }

    @Override
    public boolean canHandleClass(Class<?> clazz) {
        // Accepts the handled class and any subclass or implementation of it, so a persister for a
        // supertype also serves its subtypes.
        return getHandledClass().isAssignableFrom(clazz);
    }

    @Override
    protected T readCacheDataFromFile(File file) throws CacheLoadingException {
        T data;
        try {
            String resultJson;
            // Interned strings are one object per distinct path, so readers of the same file
            // synchronize on the same monitor.
            synchronized (file.getAbsolutePath().intern()) {
                resultJson = FileUtils.readFileToString(file, "UTF-8");
            }
            if (StringUtils.isEmpty(resultJson)) {
                throw new CacheLoadingException("Unable to restore cache content : cache file is empty");
            }
            data = deserializeData(resultJson);
        } catch (FileNotFoundException e) {
            Ln.w("file " + file.getAbsolutePath() + " does not exists", e);
            data = null;
        } catch (CacheLoadingException e) {
            throw e;
        } catch (Exception e) {
            throw new CacheLoadingException(e);
        }
        return data;
    }

    @Override
    public T saveDataToCacheAndReturnData(T data, Object cacheKey) throws CacheSavingException {
        T savedData;
        try {
            // In async mode the caller gets the input data back before it is written; write
            // failures are only logged and never reach the caller.
            if (isAsyncSaveEnabled()) {
                savedData = data;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            saveData(data, cacheKey);
                        } catch (IOException | CacheSavingException e) {
                            Ln.e(e, "An error occured on saving request " + cacheKey + " data asynchronously");
                        }
                    }
                };
                t.start();
            } else {
                saveData(data, cacheKey);
                savedData = data;
            }
        } catch (CacheSavingException e) {
            throw e;
        } catch (Exception e) {
            throw new CacheSavingException(e);
        }
        return savedData;
    }

    protected T deserializeData(String json) throws CacheLoadingException {
        return gson.fromJson(json, getHandledClass());
    }

    /**
     * An empty JSON string is rejected before any file is touched, so the cache file is only
     * written with non-empty content.
     */
    protected void saveData(T data, Object cacheKey) throws IOException, CacheSavingException {
        String resultJson = gson.toJson(data);
        if (StringUtils.isEmpty(resultJson)) {
            throw new CacheSavingException("Data was null and could not be serialized in json");
        }
        FileUtils.writeStringToFile(getCacheFile(cacheKey), resultJson, "UTF-8");
    }
}
