/*
 * Tests the options menu items that come from the bundled app info and the rules of
 * AppInfoMenuDelegate. The listing shows Help, Website and Introduction, and the wizard adds Start
 * again. Help opens a TextSectionActivity whose MarkdownView loads HTML pointing its images at the
 * test server, and whose WebViewClient fetches GET requests to that server itself. Website starts
 * a custom tab, and Introduction switches the wizard's pager to fewer pages. The last test builds
 * a delegate from inline JSON to check which applink items it keeps and how clicks are routed by
 * menu position.
 */
package com.cytavex.cdmwizard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.cytavex.cdmwizard.activities.MainActivity;
import com.cytavex.cdmwizard.activities.TextSectionActivity;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.api.GsonProvider;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.input.AppInfo;
import com.cytavex.cdmwizard.model.api.input.MenuItem;
import com.cytavex.cdmwizard.views.MarkdownView;
import com.cytavex.cdmwizard.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app-info menu items of the listing and the wizard (app_info.json), and the delegate's rules. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoMenuTest {
    /**
     * Touching AppDriver.SERVER starts the server and sets api.url before the app loads.
     */
    private static final Object SERVER = AppDriver.SERVER;

    @Test
    public void helpItemShowsItsMarkdownWithImagesFromTheServer() throws Exception {
        MainActivity main = startListing();
        // The listing gets the three shared items; Start again appears only in the wizard's menu.
        assertEquals(Arrays.asList("Help", "Website", "Introduction"), appInfoTitles(main));
        AppDriver.clickMenuItem(main, "Help");
        TextSectionActivity help = AppDriver.next(main, TextSectionActivity.class);
        assertEquals("Help", help.getTitle().toString());

        MarkdownView view = (MarkdownView) help.findViewById(R.id.text_section_view);
        // The view's last loadData holds the page Base64-encoded, so it is decoded to UTF-8 to
        // inspect the HTML.
        String html = new String(Base64.decode(shadowOf(view).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        String image = AppDriver.SERVER.baseUrl() + "resources/splash.png";
        // The image appears as an absolute URL on the server's base URL, which the web view's
        // client can then intercept.
        assertTrue("image path rewritten to the server: " + html, html.contains(image));
        assertTrue(html, html.contains("Answer every question"));

        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client answers a GET for the server's URL itself, and the bytes must equal the PNG
        // the server reads from the bundled assets.
        WebResourceResponse loaded = client.shouldInterceptRequest(view, request("GET", image));
        // The comparison uses what a single read returns, up to 100000 bytes.
        byte[] bytes = new byte[100000];
        int length = loaded.getData().read(bytes);
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/bundled_resources_release/splash.png").toPath()),
                Arrays.copyOf(bytes, length));
        // Only GET is intercepted; for a POST the client returns null and the web view loads it by
        // itself.
        assertNull("a form sent by POST is left to the web view", client.shouldInterceptRequest(view, request("POST", image)));

        // Uploads a text resource tagged notes whose content type declares ISO-8859-1, with é
        // encoded in that charset, using the logged-in user's token.
        CitbApiProvider.citbApi().uploadUserResource(MultipartBody.Part.createFormData("resource", "notes.txt",
                RequestBody.create(MediaType.parse("text/plain; charset=ISO-8859-1"), "Caf\u00e9".getBytes(StandardCharsets.ISO_8859_1))),
                "notes", new LoginStorage(main).user().accessToken().token()).toBlocking().first();
        // Fetching the uploaded resource through the client must keep the charset the upload
        // declared, not a default.
        WebResourceResponse notes = client.shouldInterceptRequest(view, request("GET", AppDriver.SERVER.baseUrl() + "users/resources/notes"));
        assertEquals("ISO-8859-1", notes.getEncoding());
    }

    @Test
    public void websiteOpensInACustomTab() {
        MainActivity main = startListing();
        AppDriver.clickMenuItem(main, "Website");
        // The click starts the intent at once, so no polling is needed.
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://www.example.com/help"), tab.getData());
        // The custom tabs session extra is what marks this VIEW intent as a custom tab rather than
        // a plain browser intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void wizardMenuAddsStartAgainAndShowsTheIntroduction() {
        MainActivity main = startListing();
        main.findViewById(R.id.listing_add).performClick();
        WizardActivity wizard = AppDriver.next(main, WizardActivity.class);
        assertEquals(Arrays.asList("Help", "Website", "Introduction", "Start again"), appInfoTitles(wizard));
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.viewPager);
        // A new wizard shows five pages before the introduction is requested.
        assertEquals(5, pager.getAdapter().getCount());

        AppDriver.clickMenuItem(wizard, "Introduction");
        // After Introduction the pager, looked up again, holds three pages.
        assertEquals(3, ((ViewPager) wizard.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void delegateKeepsOnlyTheGivenAppLinksAndRoutesClicksByPosition() {
        // Four items: two applinks (introduction and restart), one static text and one url; single
        // quotes are swapped for double quotes so the JSON parses.
        AppInfo appInfo = GsonProvider.gson().fromJson(("{'client_css':{'android':'p{}'},'menu_items':["
                + "{'title':'Intro','content':'introduction','action':'applink'},"
                + "{'title':'Again','content':'restart','action':'applink'},"
                + "{'title':'Text','content':'# T','action':'static'},"
                + "{'title':'Web','content':'https://example.com/','action':'url'}]}").replace('\'', '"'), AppInfo.class);
        List<MenuItem.AppLink> handled = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Given no allowed applinks, the delegate drops both applink items and keeps the others in
        // their order.
        assertEquals(Arrays.asList("Text", "Web"), titles(new AppInfoMenuDelegate(appInfo, handled::add)));
        // Allowing RESTART keeps Again; Intro stays dropped because introduction is not in the
        // allowed list.
        AppInfoMenuDelegate delegate = new AppInfoMenuDelegate(appInfo, handled::add, MenuItem.AppLink.RESTART);
        RoboMenu menu = menu(delegate);
        assertEquals(Arrays.asList("Again", "Text", "Web"), titles(delegate));

        // Position 0 is Again, so the callback receives RESTART; position 1 is Text, which starts
        // a TextSectionActivity.
        assertTrue(delegate.handleMenuItemClick(activity, menu.getItem(0)));
        assertEquals(Collections.singletonList(MenuItem.AppLink.RESTART), handled);
        assertTrue(delegate.handleMenuItemClick(activity, menu.getItem(1)));
        assertEquals(TextSectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An item of the activity's own menu, even with the same id, is left to the activity.
        assertFalse(delegate.handleMenuItemClick(activity, new RoboMenu(activity).add(0, 1, 0, "Own")));
        // Nothing was started and the callback still holds only the one RESTART from before.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, handled.size());
    }

    private static MainActivity startListing() {
        // A stored user makes MainActivity open the listing rather than asking for a login.
        AppDriver.logInNewUser();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RoboMenu menu(AppInfoMenuDelegate delegate) {
        // Each call gives a new menu, so items added by one call never mix with another's.
        RoboMenu menu = new RoboMenu();
        delegate.createMenuItems(menu);
        return menu;
    }

    private static List<String> titles(AppInfoMenuDelegate delegate) {
        RoboMenu menu = menu(delegate);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** The titles of the options menu's items that the app-info delegate added (those outside group 0). */
    private static List<String> appInfoTitles(Activity activity) {
        // The options menu is polled for because it may be created only after setup returns.
        Menu menu = AppDriver.waitFor("options menu", () -> shadowOf(activity).getOptionsMenu());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Group 0 holds the activity's own items, such as the profile item, which are skipped
            // here.
            if (menu.getItem(i).getGroupId() != 0) titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Only the URL and the method vary; the other request properties are fixed and empty.
     */
    private static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
