package com.peldalix.picontacts.findandmergeduplicatecontacts;

import com.peldalix.picontacts.main.AppManager;

import java.util.ArrayList;

/**
 * One list row: a key from myAppManager.duplicateContactsIndexes and a list copy of its group of
 * contact indexes.
 */
public class DCDicKeyAndItsArray{
	//key is an integer. we will get it from the myAppManager.duplicateContactsIndexes
	Integer index = AppManager.INVALID_ARRAY_INDEX;
	
	//we will maintain whole completeContactDataAlongWithAccountInfoArray indexes to easily access dup contacts from it's hashset.
	ArrayList<Integer> dupContactsIndexesColl = new ArrayList<Integer>();
	
	DCDicKeyAndItsArray(){
		
	}
}
