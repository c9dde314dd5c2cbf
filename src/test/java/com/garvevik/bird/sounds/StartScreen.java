package com.garvevik.bird.sounds;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README: mvn test -Dtest=StartScreen): opens Audio73851 as
 * the host does, runs the services it starts and prints the toolbar title and the track list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() {
        TestHost.reset();
        TestHost.serveBindings();
        Audio73851 activity = Robolectric.buildActivity(Audio73851.class).setup().get();
        TestHost.runStartedServices();

        System.out.println(activity.getSupportActionBar().getTitle());
        AudioItemAdapter rows = (AudioItemAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            System.out.println("  " + rows.getItem(i).title);
        }
    }
}
