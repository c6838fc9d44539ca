/*
 * Returns the result of a social sign-in to the activity that started it: the key and login type
 * go back as an OK result, and the activity then finishes. On creation, it logs the details of any
 * user already signed in.
 */
package com.dorvinex.analysis.login;

import android.content.Intent;
import android.os.Bundle;

import com.elnolin.sociallogin.ui.SocialLoginActivity;
import com.dorvinex.analysis.util.AppUtils;

public class AnalyzeThisLoginActivity extends SocialLoginActivity {


    @Override
    public void onLoginSuccess(String key, int loginType, int force) {
       // The force argument is never read, so callers get only the key and the type.
       Intent data = new Intent();
        data.putExtra("sisrc", key);
        data.putExtra("login_type", loginType);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void showProgress() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (currentUser != null) {
            AppUtils.logError("curr user: " + currentUser.getUid() + " name " + currentUser.getDisplayName() + " is anon " + currentUser.isAnonymous());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


}
