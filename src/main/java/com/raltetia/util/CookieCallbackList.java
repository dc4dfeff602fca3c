/*
 * Extends RemoteCallbackList so each registered callback can also be looked up by the cookie it
 * was registered with. A side map from cookie to callback is kept in step with the base list.
 * Entries are added on successful register and dropped on death, unregister, unregisterCookie and
 * kill. The map is a plain HashMap, so callers must serialize access themselves.
 */
package com.raltetia.util;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import java.util.HashMap;
import java.util.Map;

public class CookieCallbackList<E extends IInterface> extends RemoteCallbackList<E>{
    /**
     * Side index from cookie to callback. A second register with the same cookie replaces the
     * earlier mapping here, even though the base list keeps both callbacks.
     */
    Map<Object,E> items = new HashMap<>();

    @Override
    public E getBroadcastItem(int i) {
        return super.getBroadcastItem(i);
    }


    @Override
    public void onCallbackDied(E callback, Object cookie) {
        super.onCallbackDied(callback, cookie);
        // Drops the mapping for a dead binder so getByCookie stops returning a proxy that can no
        // longer be called.
        items.remove(cookie);
    }

    @Override
    public boolean register(E callback, Object cookie) {
        boolean result = super.register(callback, cookie);
        // Only indexes callbacks the base list accepted; a rejected register leaves the map
        // unchanged.
        if (result) {
            items.put(cookie,callback);
        }
        return result;
    }

    /**
     * Returns null both for an unknown cookie and for a null cookie that was never registered.
     */
    public E getByCookie(Object cookie){
        return items.get(cookie);
    }

    @Override
    public boolean unregister(E callback) {
        boolean result= super.unregister(callback);
        Object key = null;
        // Linear scan for the key whose value equals the callback. If several cookies map to it,
        // the last one seen in iteration order is removed and the others remain.
        for (Object k:items.keySet()) {
            if(callback.equals(items.get(k))){
                key = k;
            }
        }
        if (key!=null){
            items.remove(key);
        }
        return result;
    }

    @Override
    public void kill() {
        super.kill();
        items.clear();
    }

    /**
     * Removes the cookie entry first and then calls unregister, so the scan in unregister finds
     * nothing more to remove for this cookie. Returns false for an unknown cookie without touching
     * the base list.
     */
    public boolean unregisterCookie(Object cookie) {
        E callback = items.get(cookie);
        if (callback==null){
            return false;
        }
        items.remove(cookie);
        return unregister(callback);
    }
}
