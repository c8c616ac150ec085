/*
 * Static helpers for shortening, joining, splitting and checking strings, and for building display
 * names from name parts. No method keeps state, and none calls another except the two suppressRest
 * overloads, which share one length check that rejects a non-positive limit before any truncation.
 * The name helpers treat nulls differently: getFullName can return null when both parts are null,
 * and getAbbreviatedName returns null when no non-empty part was given.
 */
package com.tellerix.android.util;

import android.text.TextUtils;

import java.util.StringTokenizer;

/**
 * 
 * Util class providing extra string functionality for usage in projects
 *
 */
public class StringUtil {
    private static final String DEFAULT_SUPPRESSION_STRING = "....";

    /**
     * Keeps the first maxUnsuppressedLen characters and appends the marker, so the result is
     * longer than the limit by the marker's length; for example "abcdef" with ".." and 3 gives
     * "abc..". A null or empty input yields "", and input at or under the limit comes back
     * unchanged.
     */
    public static String suppressRest(String original, String suppressWithStr, int maxUnsuppressedLen) {
        // Runs before the null check, so a bad limit throws even when original is null.
        validateMaxUnsupressedLen(maxUnsuppressedLen);
        if (original == null || original.length() == 0) {
            original = "";
        } else if (original.length() > maxUnsuppressedLen) {
            original = original.subSequence(0, maxUnsuppressedLen) + suppressWithStr;
        }
        return original;
    }

    public static String suppressRest(String original, int maxUnsuppressedLen) {
        return suppressRest(original, DEFAULT_SUPPRESSION_STRING, maxUnsuppressedLen);
    }

    /**
     * Puts the separator only between elements, never after the last: {1,2,3} with "," gives
     * "1,2,3". A null array returns null, an empty array returns "", and a null element is
     * appended as "null" by StringBuilder.
     */
    public static String concat(Object[] arr, String separator) {
        String ret = null;
        if (arr != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length; i++) {
                sb.append(arr[i]);
                if (i < arr.length - 1) {
                    sb.append(separator);
                }
            }
            ret = sb.toString();
        }
        return ret;
    }

    public static Integer[] decodeIntConcatenation(String concatenation, String separator) {
        // StringTokenizer treats each character of separator as its own delimiter and skips empty
        // tokens, so "1,,2" with "," decodes to {1,2}; a non-numeric token throws
        // NumberFormatException.
        StringTokenizer sTokenizer = new StringTokenizer(concatenation, separator);
        // Sized from countTokens, so the loop fills every slot exactly.
        Integer[] tempInArray = new Integer[sTokenizer.countTokens()];
        int index = 0;
        while (sTokenizer.hasMoreTokens()) {
            String token = sTokenizer.nextToken();
            tempInArray[index] = Integer.valueOf(token);
            index++;
        }
        return tempInArray;
    }

    private static void validateMaxUnsupressedLen(int maxUnsuppressedLen) {
        if (maxUnsuppressedLen <= 0) {
            throw new IllegalArgumentException(
                "maxUnsuppressedLen must be positive but is " + maxUnsuppressedLen);
        }
    }

    /**
     * Joins with one space when both parts are present. Only a last name gives just that name,
     * only a first name gives just that name, and both null gives null; for example "Ann" and
     * "Lee" give "Ann Lee".
     */
    public static String getFullName(String firstName, String lastName) {
        String result = firstName;
        if (lastName != null) {
            if(result != null) {
                result += " "; 
            } else {
                result = "";
            }
            result += lastName;
        }
    
        if (result == null) {
            result = null;
        }
    
        return result;
    }

    /**
     * Joins the non-empty parts with spaces, keeps the first word whole with its first letter
     * upper-cased, and reduces each later word to its upper-cased initial. For example "john",
     * "paul", "smith" gives "John P S.". Returns null when every part is null or empty.
     */
    public static String getAbbreviatedName(String firstName, String middleName, String lastName) {
        StringBuilder nameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            nameBuilder.append(firstName);
        }
        if (!TextUtils.isEmpty(middleName)) {
            if (nameBuilder.length() != 0){
                nameBuilder.append(" ");
            }
            nameBuilder.append(middleName);
        }
        boolean lastNameAdded = false;
        if (!TextUtils.isEmpty(lastName)) {
            if (nameBuilder.length() != 0) {
                nameBuilder.append(" ");
            }
            nameBuilder.append(lastName);
            lastNameAdded = true;
        }
        String fullName = nameBuilder.toString();
        nameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(fullName)) {
            // Splitting the joined text means a part that contains spaces yields several words,
            // each abbreviated separately.
            String[] chunks = fullName.split(" ");
            nameBuilder.append(Character.toUpperCase(chunks[0].charAt(0)) + chunks[0].substring(1, chunks[0].length()));
            for (int i=1; i<chunks.length; i++) {
                nameBuilder.append(" " + Character.toUpperCase(chunks[i].charAt(0)));
            }
            // The period is added only after at least one initial and only when a last name was
            // given: "john", "paul", null gives "John P" without it, and "john" alone gives
            // "John".
            if (chunks.length > 1 && lastNameAdded) {
                nameBuilder.append(".");
            }
        }
        return nameBuilder.length() != 0 ? nameBuilder.toString() : null;
    }

    /**
     * Return true if the field is not null, does not contain only white spaces
     * and is not the text "null".
     */
    public static boolean notEmptyStringField(String field){
        boolean result;
        if (field == null){
            result = false;
        }else{
            int len = field.length();
            if (len == 0){
                result = false;
            }else{
                // Contains only whitespaces?
                int i = 0;
                // Scans for the first non-whitespace character; a string of only whitespace ends
                // with result false, and the later "null" test cannot turn false into true.
                while(true){
                    if (i >= len){
                        result = false;
                        break;
                    }
                    if(!Character.isWhitespace(field.charAt(i))){
                        result = true;
                        break;
                    }
                    ++i;
                }
                // Null string
                result = result && !field.trim().equalsIgnoreCase("null");
            }
        }
        return result;
    }
}
