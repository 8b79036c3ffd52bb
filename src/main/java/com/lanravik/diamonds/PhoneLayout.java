/*
 * Declares a LayoutData subclass that adds no fields or methods of its own.
 */
package com.lanravik.diamonds;

public final class PhoneLayout extends LayoutData {
}
