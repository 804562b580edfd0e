/*
 * Hands JUnit each test class as loaded by the running MIDlet's class loader, so the static fields
 * the tests read and set are those of the game that MicroEmulator's headless host runs. The first
 * class to be loaded starts the host, and its loader is kept for every later class. The tests
 * therefore share one game whose state carries over from class to class.
 */
import java.net.URL;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game once in MicroEmulator's headless host, as a phone would, and runs each test
 * class inside the MIDlet's class loader, so the tests see the running game's classes and its
 * resources load as on a phone.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;

    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    /**
     * Synchronized together with the null check, so at most one host is ever started.
     */
    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            if (loader == null) {
                Thread host = new Thread(new Runnable() {
                    public void run() {
                        Headless.main(new String[] { "--resizableDevice", "240", "320", "MainMIDlet" });
                    }
                });
                // A daemon thread, so the host never keeps the JVM alive after the tests end.
                host.setDaemon(true);
                host.start();
                long end = System.currentTimeMillis() + 30000;
                MIDlet midlet;
                // Polls every 50 ms, for up to 30 seconds, until the host reports its MIDlet.
                while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
                    if (System.currentTimeMillis() > end) {
                        throw new InitializationError("the MIDlet did not start");
                    }
                    Thread.sleep(50);
                }
                loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
                // Adds the location the test classes came from, so the loadClass call below can
                // find them in the MIDlet's loader.
                loader.addURL(MidletRunner.class.getProtectionDomain().getCodeSource().getLocation());
                String[] shared = { "MidletRunner", "org.junit.Test", "org.junit.Test$None", "org.junit.Assert",
                    "org.junit.Before", "org.junit.runner.RunWith",
                    "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters" };
                for (int i = 0; i < shared.length; i++) {
                    loader.disableClassPreporcessing(shared[i]);
                }
            }
            return loader.loadClass(testClass.getName());
        } catch (InitializationError e) {
            // Rethrown as it is so the timeout message is kept; any other failure is wrapped.
            throw e;
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
