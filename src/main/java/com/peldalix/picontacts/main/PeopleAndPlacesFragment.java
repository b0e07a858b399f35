/*
 * Supplies the view for a fragment by inflating the peopleandplaces_fragment layout with
 * attachToRoot false, leaving the fragment manager to attach it to the container.
 */
package com.peldalix.picontacts.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldalix.picontacts.R;

public class PeopleAndPlacesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View peopleAndPlacesView = inflater.inflate(R.layout.peopleandplaces_fragment, container, false);

        return peopleAndPlacesView;
    }
}
