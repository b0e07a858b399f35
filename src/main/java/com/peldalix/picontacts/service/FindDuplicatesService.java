/*
 * Groups the contacts in AppManager's contact list into sets of likely duplicates and flags the
 * matching names, emails and phone numbers, working on the IntentService worker thread. Each
 * request clears the shared results. It then runs whichever of the name, email and phone passes
 * the findDupPref settings enable, in that order, and ends with a synchronous local broadcast. The
 * passes share two AppManager maps keyed by positions in the contact list:
 * duplicateContactsIndexes maps a group head to the set of its members, and
 * mergingCandidatesHashMap maps each placed contact to its head. The name pass creates groups,
 * while the email and phone passes add contacts to existing groups or merge two groups that a
 * shared value links, so one group can join contacts through any mix of matches.
 */
package com.peldalix.picontacts.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactData;
import com.peldalix.picontacts.model.ContactEmail;
import com.peldalix.picontacts.model.ContactPhone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * IntentService handles queued requests one at a time on a single worker thread, so two runs of
 * the passes never overlap inside this service.
 */
public class FindDuplicatesService extends IntentService {
    private static final int MATCH_ENTIRE_NUMBER = 0;
    /**
     * Any character that is not an ASCII letter or digit counts as a word separator in names.
     * Accented letters are separators too, so "José" becomes the single word "jos". The phone pass
     * declares its own local REGEX, which hides this one inside that method.
     */
    static final String REGEX = "[^A-Za-z\\d]";
    private static final String TAG = "FindDuplicatesService";

    /**
     * All input (the contact list and the first-run flag) and all output (the two group maps and
     * the duplicate flags on contact fields) go through this singleton.
     */
    private AppManager myAppManager = AppManager.getInstance();

