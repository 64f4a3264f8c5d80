package uk.co.welvevel.zalnero.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives PackageInstaller session status. goAsync keeps the broadcast alive until the
 * installer's worker has checked the callback and calls finish.
 */
public final class PortableInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PortablePackageInstaller.receive(context, intent, goAsync());
    }
}
