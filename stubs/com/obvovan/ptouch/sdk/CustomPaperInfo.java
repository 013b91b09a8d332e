// Stand-in for the Brother label printer SDK's CustomPaperInfo: a paper size for one model.
package com.obvovan.ptouch.sdk;

import com.obvovan.sdk.lmprinter.PrinterModel;

public class CustomPaperInfo {
    public final PrinterModel model;
    public final float widthMm;
    public final float lengthMm;

    public CustomPaperInfo(PrinterModel model, float widthMm, float lengthMm) {
        this.model = model;
        this.widthMm = widthMm;
        this.lengthMm = lengthMm;
    }
}
