/*
 * Drives AudioCacheService under Robolectric as a device would. Each startService call is taken
 * from the shadow application and run as one create per service class followed by a numbered start
 * command. runUntilQuiet repeats three steps: idle the main looper, print new broadcasts, start
 * queued services. It stops after two checks in a row find every IntentService stopped after its
 * last start, AsyncTask's pool empty, the looper idle and no start pending. lines keeps the
 * printed record, so tests can check the order of starts and broadcasts.
 */
package com.lorverex.cars3.cartoonfilm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start class. It does the part of Android that Robolectric leaves out: it runs each service
 * that is started, one instance per service class, and prints each service start and each
 * broadcast in order. Run it with -Dtest=AudioCacheServiceHost -Dintents="START; DOWNLOAD FROM_URI=...".
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceHost
{
    private static final String PACKAGE = "com.lorverex.cars3.cartoonfilm.";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every service start and broadcast so far, as printed
     */
    final List<String> lines = new ArrayList<>();

    /**
     * One controller per service class, so later intents reach the same instance, as with a
     * running service on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * The last start id given to each class; quiet compares it with the id the service last
     * stopped itself with.
     */
    private final Map<Class<?>, Integer> startIds = new HashMap<>();

    /**
     * Index into the shadow's broadcast list of the first broadcast not yet printed.
     */
    private int broadcastsSeen;

    public AudioCacheServiceHost()
    {
        // Downloads and deletes need mounted storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void run() throws Exception
    {
        // Send each intent of the property and let all that it starts end
        for (final String spec : System.getProperty("intents", "START").split(";")) {
            if (!spec.isBlank()) {
                send(intent(spec));
            }
        }

        // Stop the service, and run what that starts
        destroy();
    } // run()

    /**
     * @param spec "ACTION NAME=value ..."
     * @return the intent for AudioCacheService
     */
    static Intent intent(final String spec)
    {
        final String[] words = spec.trim().split("\\s+");
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.setAction(PACKAGE + "AudioCache.action." + words[0]);

        // true and false are put as booleans
        for (int i = 1; i < words.length; i++) {
            // Splitting at the first = only keeps any later = inside the value; a word without =
            // puts an empty string.
            final String[] pair = words[i].split("=", 2);
            final String value = pair.length > 1 ? pair[1] : "";
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(PACKAGE + "extra." + pair[0], Boolean.parseBoolean(value));
            }
            else {
                intent.putExtra(PACKAGE + "extra." + pair[0], value);
            }
        }

        return intent;
    } // intent()

    /**
     * Start the service with the intent as a client does, and run until all is quiet
     *
     * @param intent
     */
    void send(final Intent intent) throws Exception
    {
        app.startService(intent);
        runUntilQuiet();
    } // send()

    /**
     * @return the service, once an intent has created it
     */
    AudioCacheService service()
    {
        // Fails with a NullPointerException until some intent has started AudioCacheService.
        return (AudioCacheService) services.get(AudioCacheService.class).get();
    } // service()

    /**
     * Destroy AudioCacheService, and run until all is quiet
     */
    void destroy() throws Exception
    {
        System.out.println("destroy AudioCacheService");
        // The controller is removed, so a later intent creates a new instance; calling this before
        // any start fails on the null controller.
        services.remove(AudioCacheService.class).destroy();
        runUntilQuiet();
    } // destroy()

    /**
     * Run every started service and the main looper until no service works, no task runs and no
     * broadcast is left to deliver
     */
    void runUntilQuiet() throws Exception
    {
        // Gives up after 60 seconds without failing, and the test then sees whatever state was
        // reached.
        final long end = System.currentTimeMillis() + 60000;
        int calm = 0;
        do
        {
            // Delivers pending broadcasts to registered receivers and runs main-thread work such
            // as AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            print();

            // Run each started service as Android would
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }

            // Quiet twice in a row, so a task between two threads is not missed
            Thread.sleep(20);
            // A busy check resets the count, so two calm passes in a row, 20 ms apart, are needed.
            calm = quiet() ? calm + 1 : 0;
        }
        while (calm < 2 && System.currentTimeMillis() < end);

        print();
    } // runUntilQuiet()

    /**
     * @param intent
     */
    private void start(final Intent intent) throws Exception
    {
        // Broadcasts sent before this start are printed before it
        print();
        // The class comes from the intent's component, so only explicit intents can be run here.
        final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // The line reads like "start AudioCacheLoader FILENAME=mine.dat"; tests search lines for
        // this exact form.
        lines.add("start " + type.getSimpleName() + (intent.getAction() == null ? "" : " " + intent.getAction().replace(PACKAGE, "")) + extras(intent));
        System.out.println(lines.get(lines.size() - 1));

        // Create once, then a start command for each intent
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        // Ids count 1, 2, 3 for each class, matching how start commands are numbered.
        final int startId = startIds.merge(type, 1, Integer::sum);
        controller.withIntent(intent).startCommand(0, startId);
    } // start()

    /**
     * @return true when every worker has stopped after its last intent and nothing is left to run
     */
    private boolean quiet()
    {
        for (final Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet())
        {
            final Service service = entry.getValue().get();
            // An IntentService stops itself with the id of each intent it finishes, so a lower id
            // means intents are still queued or running.
            if (service instanceof IntentService && shadowOf(service).getStopSelfId() != startIds.get(entry.getKey())) {
                return false;
            }
        }

        // Catches background work that is not a service start, such as AsyncTask jobs.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null;
    } // quiet()

    /**
     * Print each broadcast sent since the last call
     */
    private void print()
    {
        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++)
        {
            final Intent broadcast = broadcasts.get(broadcastsSeen);
            lines.add(broadcast.getAction().replace(PACKAGE, "") + extras(broadcast));
            System.out.println(lines.get(lines.size() - 1));
        }
    } // print()

    /**
     * @param intent
     * @return " NAME=value" for each extra, by name
     */
    private static String extras(final Intent intent)
    {
        final StringBuilder text = new StringBuilder();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Keys are sorted and the package prefix is dropped, so lines are stable, for example
            // " FILENAME=mine.dat".
            for (final String key : new TreeSet<>(extras.keySet())) {
                text.append(' ').append(key.replace(PACKAGE + "extra.", "")).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    } // extras()

} // class AudioCacheServiceHost
