/*
 * Hosts the app's screens in one container and switches among them by section number: showSection
 * turns an intent, or with null the saved fields, into a fragment transaction for the monthly,
 * daily, hourly, sum-up, repair, total or purchase view. The fields sectionNumber, graphType,
 * targetDate, startDate, endDate, uid and fromWidget are the shared state. They are loaded in
 * onCreate from the saved state or the launch intent, updated by showSection and onSectionShown,
 * and written back in onSaveInstanceState. Fragments report back through onResult, which maps
 * result codes to toasts or to work posted on the handler. onCreate also checks the stored app
 * version to decide between fetching data and showing a dialog, sets up billing with a key from a
 * native library, and places a banner ad unless an option is purchased; onStart rebuilds the
 * navigation drawer on every start.
 */
package jp.or.velrevex.trial.accesslogger;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;

import jp.or.velrevex.trial.accesslogger.fragment.BaseFragment;
import jp.or.velrevex.trial.accesslogger.fragment.DailyFragment;
import jp.or.velrevex.trial.accesslogger.fragment.HourlyFragment;
import jp.or.velrevex.trial.accesslogger.fragment.MonthlyFragment;
import jp.or.velrevex.trial.accesslogger.fragment.PurchaseFragment;
import jp.or.velrevex.trial.accesslogger.fragment.RepairFragment;
import jp.or.velrevex.trial.accesslogger.fragment.SumUpFragment;
import jp.or.velrevex.trial.accesslogger.fragment.TotalAppFragment;
import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;
import jp.or.velrevex.trial.accesslogger.service.GetDataService;
import jp.or.velrevex.trial.accesslogger.utils.BillingHelper;
import jp.or.velrevex.trial.accesslogger.utils.Verify;

/**
 * Acts as the fragments' ActivityListener and SectionListener, so fragments call back here to
 * switch sections, request permissions, lock orientation and return results.
 */
