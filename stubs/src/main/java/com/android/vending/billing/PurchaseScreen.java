// Stand-in for the Play Store's purchase screen, which the billing stand-in's buy intent opens (it is the
// store's screen, so the app's manifest does not declare it). There is no store here, so nothing is bought:
// it answers at once as a purchase the user did not make (RESULT_USER_CANCELED), and the app stays free.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
