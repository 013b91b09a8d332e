/*
 * Base for Bluetooth label printers driven through the SDK's TemplatePrint. preparePrinter asks
 * the printer for its stored templates, matches them by file name and checksum against
 * getTemplates(), transfers any that are missing, and reports either this printer or null to the
 * listener. The resulting name-to-key map is the state that print later reads to pick a template
 * key, so preparation must have completed before printing. Both preparePrinter and print first
 * write connection settings into the default SharedPreferences. Subclasses supply the templates
 * and any extra print preferences.
 */
package com.fenvino.printer.brother;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TemplateInfo;
import com.fenvino.printer.APrinter;
import com.fenvino.printer.APrinterListener;
import com.fenvino.printer.brother.common.MsgDialog;
import com.fenvino.printer.brother.common.MsgHandle;
import com.fenvino.printer.brother.printprocess.TemplatePrint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ABrotherPrinter extends APrinter {
	/**
	 * Maps each template name to a printer key held as text. Only preparePrinter's callback fills
	 * it: a matching template stores the key the printer reports, and a successfully transferred
	 * template stores its default id.
	 */
	protected HashMap<String, String> octopusTemplateKeyByNameMap = new HashMap<>();
	/**
	 * Absolute path of the app's internal files directory, written as the workPath preference.
	 */
	private String workPath;
	/**
	 * Set by preparePrinter and stopped by finish(); print creates and uses its own local instance
	 * instead.
	 */
	protected TemplatePrint myPrint;
	/**
	 * Model identifier written as the printerModel preference, separate from the display model
	 * passed to the superclass.
	 */
	private String modelName;
	
	public ABrotherPrinter(Context context, String name, String model, String modelBrother, String mac) {
		super(context, name, model, mac);
		this.modelName = modelBrother;
		this.workPath = context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * preparePrinter calls this several times and compares the map size with its length. Names
	 * must therefore be distinct: duplicates would share one map entry, and the counts could never
	 * match.
	 */
	abstract protected Template[] getTemplates();
	
	/**
	 * Hook for model-specific settings, written into the same editor as numberOfCopies just before
	 * print applies it.
	 */
	protected void setPrinterPreferences(SharedPreferences.Editor editor) {
		// do nothing by default
	}
	
	@Override
	public void preparePrinter(final APrinterListener listener) {
		// Connection settings are stored before any TemplatePrint is created.
		this.setBluetoothSettings();
        Log.d("Octopus_print_bro", "preparePrinter");

        MsgDialog msgDialog = new MsgDialog(context);
        MsgHandle msgHandle = new MsgHandle(context, msgDialog);
		//On prépare l'objet qui va transférer les templates si besoin
		myPrint = new TemplatePrint(context, msgHandle, msgDialog);
		myPrint.setBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
		
		//On lance une 1ère commande qui ne fait qu'interroger l'imprimante afin de lister les templates présents
		TemplatePrint.TemplateManagementListener templateMgtListener = new TemplatePrint.TemplateManagementListener() {
			@Override
			public void finish(PrinterStatus status, List<TemplateInfo> tmplList) {
				Log.d("Octopus_print_bro", name+" : "+status.errorCode+"...");
				
				// Cleared on every callback, so a repeated preparation starts from an empty map.
				octopusTemplateKeyByNameMap.clear();
				// A missing-template error is accepted like success, so the returned list is still
				// scanned; any other error code reports null.
				if(status.errorCode == PrinterInfo.ErrorCode.ERROR_NONE || status.errorCode == PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST) {
					for(TemplateInfo templateInfo : tmplList) {
						Log.d("Octopus_print_bro", " - "+templateInfo.fileName+" : "+ templateInfo.checksum+" ("+templateInfo.key+")");
						for(Template template : getTemplates()) {
							// A template counts as present only if both file name and checksum
							// match. Example: OctopusDLC reported with checksum 0xD1B5 and key 7
							// is stored as "7".
							if(templateInfo.fileName.equals(template.getName())
									&& templateInfo.checksum == template.getChecksum()) {
								Log.d("Octopus_print_bro", "    > OK : added");
								octopusTemplateKeyByNameMap.put(template.getName(), Integer.toString(templateInfo.key));
								break;
							}
						}
					}
					Log.d("Octopus_print_bro", octopusTemplateKeyByNameMap.size()+"/"+getTemplates().length+" templates found");
					
					// All templates matched, so nothing needs transferring.
					if(octopusTemplateKeyByNameMap.size() == getTemplates().length) {
						//tous les templates sont présents : l'imprimante est prête.
						listener.printerFound(ABrotherPrinter.this);
					}
					else {
						//il manque des templates : on transfert ceux qui manque
						for(Template template : getTemplates()) {
							if(!octopusTemplateKeyByNameMap.containsKey(template.getName())) {
								// Missing templates are transferred by file name one after
								// another, and each outcome is read from getPrintResult() right
								// after transfer returns.
								myPrint.transfer(template.getFileName());
								// Only a template whose transfer succeeded is recorded.
								Log.d("Octopus_print_bro", name+" : transfer("+template.getFileName()+") result : "+myPrint.getPrintResult().errorCode);
								if(myPrint.getPrintResult().errorCode == PrinterInfo.ErrorCode.ERROR_NONE) {
									// A transferred template is recorded under its default id, not
									// a key reported by the printer.
									octopusTemplateKeyByNameMap.put(template.getName(), template.getDefaultId());
								}
							}
						}
						
						// Example: with three templates and one failed transfer, the size is 2,
						// not 3, so the listener gets null.
						if(octopusTemplateKeyByNameMap.size() == getTemplates().length) {
							listener.printerFound(ABrotherPrinter.this);
						}
						else {
							listener.printerFound(null);
						}
					}
				}
				else {
					listener.printerFound(null);
				}
			}
		};
		
		// Starts the query; the callback above does all the matching and reporting.
		myPrint.getTemplateList(templateMgtListener);
	}
	
	/**
	 * Builds the template-print command list from the JSON data and sends it. Every label reads
	 * qty, labelFormat, agrement, productName and printLabel; date labels also read serviceDate,
	 * newDlcValue, employee and second_line. A missing key throws JSONException. The outcome
	 * reaches listener.printFinished through the overridden setResult, which reports success only
	 * when the result text equals Succeeded exactly.
	 */
	@Override
	public void print(JSONObject data, final APrinterListener listener) throws JSONException {
        Log.d("Octopus_print_bro", "Go Brother print");

		this.setBluetoothSettings();
        Log.d("Octopus_print_bro", "0");

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The copy count is stored as the raw qty string.
		editor.putString("numberOfCopies", data.getString("qty"));
		this.setPrinterPreferences(editor);
		editor.apply();
        Log.d("Octopus_print_bro", "1");

		// Looper utile pour cet appel
		if (Looper.myLooper() == null) Looper.prepare();
        Log.d("Octopus_print_bro", "2");
		MsgDialog msgDialog = new MsgDialog(this.context);
		// Subclassed so the result string is forwarded to the listener after the default handling.
		MsgHandle msgHandle = new MsgHandle(this.context, msgDialog) {
			@Override
			public void setResult(String result) {
				super.setResult(result);
                Log.d("Octopus_print_bro", "setResult : "+result);
				listener.printFinished(result.equals("Succeeded"), result);
			}
		};
        Log.d("Octopus_print_bro", "3");
		// This local instance shadows the field, so finish() stops only the instance created by
		// preparePrinter.
		TemplatePrint myPrint = new TemplatePrint(this.context, msgHandle, msgDialog);
		myPrint.setBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
        Log.d("Octopus_print_bro", "4");
		// ====Préparation des données | début
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
        Log.d("Octopus_print_bro", "5");
        Log.d("Octopus_print_bro", data.getString("labelFormat"));
        Log.d("Octopus_print_bro", data.getString("agrement"));

		// labelFormat simple, in any case, picks OctopusOther. Otherwise a non-blank agrement
		// picks OctopusDLC_ES and sets withAgrement, and anything else picks OctopusDLC. Example:
		// agrement " " trims to empty, so OctopusDLC is used.
		final String templateName;
		boolean withAgrement=false;
		HashMap<String, Object> hashMapTemplate = new HashMap<>();
		// The list opens with a type-10020 entry carrying the template key and closes with a
		// type-10021 entry; every field entry between them uses type 10023.
		hashMapTemplate.put("Type", 10020);
		if("simple".equalsIgnoreCase(data.getString("labelFormat"))) {
			templateName = "OctopusOther";
		}
		else if(!data.getString("agrement").trim().equals("")) {
			templateName = "OctopusDLC_ES";
			withAgrement = true;
		}
		else {
			templateName = "OctopusDLC";
		}
        Log.d("Octopus_print_bro", "templateName: "+templateName);
		// HashMap.get returns null when preparePrinter never recorded this template name.
		hashMapTemplate.put("key", octopusTemplateKeyByNameMap.get(templateName));
		arrayList.add(hashMapTemplate);

		Log.d("Octopus_print_bro", data.getString("labelFormat")+"/"+data.getString("agrement"));
		Log.d("Octopus_print_bro", " -> use template "+templateName+" : "+octopusTemplateKeyByNameMap.get(templateName));

		
		// The simple layout fills only indexes 1 and 6.
		if("simple".equalsIgnoreCase(data.getString("labelFormat"))) {
			HashMap<String, Object> hashMap = new HashMap<>();
			hashMap.put("Type", 10023);
			hashMap.put("Index", "1");
			hashMap.put("Text", data.getString("productName")); // Nom du produit
			arrayList.add(hashMap);
			hashMap = new HashMap<>();
			hashMap.put("Type", 10023); //TextName
			hashMap.put("Index", "6");
			// Newlines become ^CR, the same marker the date patterns below insert between date and
			// time.
			hashMap.put("Text", data.getString("printLabel").replace("\n", "^CR")); // Operation label
			arrayList.add(hashMap);
		}
		else {
			// sampleDish takes its date from serviceDate and prints the full weekday; other date
			// layouts use newDlcValue.
			final boolean printDish = "sampleDish".equalsIgnoreCase(data.getString("labelFormat"));
			try {
				String dlcDay, dlcDate;
				
				// Inputs are dd/MM/yyyy, or that same date followed by hours, a literal H and
				// minutes.
				SimpleDateFormat sdfInput = new SimpleDateFormat("dd/MM/yyyy");
				SimpleDateFormat sdfInputAllDetails = new SimpleDateFormat("dd/MM/yyyy HH'H'mm");
				SimpleDateFormat sdfOutputDay = new SimpleDateFormat("E dd", Locale.FRENCH);
				SimpleDateFormat sdfOutputDate;
				SimpleDateFormat sdfOutputDate_es;
				
				if(printDish) {
					Date sampleDate = sdfInput.parse(data.getString("serviceDate"));
					String da = new SimpleDateFormat("EEEE", Locale.FRENCH).format(sampleDate);
					// The full French weekday gets a capital first letter, e.g. lundi becomes
					// Lundi.
					dlcDay = da.substring(0, 1).toUpperCase()+da.substring(1);
					
					sdfOutputDate = new SimpleDateFormat(" dd / MM");
					dlcDate = sdfOutputDate.format(sampleDate);
				}
				else {
					Date d;
					// Anything longer than the 10 characters of dd/MM/yyyy is taken to include a
					// time. The non-agrement pattern then puts ^CR between date and time, while a
					// date-only value gets ^CR at the front.
					if(data.getString("newDlcValue").length()>10) {
						d = sdfInputAllDetails.parse(data.getString("newDlcValue"));
						sdfOutputDate = new SimpleDateFormat("/ MM / yy'^CR'à HH:mm", Locale.getDefault());
						sdfOutputDate_es = new SimpleDateFormat("/ MM / yy à HH:mm", Locale.getDefault());
					}
					else {
						d = sdfInput.parse(data.getString("newDlcValue"));
						sdfOutputDate = new SimpleDateFormat("'^CR'/ MM / yy");
						sdfOutputDate_es = new SimpleDateFormat("/ MM / yy");
					}
					String da = sdfOutputDay.format(d);
					// French E yields an abbreviated day with a dot, which is removed: lun. 05
					// becomes Lun 05.
					dlcDay = da.substring(0, 1).toUpperCase()+da.substring(1).replace(".", "");
					// The day of month already sits in dlcDay, so dlcDate starts at the month.
					dlcDate = (withAgrement ? sdfOutputDate_es : sdfOutputDate).format(d);
				}
				
				//Nouvelle dlc
				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("Type", 10023);
				hashMap.put("Index", (withAgrement ? "7":"4"));
				hashMap.put("Text", dlcDay ); // Nouvelle dlc Jour
				arrayList.add(hashMap);
				
				//Nom du produit
				hashMap = new HashMap<>();
				hashMap.put("Type", 10023);
				hashMap.put("Index", (withAgrement?"3":"1"));
				hashMap.put("Text", data.getString("productName")); // Nom du produit
				arrayList.add(hashMap);
				
				//Label plan de travail
				hashMap = new HashMap<>();
				hashMap.put("Type", 10023);
				hashMap.put("Index", (withAgrement?"4":"2"));
				if(printDish) {
					hashMap.put("Text", data.getString("printLabel") + " - Par "+data.getString("employee"));
				}
				else {
					hashMap.put("Text", data.getString("printLabel") + " " + data.getString("serviceDate") + " par "+data.getString("employee"));
				}
				arrayList.add(hashMap);
				
				//Label dlc
				hashMap = new HashMap<>();
				hashMap.put("Type", 10023);
				hashMap.put("Index", (withAgrement?"5":"6"));
				if(printDish) {
					hashMap.put("Text", " ");
				}
				else {
					hashMap.put("Text", "DLC");
				}
				arrayList.add(hashMap);
				
				//Nouvelle dlc date
				hashMap = new HashMap<>();
				hashMap.put("Type", 10023);
				hashMap.put("Index", (withAgrement ? "8":"5"));
				hashMap.put("Text", dlcDate );
				arrayList.add(hashMap);
				
				//Label 2è ligne
				String secondLine = data.getString("second_line");
				hashMap = new HashMap<>();
				hashMap.put("Type", 10023); //TextName
				hashMap.put("Index", (withAgrement ? "9":"3"));
				// An empty second line is sent as a single space.
				hashMap.put("Text", secondLine.isEmpty() ? " " : secondLine);
				arrayList.add(hashMap);
				
			} catch (ParseException e) {
				//recupere la date au lieu de la calculer si le parse échoue
				String[] dlc = data.getString("newDlcValue").split("/");
				String dlcDay, dlcDate;
				if(dlc.length < 3){
					dlcDay = data.getString("newDlcValue");
					dlcDate = " ";
				}else{
					dlcDay = dlc[0];
					dlcDate = "/ "+dlc[1]+" / "+ dlc[2].replaceFirst("^20(\\d\\d)", "$1") ;
				}

				//Nouvelle dlc
				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("Type", 10023);
				hashMap.put("Index", (withAgrement ? "7":"4"));
				hashMap.put("Text", dlcDay ); // Nouvelle dlc Jour
				arrayList.add(hashMap);

				//Nom du produit
				hashMap = new HashMap<>();
				hashMap.put("Type", 10023);
				hashMap.put("Index", (withAgrement?"3":"1"));
				hashMap.put("Text", data.getString("productName")); // Nom du produit
				arrayList.add(hashMap);

				//Label plan de travail
				hashMap = new HashMap<>();
				hashMap.put("Type", 10023);
				hashMap.put("Index", (withAgrement?"4":"2"));
				if(printDish) {
					hashMap.put("Text", data.getString("printLabel") + " - Par "+data.getString("employee"));
				}
				else {
					hashMap.put("Text", data.getString("printLabel") + " " + data.getString("serviceDate") + " par "+data.getString("employee"));
				}
				arrayList.add(hashMap);

				//Label dlc
				hashMap = new HashMap<>();
				hashMap.put("Type", 10023);
				hashMap.put("Index", (withAgrement?"5":"6"));
				if(printDish) {
					hashMap.put("Text", " ");
				}
				else {
					hashMap.put("Text", "DLC");
				}
				arrayList.add(hashMap);

				//Nouvelle dlc date
				hashMap = new HashMap<>();
				hashMap.put("Type", 10023);
				hashMap.put("Index", (withAgrement ? "8":"5"));
				hashMap.put("Text", dlcDate );
				arrayList.add(hashMap);

				//Label 2è ligne
				String secondLine = data.getString("second_line");
				hashMap = new HashMap<>();
				hashMap.put("Type", 10023); //TextName
				hashMap.put("Index", (withAgrement ? "9":"3"));
				hashMap.put("Text", secondLine.isEmpty() ? " " : secondLine);
				arrayList.add(hashMap);
			}
			// The agrement text goes to index 6, after either date path.
			if(withAgrement) {
				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("Type", 10023); //TextName
				hashMap.put("Index", "6");
				hashMap.put("Text", data.getString("agrement"));
				arrayList.add(hashMap);
			}
		}
		HashMap<String, Object> hashMapFinCmd = new HashMap<>();
		hashMapFinCmd.put("Type", 10021);
		arrayList.add(hashMapFinCmd);

        myPrint.setPrintData(arrayList);
		myPrint.print();
        if (Looper.myLooper() != null) Looper.myLooper().quit();
	}
	
	/**
	 * Called at the start of both preparePrinter and print, so the shared preference keys describe
	 * this printer even when several printers write to them.
	 */
	private void setBluetoothSettings() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("printerModel", this.modelName);
		editor.putString("port", "BLUETOOTH");
		editor.putString("address", "");
		editor.putString("macAddress", this.macAddress);
		editor.putString("printer", name);
		editor.putString("localName", name);
		editor.putString("workPath", workPath);
		editor.apply();
	}
	
	@Override
	public void finish() {
		// myPrint is null until preparePrinter has run.
		if(myPrint != null) myPrint.stop();
	}
	
}
