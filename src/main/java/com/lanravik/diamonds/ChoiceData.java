package com.lanravik.diamonds;

import java.util.Vector;

/**
 * Type 1 makes a single choice with radio buttons and type 2 allows several with checkboxes;
 * items, images and checked are indexed in parallel.
 */
public final class ChoiceData extends BaseDialogData {
  public int type;
  public String title;
  public Vector items;
  public Vector images;
  public Vector checked;
}
