package com.lanravik.diamonds;

/**
 * Looks up a resource token by its name string.
 */
public interface ResourceLookup
{
    Token getControl(String name);
}
