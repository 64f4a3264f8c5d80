package com.unity3d.player;

import android.view.View;

/** Stand-in for the Unity player: holds the game's view that focus is handed back to. */
public class UnityPlayer {
    private final View view;

    public UnityPlayer(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
