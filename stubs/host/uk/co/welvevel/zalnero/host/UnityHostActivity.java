package uk.co.welvevel.zalnero.host;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;

import com.unity3d.player.IUnityPlayerSupport;
import com.unity3d.player.UnityPlayer;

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

    @Override public boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return BrowserProcess.bind(this, service, connection);
    }

    @Override public void unbindService(ServiceConnection connection) {
        BrowserProcess.unbind(connection);
    }
}
