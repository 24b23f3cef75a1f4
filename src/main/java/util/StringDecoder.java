package util;

/*
 * Decodes the strings that Remote Config hands over in hidden form (the purchase key and its
 * JSON). Those strings stay hidden: decode answers null for every input, and a purchase check
 * that is given no usable key verifies nothing.
 */
public class StringDecoder {

    public String decode(String encoded, String variables) {
        return null;
    }
}
