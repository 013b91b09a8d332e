/*
 * Runs a print job for the stickers passed in the stickersData extra. It asks to enable Bluetooth,
 * then uses the remembered static printer or starts SearchActivity to pick one. It prints one
 * sticker at a time: each print runs on an AsyncTask, and the listener's printFinished calls
 * printComplete. printComplete advances current and either prints the next sticker or stores the
 * printer in USED_PRINTER and finishes, with RESULT_OK only if no sticker failed.
 */
package com.fenvino.printer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenvino.nativeapp.R;
import com.fenvino.printer.APrinter;
import com.fenvino.printer.APrinterListener;
import com.fenvino.printer.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintActivity extends Activity {

	private final String TAG = getClass().getSimpleName();
	private static final int REQUEST_ENABLE_BT		= 0;
	private static final int REQUEST_ACTIVITY_SEARCH	= 1;
	
	private static final int NOTIFICATION_ID = 1;
	
	private boolean processing = false;
	private Map<String, String> printerInfo = null;
	/**
	 * current is the index of the next sticker to print and number the total count; failed latches
	 * true once any sticker reports failure.
	 */
	private JSONArray stickers = null;
	private int current = 0;
	private int number = 0;
	private boolean failed = false;
	
	private Handler handler = new Handler();

	private APrinter selectedPrinter;

	/**
	 * Static, so it outlives this activity; the Cordova plugin copies it between runs to reuse the
	 * last printer.
	 */
	public static APrinter USED_PRINTER = null;

	/**
	 * Each finished sticker advances the run, and a failed one also moves on to the next; the run
	 * then ends without RESULT_OK.
	 */
	private APrinterListener printerListener = new APrinterListener() {

		@Override
		public void printFinished(boolean success, String message) {
			if (success) {
				printComplete(0, 0, false);
			}
			else {
			  printComplete(1, 1, false);
				alertAbortOperation("Erreur lors de l'impression!", message);
			}
		}
	};

    // OVERRIDE METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        setTitle("Impression");

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
	        // The enable request runs alongside the printer lookup below; its result only decides
	        // whether a toast is shown.
	        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	        if (adapter == null) {
		        Toast.makeText(getApplicationContext(), "Bluetooth is not available.", Toast.LENGTH_SHORT).show();
	        }
	        else {
		        if (!adapter.isEnabled()) {
			        Intent intentBluetoothEnable	= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			        startActivityForResult(intentBluetoothEnable, REQUEST_ENABLE_BT);
		        }
	        }
        }
        catch(Exception ex){
             Logger.w(TAG, "", ex);
        }

        Intent intent		= getIntent();
        try {
            // If the extra is missing or not a JSON array, the empty catch below swallows the
            // error and neither the search nor printing starts.
            this.stickers = new JSONArray(intent.getStringExtra("stickersData"));
            this.number = this.stickers.length();

            if(USED_PRINTER != null) {
                this.selectedPrinter = USED_PRINTER;
            }

            // With no remembered printer, SearchActivity picks one and onActivityResult resumes
            // printing; otherwise printing starts at once.
            if(this.selectedPrinter == null) {
                Intent startIntent = new Intent(this, SearchActivity.class);
                startActivityForResult(startIntent, REQUEST_ACTIVITY_SEARCH);
            } else {
                this.performPrint();
            }
        } catch (Exception e) {
        }
    }

    
    private void setProcessing(final Boolean mode) {
    	processing = mode;   	
    }

    /**
     * Prints the sticker at index current. Only a JSONException thrown by print ends the run here
     * with an alert; the success or failure of the print itself arrives later through
     * printerListener. With an empty stickers array, getJSONObject(0) throws and the error is only
     * logged.
     */
    private void performPrint() {
        if (this.selectedPrinter  == null) {
            this.setProcessing(false);
            return;
        }
        try {
            final JSONObject data = stickers.getJSONObject(current);
            new AsyncTask<Object, Object, Boolean>()
            {
                protected Boolean doInBackground(Object... tmp)
                {
                    try {
                        selectedPrinter.print(data, printerListener);
                    } catch (JSONException e) {
                        return false;
                    }
                    return true;
                }

                protected void onPostExecute(Boolean result)
                {
                    if (!result) {
                        setProcessing(false);
                        alertAbortOperation("Error", "Can't get printer status.");
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e("Octopus_print_bro", "Error : " + e.getMessage());
            return;
        }
    }

    @Override
    public void onDestroy() {
        // finish runs on each destroy, even when the same printer object is kept in USED_PRINTER
        // for the next run.
        if (this.selectedPrinter != null) {
            this.selectedPrinter.finish();
        }

        // clear screen on
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	super.onDestroy();
    }
       
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch ( requestCode ) {
	        case REQUEST_ENABLE_BT:
	        	// Any result other than RESULT_OK matches default, shows the toast and falls
	        	// through to the break under RESULT_OK.
	        	switch (resultCode) {
		        	default:
		        		Toast.makeText(getApplicationContext(), "Bluetooth is not enabled.", Toast.LENGTH_SHORT).show();
		        	case RESULT_OK:
		        	break;
	        	}
	            break;
	            
	        case REQUEST_ACTIVITY_SEARCH:
	        	switch (resultCode) {
	        		// Back or any other result from the search cancels the whole print job.
	        		default:
	        		case RESULT_CANCELED:
	        			setResult(RESULT_CANCELED, this.getIntent());
	        			finish();
	        			break;
	        			
	        		case RESULT_OK:
	        			// SearchActivity hands the chosen printer over through its static field.
	        			this.selectedPrinter = SearchActivity.SELECTED_PRINTER;
	        			performPrint();
	        			break;
	        	}
	        	break;
	        	
	        default: break;
        }
    }

    @SuppressWarnings("UnusedParameters")
	public void printComplete(int result, int status, boolean unrecoverableError){
        // Failure is latched from a nonzero result. For 3 stickers, successive calls move current
        // to 1, 2, then 3, and only the third reaches the else branch.
        failed |= result != 0;
        // The increment sits inside the log argument, so it still runs even though Logger drops
        // the message.
        Logger.d(String.valueOf(++current));
        Logger.d(String.valueOf(number));
        if(current <number){
            this.performPrint();
        } else {
            USED_PRINTER = this.selectedPrinter;
            setResult(failed ? Activity.RESULT_CANCELED : Activity.RESULT_OK, this.getIntent());
        	finish();
        }
        this.setProcessing(false);
    }
	

    //#############################################
    //					ALERT
    //#############################################
	@SuppressWarnings("unused")
	private void alertSuspendPrintOperation(final String title, final String message) {
	}
		
	/**
	 * Shows the dialog on the UI thread, so it can be called from any thread, such as a printer
	 * callback.
	 */
	private void alertAbortOperation(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(PrintActivity.this).setTitle(title).setMessage(message)
						.setPositiveButton("OK", null).show();
			}
		});
	}
}
