/*
 * Keeps the user's credit balance in shared preferences and tells registered listeners when it
 * changes. The singleton needs a Context from init before use. fetchCredits starts a
 * CreditFetchThread whose lookup reply reaches handle, which parses the JSON; storeCredits then
 * rounds, saves and notifies, and getCredits reads the saved amounts back. LOCK guards init and
 * the listener list.
 */
package com.lorsarix.utilities.credits;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorsarix.R;
import com.lorsarix.a.handler.RequestHandler;
import com.lorsarix.a.request.LookupResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;

import org.json.JSONObject;

public final class CreditManager implements RequestHandler {

    private static final Object LOCK = new Object();
    private static final CreditManager INSTANCE = new CreditManager();

    private String currencyType = "";
    /**
     * Null until init; prefs is set from it, and storeCredits and handle depend on both.
     */
    Context context = null;
    SharedPreferences prefs = null;
    private LinkedList<CreditsListener> listeners = new LinkedList<CreditsListener>();

    private CreditManager() {
    }

    public static CreditManager getInstance() {
        return INSTANCE;
    }

    public final void init(Context context) {
        synchronized (LOCK) {
            // Only the first call takes effect and later contexts are ignored; the application
            // context is what gets kept.
            if (this.context == null) {
                this.context = context.getApplicationContext();
                prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                currencyType = prefs.getString("currencyType", "Credits");
            }
        }
    }

    public final void addListener(CreditsListener listener) {
        synchronized (LOCK) {
            // A listener already present, compared with equals, is not added again.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(CreditsListener listener) {
        synchronized (LOCK) {
            listeners.remove(listener);
        }
    }

    public final String getCurrencyType() {
        return currencyType;
    }

    /**
     * Changes the in-memory value only; the preference that init reads is not written.
     */
    public final void setCurrencyType(String value) {
        currencyType = value;
    }

    private void notifyListeners(double newCredits) {
        // The warning flag is set when the total exceeds 8, e.g. 5 free plus 4 paid; a total of
        // exactly 8 leaves it untouched.
        if (newCredits > 8) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show_warning_animation", true);
            editor.commit();
        }
        synchronized (LOCK) {
            // Runs under LOCK, so a listener must not add or remove itself from inside this
            // callback while the list is being iterated.
            for (CreditsListener cl : listeners) cl.onCreditsChanged(newCredits);
        }
    }

    public final void fetchCredits(int delaySeconds) {
        Thread fetchThread = new CreditFetchThread(this, "Fetch Credits Thread", delaySeconds);
        fetchThread.start();
    }

    public final void requestUpdate(int delaySeconds) {
        fetchCredits(delaySeconds);
    }

    public final void storeCredits(double freeCredits, double paidCredits) {
        SharedPreferences.Editor editor = prefs.edit();

        // Each part is rounded to two decimals, half-up, before storage, e.g. 3.456 becomes 3.46.
        BigDecimal free = new BigDecimal(freeCredits).setScale(2, RoundingMode.HALF_UP);
        BigDecimal paid = new BigDecimal(paidCredits).setScale(2, RoundingMode.HALF_UP);
		
		/*
		 * SharedPreferences doesn't support double values so round off and store as
		 * floats.
		 */
        editor.putFloat(context.getString(R.string.FREE_CREDITS_KEY), free.floatValue());
        editor.putFloat(context.getString(R.string.PAID_CREDITS_KEY), paid.floatValue());
        editor.commit();

        // Listeners get the rounded sum, not the raw inputs.
        notifyListeners(free.doubleValue() + paid.doubleValue());
    }

    public final double getCredits() {
        double total = 0.0;
        try {
            float free = prefs.getFloat(context.getString(R.string.FREE_CREDITS_KEY), 0);
            float paid = prefs.getFloat(context.getString(R.string.PAID_CREDITS_KEY), 0);
            // The stored floats are summed and rounded again to two decimals; any failure, such as
            // init not having run, yields 0.0.
            BigDecimal credits = new BigDecimal(free + paid).setScale(2, RoundingMode.HALF_UP);

            total = credits.doubleValue();
        } catch (Throwable e) {
        }

        return total;
    }

    @Override
    public final void handle(LookupResult result) {
        if (result != null) {
            // Only replies with request code 1009 are used; a missing field counts as 0.0, and
            // JSON that cannot be parsed is dropped without storing anything.
            if (result.getRequestCode() == 1009) {
                String json = result.getResponse();

                try {
                    JSONObject jo = new JSONObject(json);
                    double freeCredits = 0.0, paidCredits = 0.0;

                    freeCredits = jo.optDouble("FreeCreditsRemaining", 0.0);
                    paidCredits = jo.optDouble("PaidCreditsRemaining", 0.0);

                    storeCredits(freeCredits, paidCredits);
                } catch (Exception e) {
                }
            }
        }
    }
}
