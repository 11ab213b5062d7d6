/*
 * Starts HomeActivity through setup(), which runs create, start and resume. It then checks that
 * the home list has one row per entry of home_titles, that home_classes is as long as home_titles,
 * and that the title is the app name.
 */
package com.solvelor.music;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startsAndListsTheAudioScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String[] titles = home.getResources().getStringArray(R.array.home_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
        assertEquals(home.getResources().getStringArray(R.array.home_classes).length, titles.length);
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
    }
}
