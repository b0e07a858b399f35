/*
 * Plain holder for one call log entry, with every field kept as a string and null by default.
 */
package com.peldalix.picontacts.model;

public class CallLogModel {
    public String number = null;
    public String callType = null;
    public String name = null;
    public String numberType = null;
    public String date= null;
    public String duration = null;
    public String time = null;
}
