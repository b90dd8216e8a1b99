package mic.app.gastosdiarios_clasico.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios_clasico.R;

/**
 * Second intro page: an overview of what the app does. The arrow of ActivityWelcome moves on.
 */
public class FragmentIntro02 extends Fragment {

    public FragmentIntro02() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_intro_02, container, false);
    }

}