    /**
     * The string passed to IntentService names its worker thread.
     */
    public FindDuplicatesService() {
        super("FindDuplicatesService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent carries no options here, so every request does a full run with the current
        // preferences.
        findDuplicateContacts();
    }

    private void findDuplicateContacts() {
        // Each pass adds to or merges whatever groups already exist, so groups left over from an
        // earlier run would otherwise be extended instead of rebuilt.
        myAppManager.duplicateContactsIndexes.clear();
        myAppManager.mergingCandidatesHashMap.clear();

        if (!myAppManager.FINDING_DUPLICATES_FIRST_TIME) {
            //Clear the duplicate flags left over from a previous run
            resetNameEmailAndPhoneIsDuplicateVariables();
        } else {
            //First run: the flags are still in their initial state
            myAppManager.FINDING_DUPLICATES_FIRST_TIME = false;
        }

        // Mode 0 is Context.MODE_PRIVATE. Each check defaults to true, so a missing preference
        // enables its pass. The name pass has to come first: it creates groups with put and never
        // checks for existing ones, while the email and phone passes join or merge the groups
        // already present.
        SharedPreferences settings = getSharedPreferences("findDupPref", 0);

        if (settings.getBoolean("matchOnNameChecked", true) == true) {
            findNameDuplicates();
        }

        if (settings.getBoolean("matchOnEmailChecked", true) == true) {
            findEmailDuplicates();
        }

        if (settings.getBoolean("matchOnPhoneChecked", true) == true) {
            findPhoneDuplicates();
        }

        // Sent only after every enabled pass has finished, so receivers see the final maps and
        // flags.
        findDuplicatesActionCompleteBroadcast();

    }

    /**
     * Reset the name, phone and email duplicate flags of every contact so that a fresh set of
     * duplicate contacts is generated.
     */
    private void resetNameEmailAndPhoneIsDuplicateVariables() {
        for (ContactData myContactData : myAppManager.completeContactDataAlongWithAccountInfoArray) {
            myContactData.structuredNameObj.isNameDuplicate = false;


            for (ContactPhone contactPhone : myContactData.phonesArray) {
                contactPhone.isPhoneDuplicate = false;
            }

            for (ContactEmail contactEmail : myContactData.emailsArray) {
                contactEmail.isEmailDuplicate = false;
            }

        }

    }


    /**
     * Builds groups from display names. Each contact is compared only with contacts handled before
     * it in word-count order, and every contact that has a name ends up in exactly one group,
     * possibly alone. Contacts with a null or empty display name are left out, and the email and
     * phone passes create their groups when needed.
     */
    public void findNameDuplicates() {
        ArrayList<DuplicateContactMappingToOriginalData> arrayOfStringArr = new ArrayList<>();

        //Maps each lower-cased name word to the indexes of the contacts containing it
        HashMap<String, ArrayList<Integer>> wordAndIndexArrMapping = new HashMap<>();

        for (int i = 0; i < myAppManager.completeContactDataAlongWithAccountInfoArray.size(); i++) {
            ContactData myPersonContact = myAppManager.completeContactDataAlongWithAccountInfoArray.get(i);
            if (myPersonContact.structuredNameObj.displayName == null
                    || myPersonContact.structuredNameObj.displayName.length() == 0) continue;
            String aName = myPersonContact.structuredNameObj.displayName;

            DuplicateContactMappingToOriginalData myDupConMapToOglData = new DuplicateContactMappingToOriginalData();
            // Normalizes the name into lower-case words, for example "O'Neil, Mary-Ann" becomes "O
            // Neil  Mary Ann", then "o neil  mary ann", then ["o", "neil", "mary", "ann"], because
            // splitting on runs of whitespace swallows the double space. Locale.US keeps the
            // lower-casing the same on every device locale.
            myDupConMapToOglData.spliltedNames = aName.replaceAll(REGEX, " ").trim().toLowerCase(Locale.US).split("\\s+");
            myDupConMapToOglData.indexOfActualData = i;
            arrayOfStringArr.add(myDupConMapToOglData);
        }

        //Names with the most words come first
        StringArrayLengthComparator errorForArrayLengthComparator = new StringArrayLengthComparator();
        // Sorting longest first means that when a contact is handled, every contact with more
        // words has already been registered, so a shorter name can fold into a longer one.
        // Collections.sort is stable, so names with equal word counts keep their contact-list
        // order.
        Collections.sort(arrayOfStringArr, errorForArrayLengthComparator);

        SharedPreferences settings = getSharedPreferences("findDupPref", 0);

        // Word-subset matching, on by default. A contact joins a group only when one earlier
        // contact contains all of its words. Words are compared whole, not as parts of words.
        if (settings.getBoolean("substrNameMatching", true) == true) {
            //Substring matching: a contact is a duplicate when all of its words occur in one earlier contact,
            //in any order

            HashMap<Integer, Integer> duplicateIndex = new HashMap<Integer, Integer>();
            // duplicateIndex holds the earlier contacts that contain every word checked so far,
            // and tempDuplicateIndex is scratch space for intersecting it with the next word's
            // contacts.
            HashMap<Integer, Integer> tempDuplicateIndex = new HashMap<Integer, Integer>();
            for (int i = 0; i < arrayOfStringArr.size(); i++) {
                DuplicateContactMappingToOriginalData myDupConMapToOglData = arrayOfStringArr.get(i);
                String[] aContactParts = myDupConMapToOglData.spliltedNames;

                if (aContactParts.length == 0) {
                    continue;
                }

                boolean isDuplicate = true;

                duplicateIndex.clear();
                tempDuplicateIndex.clear();

                for (int j = 0; j < aContactParts.length; j++) {
                    String aWord = aContactParts[j];

                    tempDuplicateIndex.clear();
                    // wordAndIndexArrMapping grows in sorted order, so each list holds only
                    // contacts handled earlier, plus the current one once it is added below.
                    if (wordAndIndexArrMapping.containsKey(aWord)) {
                        ArrayList<Integer> indexArr = wordAndIndexArrMapping.get(aWord);

                        if (j == 0) {
                            for (Integer aIndex : indexArr) {
                                //if j is 0 means this is the first word (the base array of all),
                                // so add all its indexes to the duplicate index
                                duplicateIndex.put(aIndex, aIndex);
                            }
                        } else {
                            for (Integer aIndex : indexArr) {
                                if (duplicateIndex.containsKey(aIndex)) {
                                    //keep in tempDuplicateIndex only the indexes
                                    // that are already in duplicateIndex
                                    tempDuplicateIndex.put(aIndex, aIndex);
                                }
                            }
                            //now transfer all the values of tempDuplicateIndex to duplicateIndex
                            //so duplicateIndex only keeps the indexes shared by all words so far

                            duplicateIndex.clear();
                            duplicateIndex.putAll(tempDuplicateIndex);
                        }

                        // The contact is added only after the list has been read, so it is never
                        // among its own candidates for this word.
                        indexArr.add(myDupConMapToOglData.indexOfActualData);

                    } else {
                        // A word no earlier contact has rules out every earlier contact. The word
                        // is still registered so that later, shorter names can match this contact.
                        isDuplicate = false;

                        ArrayList<Integer> indexArr = new ArrayList<Integer>();
                        indexArr.add(myDupConMapToOglData.indexOfActualData);
                        wordAndIndexArrMapping.put(aWord, indexArr);
                    }
                }

                // The candidate set can also be empty when each word exists but not all in one
                // contact. After "Anna Lopez" and "Maria Smith", the name "Maria Lopez" gives
                // {Maria Smith} for "maria", then {Maria Smith} ∩ {Anna Lopez} = {}, so it starts
                // its own group.
                if (isDuplicate == false || duplicateIndex.isEmpty()) {

                    //There is no way this contact could be duplicate of previous contacts
                    HashSet<Integer> dupContactIndexValues = new HashSet<Integer>();
                    dupContactIndexValues.add(myDupConMapToOglData.indexOfActualData);
                    myAppManager.duplicateContactsIndexes.put(myDupConMapToOglData.indexOfActualData,
                            dupContactIndexValues);
                    myAppManager.mergingCandidatesHashMap.put(myDupConMapToOglData.indexOfActualData,
                            myDupConMapToOglData.indexOfActualData);

                    continue;
                }


                Integer instanceKeyIndex = -1;
                // Any remaining candidate qualifies, and it is taken in HashMap iteration order.
                // The contact joins that candidate's group through its head, not a group keyed by
                // the candidate. Example: "Maria Lopez" after "Anna Maria Lopez" gets {A} for both
                // words and joins A's group.
                for (Map.Entry<Integer, Integer> arrElementMapIterator : duplicateIndex.entrySet()) {
                    Integer arrElement = arrElementMapIterator.getValue();
                    instanceKeyIndex = myAppManager.mergingCandidatesHashMap.get(arrElement);
                    break;
                }

                if (instanceKeyIndex == -1) {
                    assert false : "findNameDuplicates: Something serious wrong here 1";
                    continue;
                }

                HashSet<Integer> dupContactIndexValues = myAppManager.duplicateContactsIndexes.get(instanceKeyIndex);
                dupContactIndexValues.add(myDupConMapToOglData.indexOfActualData);
                // Every placed contact points at its head, which is what lets later contacts and
                // later passes find the group from any member.
                myAppManager.mergingCandidatesHashMap.put(myDupConMapToOglData.indexOfActualData, instanceKeyIndex);

                ContactData myContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(myDupConMapToOglData.indexOfActualData);
                myContactData.structuredNameObj.isNameDuplicate = true;

                ContactData largestDupContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(instanceKeyIndex);
                // The head is flagged because it may have been alone until now. The matched
                // candidate is either this head or a member that was flagged when it joined.
                largestDupContactData.structuredNameObj.isNameDuplicate = true;
            }

        } else {


            //Strict matching: a contact joins the group of the earlier contact sharing the most words with it
            HashMap<Integer, Integer> duplicateIndexHM = new HashMap<Integer, Integer>();
            for (int i = 0; i < arrayOfStringArr.size(); i++) {
                DuplicateContactMappingToOriginalData myDupConMapToOglData = arrayOfStringArr.get(i);
                String[] aContactParts = myDupConMapToOglData.spliltedNames;

                if (aContactParts.length == 0) {
                    continue;
                }


                // duplicateIndexHM counts, for each earlier contact, how many of this contact's
                // words it has.
                duplicateIndexHM.clear();

                for (int j = 0; j < aContactParts.length; j++) {
                    String aWord = aContactParts[j];

                    if (wordAndIndexArrMapping.containsKey(aWord)) {
                        ArrayList<Integer> indexArr = wordAndIndexArrMapping.get(aWord);

                        for (Integer aIndex : indexArr) {
                            if (duplicateIndexHM.containsKey(aIndex)) {
                                duplicateIndexHM.put(aIndex, duplicateIndexHM.get(aIndex) + 1);
                            } else {
                                duplicateIndexHM.put(aIndex, 1);
                            }
                        }

                        indexArr.add(myDupConMapToOglData.indexOfActualData);

                    } else {
                        ArrayList<Integer> indexArr = new ArrayList<Integer>();
                        indexArr.add(myDupConMapToOglData.indexOfActualData);
                        wordAndIndexArrMapping.put(aWord, indexArr);
                    }
                }


                // One shared word is enough to join. After "John Smith", the name "John Doe" gives
                // {John Smith: 1} and joins that group.
                if (duplicateIndexHM.size() > 0) {
                    Integer instanceKeyIndex = -1, instanceKeySize = 0;
                    for (Map.Entry<Integer, Integer> arrElementMapIterator : duplicateIndexHM.entrySet()) {
                        Integer arrElement = arrElementMapIterator.getValue();

                        // The strict comparison keeps the first highest count met in HashMap
                        // iteration, so ties are settled by that order, not by contact order.
                        if (arrElement > instanceKeySize) {
                            instanceKeySize = arrElement;
                            instanceKeyIndex = arrElementMapIterator.getKey();
                        }
                    }

                    if (instanceKeyIndex == -1) {
                        assert false : "findNameDuplicates: Something serious wrong here 2";
                        continue;
                    }

                    // Joins the group through the best match's head, so the group stays keyed by a
                    // single head.
                    Integer dupContactHeadIndex = myAppManager.mergingCandidatesHashMap.get(instanceKeyIndex);
                    HashSet<Integer> dupContactIndexValues = myAppManager.duplicateContactsIndexes.get(dupContactHeadIndex);
                    dupContactIndexValues.add(myDupConMapToOglData.indexOfActualData);
                    myAppManager.mergingCandidatesHashMap.put(myDupConMapToOglData.indexOfActualData, dupContactHeadIndex);

                    ContactData myContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(myDupConMapToOglData.indexOfActualData);
                    // Only the joining contact is flagged here. Heads are flagged by the final
                    // loop once their group has more than one member.
                    myContactData.structuredNameObj.isNameDuplicate = true;

                } else {
                    HashSet<Integer> dupContactIndexValues = new HashSet<Integer>();
                    dupContactIndexValues.add(myDupConMapToOglData.indexOfActualData);
                    myAppManager.duplicateContactsIndexes.put(myDupConMapToOglData.indexOfActualData, dupContactIndexValues);

                    myAppManager.mergingCandidatesHashMap.put(myDupConMapToOglData.indexOfActualData, myDupConMapToOglData.indexOfActualData);
                    ContactData myContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(myDupConMapToOglData.indexOfActualData);
                    // Set explicitly so that a contact which starts a group is unflagged unless
                    // the final loop finds company for it.
                    myContactData.structuredNameObj.isNameDuplicate = false;

                }
            }

            // Runs after every contact is placed, because a head only learns it has a duplicate
            // when some later contact joins it.
            for (Map.Entry<Integer, HashSet<Integer>> arrayKeyMapIterator1 : myAppManager.duplicateContactsIndexes.entrySet()) {
                Integer key = arrayKeyMapIterator1.getKey();
                HashSet<Integer> indexArr = arrayKeyMapIterator1.getValue();

                if (indexArr.size() > 1) {
                    for (Integer myIndex : indexArr) {
                        ContactData myContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(myIndex);
                        // Every member of a group of two or more, its head too, has a duplicate name.
                        myContactData.structuredNameObj.isNameDuplicate = true;
                    }
                }
            }
        }
    }


    /**
     * Links contacts that share an email address, ignoring case. Contacts already grouped by name
     * keep their group, and groups linked by an email are merged.
     */
    public void findEmailDuplicates() {
        HashMap<String, DupDataDicInfo> emailDuplicatesDic = new HashMap<String, DupDataDicInfo>();

        SharedPreferences settings = getSharedPreferences("findDupPref", 0);

        /**
         * Every email together with the index of its contact and its position in the
         * contact's email array
         */
        ArrayList<IndexAndDataMapping> myIndexAndEmailMappingArray = new ArrayList<IndexAndDataMapping>();

        // Entries are collected in contact-list order, so the first owner of an address is always
        // the lowest-indexed contact that has it.
        for (int i = 0; i < myAppManager.completeContactDataAlongWithAccountInfoArray.size(); i++) {
            ContactData myPersonContactObj = myAppManager.completeContactDataAlongWithAccountInfoArray.get(i);

            HashMap<String, String> dupEmailsInSameContact = new HashMap<String, String>();
            for (int j = 0; j < myPersonContactObj.emailsArray.size(); j++) {
                ContactEmail contactEmail = myPersonContactObj.emailsArray.get(j);
                String myEmail = contactEmail.address;
                if (myEmail == null || myEmail.length() == 0) {
                    continue;
                }

                if ((dupEmailsInSameContact.containsKey(myEmail.toLowerCase(Locale.US)))) {
                    continue;
                }

                dupEmailsInSameContact.put(myEmail.toLowerCase(Locale.US), myEmail);
                IndexAndDataMapping myIndexAndEmailMapping = new IndexAndDataMapping();
                myIndexAndEmailMapping.indexOfActualData = i;

                myIndexAndEmailMapping.data = myEmail.toLowerCase(Locale.US);
                myIndexAndEmailMapping.indexOfDataInDataArray = j;

                myIndexAndEmailMappingArray.add(myIndexAndEmailMapping);
            }

        }

        for (IndexAndDataMapping myIndexAndEmailMapping : myIndexAndEmailMappingArray) {
            // First time this address is seen: the contact gets a group of its own if it has none
            // yet, for example because its name was empty or name matching is off. Its location is
            // then recorded as the owner that later matches point to.
            if (emailDuplicatesDic.containsKey(myIndexAndEmailMapping.data) == false) {

                if (myAppManager.mergingCandidatesHashMap.containsKey(myIndexAndEmailMapping.indexOfActualData) == false) {
                    HashSet<Integer> dupIndexesSet = new HashSet<Integer>();
                    dupIndexesSet.add(myIndexAndEmailMapping.indexOfActualData);

                    myAppManager.duplicateContactsIndexes.put(myIndexAndEmailMapping.indexOfActualData, dupIndexesSet);
                    myAppManager.mergingCandidatesHashMap.put(myIndexAndEmailMapping.indexOfActualData, myIndexAndEmailMapping.indexOfActualData);
                }

                DupDataDicInfo dupEmailDicInfo = new DupDataDicInfo();
                dupEmailDicInfo.indexOfActualData = myIndexAndEmailMapping.indexOfActualData;
                dupEmailDicInfo.indexOfDataInDataArray = myIndexAndEmailMapping.indexOfDataInDataArray;

                emailDuplicatesDic.put(myIndexAndEmailMapping.data, dupEmailDicInfo);
            } else {

                // The address was seen before, so both the current entry and the first owner's
                // entry are flagged. The owner's entry is set again on every further match, which
                // changes nothing.
                DupDataDicInfo dupEmailDicInfo = emailDuplicatesDic.get(myIndexAndEmailMapping.data);

                ContactData newDupContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(myIndexAndEmailMapping.indexOfActualData);
                ContactEmail oneContactEmail = newDupContactData.emailsArray.get(myIndexAndEmailMapping.indexOfDataInDataArray);
                oneContactEmail.isEmailDuplicate = true;


                ContactEmail secContactEmail = myAppManager.completeContactDataAlongWithAccountInfoArray.get(dupEmailDicInfo.indexOfActualData)
                        .emailsArray.get(dupEmailDicInfo.indexOfDataInDataArray);
                secContactEmail.isEmailDuplicate = true;

                // Both contacts are already grouped, so their heads are compared. Example: owner 3
                // sits in {1,3} with head 1 and contact 7 sits in {7,8,9} with head 7. The heads
                // differ and 2 ≤ 3, so 1 and 3 move into head 7's set, point at 7, and key 1 is
                // removed.
                if (myAppManager.mergingCandidatesHashMap.containsKey(myIndexAndEmailMapping.indexOfActualData)) {
                    DupDataDicInfo emailDicInfo = emailDuplicatesDic.get(myIndexAndEmailMapping.data);
                    Integer oneDupEmailIndex = myAppManager.mergingCandidatesHashMap.get(emailDicInfo.indexOfActualData);
                    Integer secondDupEmailIndex = myAppManager.mergingCandidatesHashMap.get(myIndexAndEmailMapping.indexOfActualData);

                    if (oneDupEmailIndex.intValue() != secondDupEmailIndex.intValue()) {
                        HashSet<Integer> oneDupIndexesSet = myAppManager.duplicateContactsIndexes.get(oneDupEmailIndex);
                        HashSet<Integer> secondDupIndexesSet = myAppManager.duplicateContactsIndexes.get(secondDupEmailIndex);

                        //Merge the smaller group into the larger one
                        if (oneDupIndexesSet.size() <= secondDupIndexesSet.size()) {
                            // The larger group's head is read through any one of its members,
                            // since each member points at the same head.
                            Integer keyIndex = -1;
                            for (Integer myIndex : secondDupIndexesSet) {
                                keyIndex = myAppManager.mergingCandidatesHashMap.get(myIndex);
                                break;
                            }
                            if (keyIndex == -1) {
                                assert false : "findEmailDuplicates: Something serious wrong here 3";
                                continue;
                            }

                            for (Integer myIndex : oneDupIndexesSet) {
                                secondDupIndexesSet.add(myIndex);
                                myAppManager.mergingCandidatesHashMap.put(myIndex, keyIndex);
                            }
                            // Removing the absorbed head's key leaves one entry for the merged
                            // group, so later lookups through any member reach the surviving set.
                            myAppManager.duplicateContactsIndexes.remove(oneDupEmailIndex);
                        } else {
                            Integer keyIndex = -1;
                            for (Integer myIndex : oneDupIndexesSet) {
                                keyIndex = myAppManager.mergingCandidatesHashMap.get(myIndex);
                                break;
                            }
                            if (keyIndex == -1) {
                                assert false : "findEmailDuplicates: Something serious wrong here 4";
                                continue;
                            }

                            for (Integer myIndex : secondDupIndexesSet) {
                                oneDupIndexesSet.add(myIndex);
                                myAppManager.mergingCandidatesHashMap.put(myIndex, keyIndex);
                            }
                            myAppManager.duplicateContactsIndexes.remove(secondDupEmailIndex);
                        }
                    }
                } else {
                    // The current contact has no group yet, so it simply joins the first owner's
                    // group and points at that group's head.
                    DupDataDicInfo emailDicInfo = emailDuplicatesDic.get(myIndexAndEmailMapping.data);
                    Integer dupEmailIndex = myAppManager.mergingCandidatesHashMap.get(emailDicInfo.indexOfActualData);

                    HashSet<Integer> dupIndexesSet = myAppManager.duplicateContactsIndexes.get(dupEmailIndex);
                    dupIndexesSet.add(myIndexAndEmailMapping.indexOfActualData);
                    myAppManager.mergingCandidatesHashMap.put(myIndexAndEmailMapping.indexOfActualData, dupEmailIndex);
                }
            }
        }
    }


    /**
     * Links contacts whose phone numbers match on digits only. With matchLastXDigits at 0 whole
     * numbers are compared, and a shorter number also matches a longer one that ends with it.
     * Grouping and merging then follow the same rules as the email pass.
     */
    public void findPhoneDuplicates() {
        int matchLastXDigits = 0;

        switch (matchLastXDigits) {
            case 2: {
                matchLastXDigits = 2;
                break;
            }
            case 3: {
                matchLastXDigits = 3;
                break;
            }
            case 4: {
                matchLastXDigits = 4;
                break;
            }
            case 5: {
                matchLastXDigits = 5;
                break;
            }
            case 6: {
                matchLastXDigits = 6;
                break;
            }
            case 7: {
                matchLastXDigits = 7;
                break;
            }
            case 8: {
                matchLastXDigits = 8;
                break;
            }
            case 9: {
                matchLastXDigits = 9;
                break;
            }
            case 10: {
                matchLastXDigits = 10;
                break;
            }
            case 11: {
                matchLastXDigits = 11;
                break;
            }
            case 12: {
                matchLastXDigits = 12;
                break;
            }
            case 13: {
                matchLastXDigits = 13;
                break;
            }
            case 14: {
                matchLastXDigits = 14;
                break;
            }
            case 15: {
                matchLastXDigits = 15;
                break;
            }

            default:
                break;
        }

        // Maps a digit string (a whole number or a registered suffix) to the location of the
        // number that registered it first.
        HashMap<String, DupDataDicInfo> substringsDic = new HashMap<String, DupDataDicInfo>();
        // Keeps only digits, for example "+1 (555) 010-9999" becomes "15550109999".
        String REGEX = "[^\\d]"; //All but numbers we will remove only the non numeric characters

        /**
         * Every phone number together with the index of its contact and its position in the
         * contact's phone array
         */
        ArrayList<IndexAndDataMapping> myIndexAndPhoneMappingArray = new ArrayList<IndexAndDataMapping>();

        for (int i = 0; i < myAppManager.completeContactDataAlongWithAccountInfoArray.size(); i++) {
            ContactData myPersonContactObj = myAppManager.completeContactDataAlongWithAccountInfoArray.get(i);

            HashMap<String, String> dupPhonesOfSameContact = new HashMap<String, String>();
            for (int j = 0; j < myPersonContactObj.phonesArray.size(); j++) {
                ContactPhone contactPhone = myPersonContactObj.phonesArray.get(j);
                String phoneNumber = contactPhone.number;

                if (phoneNumber == null || phoneNumber.length() == 0) {
                    continue;
                }

                String digitsOnly = phoneNumber.replaceAll(REGEX, ""); //Removing special characters

                // With a nonzero suffix length, numbers shorter than it are dropped because they
                // have no suffix of that size.
                if (matchLastXDigits == 0 || digitsOnly.length() >= matchLastXDigits) {

                    //Remove the leading zeros (keeping at least one digit) so the lengths of numbers match
                    if (matchLastXDigits == 0)
                        digitsOnly = digitsOnly.replaceFirst("^0+(?!$)", "");

                    // The check runs after leading zeros are stripped, so "0420" and "420" on one
                    // contact count once. The stripping regex keeps a final zero: "000" becomes
                    // "0".
                    if (dupPhonesOfSameContact.containsKey(digitsOnly)) {
                        continue;
                    }
                    dupPhonesOfSameContact.put(digitsOnly, digitsOnly);
                    IndexAndDataMapping myIndexAndDataMapping = new IndexAndDataMapping();
                    myIndexAndDataMapping.indexOfActualData = i;
                    myIndexAndDataMapping.data = digitsOnly;
                    myIndexAndDataMapping.indexOfDataInDataArray = j;

                    // Entries are in contact-list order, with the position j kept so that the flag
                    // can be set on the right ContactPhone.
                    myIndexAndPhoneMappingArray.add(myIndexAndDataMapping);
                }

            }
        }

        /////////////////////Matching by the last X digits///////////
        if (matchLastXDigits != 0) {

            for (IndexAndDataMapping myIndexAndPhoneMapping : myIndexAndPhoneMappingArray) {


                // Keys each number by its last matchLastXDigits digits. With 4, "15550109999"
                // starts at 11 - 4 = 7 and gives "9999".
                int startIndex = myIndexAndPhoneMapping.data.length() - matchLastXDigits;

                String requiredLastXDigits = myIndexAndPhoneMapping.data.substring(startIndex);

                if (substringsDic.containsKey(requiredLastXDigits)) {

                    ContactData oneContactData = myAppManager.completeContactDataAlongWithAccountInfoArray.get(myIndexAndPhoneMapping.indexOfActualData);
                    ContactPhone firstContactPhone = oneContactData.phonesArray.get(myIndexAndPhoneMapping.indexOfDataInDataArray);
                    firstContactPhone.isPhoneDuplicate = true;

                    DupDataDicInfo dupPhoneDicInfo = substringsDic.get(requiredLastXDigits);

                    ContactData secDupCon = myAppManager.completeContactDataAlongWithAccountInfoArray.get(dupPhoneDicInfo.indexOfActualData);
                    ContactPhone secContactPhone = secDupCon.phonesArray.get(dupPhoneDicInfo.indexOfDataInDataArray);
                    secContactPhone.isPhoneDuplicate = true;

                    if (myAppManager.mergingCandidatesHashMap.containsKey(myIndexAndPhoneMapping.indexOfActualData)) {

                        DupDataDicInfo oneDupPhoneDicInfo = substringsDic.get(requiredLastXDigits);
                        Integer oneDupPhoneIndex = myAppManager.mergingCandidatesHashMap.get(oneDupPhoneDicInfo.indexOfActualData);
                        Integer secondDupPhoneIndex = myAppManager.mergingCandidatesHashMap.get(myIndexAndPhoneMapping.indexOfActualData);

                        if (oneDupPhoneIndex.intValue() != secondDupPhoneIndex.intValue()) {
                            HashSet<Integer> oneDupIndexesSet = myAppManager.duplicateContactsIndexes.get(oneDupPhoneIndex);
                            HashSet<Integer> secondDupIndexesSet = myAppManager.duplicateContactsIndexes.get(secondDupPhoneIndex);

                            if (oneDupIndexesSet.size() <= secondDupIndexesSet.size()) {

                                for (Integer myIndex : oneDupIndexesSet) {
                                    secondDupIndexesSet.add(myIndex);
                                }
                                myAppManager.duplicateContactsIndexes.remove(oneDupPhoneIndex);

                            } else {

                                for (Integer myIndex : secondDupIndexesSet) {
                                    oneDupIndexesSet.add(myIndex);
                                }
                                myAppManager.duplicateContactsIndexes.remove(secondDupIndexesSet);

                            }
                        }

                    } else {


                        DupDataDicInfo oneDupPhoneDicInfo = substringsDic.get(requiredLastXDigits);
                        Integer dupPhoneNumberIndex = myAppManager.mergingCandidatesHashMap.get(oneDupPhoneDicInfo.indexOfActualData);

                        HashSet<Integer> dupIndexesSet = myAppManager.duplicateContactsIndexes.get(dupPhoneNumberIndex);
                        dupIndexesSet.add(myIndexAndPhoneMapping.indexOfActualData);
                        myAppManager.mergingCandidatesHashMap.put(myIndexAndPhoneMapping.indexOfActualData, dupPhoneNumberIndex);
                    }

                } else {
                    if (myAppManager.mergingCandidatesHashMap.containsKey(myIndexAndPhoneMapping.indexOfActualData) == false) {
                        HashSet<Integer> dupIndexesSet = new HashSet<Integer>();
                        dupIndexesSet.add(myIndexAndPhoneMapping.indexOfActualData);

                        myAppManager.duplicateContactsIndexes.put(myIndexAndPhoneMapping.indexOfActualData, dupIndexesSet);
                        myAppManager.mergingCandidatesHashMap.put(myIndexAndPhoneMapping.indexOfActualData, myIndexAndPhoneMapping.indexOfActualData);
                    }

                    DupDataDicInfo myDupDataDicInfo = new DupDataDicInfo();
                    myDupDataDicInfo.indexOfActualData = myIndexAndPhoneMapping.indexOfActualData;
                    myDupDataDicInfo.indexOfDataInDataArray = myIndexAndPhoneMapping.indexOfDataInDataArray;

                    substringsDic.put(requiredLastXDigits, myDupDataDicInfo);
                }
            }
        } else {

            /////////Matching whole numbers: each number also registers its suffixes of every length that occurs
            Collections.sort(myIndexAndPhoneMappingArray, new DataLengthComparator());
            /**
             * Initialize treeset with descending order.
             */
            TreeSet<Integer> treeSetObj = new TreeSet<Integer>(new Comparator<Integer>() {
                // Reverses natural order so the set holds the distinct number lengths from longest
                // to shortest.
                @Override
                public int compare(Integer i1, Integer i2) {
                    return i2.compareTo(i1);
                }
            });

            // Only lengths that some number actually has are worth registering as suffixes, since
            // no other key could ever be looked up.
            for (IndexAndDataMapping myIndexAndPhoneMapping : myIndexAndPhoneMappingArray) {
                treeSetObj.add(myIndexAndPhoneMapping.data.length());
            }


            // The list was sorted longest first, so every longer number has registered its
            // suffixes before a shorter number looks itself up. With "98765" and "8765", the
            // lengths are {5, 4}. The first number registers "98765" and "8765", and the second
            // finds "8765" and matches it.
            for (IndexAndDataMapping myIndexAndPhoneMapping : myIndexAndPhoneMappingArray) {
                if (!substringsDic.containsKey(myIndexAndPhoneMapping.data)) {
                    //If the string (phone number is not present in the dictionary)
                    if (myAppManager.mergingCandidatesHashMap.containsKey(myIndexAndPhoneMapping.indexOfActualData) == false) {
                        HashSet<Integer> dupIndexesSet = new HashSet<Integer>();
                        dupIndexesSet.add(myIndexAndPhoneMapping.indexOfActualData);

                        myAppManager.duplicateContactsIndexes.put(myIndexAndPhoneMapping.indexOfActualData, dupIndexesSet);
                        myAppManager.mergingCandidatesHashMap.put(myIndexAndPhoneMapping.indexOfActualData, myIndexAndPhoneMapping.indexOfActualData);
                    }
                    // Registers the number's suffix at each occurring length no longer than the
                    // number itself. Its full length is in the set, so the number registers itself
                    // as well. A suffix that is already present keeps its first registrant.
                    for (int subStringSize : treeSetObj) {
                        if (subStringSize <= myIndexAndPhoneMapping.data.length()) {
                            int startIndex = myIndexAndPhoneMapping.data.length() - subStringSize;
                            String mySubStr = myIndexAndPhoneMapping.data.substring(startIndex);
                            if (!substringsDic.containsKey(mySubStr)) {
                                DupDataDicInfo dupPhoneDicInfo = new DupDataDicInfo();
                                dupPhoneDicInfo.indexOfActualData = myIndexAndPhoneMapping.indexOfActualData;
                                dupPhoneDicInfo.indexOfDataInDataArray = myIndexAndPhoneMapping.indexOfDataInDataArray;
                                substringsDic.put(mySubStr, dupPhoneDicInfo);
                            }
                        }
                    }
                } else {

                    // The number equals an earlier number or a suffix of a longer one, so both
                    // phone entries are flagged. Its own suffixes need no registering: each is
                    // also a suffix of the matched number, which registered them at every
                    // occurring length.
                    ContactData newDupCon = myAppManager.completeContactDataAlongWithAccountInfoArray.get(myIndexAndPhoneMapping.indexOfActualData);
                    ContactPhone firstContactPhone = newDupCon.phonesArray.get(myIndexAndPhoneMapping.indexOfDataInDataArray);
                    firstContactPhone.isPhoneDuplicate = true;


                    DupDataDicInfo dupPhoneDicInfo = substringsDic.get(myIndexAndPhoneMapping.data);

                    ContactData secDupCon = myAppManager.completeContactDataAlongWithAccountInfoArray.get(dupPhoneDicInfo.indexOfActualData);
                    ContactPhone secContactPhone = secDupCon.phonesArray.get(dupPhoneDicInfo.indexOfDataInDataArray);
                    secContactPhone.isPhoneDuplicate = true;

                    // Same head comparison and smaller-into-larger merge as the email pass, so
                    // every member of the merged set ends up pointing at the surviving head.
                    if (myAppManager.mergingCandidatesHashMap.containsKey(myIndexAndPhoneMapping.indexOfActualData)) {
                        DupDataDicInfo firstDupPhoneDicInfo = substringsDic.get(myIndexAndPhoneMapping.data);
                        Integer oneDupPhoneIndex = myAppManager.mergingCandidatesHashMap.get(firstDupPhoneDicInfo.indexOfActualData);
                        Integer secondDupPhoneIndex = myAppManager.mergingCandidatesHashMap.get(myIndexAndPhoneMapping.indexOfActualData);

                        if (oneDupPhoneIndex.intValue() != secondDupPhoneIndex.intValue()) {
                            HashSet<Integer> oneDupIndexesSet = myAppManager.duplicateContactsIndexes.get(oneDupPhoneIndex);
                            HashSet<Integer> secondDupIndexesSet = myAppManager.duplicateContactsIndexes.get(secondDupPhoneIndex);

                            //Merge the smaller group into the larger one
                            if (oneDupIndexesSet.size() <= secondDupIndexesSet.size()) {
                                Integer keyIndex = -1;
                                for (Integer myIndex : secondDupIndexesSet) {
                                    keyIndex = myAppManager.mergingCandidatesHashMap.get(myIndex);
                                    break;
                                }
                                if (keyIndex == -1) {
                                    continue;
                                }

                                for (Integer myIndex : oneDupIndexesSet) {
                                    secondDupIndexesSet.add(myIndex);
                                    myAppManager.mergingCandidatesHashMap.put(myIndex, keyIndex);
                                }
                                myAppManager.duplicateContactsIndexes.remove(oneDupPhoneIndex);
                            } else {
                                Integer keyIndex = -1;
                                for (Integer myIndex : oneDupIndexesSet) {
                                    keyIndex = myAppManager.mergingCandidatesHashMap.get(myIndex);
                                    break;
                                }
                                if (keyIndex == -1) {
                                    continue;
                                }

                                for (Integer myIndex : secondDupIndexesSet) {
                                    oneDupIndexesSet.add(myIndex);
                                    myAppManager.mergingCandidatesHashMap.put(myIndex, keyIndex);
                                }
                                myAppManager.duplicateContactsIndexes.remove(secondDupPhoneIndex);
                            }
                        }
                    } else {


                        // The current contact has no group yet, so it joins the group of the
                        // number it matched.
                        DupDataDicInfo firstDupPhoneDicInfo = substringsDic.get(myIndexAndPhoneMapping.data);
                        Integer dupEmailIndex = myAppManager.mergingCandidatesHashMap.get(firstDupPhoneDicInfo.indexOfActualData);

                        HashSet<Integer> dupIndexesSet = myAppManager.duplicateContactsIndexes.get(dupEmailIndex);
                        dupIndexesSet.add(myIndexAndPhoneMapping.indexOfActualData);
                        myAppManager.mergingCandidatesHashMap.put(myIndexAndPhoneMapping.indexOfActualData, dupEmailIndex);
                    }
                }

            }
        }
    }

    /**
     * sendBroadcastSync runs the receivers registered with LocalBroadcastManager before returning,
     * so they read the results while this worker is still paused here.
     */
    private void findDuplicatesActionCompleteBroadcast() {
        Intent localIntent =
                new Intent("com.peldalix.picontacts.finddupacbc");

        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
    }

    /**
     * Orders numbers longest first. Subtracting lengths cannot overflow because both are string
     * lengths.
     */
    class DataLengthComparator implements Comparator<IndexAndDataMapping> {
        @Override
        public int compare(IndexAndDataMapping first, IndexAndDataMapping second) {
            return second.data.length() - first.data.length();
        }
    }

    /**
     * One normalized email or digit string, the index of its contact in the contact list, and its
     * position in that contact's email or phone array.
     */
    class IndexAndDataMapping {
        String data;
        int indexOfActualData;
        int indexOfDataInDataArray;
    }

    /**
     * Location of the first entry that registered a value: the contact index and the position in
     * that contact's array.
     */
    class DupDataDicInfo {
        int indexOfActualData;
        int indexOfDataInDataArray;
    }

    /**
     * Orders names by word count, most words first.
     */
    class StringArrayLengthComparator implements Comparator<DuplicateContactMappingToOriginalData> {
        @Override
        public int compare(DuplicateContactMappingToOriginalData first, DuplicateContactMappingToOriginalData second) {
            return second.spliltedNames.length - first.spliltedNames.length;
        }

    }

    /**
     * The word list keeps its contact index because sorting breaks the link between list order and
     * contact position.
     */
    class DuplicateContactMappingToOriginalData {
        //spliltedNames splitted names of a contact indexOfActualData contact data index
        String[] spliltedNames;
        int indexOfActualData;
    }


}
