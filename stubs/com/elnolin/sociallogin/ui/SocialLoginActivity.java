// Stand-in for the social sign-in screen: shows no sign-in UI and contacts no server; it only picks up the FirebaseAuth stand-in's user.
package com.elnolin.sociallogin.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public abstract class SocialLoginActivity extends AppCompatActivity {

    protected FirebaseUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    public abstract void onLoginSuccess(String key, int loginType, int force);

    public abstract void showProgress();
}
