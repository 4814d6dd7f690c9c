/*
 * Keeps the three text-speed radio buttons coloured and stores the chosen speed. On each check
 * change it greys all three, highlights the checked one in blue and saves that button's index
 * under TEXT_SPEED.
 */
package jp.dranobex.rreplay.settings;

import android.graphics.Color;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.dranobex.rreplay.R;

final class TextSpeedListener
implements RadioGroup.OnCheckedChangeListener
{

  TextSpeedListener(ConfigDialog dialog) {
    owner = dialog;
  }

  @Override
  public final void onCheckedChanged(RadioGroup group, int checkedId) {
    RadioButton row = (RadioButton)group.findViewById(checkedId);
    // All three are reset first, so only the newly checked button keeps the highlight.
    group.findViewById(R.id.rbLeft).setBackgroundColor(Color.rgb(140, 140, 140));
    group.findViewById(R.id.rbCenter).setBackgroundColor(Color.rgb(140, 140, 140));
    group.findViewById(R.id.rbRight).setBackgroundColor(Color.rgb(140, 140, 140));
    if(row.isChecked()) {
      row.setBackgroundColor(Color.rgb(29, 57, 221));
      int speed = 1;
      // Left, centre and right map to 0, 1 and 2; any other id keeps the starting value of 1.
      switch (checkedId) {
      case R.id.rbLeft:
        speed = 0;
        break;
      case R.id.rbCenter:
        speed = 1;
        break;
      case R.id.rbRight:
        speed = 2;
        break;
      }
      owner.prefsEditor.putInt("TEXT_SPEED", speed);
      owner.prefsEditor.commit();
    }
  }

  final ConfigDialog owner;
}
