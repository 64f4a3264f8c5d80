package uk.co.welvevel.zalnero.host;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;

import com.unity3d.player.IUnityPlayerSupport;
import com.unity3d.player.UnityPlayer;

import uk.co.welvevel.zalnero.gecko.GeckoBridge;

/**
 * Stand-in for the Unity game's activity: it shows the game's view and, as Android would, binds
 * the browser service in its own process through BrowserProcess.
 */
public class UnityHostActivity extends Activity implements IUnityPlayerSupport {
    private UnityPlayer player;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        View view = new View(this);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        setContentView(view);
        player = new UnityPlayer(view);
    }

    @Override public UnityPlayer getUnityPlayerConnection() {
        return player;
    }

    /** The game's native surface plug-in hands panel id a new texture of that size. */
    public static void surface(long id, int width, int height, long generation) {
        SurfaceTexture texture = new SurfaceTexture(0);
        Surface surface = new Surface(texture);
        GeckoBridge.surfaceReady(id, surface, texture, width, height, generation);
        MainLooper.idle();
        surface.release();
    }

    @Override public boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return BrowserProcess.bind(this, service, connection);
    }

    @Override public void unbindService(ServiceConnection connection) {
        BrowserProcess.unbind(connection);
    }
}
