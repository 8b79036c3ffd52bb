/*
 * Empty base type with no fields or methods; Panel extends it.
 */
package com.lanravik.diamonds;

public class Component {
}
