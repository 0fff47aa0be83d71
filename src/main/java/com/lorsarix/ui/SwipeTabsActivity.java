/*
 * Builds the main tabbed screen: a ViewPager of SMS, PEOPLE, RECENT and FAVS pages (SMS left out
 * when smsDisabled is set), a navigation drawer, a toolbar credit display and a sliding
 * conversation panel. onCreate reads preferences and the launching intent to pick a starting tab
 * or a phone number, binds to LorsaRixService and registers as a credit listener. onResume then
 * applies a pending number by opening the panel and filling its number field. Two layouts are
 * handled: when a FAB exists the panel slides over the pager, and without one an embedded
 * conversation container is weighted against the pager. Permission results are routed by request
 * code to the current page fragment, the conversation fragment or a pending contact action.
 */
package com.lorsarix.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelUtils;
import com.crashlytics.android.Crashlytics;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.sms.ConversationListFragment;
import com.lorsarix.sms.SMSConversationActivity;
import com.lorsarix.sms.SMSConversationFragment;
import com.lorsarix.utilities.PermissionResultListener;
import com.lorsarix.utilities.ads.BannerAdHelper;
import com.lorsarix.utilities.credits.CreditManager;
import com.lorsarix.utilities.credits.CreditsListener;
import com.lorsarix.utilities.push.PushRegistrar;
import com.lorsarix.R;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main tabbed screen. It binds to LorsaRixService and registers with CreditManager in onCreate, and
 * releases both in onDestroy.
 */
public class SwipeTabsActivity extends LimitRotationBaseActivity implements ServiceConnection, CreditsListener {

    /**
     * Static so the static setupNavigationHeader can read it; onCreate assigns it before the first
     * call, so the header code must not run earlier.
     */
    private static SharedPreferences prefs;
    /**
     * Phone number handed in by the launching intent. onCreate sets it, onResume puts it into the
     * panel's number field and clears it, so it is applied once.
     */
    private static String number;
    /**
     * Shared by every instance. When true the SMS tab is left out and each later tab moves down
     * one index, which the tab choice in onCreate and the index 0 checks in updateLayoutWeights
     * and onPrepareOptionsMenu account for.
     */
    static boolean smsDisabled;

    /**
     * Static and rebuilt in onCreate; its order fixes the page indices, e.g. with SMS enabled SMS
     * is 0, PEOPLE 1, RECENT 2 and FAVS 3.
     */
    static ArrayList<String> tabTitles = new ArrayList<>();
    TabsPagerAdapter pagerAdapter;

    ViewPager viewPager;

    View contentView;

    FloatingActionButton fab;

    private View slidingPanel;

    DrawerLayout drawerLayout;

    /**
     * Shared handler used for drawer page selections and for the contact actions of the
     * conversation menu.
     */
    AccountMenuHandler tabNavigator = AccountMenuHandler.getInstance();

    private CreditManager creditManager = com.lorsarix.utilities.credits.CreditManager.getInstance();

    boolean conversationOpen = false;

    /**
     * Set in onServiceConnected from the ServiceBinder and reset to null on disconnect; it stays
     * null until the binding connects.
     */
    private LorsaRixService service = null;

    /**
     * Guards unbindService in onDestroy so it runs at most once per bind.
     */
    private boolean serviceBound = false;

    /**
     * Read from the missedcallcollapse preference (default true) in onCreate; when true the
     * missed-call count is reset once the service connects.
     */
    private Boolean collapseMissedCalls = false;

    private BannerAdHelper adHelper = null;

    /**
     * Contact menu item kept while WRITE_CONTACTS is being requested, so the handler for result
     * code 2013 can replay it or drop it.
     */
    private MenuItem pendingMenuItem;

