/*
 * Turns the app-info menu entries into Android options-menu items and dispatches clicks on them.
 * The constructor builds a filtered list, createMenuItems adds one menu item per entry using its
 * list index as the item id, and handleMenuItemClick maps a clicked id back to the same list.
 * Clicks open a text screen, a Custom Tab, or pass an app link to the supplied handler, depending
 * on the entry's action.
 */
package com.cytavex.cdmwizard;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.view.Menu;

import com.cytavex.cdmwizard.activities.TextSectionActivity;
import com.cytavex.cdmwizard.model.api.input.AppInfo;
import com.cytavex.cdmwizard.model.api.input.MenuItem;
import com.cytavex.cdmwizard.model.api.input.TextSection;
import com.cytavex.cdmwizard.util.Arrays;

import java.util.List;
import java.util.Random;

import java8.util.J8Arrays;
import java8.util.stream.Collectors;

public class AppInfoMenuDelegate {

    /**
     * A random group id marks the items this delegate adds, so handleMenuItemClick can ignore
     * items from other menus sharing the same Menu; it is shared by every instance.
     */
    private static final int GROUP_ID = new Random().nextInt();
    private final List<MenuItem> appInfoMenuItems;
    private final AppLinkHandler appLinkHandler;
    private final AppInfo appInfo;

    public AppInfoMenuDelegate(AppInfo appInfo, AppLinkHandler appLinkHandler, MenuItem.AppLink ...filters) {
        this.appLinkHandler = appLinkHandler;
        this.appInfo = appInfo;
        // Entries whose action is not APPLINK are always kept; APPLINK entries are kept only if
        // their link is among the filters, so passing no filters drops every app link.
        appInfoMenuItems = J8Arrays.stream(appInfo.menuItems())
                                   .filter(i -> i.action() != MenuItem.Action.APPLINK || Arrays.contains(filters, i.asAppLink()))
                                   .collect(Collectors.toList());
    }

    public void createMenuItems(Menu menu) {
        for(int i = 0; i < appInfoMenuItems.size(); i++) {
            // The item id is the index into appInfoMenuItems, so the list must not change between
            // creating the menu and handling its clicks.
            menu.add(GROUP_ID, i, 0, appInfoMenuItems.get(i).title());
        }
    }

    public boolean handleMenuItemClick(Activity activity, android.view.MenuItem item) {
        // Returns false for items outside this group so the caller can keep handling them; every
        // item in the group returns true, even if its action has no case below.
        if (item.getGroupId() != GROUP_ID) return false;
        MenuItem menuItem = appInfoMenuItems.get(item.getItemId());

        switch(menuItem.action()) {
            case STATIC:
                // STATIC entries treat content as the text body, shown with the app-wide markdown
                // CSS.
                activity.startActivity(TextSectionActivity.newIntent(activity, textSectionFrom(menuItem, appInfo)));
                break;
            case URL:
                CustomTabsIntent intent =
                        new CustomTabsIntent.Builder().enableUrlBarHiding()
                                                      .build();
                // URL entries treat content as a URL string and open it in a Custom Tab.
                intent.launchUrl(activity, Uri.parse(menuItem.content()));
                break;
            case APPLINK:
                appLinkHandler.handleAppLink(menuItem.asAppLink());
                break;
        }

        return true;
    }

    private static TextSection textSectionFrom(MenuItem menuItem, AppInfo appInfo) {
        return new TextSection(menuItem.title(), menuItem.content(), appInfo.markdownCss());
    }

    public interface AppLinkHandler {
        void handleAppLink(MenuItem.AppLink link);
    }
}
