/*
 * Plain data holder for one account: its name, type, contact count, icon and checked flag.
 */
package com.peldalix.picontacts.model;

import android.graphics.drawable.Drawable;

public class AccountDetails {
    public String accountName;
    public String accountType;
    public int contactsCount;
    public Drawable icon;
    public boolean isChecked = false;
}
