package com.valdetec.concurrency;

import java.util.HashMap;
import java.util.Map;

/**
 * To help achieve thread-safety through synchronization, this is really easy to use.
 *
 * If you just want an Object to hang your @sync, then use me.
 * I return you the exact same object given the unique key.
 * 
 *
 */
public class SemaphoreLockHolder {

    private static SemaphoreLockHolder instance;

    private Map<String, Object> lockHolder = new HashMap<String, Object>();

    /**
     * Synchronized on the class, so only one instance is ever created.
     */
    public synchronized static SemaphoreLockHolder getInstance(){
        if(instance == null){
            instance = new SemaphoreLockHolder();
        }

        return instance;
    }

    /**
     * The same channelId always yields the same monitor object. Entries are never removed, so the
     * map grows by one for each distinct id.
     */
    public synchronized Object getSemaphoreLock(String channelId){
        Object obj = lockHolder.get(channelId);
        if(obj == null){
            lockHolder.put(channelId, new Object());
            obj = lockHolder.get(channelId);
        }

        return obj;
    }
}
