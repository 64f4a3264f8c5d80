package com.unity3d.player;

/**
 * Stand-in for the Unity player's activity interface (the Unity engine is not part of this
 * project): only the chain GeckoBridge calls, getUnityPlayerConnection().getView().
 */
public interface IUnityPlayerSupport {
    UnityPlayer getUnityPlayerConnection();
}
