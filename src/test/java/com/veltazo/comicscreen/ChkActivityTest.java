/*
 * Opens ChkActivity under Robolectric for a user passed in as not having bought, then checks the
 * product list and the saved paid flag. Each test builds the activity through open. open first
 * saves the two product ids in BaseDataPrefs and then runs the main looper, so the listing work is
 * done before any assertion. An @After method calls TestStore.clear, so a purchase that one test
 * gives to TestStore does not carry into the next test.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import app.prefs.BaseDataPrefs;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChkActivityTest {

    /**
     * Runs after every test. TestStore is reached only through static calls, so whatever own gave
     * it in one test is cleared here before the next test starts.
     */
    @After
    public void emptyStore() {
        TestStore.clear();
    }

    /**
     * Both the full and the selected id sets must hold the two passes before the activity is
     * built, because the activity reads them while it is created.
     */
    private ChkActivity open() {
        BaseDataPrefs prefs = new BaseDataPrefs(RuntimeEnvironment.getApplication());
        prefs.setRemoteConfigIabAll(Set.of("pass_1m", "pass_1y"));
        prefs.setRemoteConfigIabSel(Set.of("pass_1m", "pass_1y"));
        ChkActivity activity = Robolectric.buildActivity(ChkActivity.class,
                new Intent().putExtra("is_inapp_user", false)).setup().get();
        // Moves the main looper's clock six seconds ahead and runs every post that falls due. The
        // plain idle after it then runs what those posts queued at the new time.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void productsAreListedAndTheUserStaysUnpaid() {
        ChkActivity activity = open();
        // There are two rows, one for each id saved in open.
        assertEquals(2, ((ListView) activity.findViewById(R.id.price_lst)).getAdapter().getCount());
        assertFalse(((CheckBox) activity.findViewById(R.id.first_check)).isEnabled());
        assertFalse(new BaseDataPrefs(activity).isInappUser());
    }

    @Test
    public void purchaseTheCheckCannotVerifyLeavesTheUserUnpaid() throws Exception {
        // The purchase JSON names pass_1m, the current time and purchaseState 0. The test name
        // says the check cannot verify it, and the assertions expect the box to stay disabled and
        // isInappUser to stay false.
        TestStore.own(new Purchase("{\"orderId\":\"GPA.9\",\"productId\":\"pass_1m\",\"purchaseTime\":"
                + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"t9\"}", "c2lnbmF0dXJl"));
        ChkActivity activity = open();
        assertFalse(((CheckBox) activity.findViewById(R.id.first_check)).isEnabled());
        assertFalse(new BaseDataPrefs(activity).isInappUser());
    }
}
