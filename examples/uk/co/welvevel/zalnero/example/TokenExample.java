package uk.co.welvevel.zalnero.example;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import com.zalnero.services.RememberedTokenStore;

import uk.co.welvevel.zalnero.host.AndroidKeyStoreProvider;
import uk.co.welvevel.zalnero.host.UnityHostActivity;

/** T1: the game remembers a sign-in token, reads it back and forgets it. */
final class TokenExample {
    static void run(UnityHostActivity game) throws Exception {
        // The platform provides the Android Keystore on a device; here the host registers the stand-in.
        AndroidKeyStoreProvider.install();
        byte[] token = new byte[72];
        new SecureRandom().nextBytes(token);
        RememberedTokenStore.write(game, token);
        System.out.println("T1 read matches written token: " + Arrays.equals(token, RememberedTokenStore.read(game)));
        RememberedTokenStore.delete(game);
        System.out.println("T1 read after delete: " + RememberedTokenStore.read(game));
        try {
            RememberedTokenStore.write(game, new byte[71]);
        } catch (IOException refused) {
            System.out.println("T1 71-byte token refused: " + refused.getMessage());
        }
    }

    private TokenExample() {}
}
