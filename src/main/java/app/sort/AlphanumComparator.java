/*
 * Compares strings in natural order, where a run of digits counts as one number, so "a9" sorts
 * before "a10". comparePaths splits at '/' and compares part by part, handing the first differing
 * part to compareStrings. compareNames is a separate order built on character classes. Both string
 * walks keep their cursors in instance fields that compareDigitRuns and compareChars read and
 * advance, so one instance must not compare two pairs at once. Subclasses adapt these methods to
 * Comparator for file and archive-entry types, and use compareLongs for their size and time modes.
 */
package app.sort;

import app.archive.FileUtils;

/**
 * Natural-order comparison of names and paths, where runs of digits are compared by their value.
 */
public abstract class AlphanumComparator {

    /**
     * Walk state shared by compareStrings, compareNames and their helpers. left and right are the
     * two strings and leftPos and rightPos are the cursors into them. leftLength and otherLength
     * are the lengths of left and right. Each top-level compare resets all of them before walking.
     */
    private int otherLength;
    private String left,
            right;
    private int leftPos,
            rightPos;
    private int leftLength;

    /**
     * Boolean.compare puts false before true.
     */
    private int compareBooleans(final boolean b1, final boolean b2) {
        return Boolean.compare(b1, b2);
    }

    /**
     * Compares the digit runs at the current positions by value; equal values are ordered by their count of
     * leading zeros, more zeros first.
     */
    private int compareDigitRuns() {
        // Called only when both cursors sit on a digit, so the do-while steps past the first
        // character without checking it; leftEnd ends one past the run.
        int leftEnd = leftPos;
        do {
            leftEnd++;
        } while (leftEnd < leftLength && Character.isDigit(left.charAt(leftEnd)));

        // Run length including leading zeros, kept for the tie-break at the end.
        int lLeftRun = leftEnd - leftPos;

        // Skip leading zeros
        while (leftPos < leftEnd && left.charAt(leftPos) == '0') {
            leftPos++;
        }

        int rightEnd = rightPos;
        do {
            rightEnd++;
        } while (rightEnd < otherLength && Character.isDigit(right.charAt(rightEnd)));

        int lRightRun = rightEnd - rightPos;

        while (rightPos < rightEnd && right.charAt(rightPos) == '0') {
            rightPos++;
        }

        // More significant digits means a larger number
        int diff = (leftEnd - leftPos) - (rightEnd - rightPos);
        // Example: "10" against "9" leaves two significant digits against one, so diff is 1 and
        // "a10" follows "a9".
        if (diff != 0) return diff;

        // With equal significant lengths the first differing digit decides, since same-length
        // digit strings order like their values.
        while (leftPos < leftEnd && rightPos < rightEnd) {
            diff = left.charAt(leftPos++) - right.charAt(rightPos++);

            if (diff != 0) return diff;
        }

        // All digits matched, so both cursors sit one past their runs; stepping back one lets the
        // caller's increment land exactly on the next character.
        leftPos--;
        rightPos--;

        // On a tie in value, the longer run (more leading zeros) sorts first: "007" against "7"
        // returns 1 - 3 = -2. A nonzero result here decides the whole comparison, whatever follows
        // the runs.
        return lRightRun - lLeftRun;
    }

    /**
     * Compares the characters at the cursors without moving them and returns their code
     * difference. With fIgnoreCase both are upper-cased and, if still unequal, lower-cased before
     * subtracting. So 'a' against 'B' gives 'a' - 'b' = -1.
     */
    private int compareChars(final boolean fIgnoreCase) {
        int lCharNumericValue;
        char lLeftCharacter = left.charAt(leftPos);
        char lRightCharacter = right.charAt(rightPos);
        if (lLeftCharacter == lRightCharacter) {
            return 0;
        }
        else {
            if (fIgnoreCase) {
                lLeftCharacter = Character.toUpperCase(lLeftCharacter);
                lRightCharacter = Character.toUpperCase(lRightCharacter);
                if (lLeftCharacter != lRightCharacter) {
                    lLeftCharacter = Character.toLowerCase(lLeftCharacter);
                    lRightCharacter = Character.toLowerCase(lRightCharacter);
                }
            }
            lCharNumericValue = lLeftCharacter - lRightCharacter;
            return lCharNumericValue;
        }
    }

