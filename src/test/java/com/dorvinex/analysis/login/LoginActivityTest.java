/*
 * Signs a user in, calls onLoginSuccess directly and checks that the login screen finishes with
 * RESULT_OK and a result intent carrying the key under "sisrc" and the login type under
 * "login_type". tearDown signs out so the user does not carry over to later tests.
 */
package com.dorvinex.analysis.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void signInSuccessReturnsTheKeyAndLoginTypeAndFinishes() {
        FirebaseAuth.getInstance().signIn(new FirebaseUser("u1", "Ann", false));
        AnalyzeThisLoginActivity login = Robolectric.buildActivity(AnalyzeThisLoginActivity.class).setup().get();
        login.onLoginSuccess("k42", 3, 1);
        Intent data = shadowOf(login).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("k42", data.getStringExtra("sisrc"));
        assertEquals(3, data.getIntExtra("login_type", 0));
        assertTrue(login.isFinishing());
    }
}
