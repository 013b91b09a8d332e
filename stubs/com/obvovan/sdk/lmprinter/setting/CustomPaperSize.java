// Stand-in for the Brother label printer SDK's CustomPaperSize: a paper .bin file or a size.
package com.obvovan.sdk.lmprinter.setting;

public class CustomPaperSize {
    public final String paperBinFilePath;
    public final float widthMm;
    public final float lengthMm;

    public CustomPaperSize(String paperBinFilePath, float widthMm, float lengthMm) {
        this.paperBinFilePath = paperBinFilePath;
        this.widthMm = widthMm;
        this.lengthMm = lengthMm;
    }
}
