package jp.dranobex.rreplay.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import jp.dranobex.rreplay.R;

final class AlarmItemClickListener
implements AdapterView.OnItemClickListener
{

  AlarmItemClickListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onItemClick(AdapterView adapterview, View view, int position, long id) {
    ((TextView)owner.selectView.findViewById(R.id.selectMessage)).setText(owner.phrases[position]);
    // AlarmSaveListener uses this index into titles, phrases and voice files, so all must cover
    // it.
    owner.selectedVoice = position;
  }

  final AlarmSettingsDialog owner;
}
