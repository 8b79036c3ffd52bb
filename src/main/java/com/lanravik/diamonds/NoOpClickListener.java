/*
 * Button handler that does nothing; the dialog still closes after the click.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
