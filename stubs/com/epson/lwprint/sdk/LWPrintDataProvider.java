// Stand-in for Epson's LWPrint SDK (a device): what a print job asks of the app.
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface LWPrintDataProvider {
    void startOfPrint();

    void endOfPrint();

    void startPage();

    void endPage();

    int getNumberOfPages();

    InputStream getFormDataForPage(int pageIndex);

    String getStringContentData(String contentName, int pageIndex);

    Bitmap getBitmapContentData(String contentName, int pageIndex);
}
