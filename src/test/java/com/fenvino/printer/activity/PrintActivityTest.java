/*
 * Runs PrintActivity directly on a TD-4550DNWB printer prepared beforehand, and checks the alert
 * it ends with. printOnPreparedPrinter prepares the printer while its address is paired, then
 * pairs only the given devices before the activity starts, so a test can make the printer vanish
 * between preparing and printing.
 */
package com.fenvino.printer.activity;

import static com.fenvino.printer.PrintDataExample.phone;
import static com.fenvino.printer.PrintDataExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvino.printer.APrinterListener;
import com.fenvino.printer.brother.Brother_TD4550DNWB_Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

    /** Runs PrintActivity on a printer prepared while paired, and waits for its alert. */
    private PrintActivity printOnPreparedPrinter(String stickers, String... pairedWhilePrinting) throws Exception {
        phone("TD-4550DNWB@00:11:22:33:44:20");
        Brother_TD4550DNWB_Printer printer = new Brother_TD4550DNWB_Printer(RuntimeEnvironment.getApplication(),
                "TD-4550DNWB", "00:11:22:33:44:20");
        printer.preparePrinter(new APrinterListener() { });
        // phone replaces the whole bonded set, so with no arguments nothing stays paired; that is
        // how the first test makes printing fail.
        phone(pairedWhilePrinting);
        // Set after the second phone call, because phone clears USED_PRINTER.
        PrintActivity.USED_PRINTER = printer;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class).putExtra("stickersData", stickers);
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
        // Only waits for some alert to exist; the tests then read the latest one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    @Test
    public void failedStickerShowsThePrinterMessageAndTheRunEndsWithoutOk() throws Exception {
        PrintActivity activity = printOnPreparedPrinter("[{labelFormat: 'simple', productName: 'Pain', printLabel: 'Four', agrement: '', qty: '1'}]");

        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Erreur lors de l'impression!", alert.getTitle().toString());
        // With the printer unpaired, the alert shows the error code's name, and because OK is
        // never tapped the activity keeps RESULT_CANCELED.
        assertEquals("ERROR_COMMUNICATION_ERROR", alert.getMessage().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void stickerMissingAFieldShowsCantGetPrinterStatus() throws Exception {
        // Here the printer stays paired but the sticker has no qty, and the expected alert is the
        // generic status message rather than an error code.
        printOnPreparedPrinter("[{labelFormat: 'simple', productName: 'Pain', printLabel: 'Four', agrement: ''}]",
                "TD-4550DNWB@00:11:22:33:44:20");

        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Error", alert.getTitle().toString());
        assertEquals("Can't get printer status.", alert.getMessage().toString());
    }
}
