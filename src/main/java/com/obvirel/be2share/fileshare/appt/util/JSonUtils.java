/*
 * Reads one boolean field from a JSON text. It returns false and shows a toast when parsing fails
 * or the key is missing or not a boolean.
 */
package com.obvirel.be2share.fileshare.appt.util;

import android.widget.Toast;

import com.obvirel.be2share.fileshare.app.PlatformApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class JSonUtils {

    public boolean getJsonBoolean(String data, String var){
        boolean value = false;
        try {
            JSONObject jObject = new JSONObject(data);
            value = jObject.getBoolean(var);
        } catch (JSONException e) {
            Toast.makeText(PlatformApplication.mApp, "JSon error", 5000).show();
            e.printStackTrace();
        }

        return value;
    }
}
