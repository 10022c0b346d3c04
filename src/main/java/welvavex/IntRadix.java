/*
 * Choice items that set how integer values are written and parsed: decimal, or base 36 with
 * upper-case or lower-case letters. The chosen item's value string is stored under a preference
 * key.
 */
package welvavex;

public abstract class IntRadix extends ChoiceSettingEditor.ChoiceItem
{
    IntRadix(String value, String valueToDisplay)
    {
        super(value, valueToDisplay);
    }

    public abstract String intToStr(int value);
    public abstract int strToInt(String str) throws NumberFormatException;

    public static final String PREFS_KEY = "valuesRadix";

    public static final IntRadix RADIX_10 = new IntRadix("10", "10") {
        public String intToStr(int value) { return Integer.toString(value); }
        public int strToInt(String str) throws NumberFormatException { return Integer.parseInt(str, 10); }
    };

    public static final IntRadix RADIX_UPPER_A = new IntRadix("A", "A") {
        // Base 36 writes 10 as "A" and 35 as "Z". Parsing accepts either letter case, so both
        // letter radices read the same text.
        public String intToStr(int value) { return Integer.toString(value, 36).toUpperCase(); }
        public int strToInt(String str) throws NumberFormatException { return Integer.parseInt(str, 36); }
    };

    public static final IntRadix RADIX_LOWER_A = new IntRadix("a", "a") {
        public String intToStr(int value) { return Integer.toString(value, 36); }
        public int strToInt(String str) throws NumberFormatException { return Integer.parseInt(str, 36); }
    };

    /**
     * This must stay below RADIX_UPPER_A, because static fields initialize in order and an earlier
     * position would leave it null.
     */
    public static final IntRadix RADIX_DEFAULT = RADIX_UPPER_A;
    public static final IntRadix[] VALUES = new IntRadix[] {RADIX_10, RADIX_UPPER_A, RADIX_LOWER_A};

    /**
     * Return the default radix for displaying ints, or RADIX_DEFAULT if the stored one isn't recognized.
     */
    public static IntRadix getDefaultIntRadix()
    {
        // The stored preference is matched against each item's value string. An unrecognized entry
        // is removed, so later calls go straight to the default.
        Object strDefault = Prefs.get(PREFS_KEY, RADIX_DEFAULT.mValue);
        for (int ii = 0; ii < VALUES.length; ii++)
        {
            if (VALUES[ii].mValue.equals(strDefault))
                return VALUES[ii];
        }
        
        // We didn't find a match?  Do something reasonable.
        Prefs.remove(PREFS_KEY);
        return RADIX_DEFAULT;
    }
    
} // end of class IntRadix
