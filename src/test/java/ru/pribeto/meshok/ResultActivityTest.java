package ru.pribeto.meshok;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    static final int SILVER = 0xC8C8C8;

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StandIn.stopServer();
    }

    @Before
    public void signIn() {
        prefs().edit().putString("api.token", StandIn.TOKEN).commit();
    }

    static ResultActivity open(int rgb1, int rgb2) throws Exception {
        return open(StandIn.photo(rgb1), StandIn.photo(rgb2));
    }

    /** ResultActivity as MainActivity starts it, on the two photos. */
    static ResultActivity open(String... photos) {
        Bundle request = new Bundle();
        request.putStringArray("photos", photos);
        return Robolectric.buildActivity(ResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                        .putExtra(ResultActivity.TAG_REQUEST, request)).setup().get();
    }

    static ResultActivity recognized(int rgb1, int rgb2) throws Exception {
        ResultActivity activity = open(rgb1, rgb2);
        serve();
        return activity;
    }

    static void serve() {
        StandIn.runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(ResultActivity activity) {
        return (ListView) activity.findViewById(R.id.listPair);
    }

    static int pairs(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    static View footer(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    static void press(ResultActivity activity, int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void recognitionShowsBothPhotosAndNumberedPairs() throws Exception {
        final ResultActivity activity = open(SILVER, SILVER);
        StandIn.runServices();
        // the started broadcast comes first: the progress shows before the answer is drawn
        View progress = activity.findViewById(R.id.progressItem);
        while (progress.getVisibility() != View.VISIBLE && !shadowOf(Looper.getMainLooper()).isIdle())
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout2).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressItem).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout2).getVisibility());

        StandIn.waitUntil(() -> ((ImageView) activity.findViewById(R.id.ivUpload1)).getDrawable() != null
                && ((ImageView) activity.findViewById(R.id.ivUpload2)).getDrawable() != null);
        ListView list = list(activity);
        // seven types share the silver groups; the server marks one a duplicate
        assertEquals(6, list.getAdapter().getCount() - list.getFooterViewsCount());
        View first = list.getChildAt(0);
        assertEquals("1", text(first, R.id.tvPosition));
        assertEquals("1 рубль 1724, Пётр I", text(first, R.id.tvType));
        assertEquals("2", text(list.getChildAt(1), R.id.tvPosition));
        assertNotNull(list.getChildAt(0).findViewById(R.id.btnMeshok));
    }

    @Test
    public void noPairsShowsTheWizardHintAndSearchMoreRedrawsTheScreen() throws Exception {
        ResultActivity activity = recognized(0x000000, 0xFFFFFF);
        View hint = activity.findViewById(R.id.frameNoPair);
        assertEquals(View.VISIBLE, hint.getVisibility());
        String[] wizard = activity.getResources().getStringArray(R.array.wizard);
        String text = text(hint, R.id.wizardText);
        assertFalse(text.contains(wizard[0]));
        for (int i = 1; i < wizard.length; i++)
            assertTrue(text.contains(i + ". " + wizard[i]));
        assertTrue(text.contains(activity.getString(R.string.wizard_feedback)));
        assertNull(list(activity).getAdapter());

        Button searchMore = (Button) activity.findViewById(R.id.btnMoreSearch);
        searchMore.performClick();
        assertFalse(searchMore.isEnabled());
        serve();
        assertEquals(View.GONE, hint.getVisibility());
        // three types come, one of them marked a duplicate by the server
        assertEquals(2, pairs(list(activity)));
    }

    @Test
    public void moreCoinsAddsNewPairsUntilNoneAreLeft() throws Exception {
        ResultActivity activity = recognized(SILVER, SILVER);
        ListView list = list(activity);
        Button more = (Button) footer(list).findViewById(R.id.btnMore);
        // the dark coin types come three at a time, nearest first
        more.performClick();
        assertFalse(more.isEnabled());
        serve();
        assertEquals(9, pairs(list));
        assertTrue(more.isEnabled());
        more.performClick();
        serve();
        assertEquals(11, pairs(list));
        assertNull(ShadowToast.getTextOfLatestToast());

        more.performClick();
        serve();
        assertEquals(11, pairs(list));
        assertEquals(activity.getString(R.string.no_more_coins), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void failedRequestsShowTheErrorAndRetryRepeatsTheLastOne() throws Exception {
        String failed = RuntimeEnvironment.getApplication().getString(R.string.request_failed, "");
        StandIn.stopServer();
        try {
            ResultActivity activity = recognized(SILVER, SILVER);
            View error = activity.findViewById(R.id.errorMsg);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertTrue(text(error, R.id.tv_error).startsWith(failed));
            assertEquals(View.GONE, activity.findViewById(R.id.progressItem).getVisibility());

            StandIn.startServer();
            activity.findViewById(R.id.btnRetry).performClick();
            serve();
            assertEquals(View.GONE, error.getVisibility());
            assertEquals(6, pairs(list(activity)));

            StandIn.stopServer();
            footer(list(activity)).findViewById(R.id.btnMore).performClick();
            serve();
            assertEquals(View.VISIBLE, error.getVisibility());
            activity.findViewById(R.id.btnRetry).performClick();
            Bundle retried = StandIn.nextRequest().getBundleExtra("input");
            assertEquals(5, retried.getInt("command"));
            assertEquals(activity.mRecogn.result_id, retried.getLong("result_id"));
        } finally {
            StandIn.startServer();
        }
    }

    @Test
    public void aPhotoThatCannotBeReadOrIsMissingShowsItsErrorAndKeepsTheToken() throws Exception {
        File notAnImage = File.createTempFile("photo", ".png");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        ResultActivity activity = open(android.net.Uri.fromFile(notAnImage).toString(), StandIn.photo(SILVER));
        serve();
        assertEquals("Фото стороны 1 не распознано как изображение", text(activity.findViewById(R.id.errorMsg), R.id.tv_error));
        assertEquals(StandIn.TOKEN, prefs().getString("api.token", null));

        activity = open(StandIn.photo(SILVER), null);
        serve();
        assertEquals(activity.getString(R.string.request_failed, activity.getString(R.string.no_photo, 2)),
                text(activity.findViewById(R.id.errorMsg), R.id.tv_error));
    }

    @Test
    public void aRefusedTokenIsRemovedAndTheErrorShown() throws Exception {
        prefs().edit().putString("api.token", "wrong").commit();
        ResultActivity activity = recognized(SILVER, SILVER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorMsg).getVisibility());
        assertEquals("Неверный токен", text(activity.findViewById(R.id.errorMsg), R.id.tv_error));
        assertFalse(prefs().contains("api.token"));

        prefs().edit().putString("api.token", StandIn.TOKEN).commit();
        activity = recognized(SILVER, SILVER);
        prefs().edit().putString("api.token", "wrong").commit();
        footer(list(activity)).findViewById(R.id.btnMore).performClick();
        serve();
        assertEquals("Неверный токен", text(activity.findViewById(R.id.errorMsg), R.id.tv_error));
        assertFalse(prefs().contains("api.token"));
    }

    @Test
    public void aRowOrTheLotsButtonOpensTheLotsPageWhoseNewPhotoClosesTheResult() throws Exception {
        ResultActivity activity = recognized(SILVER, SILVER);
        ListView list = list(activity);
        list.getChildAt(0).findViewById(R.id.btnMeshok).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("https://lots.example/coins/101", browse.getStringExtra("browse_url"));
        // the fifth pair, 5 рублей 1898, has no lots link: it is derived from its parser link
        list.performItemClick(null, 4, 4);
        assertEquals("https://parser.example/viewparsed/meshok_lots/103",
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("browse_url"));
        // keys walk down the list; the footer below the last pair is no pair, so Enter opens the last
        list.requestFocus();
        for (int i = 0; i < 30; i++)
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals("https://lots.example/coins/104",
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("browse_url"));

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, browse).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://lots.example/coins/101", shadowOf(page).getLastLoadedUrl());
        shadowOf(browser).clickMenuItem(R.id.action_photo);
        assertTrue(browser.isFinishing());
        ShadowActivity closed = shadowOf(browser);
        shadowOf(activity).receiveResult(browse, closed.getResultCode(), closed.getResultIntent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailsOpenTheCatalogAppOrOfferToInstallIt() throws Exception {
        ResultActivity activity = recognized(SILVER, SILVER);
        View row = list(activity).getChildAt(0);
        row.findViewById(R.id.btnDetails).performClick();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(install.isShowing());
        install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(install.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        row.findViewById(R.id.btnAddDetail).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        ComponentName catalog = new ComponentName("ru.pribeto.catalog", "ru.pribeto.catalog.MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(catalog);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(catalog, launcher);
        row.findViewById(R.id.btnDetails).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(catalog, details.getComponent());
        assertEquals("https://catalog.example/coin/101?lang=ru", details.getDataString());
        row.findViewById(R.id.btnAddDetail).performClick();
        assertEquals("https://catalog.example/coin/101?lang=ru&detail=add",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aTappedPhotoOrExampleOpensBothFullSizeAtThatOne() throws Exception {
        ResultActivity activity = recognized(SILVER, SILVER);
        activity.findViewById(R.id.ivUpload2).performClick();
        Intent photos = shadowOf(activity).getNextStartedActivity();
        String upload = "http://localhost:8080/uploads/" + activity.mRecogn.result_id;
        assertEquals(Arrays.asList(upload + "-1", upload + "-2"), photos.getStringArrayListExtra("urls_images"));
        assertEquals(1, photos.getIntExtra("url_index", -1));
        assertEquals(R.string.show_your_photo, photos.getIntExtra("title_id", 0));

        list(activity).getChildAt(0).findViewById(R.id.ivExample1).performClick();
        Intent examples = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList("http://localhost:8080/examples/101-1.png", "http://localhost:8080/examples/101-2.png"),
                examples.getStringArrayListExtra("urls_images"));
        assertEquals(0, examples.getIntExtra("url_index", -1));
        assertEquals(R.string.show_catalog_photo, examples.getIntExtra("title_id", 0));

        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, photos).setup().get();
        assertEquals(activity.getString(R.string.show_your_photo), viewer.getSupportActionBar().getTitle());
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        StandIn.waitUntil(() -> pager.getChildCount() == 2
                && ((ImageView) pager.getChildAt(1).findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void theNewPhotoItemAndUpCloseTheResultAndBackLeavesIt() throws Exception {
        for (int item : new int[]{R.id.action_photo, android.R.id.home}) {
            ResultActivity activity = open(SILVER, SILVER);
            assertTrue(shadowOf(activity).clickMenuItem(item));
            assertTrue(activity.isFinishing());
        }
        ResultActivity activity = open(SILVER, SILVER);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