    CallLogFragment tabsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.swipe_pager_tab_layout);

        // Asks for contacts and microphone together if either is missing; the order READ_CONTACTS
        // then RECORD_AUDIO is what the 2006 case in onRequestPermissionsResult reads by index.
        int hasRecordPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int hasContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (hasRecordPermission != PackageManager.PERMISSION_GRANTED || hasContactsPermission != PackageManager.PERMISSION_GRANTED) {
            //Ask for permission here, using ActivityCompat.requestPermissions(...)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO}, 2006);
        }

        // Starts Crashlytics crash reporting through Fabric.
        Fabric.with(this, new Crashlytics());

        // Assigns the static prefs before setupNavigationHeader reads it further down.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The three ids are the layout containers for the full banner, banner and medium rectangle
        // ads; the helper's onResume, onPause and onDestroy are called from the matching lifecycle
        // methods.
        adHelper = new com.lorsarix.utilities.ads.BannerAdHelper(this,
                R.id.fullBannerAdContainer,
                R.id.bannerAdContainer,
                R.id.mediumRectangleAdContainer);

        // Paired with removeListener in onDestroy.
        creditManager.addListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int userId = prefs.getInt("Id", 0);
        String serverToken = prefs.getString("Token", "");
        String sipUser = prefs.getString("external_sip_username", "");
        String sipPass = prefs.getString("external_sip_password", "");
        String sipDomain = prefs.getString("external_sip_domain", "");

        // Integer.MIN_VALUE is the sentinel for no stored appVersion.
        int currentAppVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);

        SharedPreferences.Editor editor = prefs.edit();
        // Clears the needs-update flag on every launch; the commit below writes it.
        editor.putBoolean(getString(R.string.appNeedsUpdateKey), false);

        // A stored appVersion triggers a push registration retry and is then moved to
        // lastAppVersion and reset to the sentinel, so both happen once per stored value. Example:
        // appVersion 42 gives lastAppVersion 42 and appVersion MIN_VALUE, and the next launch
        // skips both blocks.
        if (currentAppVersion != Integer.MIN_VALUE) {
            PushRegistrar registrar = PushRegistrar.getInstance(this);
            registrar.retryRegistration();
        }

        if (currentAppVersion != Integer.MIN_VALUE) {
            editor.putInt("lastAppVersion", currentAppVersion);
            editor.putInt("appVersion", Integer.MIN_VALUE);
        }

        // commit writes synchronously, so the edits are stored before onCreate goes on.
        editor.commit();

        // The list is static, so it is cleared first; without this a recreated activity would
        // append a second set of titles.
        SwipeTabsActivity.tabTitles.clear();
        if (!smsDisabled) {
            SwipeTabsActivity.tabTitles.add("SMS");
        }
        SwipeTabsActivity.tabTitles.add("PEOPLE");
        SwipeTabsActivity.tabTitles.add("RECENT");
        SwipeTabsActivity.tabTitles.add("FAVS");
        pagerAdapter = new TabsPagerAdapter(this, getSupportFragmentManager());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The home button shows the menu icon; onOptionsItemSelected opens the drawer when
        // android.R.id.home is pressed.
        ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");

        // Shows the current balance at once instead of waiting for the first change notice.
        onCreditsChanged(creditManager.getCredits());

        setToolbarIcon();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupNavigationHeader(navigationView);

            navigationView.setNavigationItemSelectedListener(new NavigationItemListener(this));

            Menu m = navigationView.getMenu();
            String currencyType = creditManager.getCurrencyType();
            // The Add Credits entry appears only when the currency type is Credits, matched
            // ignoring case.
            if (currencyType.equalsIgnoreCase("Credits")) {
                m.findItem(R.id.nav_addCredits).setVisible(true);
            } else {
                m.findItem(R.id.nav_addCredits).setVisible(false);
            }
            m.findItem(R.id.nav_logout).setVisible(true);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabStrip = (TabLayout) findViewById(R.id.tabs);
        tabStrip.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new TabPageChangeListener(this));

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new FabClickListener(this));
        }

        contentView = findViewById(R.id.pager_content);
        slidingPanel = findViewById(R.id.sliding_panel);
        if (slidingPanel != null) {
            // The panel is resized only inside a CoordinatorLayout: full width, 65% of the display
            // height, pinned to the bottom. Example: a 1920-pixel-high display gives (int)(1920 *
            // 0.65) = 1248.
            ViewGroup.LayoutParams p = slidingPanel.getLayoutParams();
            if (p != null && p instanceof CoordinatorLayout.LayoutParams) {
                int height = getWindowManager().getDefaultDisplay().getHeight();
                int customHeight = (int) (height * 0.65);
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, customHeight);
                params.gravity = Gravity.BOTTOM;
                slidingPanel.setLayoutParams(params);
            }

            // With a FAB the panel stays hidden until showConversationPanel slides it in.
            if (fab != null) {
                slidingPanel.setVisibility(View.GONE);
            }
        }

        boolean activateTab = false;

        // BIND_AUTO_CREATE creates the service if it is not running; serviceBound lets onDestroy
        // unbind.
        Intent service = new Intent(this, LorsaRixService.class);
        bindService(service, this, BIND_AUTO_CREATE);
        serviceBound = true;

        number = null;
        collapseMissedCalls = prefs.getBoolean("missedcallcollapse", true);

        // A failure of getNumberFromIntent is ignored and leaves number null, and any Throwable in
        // the rest of the parsing is caught so a malformed intent does not end onCreate.
        try {
            try {
                number = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
            } catch (Exception ex) {
            }

            String action = getIntent().getAction();

            // Checks run in order: the missed-call collapse action only selects the RECENT tab; a
            // dial or call action takes the number from the data URI when none was found, e.g.
            // tel:123 gives 123; otherwise the Number extra is used.
            if (action != null && action.equalsIgnoreCase(getString(R.string.missedCallCollapseAction))) {
                activateTab = true;
            } else if (number == null && action != null && (action.equalsIgnoreCase(Intent.ACTION_DIAL) || action.equals(Intent.ACTION_CALL))) {
                number = getIntent().getData().getSchemeSpecificPart();
            } else if (getIntent().hasExtra("Number")) {
                number = getIntent().getExtras().getString("Number");
            }
        } catch (Throwable e) {
            final String errorMsg = getString(R.string.appFatalErrorMessage);
            String logMsg = Log.getStackTraceString(e);
        }

        new StringBuilder("Passed in number to SwipeTabsActivity is: ").append(number);

        // An SMS_NOTIFICATION extra equal to TRUE, ignoring case, opens on the SMS tab; it is not
        // read when SMS is disabled, and lookup errors are swallowed.
        boolean conversationFromProfile = false;
        try {
            if (!smsDisabled) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    String smsNotification = extras.getString("SMS_NOTIFICATION");
                    if (smsNotification != null && smsNotification.equalsIgnoreCase("TRUE")) {
                        conversationFromProfile = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Tab choice: an SMS notification selects index 0 (SMS); the collapse action selects
        // RECENT; otherwise PEOPLE, which is index 1 with SMS and 0 without it.
        if (viewPager != null) {
            if (!conversationFromProfile) {
                if (activateTab) {
                    // RECENT is the third tab, or the second when SMS is disabled.
                    viewPager.setCurrentItem(smsDisabled ? 1 : 2);
                } else {
                    if (!smsDisabled) {
                        viewPager.setCurrentItem(1);
                    } else {
                        viewPager.setCurrentItem(0);
                    }
                }
            } else {
                viewPager.setCurrentItem(0);
            }
        }

        {
            // These four views are the ones showConversationPanel fades out; they start visible
            // here.
            final View childToolbar = findViewById(R.id.toolbar);
            if (childToolbar != null) {
                childToolbar.setVisibility(View.VISIBLE);
            }
        }

        {
            final View childToolbar = findViewById(R.id.tabs);
            if (childToolbar != null) {
                childToolbar.setVisibility(View.VISIBLE);
            }
        }

        {
            View child = findViewById(R.id.slidingConversationHeader);
            if (child != null) {
                child.setVisibility(View.VISIBLE);
            }
        }

        {
            final View child = findViewById(R.id.connectionStatusView);
            if (child != null) {
                child.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the drawer header with the stored server email and the formatted ringto_number, and
     * makes the number view visible; each view is set only if found and a TextView.
     */
    private static void setupNavigationHeader(NavigationView navigationView) {
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            {
                View header = headerView.findViewById(R.id.nav_header_email);
                if (header != null) {
                    if (header instanceof TextView) {
                        TextView email = (TextView) header;
                        email.setText(prefs.getString("server_email_address", ""));
                    }
                }
            }

            {
                View header = headerView.findViewById(R.id.nav_header_number);
                if (header != null) {
                    if (header instanceof TextView) {
                        header.setVisibility(View.VISIBLE);
                        TextView headerText = (TextView) header;
                        String ringtoNumber = prefs.getString("ringto_number", "");
                        headerText.setText(PhoneNumberUtils.formatNumber(ringtoNumber));
                    }
                }
            }
        }
    }

    /**
     * Called from onCreate and onResume; expects the toolbar to contain creditsImageView.
     */
    final void setToolbarIcon() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.creditsImageView);
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.menu_credits));
    }

    /**
     * Both branches give pager_container and pager_content a width of 0 and split the width by
     * weight. The first branch uses 2:4, so the container gets one third and the content two
     * thirds. The second uses 1:1, so each gets half.
     */
    final void updateLayoutWeights() {
        // The SMS tab, index 0 while SMS is enabled, shows the embedded conversation container and
        // hides the sliding panel; every other case does the reverse.
        if (!smsDisabled && (viewPager.getCurrentItem() == 0)) {
            findViewById(R.id.sliding_panel).setVisibility(View.GONE);
            findViewById(R.id.slidingFragmentContainer).setVisibility(View.VISIBLE);

            LinearLayout pagerContainer = (LinearLayout) findViewById(R.id.pager_container);
            LinearLayout pagerContent = (LinearLayout) findViewById(R.id.pager_content);

            LinearLayout.LayoutParams contentLayoutParams =
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            contentLayoutParams.weight = 2;

            LinearLayout.LayoutParams slidingPanelLayoutParams =
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            slidingPanelLayoutParams.weight = 4;

            pagerContainer.setLayoutParams(contentLayoutParams);
            pagerContent.setLayoutParams(slidingPanelLayoutParams);
        } else {
            findViewById(R.id.sliding_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.slidingFragmentContainer).setVisibility(View.GONE);

            LinearLayout pagerContainer = (LinearLayout) findViewById(R.id.pager_container);
            LinearLayout pagerContent = (LinearLayout) findViewById(R.id.pager_content);

            LinearLayout.LayoutParams contentLayoutParams =
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            contentLayoutParams.weight = 1;

            LinearLayout.LayoutParams slidingPanelLayoutParams =
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            slidingPanelLayoutParams.weight = 1;

            pagerContainer.setLayoutParams(contentLayoutParams);
            pagerContent.setLayoutParams(slidingPanelLayoutParams);
        }
    }

    /**
     * Hides the header views, the pager and the FAB, then slides the panel up into place.
     */
    final void showConversationPanel() {
        fadeOut(findViewById(R.id.toolbar));
        fadeOut(findViewById(R.id.tabs));
        fadeOut(findViewById(R.id.slidingConversationHeader));
        fadeOut(findViewById(R.id.connectionStatusView));

        if (viewPager != null) {
            viewPager.setVisibility(View.GONE);
        }

        if (fab != null) {
            fab.setVisibility(View.GONE);
        }

        if (slidingPanel != null) {
            slidingPanel.setVisibility(View.VISIBLE);
            final View animTarget = slidingPanel;
            // Y moves from one panel height below (1.0 of itself) to its own position over 600 ms;
            // fill-after keeps the end position once the animation stops.
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setAnimationListener(new ClearAnimationListener(this, animTarget));
            anim.setDuration(600L);
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            animTarget.startAnimation(anim);
        }
    }

    @Override
    public void onBackPressed() {
        View frame = findViewById(R.id.sliding_panel);
        if (frame != null && frame.getVisibility() == View.VISIBLE) {
            hideConversationPanel();
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing unless the panel is visible, so repeated calls from onPause or onBackPressed
     * have no effect.
     */
    private void hideConversationPanel() {
        View slidingPanel = findViewById(R.id.sliding_panel);
        if (slidingPanel != null && slidingPanel.getVisibility() == View.VISIBLE) {
            // Reverse of the show animation: from its own position to one panel height down, over
            // 500 ms.
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
            anim.setAnimationListener(new HideAnimationListener(this, slidingPanel));
            anim.setDuration(500L);
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            slidingPanel.startAnimation(anim);
            slidingPanel.setVisibility(View.GONE);


            // Restores the header views, pager and FAB that showConversationPanel hid.
            fadeIn(findViewById(R.id.toolbar));
            fadeIn(findViewById(R.id.tabs));
            fadeIn(findViewById(R.id.slidingConversationHeader));
            fadeIn(findViewById(R.id.connectionStatusView));

            viewPager.setVisibility(View.VISIBLE);

            if (fab != null) {
                fab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * View.animate needs API 12, so older versions only switch visibility.
     */
    private static void fadeIn(View view) {
        if (view != null) {
            if (Build.VERSION.SDK_INT >= 12) {
                view.setAlpha(0.0f);
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1.0f).setDuration(250L);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Besides hiding the view it also disables it.
     */
    private static void fadeOut(final View child) {
        if (child != null) {
            if (Build.VERSION.SDK_INT >= 12) {
                child.setAlpha(1.0f);
                child.setVisibility(View.GONE);
                child.animate().alpha(0.0f).setDuration(500L);
            } else {
                child.setVisibility(View.GONE);
            }
            child.setEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The ad SDK is set up with an empty parameter map on each start and torn down in onStop;
        // errors from either call are ignored so an ad failure does not end the lifecycle call.
        try {
            HashMap<String,String> admarvelParameters = new HashMap<>();
            AdMarvelUtils.initialize(this, admarvelParameters);
        } catch(Exception ex) {
            //Ignore
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            AdMarvelUtils.uninitialize(this);
        }catch(Exception ex) {
            //Ignore
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // adHelper is created in onCreate, so it is non-null here.
        adHelper.onResume();

        // Shows the pager and FAB again, and refreshes the drawer header and credits so values
        // changed while the screen was away are shown.
        viewPager.setVisibility(View.VISIBLE);
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupNavigationHeader(navigationView);
        }

        // Only the layout without a FAB uses the weighted side-by-side arrangement.
        if (fab == null) {
            updateLayoutWeights();
        }

        onCreditsChanged(creditManager.getCredits());

        setToolbarIcon();

        // A number passed in the intent opens the panel if hidden and fills its number_field;
        // clearing it afterwards keeps later resumes from filling it again.
        if (number != null) {
            if (slidingPanel != null) {
                if (slidingPanel.getVisibility() == View.GONE) {
                    showConversationPanel();
                }

                View child = slidingPanel.findViewById(R.id.number_field);
                if (child != null) {
                    if (child instanceof EditText) {
                        EditText contactNumber = (EditText) child;
                        contactNumber.setText(number);
                    }
                }
            }

            number = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the FAB layout closes the sliding panel when the screen is left.
        if (fab != null) {
            hideConversationPanel();
        }

        adHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the ads, the credit listener and the service binding taken in onCreate.
        adHelper.onDestroy();

        creditManager.removeListener(this);

        // The flag stops a second unbind, which the platform rejects with an exception.
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_contacts, menu);

        // Conversation actions start hidden; onPrepareOptionsMenu shows them on the SMS tab.
        setMenuItemsVisible(menu, false);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        searchItem.setOnMenuItemClickListener(new SearchMenuItemListener(this));

        // The new-message action is hidden when SMS is off.
        if (smsDisabled) {
            final MenuItem menuItem = menu.findItem(R.id.newMessageAction);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With SMS enabled the conversation actions are visible only on index 0; with SMS disabled
        // they stay as onCreateOptionsMenu left them, hidden.
        if (!smsDisabled && (viewPager != null)) {
            if (viewPager.getCurrentItem() == 0) {
                setMenuItemsVisible(menu, true);
            } else {
                setMenuItemsVisible(menu, false);
            }
        }
        return true;
    }

    private static void setMenuItemsVisible(Menu menu, boolean showItems) {
        // The visibility changes only when all three items exist.
        MenuItem deleteItem = menu.findItem(R.id.conversationDeleteAction);
        MenuItem addItem = menu.findItem(R.id.conversationAddContactAction);
        MenuItem viewItem = menu.findItem(R.id.conversationViewContactAction);
        if (deleteItem != null && addItem != null && viewItem != null) {
            if (showItems) {
                deleteItem.setVisible(true);
                addItem.setVisible(true);
                viewItem.setVisible(true);
            } else {
                deleteItem.setVisible(false);
                addItem.setVisible(false);
                viewItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, whether handled or not.
        if (item != null) {
            int id = item.getItemId();
            if (id == R.id.newMessageAction) {
                openNewMessage();

                return true;
            } else if (id == android.R.id.home) {
                drawerLayout.openDrawer(GravityCompat.START);

                return true;
            } else if (id == R.id.conversationDeleteAction) {
                // The delete action goes to the conversation fragment in slidingFragmentContainer,
                // if one is there.
                SMSConversationFragment child = (SMSConversationFragment) getSupportFragmentManager().findFragmentById(R.id.slidingFragmentContainer);
                if (child != null) {
                    child.deleteConversation();
                }
            } else if (id == R.id.conversationViewContactAction
                    || id == R.id.conversationAddContactAction) {
                performContactAction(item);
            }
        }

        return true;
    }

    private void performContactAction(MenuItem item) {
        // Stored before the check so the 2013 result can call this method again with the same
        // item; on that second call the permission is granted and the action runs.
        pendingMenuItem = item;
        int hasContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
        if (hasContactsPermission == PackageManager.PERMISSION_GRANTED) {
            SMSConversationFragment smsFragment = ((SMSConversationFragment) getSupportFragmentManager().findFragmentById(R.id.slidingFragmentContainer));
            if (smsFragment != null) {
                // handleContextItem gets the conversation's recipient; with no fragment in the
                // container nothing happens.
                tabNavigator.handleContextItem(this, pendingMenuItem, smsFragment.getRecipient());
            }
        } else {
            //Ask for permission here, using ActivityCompat.requestPermissions(...)
            //After successful permission, call performContactAction(pendingMenuItem);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, 2013);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the binder returned by LorsaRixService is a ServiceBinder.
        SwipeTabsActivity.this.service = ((ServiceBinder) service).getService();
        // The flag is read in onCreate before binding, so it is set by the time this callback
        // runs.
        if (collapseMissedCalls) {
            LorsaRixService.resetMissedCount();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        SwipeTabsActivity.this.service = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public final void openNewMessage() {
        // In the layout without a FAB the conversation fragment is refreshed, the pager moves to
        // index 0 and any list selection on that page is cleared.
        boolean activateConversation = fab == null;
        if (activateConversation) {
            SMSConversationFragment convFrag = (SMSConversationFragment) getSupportFragmentManager().findFragmentById(R.id.slidingFragmentContainer);
            if (convFrag != null) {
                convFrag.refresh();
            }
            viewPager.setCurrentItem(0);

            if (getSupportFragmentManager() != null) {
                Fragment fragment = getPageFragment(0);
                if (fragment != null) {
                    if (fragment instanceof ConversationListFragment) {
                        ConversationListFragment listFragment = (ConversationListFragment) fragment;
                        listFragment.clearSelection();
                    }
                }
            }
        }

        // Without a FAB the conversation is shown in the side panel instead of a new activity
        if (!activateConversation) {
            Intent newMessage = new Intent(this, SMSConversationActivity.class);
            // Request code 1000 is checked in onActivityResult, where a cancel returns the pager
            // to index 0.
            startActivityForResult(newMessage, 1000);
        }
    }

    /**
     * Looks a page up by the tag FragmentPagerAdapter gives its fragments, android:switcher:<pager
     * id>:<index>; returns null when no fragment has that tag, such as a page not yet created.
     */
    public final Fragment getPageFragment(int index) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + (long) index);
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancel of the new-message activity started with code 1000 reacts here.
        if (requestCode == 1000 && resultCode == RESULT_CANCELED) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public final void onCreditsChanged(double credits) {
        // runOnUiThread runs CreditsUpdater at once when already on the UI thread and posts it
        // otherwise, so the toolbar is only touched from the UI thread.
        runOnUiThread(new CreditsUpdater(this, credits));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 2001 and 2004 pass the first result to the current page if it is a PermissionResultListener.
        // Code 2006 comes from onCreate. Code 2013 comes from performContactAction. Code 2005,
        // from requestRecordAudioPermission, has no case, so its result is ignored.
        switch (requestCode) {
            case 2001:
            case 2004: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Forwarded to the current page only when that fragment implements
                    // PermissionResultListener.
                    Fragment pageFragment = getPageFragment(viewPager.getCurrentItem());
                    if (pageFragment != null && pageFragment instanceof PermissionResultListener) {
                        ((PermissionResultListener) pageFragment).onPermissionResult(requestCode, grantResults[0]);
                    }
                }

                return;
            }
            case 2002:
            case 2003: {
                // Storage results of the sliding conversation's picture attach.
                Fragment conversation = getSupportFragmentManager().findFragmentById(R.id.slidingFragmentContainer);
                if (grantResults.length > 0 && conversation instanceof PermissionResultListener) {
                    ((PermissionResultListener) conversation).onPermissionResult(requestCode, grantResults[0]);
                }
                return;
            }
            case 2006: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Indexes follow the order requested in onCreate: 0 is READ_CONTACTS, reported
                    // to the page as code 2001, and 1 is RECORD_AUDIO.
                    if (permissions[0].equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
                        Fragment pageFragment = getPageFragment(viewPager.getCurrentItem());
                        if (pageFragment != null && pageFragment instanceof PermissionResultListener) {
                            ((PermissionResultListener) pageFragment).onPermissionResult(2001, grantResults[0]);
                        }
                    }

                    if (permissions[1].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                        // A microphone denial shows a cancelable dialog whose positive button uses
                        // AllowPermissionListener and whose negative button is Deny.
                        if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                            alertDialogBuilder.setTitle("Are you sure?");
                            alertDialogBuilder.setCancelable(true);
                            alertDialogBuilder.setMessage(getString(R.string.permissionDenialMessage));
                            alertDialogBuilder.setPositiveButton("Allow Permission", new AllowPermissionListener(this));

                            alertDialogBuilder.setNegativeButton("Deny", new DismissNoOpListener(this));

                            alertDialogBuilder.show();
                        }
                    }
                }

                return;
            }
            case 2013: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // A grant replays the stored item; a denial or an empty result drops it so it
                    // is not reused later.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        performContactAction(pendingMenuItem);
                    } else {
                        pendingMenuItem = null;
                    }
                } else {
                    pendingMenuItem = null;
                }
            }
        }
    }

    // Opens the account page whose title matches the selected menu item.
    static void openNavigationPage(SwipeTabsActivity activity, MenuItem item) {
        if (item != null) {
            // Titles are compared ignoring case against navPageTitle0 through navPageTitle8 and
            // the first match passes its index, e.g. a title equal to navPageTitle3 calls
            // handleMenuSelection with 3; a title that matches none does nothing.
            String title = item.getTitle().toString();
            if (title.equalsIgnoreCase(activity.getResources().getString(R.string.navPageTitle0))) {
                activity.tabNavigator.handleMenuSelection(activity, 0);
                return;
            }
            if (title.equalsIgnoreCase(activity.getResources().getString(R.string.navPageTitle1))) {
                activity.tabNavigator.handleMenuSelection(activity, 1);
                return;
            }
            if (title.equalsIgnoreCase(activity.getResources().getString(R.string.navPageTitle2))) {
                activity.tabNavigator.handleMenuSelection(activity, 2);
                return;
            }
            if (title.equalsIgnoreCase(activity.getResources().getString(R.string.navPageTitle3))) {
                activity.tabNavigator.handleMenuSelection(activity, 3);
                return;
            }
            if (title.equalsIgnoreCase(activity.getResources().getString(R.string.navPageTitle4))) {
                activity.tabNavigator.handleMenuSelection(activity, 4);
                return;
            }
            if (title.equalsIgnoreCase(activity.getResources().getString(R.string.navPageTitle5))) {
                activity.tabNavigator.handleMenuSelection(activity, 5);
                return;
            }
            if (title.equalsIgnoreCase(activity.getResources().getString(R.string.navPageTitle6))) {
                activity.tabNavigator.handleMenuSelection(activity, 6);
                return;
            }
            if (title.equalsIgnoreCase(activity.getResources().getString(R.string.navPageTitle7))) {
                activity.tabNavigator.handleMenuSelection(activity, 7);
                return;
            }
            if (title.equalsIgnoreCase(activity.getResources().getString(R.string.navPageTitle8))) {
                activity.tabNavigator.handleMenuSelection(activity, 8);
            }
        }
    }

    // Requests the microphone permission again if it is still missing.
    static void requestRecordAudioPermission(SwipeTabsActivity activity) {
        // Nothing is requested when the permission is already granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2005);
        }
    }
}
