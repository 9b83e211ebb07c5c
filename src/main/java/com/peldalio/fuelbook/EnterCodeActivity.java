package com.peldalio.fuelbook;

import android.os.Bundle;

import com.peldalio.fuelbook.fragment.FuelbookCodeFormFragment;

/**
 * The fuel code form (FuelbookCodeFormFragment) on a screen of its own; the form leaves it with
 * Back once the code is sent or reset.
 */
public class EnterCodeActivity extends FBBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager has already restored the
        // form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FuelbookCodeFormFragment()).commit();
        }
    }
}
