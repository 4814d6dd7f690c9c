/*
 * A list adapter for alarm titles that uses the platform single-choice row layout and only changes
 * the text size of each row.
 */
package jp.dranobex.rreplay.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

final class SingleChoiceAdapter
extends ArrayAdapter
{

  SingleChoiceAdapter(AlarmSettingsDialog alarmsettingsdialog, Context context, String titles[]) {
    super(context, android.R.layout.simple_list_item_single_choice, titles);
    owner = alarmsettingsdialog;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    TextView text = (TextView)super.getView(position, convertView, parent);
    // The size of 14 is in scaled pixels, the unit setTextSize uses by default, so it follows the
    // user's font scale.
    text.setTextSize(14F);
    text.setText(text.getText());
    return text;
  }

  final AlarmSettingsDialog owner;
}
