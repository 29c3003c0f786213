/*
 * Lists two entry kinds, SELECTABLE and INFORMATIVE; nothing here attaches behaviour to either.
 */
package com.valdetec.ruleset;

public enum EntryType {

    SELECTABLE,

    INFORMATIVE
}
