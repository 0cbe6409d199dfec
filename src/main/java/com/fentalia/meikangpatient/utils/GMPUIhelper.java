/*
 * Returns a fixed seven-byte command, tests whether a reply starts with a fixed header, and turns
 * numeric result codes into display strings per item code. A caller passes a reply to checkResult,
 * then converts each item's field with getvalue (binary text) or getvalueForDec (an int). The
 * class keeps no state; every method is static and works only on its arguments.
 */
package com.fentalia.meikangpatient.utils;

public class GMPUIhelper {
    /**
     * A new array is built on each call, so a caller may change the returned bytes without
     * affecting later calls. Values above 127 need the byte cast because Java bytes are signed.
     */
    public static byte[] getLastValueCMD() {
        return new byte[]{
                (byte) 0x93,
                (byte) 0x8E,
                4,
                0,
                8,
                4,
                16
        };
    }
    /**
     * Returns true only when the first 12 characters of the hex form of reply equal the fixed
     * header.
     */
    public static boolean checkResult(byte[] reply) {
        String result = DigitalTrans.byte2hex(reply);
        String header = "938E10000804";
        // substring(0,12) throws StringIndexOutOfBoundsException when the hex string is shorter
        // than 12 characters, so a too-short reply throws instead of returning false.
        String replyHeader = result.substring(0,12);
        // Only the reply side is upper-cased; the header literal is already upper case, so
        // lower-case hex from byte2hex still matches.
        if (header.equals(replyHeader.toUpperCase())) {
            return true;
        }
        return false;
    }

