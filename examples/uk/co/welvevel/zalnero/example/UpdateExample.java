package uk.co.welvevel.zalnero.example;

import static uk.co.welvevel.zalnero.updater.PortablePackageInstaller.*;

import java.util.Map;
import java.util.Random;

import uk.co.welvevel.zalnero.host.InstallerHost;
import uk.co.welvevel.zalnero.host.MainLooper;
import uk.co.welvevel.zalnero.host.UnityHostActivity;
import uk.co.welvevel.zalnero.updater.ReleaseSigner;

/** The game's part of the verified self-update (U1-U6); InstallerHost plays Android and the download. */
final class UpdateExample {
    private static String shown = "";

    static void run(UnityHostActivity game) throws Exception {
        InstallerHost.installApp(game, "1.4.0", 140);
        InstallerHost.allowInstalls(game, true);
        System.out.println("U1 installedIdentity: " + installedIdentity(game));
        String dir = cacheDirectory(game);
        System.out.println("U2 cacheDirectory: " + dir);
        System.out.println("U3 status:");
        settle(game, "Idle");

        String[] update = download(game, dir, "1.5.0", 150, 61);
        System.out.println("U4 start: " + start(game, update[0], update[1]));
        settle(game, "AwaitingConsent");
        InstallerHost.answer(game, InstallerHost.confirmation(game), true);
        System.out.println("U4 (the user confirms in Android's dialog; Android reports success)");
        settle(game, "Success");
        System.out.println("U4 installedIdentity: " + installedIdentity(game));

        InstallerHost.allowInstalls(game, false);
        update = download(game, dir, "1.6.0", 160, 62);
        System.out.println("U5 start while installs are not allowed: " + start(game, update[0], update[1]));
        settle(game, "PermissionRequired");
        System.out.println("U5 openInstallPermission: " + openInstallPermission(game));
        System.out.println("U6 cancel: " + cancel(game));
        settle(game, "Failed");

        InstallerHost.allowInstalls(game, true);
        update = download(game, dir, "1.5.0", 150, 63);
        System.out.println("Mistake, an envelope for 1.5.0 (installed):");
        start(game, update[0], update[1]);
        settle(game, "Failed");
    }

    /** The game's download: the signed envelope and the APK saved in the cache directory (8 MiB of game data). */
    private static String[] download(UnityHostActivity game, String dir, String versionName, long code, long sequence) throws Exception {
        byte[] data = new byte[8 << 20];
        new Random(code).nextBytes(data);
        InstallerHost.Apk a = InstallerHost.apk(game, dir, versionName, code, Map.of("assets/bin/Data/data.unity3d", data));
        return new String[] {ReleaseSigner.envelope(game.getPackageName(), InstallerHost.sha256(InstallerHost.CERTIFICATE), versionName,
                code, a.sha256(), a.bytes(), a.entries(), a.expanded(), sequence), a.path()};
    }

    /** Polls status as the game does each frame and prints each new state until the expected one. */
    private static void settle(UnityHostActivity game, String expected) {
        MainLooper.await(() -> {
            String s = status(game), state = s.replaceAll(".*\"state\":\"([^\"]*)\".*", "$1");
            if (!state.equals(shown)) System.out.println("   status: " + s);
            shown = state;
            return state.equals(expected);
        });
    }
}
