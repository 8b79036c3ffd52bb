/*
 * Checked exception with no message that record storage and player calls declare.
 */
package com.lanravik.diamonds;

public final class GameException extends Exception
{
}
