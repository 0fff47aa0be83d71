/*
 * Shows the user's credit balance and offers several ways to add credits, keeping the figure
 * current as a CreditManager listener. The activity registers with the shared CreditManager in
 * onCreate and unregisters in onDestroy. Balance changes arrive through onCreditsChanged and are
 * posted to the UI thread. As a TJPlacementListener it shows placement content as soon as it is
 * ready, and when that content is dismissed it fetches the credits again.
 */
package com.lorsarix.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

import com.lorsarix.utilities.DefaultValues;
import com.lorsarix.utilities.credits.CreditManager;
import com.lorsarix.utilities.credits.CreditsListener;
import com.lorsarix.R;

public class AddCreditsActivity extends LimitRotationBaseActivity implements CreditsListener, TJPlacementListener {

    protected SharedPreferences prefs = null;

    protected TextView creditsView = null;

    /**
     * A shared singleton. Because this activity adds itself as a listener, it has to remove itself
     * in onDestroy, or the manager would keep calling a destroyed screen.
     */
    private CreditManager creditsManager = CreditManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcredits);
        prefs = PreferenceManager.getDefaultSharedPreferences(this); // Get Shared preferences
        creditsManager.addListener(this);

        creditsView = (TextView) findViewById(R.id.id_credit_count);
        if (creditsView != null) {
            creditsView.setText(creditsManager.getCredits() + " " + creditsManager.getCurrencyType());
        }

        findViewById(R.id.id_button_add).setOnClickListener(new FirstOfferClickListener(this));
        View secondOffer = findViewById(R.id.id_button_add_second);
        // The second offer is wired only when DefaultValues.amazonBuild is false; otherwise it is
        // removed from the layout with GONE.
        if (!DefaultValues.amazonBuild) {
            secondOffer.setOnClickListener(new BuyCreditsClickListener(this));
        } else {
            secondOffer.setVisibility(View.GONE);
        }
        findViewById(R.id.id_button_add_third).setOnClickListener(new VideoOfferClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_addcredit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            if (item.getItemId() == R.id.id_action_refresh) {
                // Refresh disables its own item, fetches with argument 0, and posts
                // ReenableMenuItemRunnable to run 5000 ms later.
                item.setEnabled(false);
                creditsManager.fetchCredits(0);
                Toast.makeText(this, getResources().getString(R.string.id_reasoncode_204), Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new ReenableMenuItemRunnable(this, item), 5000);
            } else if(item.getItemId() == android.R.id.home){
                // usual toolbar Home/Up button pressed
                finish();
            }
        }
        // Always reports the item as handled, so no item, known or not, reaches the superclass.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        runOnUiThread(new HideCreditViews(this));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        creditsManager.removeListener(this);
    }

    @Override
    public final void onCreditsChanged(double credits) {
        // Posted through runOnUiThread so the view is updated on the main thread, whichever thread
        // delivers the change.
        runOnUiThread(new SetCreditsTextRunnable(this, credits));
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {

    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        runOnUiThread(new HideCreditViews(this));
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        // The content is shown as soon as it is ready, with no further user action.
        placement.showContent();
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        runOnUiThread(new HideCreditViews(this));
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        // Fetches the balance again once the offer closes. It passes 10 here, where the refresh
        // menu passes 0.
        creditsManager.fetchCredits(10);
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest tjActionRequest, String s) {
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest tjActionRequest, String s, int i) {
    }

}
