/*
 * Widget configuration activity that builds the settings screen with a live preview. It connects
 * the set and cancel buttons, the period and skin spinners, and the packet checkbox to their
 * listeners. The chosen values live in package-private fields: the spinner and checkbox listeners
 * write them, and SetButtonListener reads them when the user confirms. The result starts as
 * cancelled, so leaving without confirming returns RESULT_CANCELED.
 */
package jp.or.velrevex.trial.accesslogger.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.R;

/**
 * ウィジェット個別設定Activity
 */
public class Settings extends AppCompatActivity {

    // 設定値（プレビュー用クリックリスナーから参照するため一時変数として保持）
    int skin = 0;
    /**
     * True means the widget shows a packet count; false means a byte total.
     */
    boolean packet = true;
    /**
     * Background drawable and text color of the chosen skin, replaced by SkinSpinnerListener on
     * each selection.
     */
    int skinResId = R.drawable.b_blue;
    int textColor = Color.parseColor("#ffffff");
    /**
     * Maps a spinner position to a period code one to one, so position 2 gives period 2. The
     * spinner's entries index this array, so it must have at least as many items as the spinner in
     * the same order.
     */
    int[] periodValues = new int[] {0, 1, 2, 3};
    /**
     * Period code: 0 is the current month, 1 is today, and 2 and 3 are three-day ranges ending
     * today or yesterday.
     */
    int period = 0;
    // 決定ボタン押下イベントリスナー
    private View.OnClickListener setListener = new SetButtonListener(Settings.this);
    // キャンセル押下リスナー
    private View.OnClickListener cancelListener = new CancelButtonListener(Settings.this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_setting);

        // 戻り値のデフォルト（キャンセル）
        setResult(RESULT_CANCELED);

        Button bSet = findViewById(R.id.ButtonSet);
        Button bCancel = findViewById(R.id.ButtonCancel);
        // ボタン押下イベントリスナー設定
        bSet.setOnClickListener(setListener);
        // キャンセル押下リスナー設定
        bCancel.setOnClickListener(cancelListener);

        // プレビューサンプル画面要素（日付以外はサンプル数値表示）
        ImageView sampleSkin = findViewById(R.id.SampleSkin);
        TextView sampleDate = findViewById(R.id.SampleDate);
        TextView sampleSLabel = findViewById(R.id.SampleSentLabel);
        TextView sampleSValue = findViewById(R.id.SampleSentValue);
        TextView sampleRLabel = findViewById(R.id.SampleRcvdLabel);
        TextView sampleRValue = findViewById(R.id.SampleRcvdValue);
        TextView samplePacket = findViewById(R.id.SamplePacketValue);

        // プレビュー表示用に現在日付設定
        sampleDate.setText(DateFormat.format(
                "yyyy/MM/dd",
                Calendar.getInstance()));

        // 表示期間スピナーを設定
        Spinner spinPeriod = findViewById(R.id.spin_period);
        // R.array.Entry supplies the period labels, and their positions are used directly as
        // indexes into periodValues.
        ArrayAdapter<CharSequence> adapterPeriod = ArrayAdapter.createFromResource(
                Settings.this,
                R.array.Entry,
                R.layout.spinner_layout);
        adapterPeriod.setDropDownViewResource(R.layout.spinner_dropdown_layout);
        spinPeriod.setAdapter(adapterPeriod);
        // 表示期間スピナー選択のイベントリスナー設定
        spinPeriod.setOnItemSelectedListener(new PeriodSpinnerListener(Settings.this, sampleDate));

        // スキン選択スピナーを設定
        Spinner skinSpinner = findViewById(R.id.SpinSkin);
        // Skin positions go straight to NetworkUtils.getStyleResources, so the order of the
        // bg_color entries decides which style each one picks.
        ArrayAdapter<CharSequence> adapterSkin = ArrayAdapter.createFromResource(
                Settings.this,
                R.array.bg_color,
                R.layout.spinner_layout);
        adapterSkin.setDropDownViewResource(R.layout.spinner_dropdown_layout);
        skinSpinner.setAdapter(adapterSkin);

        // スキン選択スピナー選択のイベントリスナー設定
        skinSpinner.setOnItemSelectedListener(new SkinSpinnerListener(Settings.this,
                sampleSkin,
                sampleDate,
                sampleSLabel,
                sampleSValue,
                sampleRLabel,
                sampleRValue,
                samplePacket));

        // パケットスイッチ選択の状態変化イベントリスナー設定
        CheckBox packetSwitch = findViewById(R.id.CheckPacket);
        // A spinner normally reports its initial selection after layout, which fills the preview
        // date and skin colors before any user action.
        packetSwitch.setOnCheckedChangeListener(
                new PacketCheckListener(Settings.this, samplePacket));
    }
}
