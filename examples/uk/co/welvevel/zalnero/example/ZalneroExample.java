package uk.co.welvevel.zalnero.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.welvevel.zalnero.gecko.GeckoBridge;
import uk.co.welvevel.zalnero.host.MainLooper;
import uk.co.welvevel.zalnero.host.UnityHostActivity;

/** The start: plays the Unity game's part, calling the plug-in's entry points and printing what comes back. */
@RunWith(RobolectricTestRunner.class)
public class ZalneroExample {
    @Test
    public void run() throws Exception {
        UnityHostActivity game = Robolectric.buildActivity(UnityHostActivity.class).setup().get();

        GeckoBridge.prepare(game);
        MainLooper.await(() -> !GeckoBridge.prepareStatus().equals("Preparing"));
        System.out.println("B1 prepareStatus: " + GeckoBridge.prepareStatus());
        BrowserExample.run(game);

        DocumentsExample.run(game);
        TokenExample.run(game);

        UpdateExample.run(game);
    }
}