    /**
     * binvalue is turned into an int by DigitalTrans.binaryToAlgorism and then mapped exactly as
     * getvalueForDec does, so the same item codes and code ranges apply.
     */
    public static String getvalue(String binvalue,String itemname) {
        int value = DigitalTrans.binaryToAlgorism(binvalue);
        return getvalueForDec(value, itemname);
    }
    /**
     * Looks up a fixed display string for decValue under the item code itemname. Codes are matched
     * case-sensitively with equals, so "ph" matches nothing; a null itemname throws
     * NullPointerException at the first comparison.
     */
    public static String getvalueForDec(int decValue,String itemname) {
        // Stays empty when itemname matches no branch or decValue falls outside that item's cases;
        // for example getvalueForDec(6, "BLD") and getvalueForDec(0, "XYZ") both return an empty
        // string.
        String result = "";
        if (itemname.equals("BLD")) {
            /*
                0	-
                1	+-
                2	+1
                3	+2
                4	+3
                5	+4
            */
            switch (decValue){
                // Six-step grade scale, codes 0 to 5, used with identical strings by BLD, LEU,
                // PRO, UBG, VC, GLU, BIL and KET: 0 gives "-", 1 gives "+-", and 2 to 5 give "+1"
                // to "+4". For example code 4 gives "+3".
                case 0:
                    result = "-";
                    break;
                case 1:
                    result = "+-";
                    break;
                case 2:
                    result = "+1";
                    break;
                case 3:
                    result = "+2";
                    break;
                case 4:
                    result = "+3";
                    break;
                case 5:
                    result = "+4";
                    break;
            }
        }
        else if (itemname.equals("LEU")) {
            /*
                0		-
                1		+-
                2		+1
                3		+2
                4		+3
                5		+4
            */
            switch (decValue){
                // Same table as BLD, but written out separately, so editing one item's switch
                // leaves the others unchanged.
                case 0:
                    result = "-";
                    break;
                case 1:
                    result = "+-";
                    break;
                case 2:
                    result = "+1";
                    break;
                case 3:
                    result = "+2";
                    break;
                case 4:
                    result = "+3";
                    break;
                case 5:
                    result = "+4";
                    break;
            }
        }
        else if (itemname.equals("PH")) {
            /*
                0		5.0
                1		6.0
                2		6.5
                3		7.0
                4		7.5
                5		8.0
                6		8.5
            */
            switch (decValue){
                // Seven codes 0 to 6 with uneven steps: 0 gives 5.0 and 1 gives 6.0, then each
                // code adds 0.5, so 4 gives 7.5 and 6 gives 8.5.
                case 0:
                    result = "5.0";
                    break;
                case 1:
                    result = "6.0";
                    break;
                case 2:
                    result = "6.5";
                    break;
                case 3:
                    result = "7.0";
                    break;
                case 4:
                    result = "7.5";
                    break;
                case 5:
                    result = "8.0";
                    break;
                case 6:
                    result = "8.5";
                    break;
            }
        }
        else if (itemname.equals("PRO")) {
            /*
                0		-
                1		+-
                2		+1
                3		+2
                4		+3
                5		+4
            */
            switch (decValue){
                case 0:
                    result = "-";
                    break;
                case 1:
                    result = "+-";
                    break;
                case 2:
                    result = "+1";
                    break;
                case 3:
                    result = "+2";
                    break;
                case 4:
                    result = "+3";
                    break;
                case 5:
                    result = "+4";
                    break;
            }
        }
        else if (itemname.equals("UBG")) {
            /*
                0		-
                1		+-
                2		+1
                3		+2
                4		+3
                5		+4
            */
            switch (decValue){
                case 0:
                    result = "-";
                    break;
                case 1:
                    result = "+-";
                    break;
                case 2:
                    result = "+1";
                    break;
                case 3:
                    result = "+2";
                    break;
                case 4:
                    result = "+3";
                    break;
                case 5:
                    result = "+4";
                    break;
            }
        }
        else if (itemname.equals("NIT")) {
            /*
                0		-
                1		+
            */
            switch (decValue){
                // Only two codes here: 0 gives "-" and 1 gives "+"; code 2 and above give an empty
                // string, unlike the six-step items.
                case 0:
                    result = "-";
                    break;
                case 1:
                    result = "+";
                    break;
            }
        }
        else if (itemname.equals("VC")) {
            /*
                0    	-
                1    	+-
                2    	+1
                3    	+2
                4    	+3
                5    	+4
            */
            switch (decValue){
                case 0:
                    result = "-";
                    break;
                case 1:
                    result = "+-";
                    break;
                case 2:
                    result = "+1";
                    break;
                case 3:
                    result = "+2";
                    break;
                case 4:
                    result = "+3";
                    break;
                case 5:
                    result = "+4";
                    break;
            }
        }
        else if (itemname.equals("GLU")) {
            /*
                0		-
                1		+-
                2		+1
                3		+2
                4		+3
                5		+4
            */
            switch (decValue){
                case 0:
                    result = "-";
                    break;
                case 1:
                    result = "+-";
                    break;
                case 2:
                    result = "+1";
                    break;
                case 3:
                    result = "+2";
                    break;
                case 4:
                    result = "+3";
                    break;
                case 5:
                    result = "+4";
                    break;
            }
        }
        else if (itemname.equals("BIL")) {
            /*
                0		-
                1		+-
                2		+1
                3		+2
                4		+3
                5		+4
            */
            switch (decValue){
                case 0:
                    result = "-";
                    break;
                case 1:
                    result = "+-";
                    break;
                case 2:
                    result = "+1";
                    break;
                case 3:
                    result = "+2";
                    break;
                case 4:
                    result = "+3";
                    break;
                case 5:
                    result = "+4";
                    break;
            }
        }
        else if (itemname.equals("KET")) {
            /*
                0		-
                1		+-
                2		+1
                3		+2
                4		+3
                5		+4
            */
            switch (decValue){
                case 0:
                    result = "-";
                    break;
                case 1:
                    result = "+-";
                    break;
                case 2:
                    result = "+1";
                    break;
                case 3:
                    result = "+2";
                    break;
                case 4:
                    result = "+3";
                    break;
                case 5:
                    result = "+4";
                    break;
            }
        }
        else if (itemname.equals("SG")) {
            /*
                0		1.000
                1		1.005
                2		1.010
                3		1.015
                4		1.020
                5		1.025
                6		1.030
            */
            switch (decValue){
                // Seven codes 0 to 6 in even 0.005 steps from 1.000; for example code 3 gives
                // 1.000 + 3 × 0.005 = "1.015". The values are literal three-decimal strings, not
                // computed.
                case 0:
                    result = "1.000";
                    break;
                case 1:
                    result = "1.005";
                    break;
                case 2:
                    result = "1.010";
                    break;
                case 3:
                    result = "1.015";
                    break;
                case 4:
                    result = "1.020";
                    break;
                case 5:
                    result = "1.025";
                    break;
                case 6:
                    result = "1.030";
                    break;
            }
        }
        // Negative codes also arrive here with result still empty, because no switch has a default
        // branch.
        return result;
    }
}
