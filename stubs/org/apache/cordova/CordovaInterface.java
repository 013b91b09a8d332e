// Stand-in for Apache Cordova's CordovaInterface (the host): only the members this plugin uses.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {
    Activity getActivity();

    /** Starts the activity; its result goes to command.onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
