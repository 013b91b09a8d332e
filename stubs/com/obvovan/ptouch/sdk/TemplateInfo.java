// Stand-in for the Brother label printer SDK's TemplateInfo: a template held by the printer.
package com.obvovan.ptouch.sdk;

public class TemplateInfo {
    public int key;
    public String fileName;
    public int checksum;
}
