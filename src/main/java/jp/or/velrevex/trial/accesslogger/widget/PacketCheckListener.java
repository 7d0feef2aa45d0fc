/*
 * Keeps the Settings activity's packet flag in step with the checkbox, and switches the preview
 * label between the packet sample text and the total-byte sample text.
 */
package jp.or.velrevex.trial.accesslogger.widget;

import android.widget.CompoundButton;
import android.widget.TextView;

import jp.or.velrevex.trial.accesslogger.R;

/**
 * アプリ内パケット数チェックボックスチェック状態変更イベントリスナー
 */
final class PacketCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings settings;
    final TextView packetLabel;

    PacketCheckListener(final Settings parent, final TextView label) {
        this.settings = parent;
        this.packetLabel = label;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton b,
                                 final boolean isChecked){
        // SetButtonListener saves this flag for the widget and uses it to choose between a packet
        // count and a byte total for the widget's third value.
        settings.packet = isChecked;
        if (settings.packet) {
            packetLabel.setText(settings.getResources().getString(
                    R.string.sample_packet));
        } else {
            packetLabel.setText(settings.getResources().getString(
                    R.string.sample_total_byte));
        }
    }
}
