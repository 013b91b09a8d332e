// Stand-in for the Brother label printer SDK's PrinterModel.
package com.obvovan.sdk.lmprinter;

public enum PrinterModel { TD_4550DNWB }
