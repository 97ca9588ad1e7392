/*
 * Drives MainActivity through what the user sees. The tests cover the tab bar and pager following
 * each other, the video grid with lock marks, and how tapping a cell starts the player or explains
 * why not. They also cover purchase through the InAppBilling test answer, unlock links, and where
 * the about and more-apps pages send their links. Each test starts a fresh app. The @After method
 * clears the billing answer, which is static and would otherwise reach the next test.
 */
package com.welrimex.taichibegin_1;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tioatum.framework.InAppBilling;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @After
    public void resetStore() {
        InAppBilling.setTestAnswer(null);
    }

    @Test
    public void tabsAndPagesStayInSync() {
        MainActivity activity = startApp();
        ActionBar actionBar = activity.getActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        // Starting the app also starts the messaging service, checked by class name.
        assertEquals("com.tioatum.framework.MessageReceivingService", shadowOf(activity.getApplication())
                .getNextStartedService().getComponent().getClassName());
        assertEquals("TaiChi Begin", actionBar.getTitle().toString());
        assertEquals(4, actionBar.getTabCount());
        assertEquals("MORE APPS", ((TextView) actionBar.getTabAt(3).getCustomView()).getText());

        // Selecting a tab moves the pager, and moving the pager selects the tab; the idle lets the
        // page-change callback run.
        actionBar.selectTab(actionBar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, actionBar.getSelectedNavigationIndex());
    }

    @Test
    public void gridShowsTheVideosOfTheConfigWithLockMarks() {
        MainActivity activity = startApp();
        // Four cells for four videos: cell 0 is free and not downloaded, and cell 2 is locked.
        assertEquals(4, ((GridView) activity.findViewById(R.id.grid_view)).getChildCount());

        View free = cell(activity, 0);
        assertEquals("Introduction to Tai Chi", ((TextView) free.findViewById(R.id.description)).getText());
        assertEquals("02:10", ((TextView) free.findViewById(R.id.time)).getText());
        // Checks that the thumbnail drawable was created from the thumb_1 resource.
        assertEquals(R.drawable.thumb_1, shadowOf(((ImageView) free.findViewById(R.id.thumbnail))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, free.findViewById(R.id.lock_icon).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.download_icon).getVisibility());
        assertEquals(View.VISIBLE, cell(activity, 2).findViewById(R.id.lock_icon).getVisibility());
    }

    @Test
    public void playingAVideoOpensThePlayerOrExplainsWhyNot() {
        MainActivity activity = startApp();

        // Cell 1 is free and not downloaded, so the player gets the stream link and subtitle asset
        // name but no local file path.
        clickItem(activity, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://media.example.com/lesson_2.mp4", started.getStringExtra("video_link"));
        assertEquals("lesson_2.srt", started.getStringExtra("subtitles_file"));
        assertFalse(started.hasExtra("video_file"));

        // A locked cell asks to unlock and starts nothing.
        clickItem(activity, 3);
        assertEquals("Do you want to unlock all videos?", dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without a connection, even the free first cell refuses to stream.
        goOffline(activity);
        clickItem(activity, 0);
        assertEquals("There is no internet connection available. Please connect and try again.",
                dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void purchaseUnlocksAllVideosOnlyWhenTheStoreSaysPaid() {
        MainActivity activity = startApp();

        // With no test answer set, confirming the purchase fails and the videos stay locked.
        clickItem(activity, 2);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error while processing the transaction. Please check your connection and try again.",
                dialogMessage());
        assertFalse(activity.isContentUnlocked());

        // With a Success answer, the same steps unlock everything: the lock mark on cell 2
        // disappears and a tap now plays its stream.
        InAppBilling.setTestAnswer(MainActivity.TransactionState.Success);
        clickItem(activity, 2);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isContentUnlocked());
        assertEquals(View.INVISIBLE, cell(activity, 2).findViewById(R.id.lock_icon).getVisibility());

        clickItem(activity, 2);
        assertEquals("https://media.example.com/lesson_3.mp4",
                shadowOf(activity).getNextStartedActivity().getStringExtra("video_link"));
    }

    @Test
    public void unlockLinkWithAForeignOrGarbledCodeLeavesVideosLocked() {
        // Two codes are tried: the URL-safe Base64 of a package name other than the app's, and
        // text with characters outside the Base64 alphabet. Each starts a fresh app from a VIEW
        // intent carrying the code, and neither may unlock anything.
        String foreign = java.util.Base64.getUrlEncoder()
                .encodeToString("com.welrimex.other".getBytes(StandardCharsets.UTF_8));
        for (String code : new String[] {foreign, "not*base64!"}) {
            MainActivity activity = startApp(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.example.com/unlock?code=" + code)));
            assertFalse(activity.isContentUnlocked());
            assertEquals(View.VISIBLE, cell(activity, 2).findViewById(R.id.lock_icon).getVisibility());
        }
    }

    @Test
    public void aboutPageLoadsAndSendsItsLinksWhereTheyBelong() {
        MainActivity activity = startApp();
        WebView webView = (WebView) activity.findViewById(R.id.about_webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        // The about page is loaded from the app's assets when the activity starts.
        assertEquals("file:///android_asset/about.html", shadowWebView.getLastLoadedUrl());

        // Asset links load inside the same WebView, and the client reports each link as handled.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView,
                "file:///android_asset/moreapps.html"));
        assertEquals("file:///android_asset/moreapps.html", shadowWebView.getLastLoadedUrl());

        ShadowActivity shadowActivity = shadowOf(activity);
        // Web links leave the app through an ACTION_VIEW intent with the same address.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://www.example.com/taichibegin"));
        Intent browser = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/taichibegin", browser.getDataString());

        // Store links are passed on unchanged. Robolectric's default activity check lets this
        // start even though nothing resolves it.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView,
                "market://details?id=com.welrimex.taichibegin_1"));
        assertEquals("market://details?id=com.welrimex.taichibegin_1",
                shadowActivity.getNextStartedActivity().getDataString());
    }

    @Test
    public void moreAppsPageLoadsAndFallsBackToTheWebStore() {
        MainActivity activity = startApp();
        // Page 3 reuses the about_webview id and shows the more-apps asset.
        showPage(activity, 3);
        WebView webView = (WebView) activity.findViewById(R.id.about_webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("file:///android_asset/moreapps.html", shadowWebView.getLastLoadedUrl());

        // No store app on this device: the market link opens the store's web address.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/search?q=pub:Welrimex"));
        // Only the web store address gets a resolving activity. With checkActivities(true),
        // starting an intent that nothing resolves throws ActivityNotFoundException, so the market
        // link fails and the page has to fall back to the web address.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView,
                "market://search?q=pub:Welrimex"));
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
