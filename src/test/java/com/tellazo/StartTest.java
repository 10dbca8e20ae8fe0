/*
 * Checks the first start-up step: from a cleared state, Main_Activity must start SignInActivity
 * within 5 seconds.
 */
package com.tellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void withNoStoredAccountTheSplashOpensSignIn() {
		Screens.freshState();
		Screens.start(Main_Activity.class, null);
		// A timeout gives null, which fails assertNotNull instead of throwing later.
		Intent next = Screens.nextStarted(5000);
		assertNotNull(next);
		assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
	}
}
