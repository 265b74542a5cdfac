package server;

import java.lang.reflect.Field;

/**
 * For tests only: makes an account on the server stand-in and signs it in, without going through
 * the sign-in screens (AccountTest covers those).
 */
public final class TestAccounts {

    private TestAccounts() {
    }

    /** Returns {user id, token} of a new account with this e-mail address. */
    public static String[] signedIn(NotesServer server, String email) throws Exception {
        Field field = NotesServer.class.getDeclaredField("store");
        field.setAccessible(true);
        Store store = (Store) field.get(server);
        synchronized (store) {
            Store.User user = store.newUser();
            user.email = email;
            return new String[] {user.id, store.issueToken(user)};
        }
    }

    /**
     * Marks the account as paid until the given epoch second, so a test can check what a subscribed
     * account shows. Only tests do this: the stand-in's payment never pays.
     */
    public static void paidUntil(NotesServer server, String email, long epochSeconds) throws Exception {
        Field field = NotesServer.class.getDeclaredField("store");
        field.setAccessible(true);
        Store store = (Store) field.get(server);
        synchronized (store) {
            store.byEmail(email).paidUntil = epochSeconds;
        }
    }
}