    /**
     * Walks both strings in step until a position differs. Digit runs go to compareDigitRuns, and
     * other differing characters are ranked through offsets. If one string is a prefix of the
     * other, the length difference puts the shorter first.
     */
    private int compareStrings(final String s1, final String s2) {
        left = s1;
        right = s2;
        leftLength = left.length();
        otherLength = right.length();
        int nResult = 0;
        leftPos = rightPos = 0;
        while (nResult == 0 && leftPos < leftLength && rightPos < otherLength) {
            int leftChar = left.charAt(leftPos);
            int rightChar = right.charAt(rightPos);

            int charNumericValue;
            boolean leftIsDigit = Character.isDigit((char) leftChar);
            boolean rightIsDigit = Character.isDigit((char) rightChar);
            if (leftIsDigit && rightIsDigit) {
                nResult = compareDigitRuns();
            }
            else if (leftChar == rightChar) {
                nResult = 0;
            }
            else if ((Character.toUpperCase((char) leftChar) != Character.toUpperCase((char) rightChar))
                    && (Character.toLowerCase((char) leftChar) != Character.toLowerCase((char) rightChar))) {
                // Leading symbols sort first, then digits; a delimiter right after a digit sorts last
                int leftCharNumericValue = Character.toLowerCase((char) leftChar);
                int rightCharNumericValue = Character.toLowerCase((char) rightChar);
                // The offsets move whole classes apart. A symbol at index 0 (minus 2000000) comes
                // before a digit (minus 1000000), which comes before ordinary characters (their
                // lower-case code). A delimiter right after a digit (plus 1000000) comes last.
                // Example: "1a" against "1.txt" ties on the run; then 'a' is 97 and '.' is 46 +
                // 1000000, so "1a" sorts first.
                if (leftIsDigit) {
                    leftCharNumericValue = leftChar - 1000000;
                }
                else if (leftPos == 0 && isSpecialChar((char) leftChar)) {
                    leftCharNumericValue = leftChar - 2000000;
                }
                else if (leftPos > 0 && isDelimiter((char) leftChar) && Character.isDigit(left
                        .charAt(leftPos - 1))) {
                    leftCharNumericValue = leftChar + 1000000;
                }
                if (rightIsDigit) {
                    rightCharNumericValue = rightChar - 1000000;
                }
                else if (rightPos == 0 && isSpecialChar((char) rightChar)) {
                    rightCharNumericValue = rightChar - 2000000;
                }
                else if (rightPos > 0 && isDelimiter((char) rightChar) && Character.isDigit(right
                        .charAt(rightPos - 1))) {
                    rightCharNumericValue = rightChar + 1000000;
                }

                charNumericValue = leftCharNumericValue - rightCharNumericValue;

                nResult = charNumericValue;
            }
            else {
                // Same letter in different case: lower case sorts first
                boolean leftCharIsLowerCase = Character.isLowerCase((char) leftChar);
                boolean rightCharIsLowerCase = Character.isLowerCase((char) rightChar);

                // Example: 'a' against 'A' gives (97 - 1000000) - 65, which is negative.
                // comparePaths passes un-lowered text only when two parts differ solely in case.
                if (leftCharIsLowerCase) {
                    leftChar -= 1000000;
                }
                if (rightCharIsLowerCase) {
                    rightChar -= 1000000;
                }
                nResult = leftChar - rightChar;
            }
            // Moving both cursors together keeps them aligned. compareDigitRuns returns 0 only for
            // runs of equal length, so alignment also survives digit runs.
            leftPos++;
            rightPos++;
        }

        // No difference within the shorter length, so the shorter string sorts first, e.g. "file"
        // before "file1".
        if (nResult == 0) {
            return leftLength - otherLength;
        }
        return nResult;
    }

    /**
     * True for ASCII controls, space, punctuation and code 127. Letters, digits and anything above
     * 127 are not special.
     */
    private boolean isSpecialChar(final char character) {
        if (character < '0') {
            return true;
        }
        if (':' <= character && character <= '@') {
            return true;
        }
        if ('[' <= character && character <= '`') {
            return true;
        }
        if ('{' <= character && character <= (char) 127) {
            return true;
        }
        return false;
    }

    /**
     * True unless depth is the last index of parts, i.e. when further path parts follow this one.
     */
    private boolean hasPartAfter(final String[] parts, final int depth) {
        return depth < (parts.length - 1);
    }

