/*
 * Holds one data row of an arbitrary MIME type as its type string plus fifteen generic string
 * columns, data1 through data15, all null by default.
 */
package com.peldalix.picontacts.model;

public class CustomMIMEType {
    public String mimeType = null;
    public String data1 = null;
    public String data2 = null;
    public String data3 = null;
    public String data4 = null;
    public String data5 = null;
    public String data6 = null;
    public String data7 = null;
    public String data8 = null;
    public String data9 = null;
    public String data10 = null;
    public String data11 = null;
    public String data12 = null;
    public String data13 = null;
    public String data14 = null;
    public String data15 = null;
}
