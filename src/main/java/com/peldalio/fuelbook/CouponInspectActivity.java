package com.peldalio.fuelbook;

import android.os.Bundle;

import com.peldalio.fuelbook.fragment.CouponInspectFragment;

/**
 * A location's coupon on a screen of its own: CouponInspectFragment, given the caller's "coupon"
 * (JSON) and "pos" extras as its arguments, which use the same keys.
 */
public class CouponInspectActivity extends FBBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            CouponInspectFragment fragment = new CouponInspectFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
