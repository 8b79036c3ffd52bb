/*
 * Reserved subclass that only adds a public, mutable text string.
 */
package com.lanravik.diamonds;

public final class TextEntry extends Reserved
{
    public String text;
}
