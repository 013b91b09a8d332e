// Stand-in for Apache Cordova's CallbackContext (the host): the answer goes to the web side,
// here to standard output.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
    public void success(JSONObject message) {
        System.out.println("success: " + message);
    }

    public void error(int message) {
        System.out.println("error: " + message);
    }
}
