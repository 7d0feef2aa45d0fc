package jp.or.velrevex.trial.accesslogger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

/**
 * Info: DrawerToggle
 * <br><br>
 * ActionBarのナビゲーションメニュー・ボタンの処理
 * MainActivity内から切り出したクラス。
 */
final class DrawerToggle extends ActionBarDrawerToggle {

    /* Activity instance */
    final MainActivity activity;

    /**
     * Info: DrawerToggle (Constructor)
     * <br><br>
     *
     * @param activity     : {@link MainActivity }object
     * @param mainActivity : MainActivityの参照
     * @param drawerLayout : navigation drawerのレイアウト
     */
    DrawerToggle(final MainActivity activity,
                 final Activity mainActivity, final DrawerLayout drawerLayout) {

        /* コンストラクタ */
        super(
                /* スーパークラスのコンストラクタ呼び出しは先頭でないとエラーになる */
                mainActivity,                    /* host Activity */
                drawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,   /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close   /* "close drawer" description for accessibility */
        );

        // Kept apart from mainActivity, which only feeds the superclass; this class needs
        // MainActivity members such as drawerLearned.
        this.activity = activity;
    }

    /**
     * Info: onDrawerClosed
     * <br><br>
     * drawer　closeのタイミングで呼ばれる。
     *
     * @param view : view
     */
    @Override
    public final void onDrawerClosed(final View view) {

        // The superclass call comes first so the toggle icon state is updated before the menu is
        // invalidated.
        super.onDrawerClosed(view);

        /* Menuの更新 */
        this.activity.invalidateOptionsMenu();
    }

    /**
     * Info: onDrawerOpened
     * <br><br>
     * drawer　openのタイミングで呼ばれる。
     *
     * @param view : view
     */
    @Override
    public final void onDrawerOpened(final View view) {

        // The navigation menu is rebuilt on every open, so it reflects state that changed while
        // the drawer was closed.
        super.onDrawerOpened(view);

        /* Navigation Menu Update */
        this.activity.setupNavigationMenu();

        // Runs only while drawerLearned is false. It sets the in-memory flag and also persists
        // "navigation_drawer_learned", so later launches skip it too.
        if (!this.activity.drawerLearned) {

            /* ナビゲーションドロワー使い方学習済を設定 */
            this.activity.drawerLearned = true;

            final SharedPreferences sp = this.activity.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE);
            sp.edit().putBoolean("navigation_drawer_learned", true).apply();
        }

        /* Menuの更新 */
        this.activity.invalidateOptionsMenu();
    }
}
