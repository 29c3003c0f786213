/*
 * A literal word token. It matches another literal only when the text is exactly equal, which is
 * case-sensitive, though TokenUtil.parse lowercases its input. Wildcards always match it, wrapped
 * tokens are unwrapped first, and other concrete token kinds throw.
 */
package com.valdetec.ruleset;

/**
 * Abstraction for actual strings (english/spanish/etc like "yes", "no", "in", "out" etc)
 */
public class StringToken implements Token {

    String content = null;

    public StringToken() { }

    public StringToken(String content) {
        this();

        this.content = content;
    }

    public boolean matches(Token other){
        boolean result = false;

        if (other instanceof StringToken) {
            String str = ((StringToken)other).content;
            // Compares the other token's text with this one: "yes" matches "yes" but not "Yes".
            // Because ListToken extends StringToken, a ListToken passed here is compared by its
            // raw text.
            result = str.equals(content);
        } else if(other instanceof WrappedToken){
            result = matches(((WrappedToken) other).getToken());
        } else if(other instanceof WildcardToken){
            result = true;
        } else {
            // Another concrete kind, such as a DigitsToken or InfiniteWildcardToken, throws.
            throw new RuntimeException("Cannot compare, wrong type");
        }

        return result;
    }

    @Override
    public boolean same(Token obj) {
        if(obj instanceof StringToken){
            return this.content.equals(((StringToken) obj).content);
        } else if(obj instanceof WrappedToken){
            return same(((WrappedToken) obj).getToken());
        }

        return false;
    }

    public String toString(){
        return content;
    }
}
