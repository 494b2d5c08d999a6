/*
 * Stand-in for the APICloud engine (a host program that can't be had here): one JS call to a
 * module, its params and its callback.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZAppActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject params;
    private final UZAppActivity context;
    private Consumer<Object> callback;

    public UZModuleContext(JSONObject params, UZAppActivity context, Consumer<Object> callback) {
        this.params = params;
        this.context = context;
        this.callback = callback;
    }

    public String optString(String key) {
        return params.optString(key);
    }

    public String optString(String key, String def) {
        return params.optString(key, def);
    }

    public int optInt(String key) {
        return params.optInt(key);
    }

    public int optInt(String key, int def) {
        return params.optInt(key, def);
    }

    public boolean optBoolean(String key) {
        return params.optBoolean(key);
    }

    public boolean optBoolean(String key, boolean def) {
        return params.optBoolean(key, def);
    }

    public void success(JSONObject ret, boolean delete) {
        answer(ret, delete);
    }

    /**
     * isJson is ignored in this stub, and the string reaches the callback unparsed; APICloud hands
     * JS a parsed object when isJson is true.
     */
    public void success(String ret, boolean isJson, boolean delete) {
        answer(ret, delete);
    }

    private void answer(Object ret, boolean delete) {
        if (callback != null)
            callback.accept(ret);
        if (delete)
            callback = null;
    }

    public UZAppActivity getContext() {
        return context;
    }
}
