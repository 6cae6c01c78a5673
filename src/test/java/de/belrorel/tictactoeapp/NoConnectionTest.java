/*
 * Opens NoConnection with each value of its "CancelType" extra. It checks that the text shows the
 * reason and that the retry button starts Splash again as a main entry, with ACTION_MAIN.
 */
package de.belrorel.tictactoeapp;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest
{
    private NoConnection open(String cancelType)
    {
        Intent intent = new Intent().putExtra("CancelType", cancelType);
        // setup() takes the activity through create, start and resume, so its layout exists when
        // the text is read.
        return Robolectric.buildActivity(NoConnection.class, intent).setup().get();
    }

    @Test
    public void showsTheReasonAndRetryStartsTheApp()
    {
        assertEquals("No Internet Connection", ((TextView) open("NoInternetConnection").findViewById(R.id.text)).getText().toString());

        NoConnection activity = open("NoServerConnection");
        assertEquals("No Server Connection", ((TextView) activity.findViewById(R.id.text)).getText().toString());

        activity.findViewById(R.id.button_retryConnect).performClick();
        // Robolectric records the intent the activity started, so nothing really starts here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Splash.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }
}
