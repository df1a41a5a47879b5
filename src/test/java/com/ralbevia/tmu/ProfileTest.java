/*
 * Signs in as student1, opens TalkFrame's address list, taps its first row, and waits for the rows
 * to change. It then taps row 3 and checks that the Profile it starts shows that user's name and
 * id. The h1000dp qualifier makes the screen tall enough for the list to lay out row 3 as a child.
 */
package com.ralbevia.tmu;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.tmu.activity.Profile;
import com.ralbevia.tmu.activity.TalkFrame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1000dp")
public class ProfileTest extends ServerTest {

    @Test
    public void showsTheUserWhoseRowWasClicked() throws Exception {
        signIn("student1", "pass1234");
        TalkFrame frame = Robolectric.buildActivity(TalkFrame.class).setup().get();
        ListView addr = AddressBookTest.list(frame, "addr");
        await(() -> AddressBookTest.rows(addr).startsWith("PART_MY"));
        addr.getChildAt(0).performClick();
        // Waiting for the new first row tells the list has been redrawn before row 3 is tapped.
        await(() -> AddressBookTest.rows(addr).startsWith("BEFORE_PART"));

        addr.getChildAt(3).performClick();

        Intent next = shadowOf(frame).getNextStartedActivity();
        Profile profile = Robolectric.buildActivity(Profile.class, next).setup().get();
        assertEquals("Park Seoyeon", ((TextView) profile.findViewById(R.id.tv_profile_name)).getText().toString());
        assertEquals("K2001", ((TextView) profile.findViewById(R.id.tv_profile_usr_id)).getText().toString());
    }
}
