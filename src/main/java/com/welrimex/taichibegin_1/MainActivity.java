/*
 * Runs the main screen: four pages in a ViewPager kept in step with action-bar tabs, showing a
 * video grid, an about page, a subtitles setting and a more-apps page. onCreate sets up in-app
 * billing, the download manager and the email aggregator. It then parses the video list from a
 * bundled XML asset and builds the tabs. Taps on grid cells or their download badges check the
 * "content_unlocked" preference and the network, then play, download or delete a video through the
 * dialog methods. The static CurrentInstance lets fragments, MovieItem and billing or download
 * callbacks reach this activity; it is set in onCreate and cleared in onDestroy.
 */
package com.welrimex.taichibegin_1;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tioatum.framework.InAppBilling;
import com.tioatum.framework.util.Base64;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class MainActivity extends FragmentActivity implements
        ActionBar.TabListener,
        AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Static handle to the live activity, read by PlaceholderFragment, MovieItem.updateView and
     * the static getSubtitlesEnabled; it is null before onCreate runs and after onDestroy.
     */
    static MainActivity CurrentInstance;
    /**
     * Static, so it survives activity recreation within the same process; the email aggregator is
     * therefore shown on the first onStart of the process only, not after each rotation.
     */
    static boolean mFirstStart = true;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    DownloadManager mDownloadManager;
    /**
     * Items are kept in XML order, and each item's position field equals its index here; grid
     * clicks, badge tags and getViewByGridPosition all rely on that match.
     */
    ArrayList<MovieItem> mMovieItems;
    EmailAggregator mEmailAggregator;

    /**
     * Section numbers are one-based: SectionsPagerAdapter maps pager position p to section p + 1,
     * so pager page 0 is TAB_Videos and page 3 is TAB_MoreApps.
     */
    static final int TAB_Videos = 1;
    static final int TAB_About = 2;
    static final int TAB_Settings = 3;
    static final int TAB_MoreApps = 4;

    /**
     * Result of a billing transaction as handled by onTransactionComplete: Success and Restored
     * unlock the content, Failed and NotReady show an error dialog, and Canceled changes nothing.
     */
    public enum TransactionState {
        Success,
        Canceled,
        Failed,
        Restored,
        NotReady
    }

    /**
     * Product id for the single unlock purchase; the same id is registered with billing, used for
     * the price lookup and sent with the buy request.
     */
    static final String InApp_Unlock = "com.taichibegin_1.unlock";
    InAppBilling mInApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Assigned before the pager adapter is attached, because PlaceholderFragment reads
        // CurrentInstance to get the movie list and the grid click listener.
        CurrentInstance = this;
        mInApps = new InAppBilling(this);
        mInApps.addInAppProductId(InApp_Unlock, true);
        mInApps.init();

        // readVideosConfig calls mDownloadManager.updateChecked for each parsed item, so the
        // download manager must exist before the config is read.
        mDownloadManager = new DownloadManager(this);
        mEmailAggregator = new EmailAggregator(this);
        mMovieItems = readVideosConfig();

        // Runs before the tabs are built, so a valid unlock link already counts when the grid
        // first asks isContentUnlocked.
        checkForUnlockIntent();

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setIcon(R.drawable.ymaa_logo);

        Resources res = getResources();
        SpannableString title = new SpannableString(res.getString(R.string.app_name));
        // Radius 5 with zero x and y offsets draws the shadow evenly around the title text, giving
        // a glow rather than a drop shadow.
        ShadowSpan shadowSpan = new ShadowSpan(5, 0, 0, res.getColor(R.color.tab_title_shadow_color));
        title.setSpan(shadowSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);

        // Decodes the header image and tiles it in both directions, so it fills any action-bar
        // width without stretching.
        BitmapDrawable bd = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.header));
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        actionBar.setBackgroundDrawable(bd);

        // Create the adapter that will return a fragment for each of the four
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping selects the matching tab, and onTabSelected moves the pager to the tab's
        // position; together these keep tab and page in step. Selecting the tab for the page
        // already shown sets the same item again, so the two listeners do not loop.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Adds one tab per adapter page, in page order, so tab index and pager position are always
        // the same number.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
            ActionBar.Tab tab = actionBar.newTab();
            // Uses an inflated custom view for each tab so the title's look comes from the
            // tab_view layout.
            View layout=getLayoutInflater().inflate(R.layout.tab_view, null);
            TextView tabTitle = (TextView)layout.findViewById(R.id.tab_layout);
            tabTitle.setText(mSectionsPagerAdapter.getPageTitle(i));
            tab.setCustomView(layout);
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

    }

    /**
     * Unlocks the content when the launching intent has an action and a data URI whose "code"
     * query parameter decodes, as web-safe Base64 then UTF-8, to this app's package name. It
     * returns without changes if the content is already unlocked, if the action, data or code is
     * missing, or if decoding throws. On a match it sets the same "content_unlocked" flag that
     * isContentUnlocked reads.
     */
    private void checkForUnlockIntent() {

        if (isContentUnlocked()) {
            return;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        if(action == null || data == null) {
            return;
        }

        String code = data.getQueryParameter("code");
        if (code == null) {
            return;
        }

        String pkgID;
        try {
            // The code is the web-safe Base64 encoding of the package name
            byte[] bytes = Base64.decodeWebSafe(code);
            pkgID = new String(bytes, "UTF-8");
        }
        catch (Exception e) {
            return;
        }

        // CurrentInstance is this activity here, since onCreate assigned it before calling this
        // method.
        if(pkgID.equals(MainActivity.CurrentInstance.getPackageName())) {
            SharedPreferences prefs = MainActivity.CurrentInstance.getSharedPreferences(
                    "prefName", this.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("content_unlocked", true);
            ed.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases billing and stops downloads before CurrentInstance is cleared, so
        // getSubtitlesEnabled returns false afterwards instead of reading preferences.
        mInApps.onDestroy();
        if (mDownloadManager != null) {
            mDownloadManager.stopAllDownloads();
        }
        CurrentInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // The flag is cleared after the first show, so later starts in the same process skip the
        // email aggregator.
        if (mFirstStart) {
            mEmailAggregator.show();
            mFirstStart = false;
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        mInApps.onResume();
        super.onResume();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override public void onTabUnselected(
            ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override public void onTabReselected(
            ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Plays a grid item: position indexes mMovieItems directly, which works because the grid
     * adapter is built on this same list. Locked items ask for the unlock purchase unless the
     * content is unlocked. A video not yet downloaded needs a network, while a downloaded one
     * plays offline.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        MovieItem item = mMovieItems.get(position);

        if (item.locked && !isContentUnlocked()) {
            showUnlockMessage();
        } else {

            boolean isDownloaded = mDownloadManager.isDownloaded(item);
            if(!isDownloaded && !isNetworkAvailable()) {
                showNoInternetDialog();
            }
            else {
                // The link and subtitles are always passed; video_file is added only for a
                // downloaded item, so VideoViewActivity receives a local path for those.
                Intent intent = new Intent(this, VideoViewActivity.class);
                intent.putExtra("video_link", item.videoLink);
                intent.putExtra("subtitles_file", item.subtitlesFile);

                if (isDownloaded) {
                    intent.putExtra("video_file", mDownloadManager.getVideoFilePath(item));
                }

                startActivity(intent);
            }
        }
    }

    /**
     * Asks whether to buy the unlock. getProductPrice can return null, for example before billing
     * details are fetched, and the message then leaves out the price. The buy request is posted to
     * the UI thread through CurrentInstance.
     */
    void showUnlockMessage() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String price = mInApps.getProductPrice(InApp_Unlock);

        if (price != null) {
            alertDialogBuilder.setMessage("Do you want to unlock all videos for " + price + " ?");
        }
        else {
            alertDialogBuilder.setMessage("Do you want to unlock all videos?");
        }

        alertDialogBuilder.setPositiveButton("Unlock",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        MainActivity.CurrentInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mInApps.addInappBuyRequest(InApp_Unlock);
                            }
                        });
                    }
                });

        alertDialogBuilder.setNegativeButton("Cancel",null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Handles taps on a cell's download badge; MovieItem.updateView stores the item's position as
     * an Integer tag on the badge. The checks run in order: a locked item asks for unlock; an item
     * not downloaded needs a network, then free space, then confirmation to download; a downloaded
     * item asks to confirm deletion.
     */
    @Override
    public void onClick(View v) {
        Integer position = (Integer) v.getTag();
        MovieItem item = mMovieItems.get(position);

        if (item.locked && !isContentUnlocked()) {
            showUnlockMessage();
        } else {
            if (!mDownloadManager.isDownloaded(item)) {
                if (!isNetworkAvailable()) {
                    showNoInternetDialog();
                } else if (!mDownloadManager.hasSpaceFor(item)) {
                    showNotEnoughSpaceDialog(item);
                } else {
                    showConfirmDownloadDialog(item);
                }
            } else {
                showConfirmDeleteDialog(item);
            }
        }
    }

    public ArrayList<MovieItem> getMovieItems() {
        return mMovieItems;
    }

    /**
     * Copies every attribute of the current element into a map keyed by name.
     */
    private Map<String, String> getAttributes(XmlPullParser pullParser)
            throws Exception {
        int maxIndex = pullParser.getAttributeCount();
        // XmlPullParser returns -1 from getAttributeCount when the current event is not START_TAG,
        // so this guards against being called on the wrong event.
        if (maxIndex == -1) {
            throw new Exception("Required entity attributes missing");
        }
        Map<String, String> attributeMap = new HashMap<String, String>(maxIndex);
        for (int i = 0; i < maxIndex; i++) {
            attributeMap.put(pullParser.getAttributeName(i),
                    pullParser.getAttributeValue(i));
        }
        return attributeMap;
    }

    /**
     * Builds the movie list from the videos_info.xml asset. Every START_TAG after the root, at any
     * depth, becomes one MovieItem. Any exception stops parsing and returns the items read so far:
     * for example, a missing or non-numeric size attribute makes Long.parseLong throw, which drops
     * that element and all later ones.
     */
    ArrayList<MovieItem> readVideosConfig() {

        ArrayList<MovieItem> items = new ArrayList<MovieItem>();

        try {
            Resources res = getResources();
            String packageName = getPackageName();
            AssetManager am = getAssets();

            XmlPullParser pullParser = Xml.newPullParser();
            InputStream asset = am.open("videos_info.xml");

            pullParser.setInput(asset, null);
            // The first nextTag moves to the root element and the second to its first child, so
            // the root's own attributes are never turned into an item.
            pullParser.nextTag();
            int eventType = pullParser.nextTag();
            Map<String, String> attributeMap = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        attributeMap = getAttributes(pullParser);
                        MovieItem item = new MovieItem();

                        // getIdentifier returns 0 when no drawable matches the thumbnail name.
                        item.thumbnailResId = res.getIdentifier(
                                attributeMap.get("thumbnail"), "drawable", packageName);
                        item.description = attributeMap.get("description");
                        item.time = attributeMap.get("time");
                        item.subtitlesFile = attributeMap.get("subtitles");
                        item.videoFile = attributeMap.get("video");
                        item.videoLink = attributeMap.get("link");
                        item.videoMD5 = attributeMap.get("md5");
                        // Size is in bytes; for example size="52428800" is shown as 50.00MB in the
                        // space and download dialogs.
                        item.videoSize = Long.parseLong(attributeMap.get("size"));
                        // Boolean.valueOf gives false for a missing attribute or any text other
                        // than "true" in any case, so items are unlocked unless marked otherwise.
                        item.locked = Boolean.valueOf(attributeMap.get("locked"));
                        // Taking the position from the list size before adding makes position
                        // equal to the item's index in mMovieItems.
                        item.position = items.size();

                        mDownloadManager.updateChecked(item);
                        items.add(item);
                        break;
                }
                eventType = pullParser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Subtitles default to on when the preference was never set, and read as off when no activity
     * instance exists.
     */
    public static boolean getSubtitlesEnabled() {
        if(MainActivity.CurrentInstance == null) {
            return false;
        }
        else {
            SharedPreferences prefs = MainActivity.CurrentInstance.getSharedPreferences(
                    "prefName", MODE_PRIVATE);
            return prefs.getBoolean("subtitles_enabled", true);
        }
    }

    /**
     * Success and Restored set the unlock flag and refresh the grid adapter on the UI thread, so
     * locked cells redraw as unlocked. Failed and NotReady show a retry message, and Canceled is
     * ignored.
     */
    public void onTransactionComplete(String sku, TransactionState state) {
        switch (state) {
            case Success:
            case Restored:

                SharedPreferences prefs =
                        MainActivity.CurrentInstance.getSharedPreferences("prefName", MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("content_unlocked", true);
                // commit writes synchronously, so isContentUnlocked already returns true when the
                // adapter refresh runs.
                ed.commit();
                if (MovieListArrayAdapter.CurrentInstance != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MovieListArrayAdapter.CurrentInstance.notifyDataSetChanged();
                        }
                    });
                }
                break;

            case Failed:
            case NotReady:

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Error while processing the transaction. Please check your connection and try again.");
                alertDialogBuilder.setNeutralButton("OK", null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
        }
    }

    public DownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /**
     * Reads the flag written by checkForUnlockIntent and onTransactionComplete; it is false until
     * one of them sets it.
     */
    public boolean isContentUnlocked() {
        return getSharedPreferences("prefName", MODE_PRIVATE).getBoolean("content_unlocked", false);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number is kept in the fragment arguments rather than a field, so a
            // fragment recreated by the framework still knows which page it shows.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        /**
         * Loads a local page into the WebView and routes link clicks by scheme. File URLs stay in
         * the view. URLs starting with "http", which includes https, open in an external browser.
         * Market URLs open the store app, or the web store if no app handles them. Returning false
         * for any other scheme lets the WebView load it itself.
         */
        private void loadURL(String url, WebView about_webview) {

            about_webview.setVerticalScrollBarEnabled(true);

            WebSettings settings = about_webview.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);

            about_webview.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if (url.startsWith("file")) {
                        view.loadUrl(url);
                        return true;
                    } else if (url.startsWith("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/" + url.substring(9)));
                            startActivity(intent);
                        }
                        return true;
                    }

                    return false;
                }
            });

            about_webview.loadUrl(url);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView;

            Bundle b = getArguments();
            // Section is 1 to 4, taken from the number newInstance stored.
            int section = b.getInt(ARG_SECTION_NUMBER);

            switch (section) {
                case TAB_Videos:

                    rootView = inflater.inflate(R.layout.movie_list, container, false);
                    GridView gridView = (GridView) rootView.findViewById(R.id.grid_view);
                    // The adapter wraps the activity's own movie list, and the activity is the
                    // click listener, so grid positions map straight into mMovieItems in
                    // onItemClick.
                    MovieListArrayAdapter adapter = new MovieListArrayAdapter(
                            getActivity().getApplicationContext(),
                            0,
                            CurrentInstance.getMovieItems()
                    );
                    gridView.setOnItemClickListener(CurrentInstance);
                    gridView.setAdapter(adapter);
                    break;

                case TAB_About:

                    rootView = inflater.inflate(R.layout.about_view, container, false);

                    WebView about_webview = (WebView)rootView.findViewById(R.id.about_webview);
                    // The About and More Apps pages share the about_view layout and differ only in
                    // the asset page they load.
                    loadURL("file:///android_asset/about.html", about_webview);
                    break;

                case TAB_MoreApps:

                    rootView = inflater.inflate(R.layout.about_view, container, false);

                    WebView moreapps_webview = (WebView)rootView.findViewById(R.id.about_webview);
                    loadURL("file:///android_asset/moreapps.html", moreapps_webview);
                    break;

                case TAB_Settings:

                    rootView = inflater.inflate(R.layout.settings_view, container, false);
                    Switch subtitlesSwitch = (Switch) rootView.findViewById(R.id.subtitles_switch);
                    // The switch starts from the stored value, which defaults to on; each change
                    // writes "subtitles_enabled" straight back to the same preferences.
                    subtitlesSwitch.setChecked(getSubtitlesEnabled());

                    subtitlesSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    SharedPreferences prefs =
                                            MainActivity.CurrentInstance.getSharedPreferences(
                                                    "prefName", MODE_PRIVATE);
                                    SharedPreferences.Editor ed = prefs.edit();
                                    ed.putBoolean("subtitles_enabled", isChecked);
                                    ed.commit();
                                }
                            });
                    break;

                default:

                    rootView = inflater.inflate(R.layout.fragment_main, container, false);
                    TextView dummyTextView = (TextView) rootView.findViewById(R.id.section_label);
                    dummyTextView.setText(Integer.toString(section));
                    break;
            }

            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Titles are upper-cased in the default locale; any position outside 0 to 3 gets a
            // null title.
            switch (position + 1) {
                case TAB_Videos:
                    return getString(R.string.title_section1).toUpperCase(l);
                case TAB_About:
                    return getString(R.string.title_section2).toUpperCase(l);
                case TAB_Settings:
                    return getString(R.string.title_section3).toUpperCase(l);
                case TAB_MoreApps:
                    return getString(R.string.title_section4).toUpperCase(l);
            }
            return null;
        }
    }

    void showNoInternetDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("There is no internet connection available. Please connect and try again.");
        alertDialogBuilder.setNegativeButton("Ok",null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Tells the user how much space the video needs, converting bytes to megabytes by dividing by
     * 1024 twice; 52428800 bytes shows as 50.00MB.
     */
    void showNotEnoughSpaceDialog(MovieItem item) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final String message = String.format("Not enough space left on the device to download" +
                " this video file. You will need to have %.2fMB available.", ((float) item.videoSize / 1024.0f / 1024.0f));
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNegativeButton("Ok",null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the video's size and asks before downloading. On Yes it starts the download and
     * redraws the item's cell if it is on screen, so the cell switches to percentage text; a cell
     * scrolled out of view is not touched here.
     */
    void showConfirmDownloadDialog(final MovieItem movieItem) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final String message = String.format("This video will take %.2fMB of space" +
                " on your device. Do you want to download it?", ((float)movieItem.videoSize / 1024.0f / 1024.0f));
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        CurrentInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDownloadManager.download(movieItem);
                                GridView gv = (GridView) findViewById(R.id.grid_view);
                                View v = getViewByGridPosition(gv, movieItem.position);
                                if (v != null) {
                                    movieItem.updateView(v);
                                }
                            }
                        });
                    }
                });

        alertDialogBuilder.setNegativeButton("Cancel",null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * On Yes it removes the downloaded file and redraws the visible cell, so it goes back to the
     * download icon.
     */
    void showConfirmDeleteDialog(final MovieItem movieItem) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Do you want to delete the local video?");

        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        CurrentInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDownloadManager.deleteLocalContent(movieItem);
                                GridView gv = (GridView) findViewById(R.id.grid_view);
                                View v = getViewByGridPosition(gv, movieItem.position);
                                if (v != null) {
                                    movieItem.updateView(v);
                                }
                            }
                        });
                    }
                });

        alertDialogBuilder.setNegativeButton("Cancel",null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts a redraw of the item's cell to the UI thread. MovieItem.updateView reads the
     * percentage from the DownloadManager itself. The grid is null when the video page has not
     * been created, and the method then does nothing.
     */
    public void setDownloadPercentageFor(final MovieItem movieItem, int percentage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GridView gv = (GridView) findViewById(R.id.grid_view);
                if (gv == null) {
                    return;
                }
                View v = getViewByGridPosition(gv, movieItem.position);
                if (v != null) {
                    movieItem.updateView(v);
                }
            }
        });
    }

    /**
     * Decides success by asking the DownloadManager whether the item now counts as downloaded,
     * shows a matching toast, then redraws the cell if the grid and cell are present.
     */
    public void onDownloadFinished(final MovieItem movieItem) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(mDownloadManager.isDownloaded(movieItem)) {
                  Toast.makeText(MainActivity.this, "File Successfully downloaded",Toast.LENGTH_SHORT).show();
                }
                else {
                  Toast.makeText(MainActivity.this, "Download error, please try again.",Toast.LENGTH_LONG).show();
                }

                GridView gv = (GridView) findViewById(R.id.grid_view);
                if (gv == null) {
                    return;
                }
                View v = getViewByGridPosition(gv, movieItem.position);

                if (v != null) {
                    movieItem.updateView(v);
                }
            }
        });
    }

    /**
     * A GridView keeps child views only for visible items, so the child index is the position
     * minus the first visible position. For example, with items 6 to 11 visible, position 8 maps
     * to child 2, and position 3 returns null.
     */
    public View getViewByGridPosition(GridView gridView, int position) {

        if (gridView == null) {
            return null;
        }

        final int firstListItemPosition = gridView.getFirstVisiblePosition();
        final int lastListItemPosition = gridView.getLastVisiblePosition();

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return null; //position is not visible on screen
        }
        else {
            return gridView.getChildAt(position - firstListItemPosition);  //get the view representing the position
        }
    }

    /**
     * A network counts only when an active network exists and reports both available and
     * connected.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null
                && activeNetworkInfo.isAvailable()
                && activeNetworkInfo.isConnected();
    }

    public void onInAppDetailsFetched() {

    }

    /**
     * Text style that draws a shadow behind the spanned characters with the given blur radius,
     * offsets and color; used here for the action-bar title.
     */
    class ShadowSpan extends CharacterStyle {
        float mRadius;
        float mDX;
        float mDY;
        int mColor;

        public ShadowSpan(float radius, float dx, float dy, int color) {
            super();
            mRadius = radius;
            mDX = dx;
            mDY = dy;
            mColor = color;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setShadowLayer(mRadius, mDX, mDY, mColor);
        }
     }
}