    /**
     * Seven separator characters. compareStrings ranks one that directly follows a digit after
     * every ordinary character.
     */
    private boolean isDelimiter(final char character) {
        if (character == '(') {
            return true;
        }
        if (character == ',') {
            return true;
        }
        if (character == '-') {
            return true;
        }
        if (character == '.') {
            return true;
        }
        if (character == '[') {
            return true;
        }
        if (character == '_') {
            return true;
        }
        if (character == '~') {
            return true;
        }
        return false;
    }

    /**
     * Compares two {@link String}s by splitting them into parts at '/' and comparing each part of
     * the path. At the same depth a part that is followed by further parts sorts first.
     */
    public int comparePaths(final String s1, final String s2) {
        // String.split drops trailing empty strings, so "a/b/" has two parts, while a leading '/'
        // yields an empty first part.
        String[] p1 = s1.split("/");
        String[] p2 = s2.split("/");
        // Only p1's part count bounds the loop. When the counts differ, the hasPartAfter check
        // returns at the last part of the shorter path, so p2 is never indexed past its end.
        int maxDepth = p1.length;

        for (int depth = 0; depth < maxDepth; depth++) {
            boolean p1HasPartAfter = hasPartAfter(p1, depth);
            boolean p2HasPartAfter = hasPartAfter(p2, depth);
            String suba = p1[depth];
            String subb = p2[depth];
            if (p1HasPartAfter != p2HasPartAfter) {
                // The part with more path after it sorts first: negating turns that side into
                // false, and false precedes true.
                return compareBooleans(!p1HasPartAfter, !p2HasPartAfter);
            }
            if (!suba.equals(subb)) {
                // Both parts pass through FileUtils.stripMediaExtension before comparing. The
                // equality test above uses the unstripped text.
                String a = FileUtils.stripMediaExtension(suba);
                String b = FileUtils.stripMediaExtension(subb);
                // Parts that differ only in case are compared as they are, so the lower-case
                // branch of compareStrings decides. Any other pair is lower-cased first. The
                // result is returned even when it is 0, so deeper parts are never consulted once
                // two raw parts differ.
                if (a.equals(b) || !a.equalsIgnoreCase(b)) {
                    return compareStrings(a.toLowerCase(), b.toLowerCase());
                }
                return compareStrings(a, b);
            }
        }
        return 0;
    }

    protected int compareLongs(long l1, long l2) {
        return Long.compare(l1, l2);
    }

    /**
     * Alternative to compareStrings with a fixed class order. A digit on the left against a
     * non-digit gives -1. A letter against a symbol or digit ranks by class, and two letters
     * compare case-insensitively. Two different symbols compare by code, and '-' against anything
     * else sorts last. Example: "file2" against "file-2" is decided at index 4, where '2' is a
     * digit and '-' a symbol, so "file2" comes first.
     */
    public int compareNames(final String s1, final String s2) {
        left = s1;
        right = s2;
        leftLength = left.length();
        otherLength = right.length();
        int nResult = 0;
        leftPos = rightPos = 0;
        while (nResult == 0 && leftPos < leftLength && rightPos < otherLength) {
            char leftChar = left.charAt(leftPos);
            char rightChar = right.charAt(rightPos);
            // Order of classes: digits, symbols, letters, '-'
            if (Character.isDigit(leftChar)) {
                if (Character.isDigit(rightChar)) {
                    nResult = compareDigitRuns();
                }
                else {
                    nResult = -1;
                }
            }
            else if (Character.isLetter(leftChar)) {
                // A letter precedes '-' but follows digits and other symbols.
                if (rightChar == '-') {
                    nResult = -1;
                }
                else if (Character.isLetter(rightChar)) {
                    nResult = compareChars(true);
                }
                else {
                    nResult = 1;
                }
            }
            else if (leftChar == rightChar) {
                nResult = 0;
            }
            else if (leftChar != '-') {
                if (rightChar == '-') {
                    nResult = -1;
                }
                else if (Character.isDigit(rightChar)) {
                    nResult = 1;
                }
                else if (Character.isLetter(rightChar)) {
                    nResult = -1;
                }
                else {
                    nResult = compareChars(false);
                }
            }
            else {
                // The left is '-' and the right is something else, so the left sorts after.
                nResult = 1;
            }
            leftPos++;
            rightPos++;
        }
        if (nResult == 0) {
            return leftLength - otherLength;
        }
        return nResult;
    }

}
