package com.peldalix.picontacts.helper;

/**
* States of a data item in the ValueAndType class.
*/
public enum DataItemStates {
    /**
     * ValueAndType starts every item as UNCHANGED.
     */
    UNCHANGED, ADDED, DELETED
}
