/*
 * Handles a tap on a navigation drawer item. It reads a graph type from the item's intent, using
 * Wi-Fi data as the default when the device reports no mobile traffic stats. Any type other than
 * that default is blocked unless PurchaseDb records "trial_option_004" or "trial_set_001". When
 * allowed, it makes the tapped item the only checked one, closes the drawer and stores the type on
 * MainActivity. It then asks the activity to show the current section through an Intent built from
 * its sectionNumber, graphType and targetDate.
 */
package jp.or.velrevex.trial.accesslogger;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import jp.or.velrevex.trial.accesslogger.dialog.MessageDialogFragment;
import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;

/**
 * Info: DrawerItemListener
 * <br><br>
 * This Listener class
 * implements setOnNavigationItemSelectedListener
 * for {@link android.support.design.widget.NavigationView}.
 * This handles
 * processes when each menu item is clicked.
 */
final class DrawerItemListener implements NavigationView.OnNavigationItemSelectedListener {

    /* Activity instance */
    final MainActivity activity;

    /**
     * Info: DrawerItemListener (Constructor)
     * <br><br>
     *
     * @param activity : reference to {@link MainActivity}
     */
    DrawerItemListener(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Info: onNavigationItemSelected
     * <br><br>
     * クリックされたアイテムに対して処理する。
     *
     * @param menuItem : 選択されたMenuItem
     * @return false
     */
    @Override
    public final boolean onNavigationItemSelected(final MenuItem menuItem) {

        /* デフォルトは端末のモバイルデータ使用量から取得する方針 */
        int default_type = 0;

        /* -1は非対応などの状態 */
        if (TrafficStats.getMobileRxBytes() <= -1) {

            /* 非対応の場合はWiFiデータ使用量を対象にする */
            default_type = 1;
        }

        /* タイプ取得 */
        final int type = menuItem.getIntent().getIntExtra("graph_type", default_type);

        /* デフォルトのタイプと違う場合に購入チェック */
        if (type != default_type) {

            /* オプション購入チェック */
            final SQLiteDatabase purchaseDb = PurchaseDb
                    .getInstance(this.activity.getApplication()).getReadableDatabase();

            /* 購入していない場合は確認ダイアログを表示して処理を終わる */
            if (!PurchaseDb.isPurchased(purchaseDb, "trial_option_004") &&
                    !PurchaseDb.isPurchased(purchaseDb, "trial_set_001")) {

                /* ダイアログ生成 */
                final DialogFragment dialogFragment =
                        MessageDialogFragment.newInstance(this.activity.getString(R.string.purchase_announce,
                                        this.activity.getString(R.string.option_item004)),
                                this.activity.getString(R.string.purchase_label));

                /* ダイアログ表示 */
                dialogFragment.show(this.activity.getSupportFragmentManager(), "Purchase");

                /* ドロワーを閉じる */
                final DrawerLayout drawer = this.activity.drawerLayout;
                // Closing the drawer before returning leaves the purchase dialog over the current
                // screen, with graphType and the checked item unchanged.
                drawer.closeDrawer(GravityCompat.START);

                /* 処理を終わる */
                return false;
            }
        }

        /* メニュー取得 */
        final Menu menu = this.activity.navigationView.getMenu();

        /* 全てのCheckedを外す */
        for (int i = 0; i < menu.size(); i++) {

            /* Uncheck */
            menu.getItem(i).setChecked(false);
        }

        /* タップされたMenuItem */
        menuItem.setChecked(true);

        /* ドロワーを閉じる */
        final DrawerLayout drawer = this.activity.drawerLayout;
        drawer.closeDrawer(GravityCompat.START);

        /* プロパティを更新 */
        this.activity.graphType = type;

        /* インテント作成 */
        final Intent intent = new Intent();

        /* 日付範囲をリセットする */
        if (this.activity.sectionNumber == 13) {

            // Only section 13 has its date range reset here. The call comes before the extras are
            // filled, so any change it makes to the activity reaches the Intent.
            MainActivity.resetDateRange(this.activity);
        }

        intent.putExtra("section_number", this.activity.sectionNumber);
        intent.putExtra("graph_type", this.activity.graphType);
        intent.putExtra("target_date", this.activity.targetDate);
        // The "widget" extra is true on every drawer selection; how it is used is left to
        // showSection.
        intent.putExtra("widget", true);

        /* インテント実行 */
        this.activity.showSection(intent);

        // Returning false means the NavigationView does not mark the item as selected itself; the
        // checked state set above through the menu is what marks it.
        return false;
    }
}
