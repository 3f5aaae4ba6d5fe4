package com.cyrotro.bluerayvideoplayer.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

// SKELETON: to be written
public class VideosFragment extends Fragment {
    public View rootView;

    public void sort(int sortBy, boolean ascending) {
    }

    public void filter(String text) {
    }

    public void refreshList() {
    }

    public void showGrid() {
    }

    public void showList() {
    }
}
