/*
 * Plain holder for an account's name, type and icon, all null by default.
 */
package com.peldalix.picontacts.model;

import android.graphics.drawable.Drawable;

public class AccountNameAndType {
    public String accountName = null;
    public String accountType = null;
    public Drawable accountIcon = null;
}
