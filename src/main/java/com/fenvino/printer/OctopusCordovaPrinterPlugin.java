/*
 * Cordova bridge that receives a printData call, hands the argument array to PrintActivity as a
 * JSON string, and answers the JavaScript callback once that activity returns. The printer used in
 * a successful run is kept in usedPrinter and copied back into PrintActivity's static USED_PRINTER
 * before the next launch, so later calls can skip the search screen.
 */
package com.fenvino.printer;

import android.app.Activity;
import android.content.Intent;

import com.fenvino.printer.activity.PrintActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OctopusCordovaPrinterPlugin extends CordovaPlugin {

    private CallbackContext callbackContext;
    private APrinter usedPrinter;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        if ("printData".equals(action)) {
            // Only the latest callback is kept, and onActivityResult answers it; a second
            // printData made before the first returns replaces the earlier callback.
            this.callbackContext = callbackContext;
            this.print(args.toString());
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check result from the print activity
        if (resultCode == Activity.RESULT_OK && requestCode == 22) {
            // Request code 22 matches the one passed in print. A canceled result or any other code
            // takes the error branch and sends the raw result code instead.
            if(PrintActivity.USED_PRINTER != null) {
                this.usedPrinter = PrintActivity.USED_PRINTER;
            }
            //send response code
            try {
                JSONObject result = new JSONObject();
                result.put("result", "DONE");

                // A failure while building or sending the success object is swallowed, so the
                // JavaScript side then gets no answer.
                callbackContext.success(result);
            } catch (Exception e) {
            }
        } else {
            //send response code
            callbackContext.error(resultCode);
        }
    }

    public void print(String jsonData) {
        Intent printerActivity = new Intent(this.cordova.getActivity().getBaseContext(), PrintActivity.class);
        // The whole args array is sent, so PrintActivity treats each element as one sticker to
        // print.
        printerActivity.putExtra("stickersData", jsonData);
        if(this.usedPrinter != null) {
            PrintActivity.USED_PRINTER = this.usedPrinter;
        }
        this.cordova.startActivityForResult(this, printerActivity, 22);
    }
}
