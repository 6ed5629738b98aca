/*
 * Activity that finishes itself during onCreate, so starting it shows no screen and closes
 * straight away.
 */
package com.elrato.messenger.utils;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class ExitAndRemoveFromRecentAppsDummyActivity extends Activity{

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
