/*
 * Subclass of Component that adds no fields or behavior.
 */
package com.lanravik.diamonds;

public class Panel extends Component {
}
