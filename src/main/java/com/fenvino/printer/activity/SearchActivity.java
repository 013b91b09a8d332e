/*
 * Lets the user pick a Bluetooth printer. A background thread runs the two finders one after
 * another over the paired non-LE devices, and each printer reported is listed once by name, MAC
 * address and model. A second thread animates the status text until every finder reports finished.
 * Tapping an entry stores the printer in the static SELECTED_PRINTER, stops the finders and
 * returns RESULT_OK to PrintActivity. The search starts after the Bluetooth permission check, and
 * again whenever Bluetooth turns on.
 */
package com.fenvino.printer.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fenvino.nativeapp.R;
import com.fenvino.printer.APrinter;
import com.fenvino.printer.APrinterListener;
import com.fenvino.printer.IPrinterFinder;
import com.fenvino.printer.brother.BrotherPrinterFinder;
import com.fenvino.printer.epson.EpsonPrinterFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SearchActivity extends Activity {

	/**
	 * Static hand-off that PrintActivity reads after this activity returns RESULT_OK.
	 */
	public static APrinter SELECTED_PRINTER = null;
	
	private static final int BT_PERMISSION_REQUEST_CODE = 42;

    private List<IPrinterFinder> findersList;
    /**
     * Synchronized because finder threads add to it while the UI reads it by position.
     */
    private List<APrinter> printersList = Collections.synchronizedList(new LinkedList<APrinter>());
	
	private ArrayAdapter<String> adapter;
	private Handler handler	                = new Handler();
	/**
	 * Backs the list view and is only changed on the main thread through the handler posts, so the
	 * adapter sees each change.
	 */
	private List<String> dataList	        = new LinkedList<>();
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		this.setTitle("Recherche des imprimantes");

        this.findersList = new LinkedList<>();
        // SearchThread runs the finders in this list order, each to completion before the next one
        // starts.
        findersList.add(new EpsonPrinterFinder());
        findersList.add(new BrotherPrinterFinder());

        // Listening for adapter state changes lets the search restart once the user turns
        // Bluetooth on from the enable request below.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
	
		adapter		= new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, dataList);

        ListView listView	= findViewById(R.id.listview_search);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            Log.d("Octopus_print_bro", "Clicked on : " + parent.getItemAtPosition(position));
                // position indexes printersList directly. This holds because each row is added to
                // dataList in the same order as its printer, from the synchronized printerFound.
                SELECTED_PRINTER = printersList.get(position);
	            setResult(Activity.RESULT_OK, getIntent());

                for(IPrinterFinder finder : findersList){
                    finder.stopResearch();
                }
	            finish();
	        }
	    });
	 
	    try {
	    	final BluetoothAdapter adapter		= BluetoothAdapter.getDefaultAdapter();
	        
	    	if (adapter == null) {
		        Toast.makeText(getApplicationContext(), "La connexion Bluetooth n'est pas disponible : impression impossible." , Toast.LENGTH_SHORT).show();
	        }
	        else {
		        if (!adapter.isEnabled()) {
			        Intent intentBluetoothEnable	= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			        // Started with startActivity rather than for a result, so the outcome only
			        // comes back through the STATE_ON broadcast to mReceiver.
			        intentBluetoothEnable.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(intentBluetoothEnable);
                }
	        }
	    }
	    catch(Exception e){
	    	Log.w("Octopus_print_bro", e);
	    }	    

        // Both permissions are checked on every version, but a request is only made on API level S
        // and up; older versions go straight to the search.
        List<String> permissionList = new LinkedList<>();
        permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
        permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);

        boolean needPermissions = false;
        for(String permission : permissionList){
            int res = ContextCompat.checkSelfPermission(this, permission);
            Log.i("Octopus_print_bro", permission + " : " + (res == PackageManager.PERMISSION_GRANTED));
            if(res != PackageManager.PERMISSION_GRANTED){
                needPermissions = true;
            }
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && needPermissions) {
            Log.i("Octopus_print_bro", "Request BT permissions");
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), BT_PERMISSION_REQUEST_CODE);
        } else {
            Log.i("Octopus_print_bro", "BT permissions OK");
	        startPrinterSearch();
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("Octopus_print_bro", "onRequestPermissionsResult(" + requestCode + ")");

        switch (requestCode) {
            case BT_PERMISSION_REQUEST_CODE: {
                boolean allPermissionsOK = true;
                // A single denied permission blocks the search and only shows a toast.
                for(int i = 0; i < permissions.length; i++){
                    Log.i("Octopus_print_bro", " > " + permissions[i] + " : " + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        allPermissionsOK = false;
                    }
                }

                if (allPermissionsOK) {
                    this.startPrinterSearch();
                } else {
                    Toast.makeText(getApplicationContext(), "La connexion Bluetooth n'est pas disponible : impression impossible." , Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Each call starts new threads, so a STATE_ON broadcast can start a second search alongside a
     * running one; printerFound's contains check keeps repeated printers out of the list.
     */
    private void startPrinterSearch() {
        new UpdateViewThread().start();
        new SearchThread().start();
    }

    private APrinterListener printerFoundListener = new APrinterListener() {
        @Override
        public synchronized void printerFound(APrinter printer) {
            if(printer != null) {
                Log.d("Octopus_print_bro", "printerFound : " + printer);
                // Skips a printer that is already listed, as judged by its equals. Finders call
                // this from their own threads, so it runs for one printer at a time.
                if(!printersList.contains(printer)){
                    printersList.add(printer);
                    notifyAdd(printer.getName() + System.lineSeparator() +
                            printer.getMacAddress() + System.lineSeparator() +
                            printer.getModel());
                }
            }
        }
    };

    /**
     * Runs each finder in turn, polling every 500 ms until it reports finished before starting the
     * next, so within one thread the finders never overlap.
     */
    private class SearchThread extends Thread {
        @Override
        public void run() {
            BluetoothAdapter adapter		= BluetoothAdapter.getDefaultAdapter();
            List<BluetoothDevice> bluetoothDevices = new LinkedList<>();
            if (adapter != null) {
                bluetoothDevices = getPairedBluetoothDevice(adapter);
            }
            for (IPrinterFinder finder : findersList) {
                // Once the activity is finishing, its finders are stopped and none starts again.
                if (isFinishing()) break;
                finder.searchPrinterDevices(printerFoundListener, SearchActivity.this, bluetoothDevices);
                while(!finder.isSearchFinished()){
                    try {
                        sleep(500);
                    } catch (InterruptedException ignored) { }
                }
            }
        }

        /**
         * Keeps every bonded device before Lollipop, where getType is not available; from Lollipop
         * on it drops devices typed LE only. For example, a classic or dual-mode device stays,
         * while an LE-only one is dropped.
         */
        private List<BluetoothDevice> getPairedBluetoothDevice(BluetoothAdapter adapter) {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if(pairedDevices == null || pairedDevices.size() == 0){
                return new ArrayList<>();
            } else {
                ArrayList<BluetoothDevice> devList = new ArrayList<>();
                for (BluetoothDevice device : pairedDevices) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        devList.add(device);
                    } else if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                        devList.add(device);
                    }
                }

                return devList;
            }
        }
    }

    /**
     * Polls the finders every 750 ms while any is still searching. Once none is, it shows the
     * no-printer warning with a shake, or slides the text off screen if printers were found, and
     * then ends its loop.
     */
    private class UpdateViewThread extends Thread {
        /**
         * This lookup runs when the thread object is built, on the calling UI thread, not inside
         * run.
         */
        private TextView textView = findViewById(R.id.loading_text);
        private String suffix = "";
        private boolean searching = true;

        @Override
        public void run() {
            while(searching && !isFinishing()) {
                searching = false;
                for (IPrinterFinder finder : findersList) {
                    if (!finder.isSearchFinished()) {
                        searching = true;
                        break;
                    }
                }
                if (!searching) {
                    if (printersList.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText("Aucune imprimante trouvée dans les périphériques Bluetooth associés.");
                                textView.setBackgroundResource(R.color.orange);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Animation shake = AnimationUtils.loadAnimation(SearchActivity.this, R.anim.shake);
                                        textView.startAnimation(shake);
                                    }
                                });
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.animate().translationYBy(1000).start();
                            }
                        });
                    }
                } else {
                    // The suffix cycles "", ".", "..", "..." and back to "", one step per 750 ms
                    // poll.
                    if (suffix.equals("...")) {
                        suffix = "";
                    } else {
                        suffix += ".";
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText("Recherche en cours" + suffix);
                        }
                    });
                    try {
                        sleep(750);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Restarts the search each time the adapter reports STATE_ON; other states are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        startPrinterSearch();
                        break;
                }
            }
        }
    };

    /**
     * Unregisters the receiver added in onCreate and stops every finder. The two threads check
     * isFinishing to leave their loops.
     */
    @Override
    public void onDestroy() {
	    super.onDestroy();
	    unregisterReceiver(mReceiver);
	    for(IPrinterFinder finder : findersList){
	        finder.stopResearch();
	    }
    }
	
	/**
	 * Posts the row change to the handler, which is built with the activity on the main thread,
	 * because printerFound runs on finder threads. Posts with the same 1 ms delay run in the order
	 * they are made, keeping rows aligned with printersList.
	 */
	private void notifyAdd(final String data) {
		handler.postDelayed(
			new Runnable() {
                @Override
                public void run() {
                	dataList.add(data);
                	adapter.notifyDataSetChanged();
                }
            }, 1 );
	}
	
	/**
	 * index is a dataList row, which matches the printersList position of the same printer.
	 */
	private void notifyUpdate(final int index, final String data) {
		handler.postDelayed(
			new Runnable() {
                @Override
                public void run() {
                	dataList.set(index, data);
                	adapter.notifyDataSetChanged();
                }
            }, 1 );
	}
	
	
	/**
	 * Removing a row shifts later rows down by one, so a printersList position only stays valid if
	 * the same printer is removed there too.
	 */
	private void notifyRemove(final int index) {
		handler.postDelayed(
			new Runnable() {
                @Override
                public void run() {
                	dataList.remove(index);
                	adapter.notifyDataSetChanged();
                }
            }, 1 );
	}
}
