/*
 * Opens the account store in the folder named by the first argument, registers two names, then
 * tries one right and one wrong login. Each login result goes to a rate limiter: a success clears
 * the name and a failure is recorded. The code then prints the limiter's cooldown state, locks one
 * account, prints the locked names and closes the store.
 */
import com.telrevel.auth.AccountRecord;
import com.telrevel.auth.AuthService;
import com.telrevel.db.Database;
import com.telrevel.security.RateLimiter;

import java.io.File;
import java.util.Optional;

/**
 * Plays the server's login code: joins the three parts on the data folder given as the argument.
 */
public class Example {
    public static void main(String[] args) {
        Database database = new Database(new File(args[0]));
        database.init();
        AuthService auth = new AuthService(database);
        // As the tests use these values: 5 failures lock a name for 300 seconds, each failure
        // starts a 2000 ms cooldown, and cleanup keeps idle entries 3600 seconds.
        RateLimiter limiter = new RateLimiter(5, 300, 2000, 3600);

        register(auth, "Steve", "diamond");
        register(auth, "Alex", "emerald");
        // The lookup ignores case, so "steve" finds the account registered as "Steve".
        login(auth, limiter, "steve", "diamond");
        // The wrong password records a failure under "STEVE", which the limiter counts under the
        // same name as "steve", so the next line reports a cooldown of up to 2000 ms.
        login(auth, limiter, "STEVE", "gravel");
        System.out.println("steve cooling down: " + limiter.isCoolingDown("steve")
                + ", " + limiter.getCooldownRemainingMs("steve") + " ms left");

        auth.lockAccount("Alex");
        System.out.println("locked names: " + auth.getLockedUsernames());
        database.close();
    }

    private static void register(AuthService auth, String name, String password) {
        // createCrackedAccount throws IllegalStateException for a name that already exists, so a
        // second run on the same folder only prints a message here.
        if (auth.getAccount(name).isPresent()) {
            System.out.println(name + " is already registered");
            return;
        }
        auth.createCrackedAccount(name, auth.hashPassword(password, 10));
        System.out.println("registered " + name + " as " + auth.getAccount(name).get().getUuid());
    }

    private static void login(AuthService auth, RateLimiter limiter, String name, String password) {
        Optional<AccountRecord> account = auth.getAccount(name);
        // The short-circuit refuses a missing or locked account before get() or the hash check
        // runs.
        boolean ok = account.isPresent() && !account.get().isLocked() && auth.verifyPassword(account.get(), password);
        if (ok) {
            limiter.clear(name);
        } else {
            limiter.recordFailure(name);
        }
        System.out.println("login " + name + " with '" + password + "': " + (ok ? "accepted" : "refused"));
    }
}
