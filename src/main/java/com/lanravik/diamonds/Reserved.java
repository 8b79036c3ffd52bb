/*
 * Empty public class with no members and no behaviour.
 */
package com.lanravik.diamonds;

public class Reserved {
}
