// Stand-in for Apache Cordova's CordovaPlugin (the host): only the members this plugin uses.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    /** Handed in by the host before execute is called. */
    public CordovaInterface cordova;

    /** Returns true when the action is known; the base knows none. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        return false;
    }

    /** Called by the host when an activity started with startActivityForResult returns. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
