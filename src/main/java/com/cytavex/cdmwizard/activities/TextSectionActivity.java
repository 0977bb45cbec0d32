/*
 * Shows one text section that is passed in as a Parceler-wrapped extra. The activity sets its
 * title from the section and adds a fragment. The fragment renders the section's markdown content
 * and CSS, and supplies an auth token taken from the stored user so resource URLs in the content
 * can be fetched. The section travels a second time in the fragment's arguments, so the fragment
 * can rebuild itself on its own.
 */
package com.cytavex.cdmwizard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.input.TextSection;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.views.MarkdownView;

import org.parceler.Parcels;

public class TextSectionActivity extends BaseActivity {
    private static final String KEY_TEXT_SECTION = "text_section";

    public static Intent newIntent(Context context, TextSection textSection) {
        return new Intent(context, TextSectionActivity.class)
                .putExtra(KEY_TEXT_SECTION, Parcels.wrap(textSection));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_introduction_text);
        Intent intent = getIntent();
        TextSection section = Parcels.unwrap(intent.getParcelableExtra(KEY_TEXT_SECTION));
        setTitle(section.title());

        // The fragment is added only on a fresh start. After recreation, the fragment manager
        // restores the existing fragment, so adding it again would put two copies in the
        // container.
        if (state == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, TextSectionFragment.create(section))
                    .commit();
        }
    }

    public static class TextSectionFragment extends Fragment {
        public static TextSectionFragment create(TextSection textSection) {
            Bundle args = new Bundle();
            args.putParcelable(KEY_TEXT_SECTION, Parcels.wrap(textSection));

            TextSectionFragment fragment = new TextSectionFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_new_text_section, container, false);
            MarkdownView markdownView = (MarkdownView) view.findViewById(R.id.text_section_view);
            markdownView.setAuthTokenFactory(CitbApiProvider.authTokenForResourceUrls(authToken()));

            // The section is read from the arguments rather than from the activity's intent,
            // because the arguments are kept when the fragment is recreated.
            TextSection section = Parcels.unwrap(getArguments().getParcelable(KEY_TEXT_SECTION));
            markdownView.setMarkdown(section.content(), section.css(), "menu_item_applink_md_content");

            return view;
        }

        /**
         * A logged-in user with an access token must be stored; if loginStorage returns null, this
         * method throws.
         */
        private String authToken() {
            final LoginStorage loginStorage = new LoginStorage(getActivity());
            final User user = loginStorage.user();
            return user.accessToken().token();
        }
    }
}