public class MainActivity extends AppCompatActivity
        implements BaseFragment.ActivityListener, BaseFragment.SectionListener {
    /**
     * Created with the activity on the main thread; dialogs and back-stack pops are posted to it
     * so they run after the current callback, such as onCreate or onResult, has returned.
     */
    private Handler handler = new Handler();
    /**
     * Screen id as used by showSection: 0 monthly, 1 daily, 2 hourly, 3 sum-up, 10 repair, 13
     * total, 20 purchase.
     */
    int sectionNumber = 0;
    /**
     * Which traffic graph is shown, and also the index of the checked navigation item; showSection
     * forces it to 0 or 1 unless one of two products is purchased.
     */
    int graphType;
    String targetDate;
    /**
     * Range for the total screen, kept from the last section 13 intent so that a restart or
     * showSection(null) can reopen the same range.
     */
    private String startDate, endDate;
    /**
     * A value of -1 is used when no uid extra was given; monthly and daily read it from the
     * intent, and monthly uses it to decide whether to push a back-stack entry.
     */
    private int uid;
    private String appName;
    /**
     * When true, daily, sum-up and total are shown without a back-stack entry.
     */
    private boolean fromWidget = false;

    /**
     * Recreated in every onStart and consulted first in onOptionsItemSelected.
     */
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    private FrameLayout contentFrame;

    NavigationView navigationView;

    BillingHelper billingHelper;

    /**
     * Stays null when the ad-free option is purchased, so onResume and onDestroy check it before
     * use.
     */
    private AdView adView = null;

    static {
        // Must load before getKey can be called; if the library is missing, the error stops this
        // class from initializing.
        System.loadLibrary("purchase");
    }

    private void fetchDataIfNeeded() {
        SQLiteDatabase db = AccessLogDatabase.getInstance(getApplicationContext()).getReadableDatabase();
        // Devices with no mobile counter report TrafficStats.UNSUPPORTED (-1), so their recent
        // samples are looked up under "Total" instead of "Mobile".
        String type = (TrafficStats.getMobileRxBytes() == TrafficStats.UNSUPPORTED) ? "Total" : "Mobile";

        // The data service is started and the timer error is posted only when hasRecentSample
        // returns false.
        if (!AccessLogDatabase.hasRecentSample(db, type)) {
            startService(new Intent(this, GetDataService.class));

            // Posted rather than shown at once, so the error appears after the calling lifecycle
            // method finishes; the service start above has already been requested by then.
            handler.post(new TimerErrorRunnable(this));
        }
    }

    /**
     * One listener instance is shared by every rebuild of the menu in setupNavigationMenu.
     */
    private NavigationView.OnNavigationItemSelectedListener navigationListener = new DrawerItemListener(this);

    /**
     * Called from each onStart; clearing the menu first keeps repeated calls from adding duplicate
     * items.
     */
    final void setupNavigationMenu() {
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(navigationListener);
        navigationView.setItemTextColor(ContextCompat.getColorStateList(this, android.R.color.white));

        Menu menu = navigationView.getMenu();
        menu.clear();

        // The order matters because the array index becomes the graph_type extra: title_1 maps to
        // 0, title_3 to 1 and title_2 to 2.
        String[] titles = {
                getString(R.string.navigation_title_1),
                getString(R.string.navigation_title_3),
                getString(R.string.navigation_title_2)
        };

        int i, length = titles.length;
        for (i = 0; i < length; i++) {
            Intent intent = new Intent();
            intent.putExtra("graph_type", i);

            // Items are added without an id, so the graph type is carried by the attached intent.
            MenuItem item = menu.add(titles[i]);
            item.setCheckable(true);
            item.setIntent(intent);
            // Only the item whose index equals graphType is checked. With graphType 1 the second
            // item (title_3) is checked, and a value outside 0..2 checks none.
            if (i == graphType) {
                item.setChecked(true);
            }
        }
    }

    // 0: no version stored yet, 1: same version as stored, -1: version changed (stored value is updated)
    private int checkVersionChange() {
        int result = 0;

        SharedPreferences pref = getSharedPreferences("AccessLoggerPref", MODE_PRIVATE);

        // A missing key and a stored 0 both read as 0; that case returns 0 and writes nothing.
        int oldVersion = pref.getInt("version", 0);
        if (oldVersion != 0) {
            // Set before the lookup, so a NameNotFoundException still returns -1 while the stored
            // value stays unchanged.
            result = -1;
            try {
                // The versionCode is read for a fixed package name. For example, stored 7 and
                // installed 8 give -1 and save 8, so the next launch returns 1.
                PackageInfo info = getPackageManager().getPackageInfo("jp.or.velrevex.trial.accesslogger", PackageManager.GET_META_DATA);
                int newVersion = info.versionCode;

                if (newVersion == oldVersion) {
                    result = 1;
                } else {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("version", newVersion);
                    // apply writes to disk asynchronously, but the in-memory preferences hold the
                    // new value at once for readers in this process.
                    editor.apply();
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return result;
    }

    final void saveRestoreTime() {
        SharedPreferences.Editor editor = getSharedPreferences("AccessLoggerPref", MODE_PRIVATE).edit();
        editor.putLong("restore", System.currentTimeMillis());
        editor.apply();
    }

    // Clears the date range and puts the activity back on the sum-up screen, where a range is
    // chosen again: section 13 cannot load without one.
    static void resetDateRange(MainActivity activity) {
        // Only the fields change here; the screen follows when showSection(null) next rebuilds its
        // intent from them.
        activity.startDate = null;
        activity.endDate = null;
        activity.sectionNumber = 3;
    }

    // Key material supplied by the native "purchase" library
    public static native byte[] getKey(Context context, Verify verify);

    /**
     * The lock lasts until the next onResult, which resets the requested orientation to
     * unspecified.
     */
    @Override
    public final void lockOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    /**
     * Records state only and does not change the screen; showSection calls it before building the
     * fragment so the fields match what is shown.
     */
    @Override
    public final void onSectionShown(int sectionId, int graphType) {
        this.sectionNumber = sectionId;
        this.graphType = graphType;
    }

    @Override
    public final void requestPermission(int requestCode, String permission) {
        // Before API 23 permissions are granted at install, so nothing is requested and no
        // onRequestPermissionsResult follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permissions[] = {
                    permission
            };
            requestPermissions(permissions, requestCode);
        }
    }

    @Override
    public final void showSection(Intent intent) {
        SQLiteDatabase db = PurchaseDb.getInstance(getApplication()).getReadableDatabase();

        // Without either product, graphType is forced to 0 when a mobile counter exists and to 1
        // when getMobileRxBytes returns UNSUPPORTED (-1). A graph_type extra in a passed intent
        // still wins through onSectionShown below.
        if (!PurchaseDb.isPurchased(db, "trial_option_004") &&
                !PurchaseDb.isPurchased(db, "trial_set_001")) {
            graphType = (TrafficStats.getMobileRxBytes() > TrafficStats.UNSUPPORTED) ? 0 : 1;
        }

        // A null intent is rebuilt from the current fields, so showSection(null) shows the
        // current section again with its saved date, range and uid.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra("section_number", sectionNumber);
            intent.putExtra("graph_type", graphType);
            intent.putExtra("target_date", targetDate);
            intent.putExtra("start", startDate);
            intent.putExtra("end", endDate);
            intent.putExtra("uid", uid);
            intent.putExtra("widget", fromWidget);
        }

        // A missing section_number falls back to 0, so an empty intent opens the monthly screen.
        int sectionId = intent.getIntExtra("section_number", 0);
        // The intent's graph type takes precedence; the field is only the fallback.
        int defaultGraphType = intent.getIntExtra("graph_type", graphType);
        onSectionShown(sectionId, defaultGraphType);

        switch (sectionId) {
            case 0: {   // monthly
                Bundle args = new Bundle();

                // Without a uid extra this becomes -1, which controls the back-stack handling
                // below.
                uid = intent.getIntExtra("uid", -1);
                appName = intent.getStringExtra("app_name");

                args.putInt("section_number", intent.getIntExtra("section_number", 0));
                args.putInt("graph_type", intent.getIntExtra("graph_type", 0));
                args.putInt("uid", uid);
                args.putString("app_name", appName);

                MonthlyFragment fragment = MonthlyFragment.newInstance();
                fragment.setArguments(args);

                FragmentManager fragmentManager = getSupportFragmentManager();

                // Opening monthly with uid -1 clears the whole stack by popping up to and
                // including the first entry. executePendingTransactions makes that pop finish
                // before the replace below.
                if (uid == -1 && fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.executePendingTransactions();
                }

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.container, fragment, "monthly_fragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Only a view with uid 0 or above is pushed, so Back from it returns to the screen
                // it replaced; with uid -1 the replace is not recorded.
                if (uid >= 0) {
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();
            }
            break;
            case 1: {   // daily
                // A missing target_date extra sets the field to null, and null is what the
                // fragment receives.
                targetDate = intent.getStringExtra("target_date");

                uid = intent.getIntExtra("uid", -1);
                appName = intent.getStringExtra("app_name");

                Bundle args = new Bundle();
                args.putInt("section_number", intent.getIntExtra("section_number", 1));
                args.putInt("graph_type", intent.getIntExtra("graph_type", 0));
                args.putInt("uid", uid);
                args.putString("app_name", appName);
                args.putString("target_date", targetDate);

                DailyFragment fragment = DailyFragment.newInstance();
                fragment.setArguments(args);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                fragmentTransaction.replace(R.id.container, fragment, "daily_fragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // When opened from a widget the replace is not recorded, so Back does not step to
                // the screen it replaced.
                if (!intent.getBooleanExtra("widget", false)) {
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();
            }
            break;
            case 2: {   // hourly
                targetDate = intent.getStringExtra("target_date");

                Bundle args = new Bundle();
                args.putInt("section_number", intent.getIntExtra("section_number", 2));
                args.putInt("graph_type", intent.getIntExtra("graph_type", 0));
                args.putString("target_date", targetDate);

                HourlyFragment fragment = HourlyFragment.newInstance();
                fragment.setArguments(args);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                fragmentTransaction.replace(R.id.container, fragment, "hourly_fragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hourly has no widget check and is always pushed.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            break;
            case 3: {
                Bundle args = new Bundle();
                args.putInt("section_number", intent.getIntExtra("section_number", 3));
                args.putInt("graph_type", intent.getIntExtra("graph_type", 0));

                SumUpFragment fragment = SumUpFragment.newInstance();
                fragment.setArguments(args);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                fragmentTransaction.replace(R.id.container, fragment, "sum_up_fragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                if (!intent.getBooleanExtra("widget", false)) {
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();
            }
            break;
            // Repair takes no arguments and is always pushed.
            case 10: {
                RepairFragment fragment = RepairFragment.newInstance();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment, "repair_fragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            break;
            case 13: {  // total
                // Stored in the fields so onSaveInstanceState keeps the range and
                // showSection(null) can reopen it.
                startDate = intent.getStringExtra("start");
                endDate = intent.getStringExtra("end");

                Bundle args = new Bundle();
                args.putString("start", startDate);
                args.putString("end", endDate);
                args.putInt("section_number", intent.getIntExtra("section_number", 13));
                args.putInt("graph_type", intent.getIntExtra("graph_type", 0));

                TotalAppFragment fragment = TotalAppFragment.newInstance();
                fragment.setArguments(args);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, fragment, "total_fragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                if (!intent.getBooleanExtra("widget", false)) {
                    ft.addToBackStack(null);
                }
                ft.commit();
            }
            break;
            case 20: {
                Bundle args = new Bundle();
                // By this point graphType already holds the intent's graph_type, if one was given,
                // through onSectionShown above.
                args.putInt("graph_type", graphType);

                PurchaseFragment fragment = PurchaseFragment.newInstance();
                fragment.setArguments(args);

                FragmentManager fragmentManager = getSupportFragmentManager();

                // popBackStack only queues the pop, so the count below is still the count before
                // any pop. executePendingTransactions then runs the queued pops before the
                // purchase screen replaces the container.
                fragmentManager.popBackStack();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                fragmentManager.executePendingTransactions();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.container, fragment, "purchase_fragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            default:
                break;
        }

        // Every section switch closes the drawer and redraws the container; a layout without
        // drawer_layout skips both.
        DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (dl != null) {
            dl.closeDrawers();
            contentFrame.invalidate();
        }
    }

    @Override
    public final void onResult(Bundle args) {
        // Any orientation lock set through lockOrientation is released once a fragment reports a
        // result.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Codes: -1 pops the back stack; 0 and 5 show unknown_label; 1 shares the file at
        // csv_path; 2 shows read_only_label; 3 and 4 show umount_label; 6 opens the purchase
        // dialog; any other code is ignored.
        switch (args.getInt("result_code")) {
            case -1: {
                // Posted so the pop does not run inside the fragment's own call into this method.
                handler.post(new PopBackStackRunnable(this));
            }
            break;
            case 0:
            case 5: {
                Toast.makeText(this, getString(R.string.unknown_label), Toast.LENGTH_SHORT).show();
            }
            break;
            case 1: {
                // If csv_path is missing, null is passed on to the runnable.
                String filePath = args.getString("csv_path");
                handler.post(new ShareDialogRunnable(this, filePath));
            }
            break;
            case 2: {
                Toast.makeText(this, getString(R.string.read_only_label), Toast.LENGTH_SHORT).show();
            }
            break;
            case 3:
            case 4: {
                Toast.makeText(this, getString(R.string.umount_label), Toast.LENGTH_SHORT).show();
            }
            break;
            case 6: {
                handler.post(new PurchaseDialogRunnable(this));
            }
            break;
            default:
                break;
        }
    }

    @Override
    public final boolean isAllowed(String permission) {
        // Below API 23 every permission counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        } else {
            return true;
        }
    }

    /**
     * Tells whether the drawer has already been opened automatically once; it is read in onCreate,
     * then set and saved the first time onStart sees it false.
     */
    boolean drawerLearned;
    BillingHelper.BillingListener purchaseListener = new RestoreResultCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the activity cancels every notification this app has posted.
        manager.cancelAll();

        SharedPreferences prefs = getSharedPreferences("AccessLoggerPref", MODE_PRIVATE);
        drawerLearned = prefs.getBoolean("navigation_drawer_learned", false);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setShowHideAnimationEnabled(true);
        }

        contentFrame = (FrameLayout) findViewById(R.id.container);
        contentFrame.setOnTouchListener(new NoOpTouchListener(MainActivity.this));

        LinearLayout adBox = (LinearLayout) findViewById(R.id.adview);

        PurchaseDb purchaseDb = PurchaseDb.getInstance(this);
        // If trial_option_003 is purchased, the ad box is hidden and adView stays null, which the
        // lifecycle methods check.
        boolean isFree = PurchaseDb.isPurchased(purchaseDb.getReadableDatabase(), "trial_option_003");
        if (isFree) {
            adBox.setVisibility(View.GONE);
            adView = null;
        } else {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.BANNER);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            adBox.addView(adView, params);
        }

        Verify verify = new Verify();

        // A null key skips billing setup entirely and leaves billingHelper null, which onDestroy
        // checks.
        byte[] source = getKey(this, verify);
        if (source != null) {
            try {
                String str = new String(source, "UTF-8");
                // Only the first 392 characters are passed on as the base64 key. The decoded
                // string must be at least that long, because substring throws otherwise and only
                // the encoding exception is caught.
                String base64 = str.substring(0, 392);

                billingHelper = new BillingHelper(this, base64);
                // init runs before startSetup, and the setup result goes to PurchaseCheckCallback.
                billingHelper.init();
                billingHelper.startSetup(new PurchaseCheckCallback(this));
            } catch (UnsupportedEncodingException e) {
            }
        }

        int defaultGraphType;

        // -1 (changed version) fetches data and posts the update dialog; 0 (no stored version)
        // only posts the confirm dialog and skips the fetch; 1 or any other value only fetches.
        switch (checkVersionChange()) {
            case -1: {
                fetchDataIfNeeded();
                handler.post(new UpdateDialogRunnable(this));
            }
            break;
            case 0: {
                handler.post(new ConfirmDialogRunnable(this));
            }
            break;
            case 1:
            default:
                fetchDataIfNeeded();
                break;
        }

        // 0 when the device has a mobile counter and 1 otherwise; used only when the launch intent
        // has no graph_type.
        defaultGraphType = (TrafficStats.getMobileRxBytes() > TrafficStats.UNSUPPORTED) ? 0 : 1;

        Intent intent = getIntent();

        // After a restart, the FragmentManager restores the shown fragment by itself, so only the
        // fields are reloaded here and showSection is not called.
        if (savedInstanceState != null) {
            sectionNumber = savedInstanceState.getInt("section_number");
            graphType = savedInstanceState.getInt("graph_type");
            targetDate = savedInstanceState.getString("target_date");
            startDate = savedInstanceState.getString("start");
            endDate = savedInstanceState.getString("end");
            uid = savedInstanceState.getInt("uid");
            // A restored activity is marked as from a widget, so a later showSection(null) for
            // daily, sum-up or total replaces without a back-stack entry.
            fromWidget = true;
        } else if (intent != null) {
            // Unlike the restore path, uid defaults to -1 here and fromWidget comes from the
            // extra.
            sectionNumber = intent.getIntExtra("section_number", 0);
            graphType = intent.getIntExtra("graph_type", defaultGraphType);
            targetDate = intent.getStringExtra("target_date");
            startDate = intent.getStringExtra("start");
            endDate = intent.getStringExtra("end");
            uid = intent.getIntExtra("uid", -1);

            fromWidget = intent.getBooleanExtra("widget", false);

            // Passing null makes showSection build its intent from the fields just read out of
            // the launch intent.
            showSection(null);
        } else {
            // Strings start empty rather than null; showSection(null) then opens section 0, the
            // monthly screen, with uid -1.
            sectionNumber = 0;
            graphType = defaultGraphType;
            targetDate = "";
            startDate = "";
            endDate = "";
            uid = -1;
            fromWidget = false;

            showSection(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingHelper != null) {
            billingHelper.dispose();
            // Cleared after dispose so that a later null check sees the helper as gone.
            billingHelper = null;
        }

        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, and when it handles the item (the home button)
        // nothing else runs.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        final int id = item.getItemId();
        Intent intent = new Intent();

        switch (id) {
            case R.id.settings:
                intent.setClass(this, Settings.class);
                startActivity(intent);
                // Returns false here, while the other items go on to the superclass call at the
                // end.
                return false;
            case R.id.sumup: {
                intent.putExtra("section_number", 3);
                intent.putExtra("graph_type", graphType);

                showSection(intent);
            }
            break;
            case R.id.repair: {
                intent.putExtra("section_number", 10);

                showSection(intent);
            }
            break;
            case R.id.purchase: {
                intent.putExtra("section_number", 20);

                showSection(intent);
            }
            break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store's answer to a purchase (request 10001) goes to the purchase screen, whose
        // billing helper started the flow.
        Fragment purchase = getSupportFragmentManager().findFragmentByTag("purchase_fragment");
        // Any other request code, or a missing purchase screen, goes to the default handling.
        if (requestCode == 10001 && purchase != null) {
            purchase.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 2000 is handled, and the inner switch has just that one case.
        if (requestCode == 2000) {
            // An interrupted request delivers empty arrays
            if (grantResults.length == 0 || permissions.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 2000: {
                        SumUpFragment fragment = (SumUpFragment) getSupportFragmentManager().findFragmentByTag("sum_up_fragment");
                        if (fragment != null) {
                            // A grant refreshes the sum-up screen if the fragment manager holds
                            // it; otherwise nothing happens.
                            fragment.reloadSummary();
                        }
                    }
                    break;
                    default:
                        break;
                }
            } else {
                // A denial names the first permission in the message and offers a retry action
                // that gets the same request code and permissions.
                Snackbar snackbar = Snackbar.make(contentFrame, getString(R.string.permission, permissions[0]), Snackbar.LENGTH_LONG);

                snackbar.setActionTextColor(ContextCompat.getColor(MainActivity.this, R.color.snackbar_action));
                snackbar.setAction(getString(R.string.retry_label), new PermissionRetryListener(MainActivity.this, requestCode, permissions));

                snackbar.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            // A new ad request is built on every resume, with the emulator registered as a test
            // device.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();

            adView.loadAd(adRequest);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the intent extras read in onCreate and showSection.
        outState.putInt("section_number", sectionNumber);
        outState.putInt("graph_type", graphType);
        outState.putString("target_date", targetDate);
        outState.putString("start", startDate);
        outState.putString("end", endDate);
        outState.putInt("uid", uid);
        outState.putString("app_name", appName);
        outState.putBoolean("widget", fromWidget);
    }

    @Override
    public void onStart() {
        super.onStart();

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Built anew on each onStart, replacing the toggle used by onOptionsItemSelected.
        drawerToggle = new DrawerToggle(this, this, drawerLayout);
        // Posted to the drawer view so DrawerSyncRunnable runs on a later pass of the main loop,
        // after onStart returns.
        drawerLayout.post(new DrawerSyncRunnable(this));
        drawerLayout.setDrawerListener(drawerToggle);

        // Rebuilt on each start so the checked item follows the current graphType.
        setupNavigationMenu();

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // The drawer opens by itself only while the saved flag is false; the flag is saved before
        // opening, so later starts skip this.
        if (!drawerLearned) {
            drawerLearned = true;
            SharedPreferences prefs = getSharedPreferences("AccessLoggerPref", MODE_PRIVATE);
            prefs.edit().putBoolean("navigation_drawer_learned", drawerLearned).apply();
            drawerLayout.openDrawer(navigationView);
        }
    }
}
