/*
 * Attaches MainFragment3 to a plain Activity with a "data" column holding two children, then
 * checks what its grid shows and what a tap or a location fix does. open() builds that column and
 * sets the host and fragment fields, so each test calls it before anything else. The tap test
 * follows the started intent into a real NewsActivity to check that the child's name and URL
 * arrive there. The location test hands the fragment a fix directly and waits for the grid to get
 * a new adapter.
 */
package com.rennevan.shawn.xizang.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.activity.NewsActivity;
import com.rennevan.shawn.xizang.common.ColumnData;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The menu tab hosted as the main activity hosts it, with a "data" column whose children are the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainFragment3Test {

    /**
     * Set by open(); its ShadowActivity records the activities the fragment starts.
     */
    private Activity host;
    private MainFragment3 fragment;

    /**
     * Runs once before either test, so the server is already up when open() creates the fragment.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInServer.start(0);
    }

    private GridView open() {
        ColumnData data = new ColumnData();
        data.name = "服务";
        // Each pair is {name, dataUrl}; array order is grid order, so position 1 is the second
        // pair, which the tap test uses.
        for (String[] c : new String[][] {{"天气新闻", "http://news.example/weather.html"}, {"气象科普", "http://news.example/science.html"}}) {
            ColumnData child = new ColumnData();
            child.name = c[0];
            child.dataUrl = c[1];
            data.child.add(child);
        }
        Bundle args = new Bundle();
        args.putParcelable("data", data);
        fragment = new MainFragment3();
        fragment.setArguments(args);
        // setup() takes the activity through create, start and resume, so the fragment added next
        // is created with a view.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow adds the fragment synchronously, so getView() is non-null as soon as this
        // returns.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs work posted to the main looper during creation, such as the grid's layout, before
        // its children are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return fragment.getView().findViewById(R.id.gridView);
    }

    @Test
    public void gridListsTheColumnsAndATapOpensNewsOnItsUrl() {
        GridView grid = open();
        assertEquals("服务", ((TextView) fragment.getView().findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.llBack).getVisibility());
        // getChildCount counts laid-out item views, so this is 2 only if both columns were laid
        // out.
        assertEquals(2, grid.getChildCount());
        assertEquals("气象科普", ((TextView) grid.getChildAt(1).findViewById(R.id.tvName)).getText().toString());

        // Calls the grid's item click listener as a tap on position 1 with id 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // Robolectric only records startActivity; this returns the recorded intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        assertEquals("气象科普", ((TextView) news.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("http://news.example/science.html", shadowOf((WebView) news.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aLocationFixLooksUpItsCityAndRebuildsTheGrid() throws Exception {
        GridView grid = open();
        ListAdapter before = grid.getAdapter();
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(29.65);
        fix.setLongitude(91.13);
        fix.setErrorCode(0);
        fragment.onLocationChanged(fix);
        // At most 250 rounds of 20 ms idling and 20 ms sleep (about 10 s). Idling runs main-thread
        // callbacks, and sleeping gives background work time to post them. The loop stops as soon
        // as the adapter changes.
        for (int i = 0; i < 250 && grid.getAdapter() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // assertNotSame compares identity, so a new adapter object is required and refilling the
        // old one would not pass.
        assertNotSame(before, grid.getAdapter());
        assertEquals(2, grid.getAdapter().getCount());
    }
}
