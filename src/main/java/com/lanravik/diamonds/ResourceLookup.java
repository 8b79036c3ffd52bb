package com.lanravik.diamonds;

/**
 * Looks up a control by its name.
 */
public interface ResourceLookup
{
    Token getControl(String name);
}
