package app.ixvevo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher would: runs SplashActivity, waits out the splash and prints the
 * screen it opened. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        System.out.println("SplashActivity opened " + StartTest.openedBySplash());
    }
}
