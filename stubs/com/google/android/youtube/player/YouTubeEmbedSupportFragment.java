// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry serves.
// Plays nothing: it attaches with an empty view and keeps what it is given.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class YouTubeEmbedSupportFragment extends Fragment {
    private String apiKey;
    private String videoId;
    private YouTubeEmbedConfigProvider embedConfigProvider;

    public YouTubeEmbedSupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void initialize(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setVideo(String videoId) {
        this.videoId = videoId;
    }

    public void play() {
    }

    public void setEmbedConfigProvider(YouTubeEmbedConfigProvider embedConfigProvider) {
        this.embedConfigProvider = embedConfigProvider;
    }
}
