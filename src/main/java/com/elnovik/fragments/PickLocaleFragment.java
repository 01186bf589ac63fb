package com.elnovik.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List of the feed languages, each named in its own language, with the current one checked.
 * Picking one makes it the feed locale; then the picker closes (its activity, or itself when it
 * is shown over the perspectives on first run).
 */
public class PickLocaleFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<SourceLocale> locales = ElnoVikApplication.getinstance().getSourceLocales();
        String current = LocaleManager.getInstance().getCurrentLocale().getLang();
        // Names are added in the order of locales, so one list position indexes both lists.
        List<String> names = new ArrayList<>();
        for (SourceLocale locale : locales) {
            // Each language is named in itself, e.g. "de" gives "Deutsch".
            Locale language = new Locale(locale.getLang());
            names.add(language.getDisplayLanguage(language));
        }

        ListView list = new ListView(getActivity());
        // Opaque, so that it covers the feed when it is laid over the pager.
        list.setBackgroundColor(Color.WHITE);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        // The current locale is matched by language code. If none matches, no row is checked.
        for (int i = 0; i < locales.size(); i++) {
            if (locales.get(i).getLang().equals(current)) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's rows follow the order of locales, so the clicked position picks
                // the same locale.
                LocaleManager.getInstance().setLocale(locales.get(position).getLang(), getActivity());
                // With a parent fragment, the picker was laid over the perspectives and only pops
                // itself off its fragment manager's back stack. Otherwise it ends its whole
                // activity.
                if (getParentFragment() != null) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
            }
        });
        return list;
    }
}
