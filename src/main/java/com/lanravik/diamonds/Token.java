/*
 * Empty marker interface; ResourceLookup.getControl returns this type.
 */
package com.lanravik.diamonds;

public interface Token {
}
