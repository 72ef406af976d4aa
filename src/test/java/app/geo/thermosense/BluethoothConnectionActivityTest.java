/*
 * Drives BluethoothConnectionActivity under Robolectric with shadow Bluetooth adapters, devices
 * and sockets, checking the idle screen, the daily counts kept in ShardPrefrence, the radio
 * buttons, sensor messages fed through a socket, the rows Room stores and the share export. Every
 * test starts with the radio on and ends by closing and clearing the database singleton. Work done
 * off the main thread is awaited with waitFor, which also runs the main looper, and DAO calls go
 * through onWorker. Connected tests bond a device, start the activity, then tap that device
 * through the panel.
 */
package app.geo.thermosense;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.geo.thermosense.db.ShardPrefrence;
import app.geo.thermosense.db.Temperature;
import app.geo.thermosense.db.TemperatureDao;
import app.geo.thermosense.db.TemperatureDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluethoothConnectionActivityTest {
    private BluetoothAdapter adapter;
    private BluethoothConnectionActivity activity;
    private ActivityController<BluethoothConnectionActivity> controller;

    /** A device whose RFCOMM socket can't be made. */
    @Implements(BluetoothDevice.class)
    public static class ShadowSocketlessDevice extends ShadowBluetoothDevice {
        /**
         * Replaces the shadowed method so every socket request throws; it is used only through the
         * Config on socketCreationFailureShowsToast.
         */
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("no socket");
        }
    }

    @Before
    public void setUp() {
        // Robolectric's shadowed default adapter starts each test enabled, so tests that need the
        // radio off turn it off themselves.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void closeDatabase() throws Exception {
        // TemperatureDatabase has no reset, so reflection closes and clears the private singleton;
        // otherwise the next test's getInstance would return this closed database.
        java.lang.reflect.Field instance = TemperatureDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((TemperatureDatabase) instance.get(null)).close();
            instance.set(null, null);
        }
    }

    private BluethoothConnectionActivity start() {
        // setup() drives create, start and resume and makes the activity visible, so its views
        // exist and clicks work.
        controller = Robolectric.buildActivity(BluethoothConnectionActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the main-thread work the click posted, so its effects show before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    private int background() {
        return ((ColorDrawable) activity.findViewById(R.id.layout_bg).getBackground()).getColor();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    /** Runs the looper and waits for work on other threads until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 passes of about 10 ms, so roughly ten seconds; each pass lets the main
        // looper run updates posted from other threads.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more so that a timeout fails the test instead of passing quietly.
        assertTrue(condition.call());
    }

    /** Room refuses the main thread, so DAO calls run on a worker and the test waits for them. */
    private <T> T onWorker(Callable<T> work) throws Exception {
        // A new executor per call; get() blocks until the work ends and rethrows its failure, and
        // shutdown in finally frees the thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(work).get();
        } finally {
            worker.shutdown();
        }
    }

    private TemperatureDao dao() {
        // Goes through getInstance, so it shares the singleton that closeDatabase clears after
        // each test.
        return TemperatureDatabase.getInstance(RuntimeEnvironment.getApplication()).getTempDao();
    }

    private List<Temperature> rows() throws Exception {
        return onWorker(() -> dao().getAll());
    }

    private BluetoothDevice pairedDevice() {
        // This address reappears in the expected list text and in the later getRemoteDevice call.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Thermo");
        // The only bonded device, so it is entry 0 in the paired list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Lists the paired device and taps its entry, as a user does. */
    private void tapPairedDevice() {
        // The first tap opens the device panel, as statusTapShowsAndHidesDevicePanel shows, and
        // Paired then fills the list.
        click(R.id.bluetoothStatus);
        click(R.id.PairedBtn);
        ListView list = activity.findViewById(R.id.devicesListView);
        shadowOf(list).performItemClick(0);
    }

    private BluetoothSocket connect() throws Exception {
        BluetoothDevice device = pairedDevice();
        start();
        tapPairedDevice();
        // Connecting finishes off the main thread, so the test waits for the status text.
        waitFor(() -> text(R.id.bluetoothStatus).startsWith("Connected To Device: Thermo"));
        // The tests rely on the shadow device handing back the socket it already gave the
        // activity, whatever UUID is passed, so bytes fed into it reach the activity.
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private void send(BluetoothSocket socket, String message, String shown) throws Exception {
        // Bytes pushed into the feeder become readable from the socket's input stream; the wait
        // ends once the display shows the expected text.
        shadowOf(socket).getInputStreamFeeder().write(message.getBytes(StandardCharsets.UTF_8));
        waitFor(() -> text(R.id.readBuffer).equals(shown));
    }

    @Test
    public void startShowsIdlePromptAndSeedsCounters() {
        start();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("CHECK", text(R.id.readBuffer));
        assertEquals("BODY TEMP", text(R.id.readBuffer2));
        assertEquals(color(R.color.black), background());
        assertEquals(View.GONE, activity.findViewById(R.id.showDeviceLayout).getVisibility());
        ShardPrefrence prefs = new ShardPrefrence(activity);
        // A fresh start writes "0" for each stored count, not only to the views.
        for (String key : new String[] {"high", "modreate", "low"}) {
            assertEquals("0", prefs.getData(key));
        }
        assertEquals("0", text(R.id.allTextView));
        assertEquals("0", text(R.id.highTextView));
    }

    @Test
    public void storedCountersShowOnTheSameDayAndResetOnANewOne() {
        ShardPrefrence prefs = new ShardPrefrence(RuntimeEnvironment.getApplication());
        // Today in the "dd-MMM-yyyy" form with the default locale counts as the same day, so the
        // stored counts show and the total is 2 + 3 + 4 = 9.
        prefs.saveData("date", new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()));
        prefs.saveData("high", "2");
        prefs.saveData("modreate", "3");
        prefs.saveData("low", "4");
        start();
        assertEquals("2", text(R.id.highTextView));
        assertEquals("3", text(R.id.moderateTextView));
        assertEquals("4", text(R.id.lowTextView));
        assertEquals("9", text(R.id.allTextView));

        // Any other stored date counts as a new day.
        prefs.saveData("date", "01-Jan-2000");
        // A second activity reads the preferences afresh and resets every count to 0.
        start();
        assertEquals("0", text(R.id.highTextView));
        assertEquals("0", text(R.id.moderateTextView));
        assertEquals("0", text(R.id.lowTextView));
        assertEquals("0", text(R.id.allTextView));
        // The reset is also written back to the preferences, not only shown.
        assertEquals("0", prefs.getData("low"));
    }

    @Test
    public void statusTapShowsAndHidesDevicePanel() {
        start();
        click(R.id.bluetoothStatus);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showDeviceLayout).getVisibility());
        click(R.id.bluetoothStatus);
        assertEquals(View.GONE, activity.findViewById(R.id.showDeviceLayout).getVisibility());
    }

    @Test
    public void backMovesTaskBackWithoutFinishing() {
        start();
        // true means the key was handled: the task moves back and the activity stays alive.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startWithoutAdapterSaysBluetoothNotFound() {
        // With no supported adapter the activity reports this in both the status text and a toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertEquals("Status: Bluetooth not found", text(R.id.bluetoothStatus));
        assertEquals("Bluetooth device not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanRequestsEnableAndShowsTheResult() {
        shadowOf(adapter).setEnabled(false);
        start();
        click(R.id.scan);
        // Scan with the radio off starts the enable request for a result, and the status already
        // says enabled before any answer comes.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals("Status: Bluetooth enabled", text(R.id.bluetoothStatus));
        // The result code alone picks the status: RESULT_OK shows Enabled and RESULT_CANCELED
        // shows Disabled.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Status: Enabled", text(R.id.bluetoothStatus));
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Status: Disabled", text(R.id.bluetoothStatus));

        shadowOf(adapter).setEnabled(true);
        // With the radio already on, scan shows a toast instead.
        click(R.id.scan);
        assertEquals("Bluetooth is already on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offDisablesTheRadio() {
        start();
        click(R.id.off);
        assertFalse(adapter.isEnabled());
        assertEquals("Status: Bluetooth disabled", text(R.id.bluetoothStatus));
    }

    @Test
    public void pairedListsBondedDevicesOnlyWithRadioOn() {
        pairedDevice();
        start();
        click(R.id.PairedBtn);
        ListView list = activity.findViewById(R.id.devicesListView);
        assertEquals(1, list.getAdapter().getCount());
        // Each entry is the name, a newline, then the address.
        assertEquals("Thermo\n00:11:22:33:44:55", list.getAdapter().getItem(0));

        shadowOf(adapter).setEnabled(false);
        // With the radio off, Paired empties the list and shows a toast.
        click(R.id.PairedBtn);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Bluetooth not on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discoverListsFoundDevicesAndSecondTapStops() {
        start();
        click(R.id.discover);
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(found).setName("Probe");
        // Delivers a found-device broadcast to the activity's receiver; idle lets it run.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.devicesListView);
        assertEquals("Probe\nAA:BB:CC:DD:EE:FF", list.getAdapter().getItem(0));
        // A second tap while discovering cancels the discovery.
        click(R.id.discover);
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(false);
        // With the radio off, discover does not start and shows a toast.
        click(R.id.discover);
        assertFalse(adapter.isDiscovering());
        assertEquals("Bluetooth not on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readingsFromTheSensorShowCountAndStore() throws Exception {
        BluetoothSocket socket = connect();

        // A reading is 'x', Celsius, a comma, Fahrenheit with " F", then '#'; 98.2°F falls in the
        // low band, which is shown green.
        send(socket, "x36.8,98.2 F#", "98.2°F");
        assertEquals("36.8°C", text(R.id.readBuffer2));
        assertEquals(color(R.color.green), background());
        assertEquals("1", text(R.id.lowTextView));
        assertEquals("1", text(R.id.allTextView));

        // 100.4°F falls in the moderate band, which is shown in colorAccent.
        send(socket, "x38.0,100.4 F#", "100.4°F");
        assertEquals(color(R.color.colorAccent), background());
        assertEquals("1", text(R.id.moderateTextView));

        // 102.4°F falls in the high band, which is shown red.
        send(socket, "x39.1,102.4 F#", "102.4°F");
        assertEquals(color(R.color.red), background());
        assertEquals("1", text(R.id.highTextView));

        // HI and LO show words and are stored, yet the total stays 3, so neither adds to a count;
        // LO turns the background green.
        send(socket, "xHI", "HIGH");
        send(socket, "xLO", "LOW");
        assertEquals(color(R.color.green), background());
        assertEquals("3", text(R.id.allTextView));

        // Rows are written off the main thread, so the test waits until all five exist.
        waitFor(() -> rows().size() == 5);
        List<Temperature> rows = rows();
        // Rows come back in send order; a reading is stored as Fahrenheit then Celsius, and HI or
        // LO as the words High and Low.
        assertEquals("98.2°F / 36.8°C", rows.get(0).getLow());
        assertEquals("100.4°F / 38.0°C", rows.get(1).getModreate());
        assertEquals("102.4°F / 39.1°C", rows.get(2).getHigh());
        assertEquals("High", rows.get(3).getHigh());
        assertEquals("Low", rows.get(4).getLow());

        // Advancing the clock five seconds runs the delayed reset back to the idle prompt and
        // black background.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("CHECK", text(R.id.readBuffer));
        assertEquals(color(R.color.black), background());
    }

    @Test
    public void malformedReadingShowsToastAndStoresNothing() throws Exception {
        BluetoothSocket socket = connect();
        // With no comma between the values, the activity shows a toast and shows, counts and
        // stores nothing.
        shadowOf(socket).getInputStreamFeeder().write("x36.8 98.2 F#".getBytes(StandardCharsets.UTF_8));
        // Waits for any toast; its text is not checked.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("CHECK", text(R.id.readBuffer));
        assertEquals("0", text(R.id.allTextView));
        assertEquals(0, rows().size());

        // A short message after a longer one is read alone, not over the longer one's bytes.
        send(socket, "x36.8,98.2 F#", "98.2°F");
        // Cleared so that the next wait sees only the toast for "x38", which adds no count and no
        // row.
        ShadowToast.reset();
        shadowOf(socket).getInputStreamFeeder().write("x38".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("1", text(R.id.allTextView));
        assertEquals(1, rows().size());
    }

    @Test
    public void failedConnectionIsReported() throws Exception {
        BluetoothDevice device = pairedDevice();
        // A closed socket refuses to connect.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        start();
        tapPairedDevice();
        waitFor(() -> text(R.id.bluetoothStatus).equals("Status: Connection Failed"));
    }

    /**
     * The Config swaps in ShadowSocketlessDevice, so the activity's socket request throws
     * IOException and the activity shows a toast.
     */
    @Test
    @Config(shadows = ShadowSocketlessDevice.class)
    public void socketCreationFailureShowsToast() throws Exception {
        pairedDevice();
        start();
        tapPairedDevice();
        waitFor(() -> "Socket creation failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void oldConnectionClosesOnReconnectAndOnDestroy() throws Exception {
        BluetoothSocket first = connect();
        ShadowBluetoothDevice.reset(); // the next socket is a new one, as a real device gives
        // After the reset, this call makes the socket the activity gets on its next connect.
        BluetoothSocket second = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The panel and list stay open from connect(), so tapping the entry again reconnects.
        shadowOf((ListView) activity.findViewById(R.id.devicesListView)).performItemClick(0);
        waitFor(() -> second.isConnected());
        // Connecting anew closed the earlier socket.
        assertFalse(first.isConnected());
        // destroy() closes the live connection too.
        controller.destroy();
        assertFalse(second.isConnected());
    }

    @Test
    public void ledCheckboxWritesOneToTheSocket() throws Exception {
        BluetoothSocket socket = connect();
        click(R.id.checkboxLED1);
        // Ticking the LED box writes the byte '1'; read() returns the next byte from the sink.
        assertEquals('1', shadowOf(socket).getOutputStreamSink().read());
    }

    @Test
    public void shareExportsTheChosenRangeThroughTheChooser() throws Exception {
        // Rows are stamped at 10:00 today, 2 days back and 5 days back, with two spaces before the
        // time; DateUtil's three-day range starts 2 days back and the week range 6 days back.
        SimpleDateFormat stamp = new SimpleDateFormat("dd-MM-yyyy  HH:mm:ss");
        String[] stamps = new String[3];
        int[] daysBack = {0, 2, 5};
        for (int i = 0; i < 3; i++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, -daysBack[i]);
            day.set(Calendar.HOUR_OF_DAY, 10);
            stamps[i] = stamp.format(day.getTime());
            // Each reading goes in the moderate slot.
            Temperature row = new Temperature("", "", "100.4°F / 38.0°C", stamps[i], "00:11:22:33:44:55");
            onWorker(() -> {
                dao().insert(row);
                return null;
            });
        }
        // Each row adds a line: a newline, the stamp, " , ", then the reading; today holds one
        // row, three days two rows, the week all three.
        String today = "\n" + stamps[0] + " , 100.4°F / 38.0°C";
        String twoDays = today + "\n" + stamps[1] + " , 100.4°F / 38.0°C";
        String week = twoDays + "\n" + stamps[2] + " , 100.4°F / 38.0°C";

        start();
        click(R.id.share_fab);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog opens on today's range, and the text is filled off the main thread.
        waitFor(() -> activity.tempData.equals(today));
        dialog.findViewById(R.id.weeklyTextView).performClick();
        waitFor(() -> activity.tempData.equals(week));
        dialog.findViewById(R.id.threeDayTextView).performClick();
        // The chosen option's text turns white.
        assertEquals(color(R.color.white), ((TextView) dialog.findViewById(R.id.threeDayTextView)).getCurrentTextColor());
        waitFor(() -> activity.tempData.equals(twoDays));

        // Share closes the dialog and writes the last chosen range, here three days, to a file in
        // the app's external Documents folder.
        dialog.findViewById(R.id.share_button).performClick();
        assertFalse(dialog.isShowing());
        File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("ThermoSense.txt"));
        assertEquals(twoDays, new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream is a content URI under the app's
        // provider authority that names the same file.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("app.geo.thermosense.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(files[0].getName()));
    }
}
