/*
 * Connects over Bluetooth RFCOMM to a device picked from a paired or discovered list, and reads
 * its text messages on a background ConnectedThread. Each read goes to the main-thread mHandler,
 * which classifies the reading, recolors the screen, bumps a per-day counter kept in
 * ShardPrefrence and stores a Temperature row through InsertTask. A static idleHandler puts the
 * screen back to its waiting state TIME_TO_WAIT milliseconds after the latest reading. The share
 * dialog runs GetTempData to turn stored rows newer than a chosen start into the text tempData,
 * and createDocFile writes that text to files and offers it through a share chooser.
 */
package app.geo.thermosense;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import app.geo.thermosense.db.DateUtil;
import app.geo.thermosense.db.ShardPrefrence;
import app.geo.thermosense.db.Temperature;
import app.geo.thermosense.db.TemperatureDatabase;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Nearly all state lives in fields shared by the UI thread, the connect thread, the reader thread
 * and the AsyncTasks, so the order in which they write fields such as mBTSocket, mConnectedThread,
 * temperatureList and tempData matters.
 */
public class BluethoothConnectionActivity extends AppCompatActivity {
    String address;
    String name;
    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult matches it to tell that
     * prompt's answer apart from other results.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int CONNECTING_STATUS = 3; // used in bluetooth handler to identify message status
    private static final int MESSAGE_READ = 2; // used in bluetooth handler to identify message update
    private BluetoothAdapter mBTAdapter;
    private ArrayAdapter<String> mBTArrayAdapter;
    private Set<BluetoothDevice> mPairedDevices;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord; the remote device must offer a
     * service under this UUID for connect() to succeed.
     */
    private static final UUID BTMODULEUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private RelativeLayout layout_bg;
    private TextView mBluetoothStatus;
    private TextView mReadBuffer, readBuffer2;
    private Button mScanBtn, mOffBtn, mDiscoverBtn, mListPairedDevicesBtn;
    private CheckBox mLED1;
    /**
     * Written by the connect thread started from mDeviceClickListener, then handed to the
     * ConnectedThread that owns its streams.
     */
    private BluetoothSocket mBTSocket = null;
    /**
     * Built in onCreate with the no-argument Handler constructor, so it is tied to the main
     * thread's looper and handleMessage runs on the UI thread even though ConnectedThread and the
     * connect thread post to it.
     */
    private Handler mHandler;
    TextView allTextView, lowTextView, highTextView, moderateTextView;
    private ListView mDevicesListView;
    private ConnectedThread mConnectedThread;
    ShardPrefrence shardPrefrence;
    Temperature temperature;
    String tempString;
    TemperatureDatabase temperatureDatabase;
    List<Temperature> temperatureList;
    /**
     * Device panel toggle: 1 means the panel is hidden and the next tap on the status text shows
     * it; 0 means it is shown and the next tap hides it.
     */
    int status = 1;
    /**
     * Static, so it is shared by every instance of the activity; idleReset is the only Runnable
     * posted to it here.
     */
    public static Handler idleHandler = new Handler();
    /**
     * True while no idle reset is pending, which holds at start and again after idleReset runs;
     * the read handler uses it to decide between starting and restarting the timer.
     */
    Boolean checkLastUpdate = true;
    /**
     * Delay in milliseconds given to postDelayed for idleReset.
     */
    private final static int TIME_TO_WAIT = 5000;
    /**
     * These three hold the counter just read from preferences before it is incremented; the
     * handler always reassigns one from ShardPrefrence before using it.
     */
    int high = 1;
    int low = 1;
    int modreate = 1;
    LinearLayout showDeviceLayout;
    /**
     * Export text built by GetTempData.onPostExecute and written out by createDocFile; each stored
     * row becomes one line preceded by a newline.
     */
    String tempData = "";
    /**
     * Stored timestamps use this pattern: two spaces between date and time, and a 24-hour hour
     * (HH). GetTempData parses them back with "dd-MM-yyyy HH:mm:ss".
     */
    DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy  HH:mm:ss");
    DateUtil dateUtil = new DateUtil();
    /**
     * Lower bound for exported rows, the result of a DateUtil method plus " 00:00:00"; GetTempData
     * parses it with "dd-MM-yyyy HH:mm:ss", so the DateUtil result has to be in dd-MM-yyyy form or
     * every row is skipped.
     */
    String fromSelectDate;
    FloatingActionButton share_fab;
    Dialog dialog;

    /**
     * Restores the waiting screen after TIME_TO_WAIT without a reading, and marks that no reset is
     * pending so the next reading schedules a fresh one.
     */
    Runnable idleReset = new Runnable() {
        @Override
        public void run() {
            layout_bg.setBackgroundColor(getResources().getColor(R.color.black));
            mReadBuffer.setText("CHECK");
            readBuffer2.setText("BODY TEMP");
            mReadBuffer.setTextColor(getResources().getColor(R.color.white));
            readBuffer2.setTextColor(getResources().getColor(R.color.white));

            checkLastUpdate = true;
        }
    };

    /**
     * Binds the views, rolls the daily counters over, shows the stored counts, and builds mHandler
     * before any button can start a connection that posts to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluethooth_connection);
        getSupportActionBar().hide();
        mBluetoothStatus = findViewById(R.id.bluetoothStatus);
        mReadBuffer = findViewById(R.id.readBuffer);
        readBuffer2 = findViewById(R.id.readBuffer2);
        mScanBtn = findViewById(R.id.scan);
        mOffBtn = findViewById(R.id.off);
        showDeviceLayout = findViewById(R.id.showDeviceLayout);
        mDiscoverBtn = findViewById(R.id.discover);
        mListPairedDevicesBtn = findViewById(R.id.PairedBtn);

        mLED1 = findViewById(R.id.checkboxLED1);

        layout_bg = findViewById(R.id.layout_bg);
        allTextView = findViewById(R.id.allTextView);
        lowTextView = findViewById(R.id.lowTextView);
        highTextView = findViewById(R.id.highTextView);
        moderateTextView = findViewById(R.id.moderateTextView);


        shardPrefrence = new ShardPrefrence(getApplicationContext());


        mBTArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mBTAdapter = BluetoothAdapter.getDefaultAdapter(); // get a handle on the bluetooth radio

        mDevicesListView = findViewById(R.id.devicesListView);
        mDevicesListView.setAdapter(mBTArrayAdapter); // assign model to view
        share_fab = findViewById(R.id.share_fab);
        mDevicesListView.setOnItemClickListener(mDeviceClickListener);

        temperatureDatabase = TemperatureDatabase.getInstance(this);

        // Today's day as "dd-MMM-yyyy" in the default locale; it is compared as a string with the
        // stored "date", so a change of day or of locale both reset the three counters to "0",
        // while an empty stored date only records today.
        Date time = Calendar.getInstance().getTime();
        SimpleDateFormat sdTime = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        String currentDate = sdTime.format(time);
        if (!shardPrefrence.getData("date").equalsIgnoreCase("")) {
            if (shardPrefrence.getData("date").equalsIgnoreCase(currentDate)) {
                shardPrefrence.saveData("date", currentDate);
            } else {
                shardPrefrence.saveData("date", currentDate);
                shardPrefrence.saveData("high", "0");
                shardPrefrence.saveData("modreate", "0");
                shardPrefrence.saveData("low", "0");
            }
        } else {
            shardPrefrence.saveData("date", currentDate);

        }
        // An empty counter is stored as "0" so the Integer.parseInt calls below and in the read
        // handler succeed; in that case the TextView keeps its layout text, otherwise it shows the
        // stored count.
        if (shardPrefrence.getData("high").equalsIgnoreCase("")) {
            shardPrefrence.saveData("high", "0");
        } else {
            highTextView.setText(shardPrefrence.getData("high"));
        }

        if (shardPrefrence.getData("modreate").equalsIgnoreCase("")) {
            shardPrefrence.saveData("modreate", "0");
        } else {
            moderateTextView.setText(shardPrefrence.getData("modreate"));
        }
        if (shardPrefrence.getData("low").equalsIgnoreCase("")) {
            shardPrefrence.saveData("low", "0");
        } else {
            lowTextView.setText(shardPrefrence.getData("low"));
        }
        // After the three blocks above every counter is non-empty, so this always runs and shows
        // their sum; for instance low "3", modreate "1" and high "2" show 6.
        if (!shardPrefrence.getData("high").equalsIgnoreCase("") || !shardPrefrence.getData("modreate").equalsIgnoreCase("") || !shardPrefrence.getData("low").equalsIgnoreCase("")) {
            allTextView.setText(String.valueOf(Integer.parseInt(shardPrefrence.getData("low")) + Integer.parseInt(shardPrefrence.getData("modreate")) + Integer.parseInt(shardPrefrence.getData("high"))));
        }

        // Tapping the status text shows or hides the device list panel, flipping status each time.
        mBluetoothStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (status == 1) {

                    showDeviceLayout.setVisibility(View.VISIBLE);
                    status = 0;

                } else {
                    showDeviceLayout.setVisibility(View.GONE);
                    status = 1;

                }
            }
        });

        share_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialog(view);
            }
        });

        // Handles two message kinds: MESSAGE_READ from ConnectedThread carries the raw read
        // buffer, and CONNECTING_STATUS from the connect thread carries the connection result.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_READ) {
                    String readMessage = null;
                    try {
                        // msg.obj is a 1024-byte buffer of this read alone, so the string holds
                        // the msg.arg1 bytes just read followed by zero padding.
                        readMessage = new String((byte[]) msg.obj, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // tempString drops the first and last characters of the decoded buffer and is
                    // only written to the log below.
                    tempString = readMessage.substring(1, readMessage.length() - 1);
                    try {
                        // Characters 1 to 4 must exist; a shorter message ends in the catch below.
                        // Character 0 is never inspected, and characters 1 and 2 carry either a
                        // two-letter tag or the first two digits.
                        String ch1 = String.valueOf(readMessage.charAt(1));
                        String ch2 = String.valueOf(readMessage.charAt(2));
                        String ch3 = String.valueOf(readMessage.charAt(3));
                        String ch4 = String.valueOf(readMessage.charAt(4));
                        String ch12 = ch1 + ch2;

                        // A "HI" or "LO" tag, in any case, shows a word with no numbers and stores
                        // a row holding only that word, the time and the device address; neither
                        // tag changes a counter, but both reach the timer, total and insert steps
                        // below.
                        if (ch12.equalsIgnoreCase("HI")) {
                            layout_bg.setBackgroundColor(getResources().getColor(R.color.red));
                            mReadBuffer.setTextColor(getResources().getColor(R.color.black));
                            readBuffer2.setTextColor(getResources().getColor(R.color.black));
                            mReadBuffer.setText("HIGH");
                            readBuffer2.setText("");
                            Date time = Calendar.getInstance().getTime();
                            String currentDate = dateFormat.format(time);
                            // "High" goes in the second Temperature slot, the one the red numeric
                            // branch fills, and "Low" below goes in the first slot, the one the
                            // green numeric branch fills.
                            temperature = new Temperature("", "High", "", currentDate, address);
                        } else if (ch12.equalsIgnoreCase("LO")) {
                            layout_bg.setBackgroundColor(getResources().getColor(R.color.green));
                            mReadBuffer.setText("LOW");
                            mReadBuffer.setTextColor(getResources().getColor(R.color.black));
                            readBuffer2.setTextColor(getResources().getColor(R.color.black));
                            readBuffer2.setText("");
                            Date time = Calendar.getInstance().getTime();
                            String currentDate = dateFormat.format(time);
                            temperature = new Temperature("Low", "", "", currentDate, address);

                        } else {
                            // A numeric message is read twice: Celsius from characters 1 to 4, and
                            // Fahrenheit as the text after the first comma up to " F#". For a
                            // buffer starting "#36.5,97.7 F#", value is 36.5 and fahrenheitTemp is
                            // "97.7". A message without a comma, or whose characters 1 to 4 do not
                            // form a number, throws here, before any view changes, and ends in the
                            // catch.
                            String[] fields = readMessage.split(",");
                            String fahrenheitTemp = fields[1].split(" F#")[0];
                            Double value = Double.valueOf(ch12 + ch3 + ch4);
                            // Green range, inclusive at both ends; 36.5 lands here, bumps "low"
                            // and stores "97.7°F / 36.5°C" in the first Temperature slot.
                            if (value >= 32.0 && value <= 37.4) {
                                layout_bg.setBackgroundColor(getResources().getColor(R.color.green));
                                Log.d("Temp", "value" + tempString);
                                mReadBuffer.setText(fahrenheitTemp + "°F");
                                readBuffer2.setText(value + "°C");
                                mReadBuffer.setTextColor(getResources().getColor(R.color.black));
                                readBuffer2.setTextColor(getResources().getColor(R.color.black));
                                // Read, increment and write back the stored count, then show the
                                // new value; the counter field is only a local copy of the stored
                                // string.
                                low = Integer.parseInt(shardPrefrence.getData("low"));
                                shardPrefrence.saveData("low", String.valueOf(low + 1));
                                lowTextView.setText("" + (low + 1));
                                Date time = Calendar.getInstance().getTime();
                                String currentDate = dateFormat.format(time);
                                temperature = new Temperature(mReadBuffer.getText().toString() + " / " + readBuffer2.getText().toString(), "", "", currentDate, address);


                            } else if (value >= 37.5 && value <= 38.3) {
                                layout_bg.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                                Log.d("Temp", "value" + tempString);
                                mReadBuffer.setText(fahrenheitTemp + "°F");
                                readBuffer2.setText(value + "°C");
                                mReadBuffer.setTextColor(getResources().getColor(R.color.black));
                                readBuffer2.setTextColor(getResources().getColor(R.color.black));
                                modreate = Integer.parseInt(shardPrefrence.getData("modreate"));
                                shardPrefrence.saveData("modreate", String.valueOf(modreate + 1));
                                moderateTextView.setText("" + (modreate + 1));
                                Date time = Calendar.getInstance().getTime();
                                String currentDate = dateFormat.format(time);
                                temperature = new Temperature("", "", mReadBuffer.getText().toString() + " / " + readBuffer2.getText().toString(), currentDate, address);


                            } else {
                                layout_bg.setBackgroundColor(getResources().getColor(R.color.red));
                                Log.d("Temp", "value" + tempString);
                                mReadBuffer.setText(fahrenheitTemp + "°F");
                                readBuffer2.setText(value + "°C");
                                mReadBuffer.setTextColor(getResources().getColor(R.color.black));
                                readBuffer2.setTextColor(getResources().getColor(R.color.black));
                                // Same read-increment-write as the low branch, on the "high" key.
                                high = Integer.parseInt(shardPrefrence.getData("high"));
                                shardPrefrence.saveData("high", String.valueOf(high + 1));
                                highTextView.setText("" + (high + 1));
                                Date time = Calendar.getInstance().getTime();
                                String currentDate = dateFormat.format(time);
                                temperature = new Temperature("", mReadBuffer.getText().toString() + " / " + readBuffer2.getText().toString(), "", currentDate, address);

                            }
                        }
                        // The first reading after an idle reset schedules idleReset; every later
                        // reading cancels and reschedules it, so the screen resets TIME_TO_WAIT
                        // milliseconds after the latest reading rather than the first.
                        if (checkLastUpdate) {
                            checkLastUpdate = false;
                            startIdleTimer();
                        } else {
                            stopIdleTimer();
                            restartIdleTimer();
                        }
                        // The total is recomputed from the three stored counters rather than from
                        // the fields, so it matches whichever counter was just written.
                        int allValue = Integer.parseInt(shardPrefrence.getData("low")) + Integer.parseInt(shardPrefrence.getData("modreate")) + Integer.parseInt(shardPrefrence.getData("high"));
                        allTextView.setText("" + allValue);
                        // Every branch above has set temperature, so the row inserted belongs to
                        // this message; the insert runs on a worker thread.
                        new InsertTask(BluethoothConnectionActivity.this, temperature).execute();


                    } catch (Exception e) {
                        // Any failure in parsing or classifying shows the exception text; in that
                        // case no row is inserted, no counter changes and the idle timer is left
                        // as it was.
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                // arg1 is 1 on success, with the device name in obj, and -1 on failure.
                if (msg.what == CONNECTING_STATUS) {
                    if (msg.arg1 == 1)
                        mBluetoothStatus.setText("Connected To Device: " + msg.obj);
                    else
                        mBluetoothStatus.setText("Status: Connection Failed");
                }
            }
        };

        // Without an adapter none of the button listeners below are set, so those buttons do
        // nothing.
        if (mBTAdapter == null) {
            // Device does not support Bluetooth
            mBluetoothStatus.setText("Status: Bluetooth not found");
            Toast.makeText(getApplicationContext(), "Bluetooth device not found!", Toast.LENGTH_SHORT).show();
        } else {
            mLED1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mConnectedThread is only set once a connection succeeds, so the LED box
                    // sends "1" only while one exists.
                    if (mConnectedThread != null) //First check to make sure thread created

                        mConnectedThread.write("1");
                }
            });

            mScanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bluetoothOn(v);
                }
            });

            mOffBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bluetoothOff(v);
                }
            });

            mListPairedDevicesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listPairedDevices(v);
                }
            });

            mDiscoverBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    discover(v);
                }
            });
        }
    }

    /**
     * Opens the share dialog with today selected and starts the query at once; each range button
     * highlights itself, dims the other two, moves fromSelectDate and starts a new query.
     */
    public void openDialog(View view) {
        // tempData is cleared before every query; GetTempData rebuilds it from its results.
        tempData = "";
        fromSelectDate = dateUtil.getTodayFromToDate() + " 00:00:00";
        new GetTempData(BluethoothConnectionActivity.this).execute();

        dialog = new Dialog(this);
        dialog.setContentView(R.layout.share_temp_loyout);
        TextView textView = dialog.findViewById(R.id.textView);
        textView.setText("If you want share your current day data. Click on submit button.");
        final TextView weeklyTextView = dialog.findViewById(R.id.weeklyTextView);
        final TextView threeDayTextView = dialog.findViewById(R.id.threeDayTextView);
        final TextView todayTextView = dialog.findViewById(R.id.todayTextView);
        weeklyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weeklyTextView.setBackgroundResource(R.drawable.select_bg);
                weeklyTextView.setTextColor(getResources().getColor(R.color.white));

                threeDayTextView.setBackgroundResource(R.drawable.unselect_bg);
                threeDayTextView.setTextColor(getResources().getColor(R.color.black));

                todayTextView.setBackgroundResource(R.drawable.unselect_bg);
                todayTextView.setTextColor(getResources().getColor(R.color.black));
                fromSelectDate = dateUtil.getWeeklyFromToDate() + " 00:00:00";
                tempData = "";
                new GetTempData(BluethoothConnectionActivity.this).execute();
            }
        });

        threeDayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weeklyTextView.setBackgroundResource(R.drawable.unselect_bg);
                weeklyTextView.setTextColor(getResources().getColor(R.color.black));

                threeDayTextView.setBackgroundResource(R.drawable.select_bg);
                threeDayTextView.setTextColor(getResources().getColor(R.color.white));

                todayTextView.setBackgroundResource(R.drawable.unselect_bg);
                todayTextView.setTextColor(getResources().getColor(R.color.black));
                fromSelectDate = dateUtil.getThreeDayFromToDate() + " 00:00:00";

                tempData = "";
                new GetTempData(BluethoothConnectionActivity.this).execute();

            }
        });

        todayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weeklyTextView.setBackgroundResource(R.drawable.unselect_bg);
                weeklyTextView.setTextColor(getResources().getColor(R.color.black));

                threeDayTextView.setBackgroundResource(R.drawable.unselect_bg);
                threeDayTextView.setTextColor(getResources().getColor(R.color.black));

                todayTextView.setBackgroundResource(R.drawable.select_bg);
                todayTextView.setTextColor(getResources().getColor(R.color.white));
                fromSelectDate = dateUtil.getTodayFromToDate() + " 00:00:00";
                tempData = "";
                new GetTempData(BluethoothConnectionActivity.this).execute();

            }
        });


        // Writes and shares the current tempData, then closes the dialog.
        Button share_button = dialog.findViewById(R.id.share_button);
        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exports whatever tempData holds at the moment of the tap; a query still running
                // replaces it later.
                createDocFile();
            }
        });
        dialog.show();
    }

    /**
     * Names the export after the current time plus "ThermoSense.txt", appends tempData to a
     * Thermo.txt inside an internal directory of that name, then hands the same text and name to
     * createFile for sharing.
     */
    private void createDocFile() {
        SimpleDateFormat sdformat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date d1 = new Date();
        String fName = sdformat.format(d1) + "ThermoSense.txt";

        File path = getApplicationContext().getFilesDir();
        File direct = new File(path, fName);
        // direct is a directory whose name ends in ".txt", and Thermo.txt sits inside it; mkdirs
        // must run before the FileWriter opens the file or the write fails with IOException. The
        // name has one-second resolution, so two taps within the same second append to the same
        // Thermo.txt.
        File writeFile = new File(direct, "Thermo.txt");
        direct.mkdirs();

        try {
            FileWriter writer = new FileWriter(writeFile, true);
            writer.append(tempData);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failed internal write is only logged; the share still goes ahead with the same text.
        createFile(getApplicationContext(), fName, tempData);
        dialog.dismiss();

    }

    /**
     * Writes sBody, encoded in the platform default charset, to sFileName in the app's external
     * documents directory, replacing any earlier content, then opens a chooser sharing it as
     * text/plain.
     */
    private void createFile(Context context, String sFileName, String sBody) {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (!root.exists()) {
            root.mkdirs();
        }
        File file = new File(root, sFileName);
        try {
            if (file.exists() || file.createNewFile()) {
                OutputStream fos = new FileOutputStream(file);
                fos.write(sBody.getBytes());
                fos.close();
                Log.e("TAG", "File Path= " + file.toString());
                // The authority "<package name>.provider" has to match a FileProvider declared for
                // the app whose paths cover this directory; getUriForFile throws
                // IllegalArgumentException otherwise.
                Uri fileUri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider", file);
                // FLAG_GRANT_READ_URI_PERMISSION lets the app the user picks read the content URI
                // without needing storage access of its own.
                startActivity(ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setStream(fileUri)
                        .setChooserTitle("Temperature Data")
                        .createChooserIntent()
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } else {
                throw new IOException("Cant able to create file");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When Bluetooth is off, asks the user to enable it; the status text is set before the user
     * answers, and onActivityResult replaces it with the actual outcome.
     */
    private void bluetoothOn(View view) {
        if (!mBTAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            mBluetoothStatus.setText("Status: Bluetooth enabled");
            Toast.makeText(getApplicationContext(), "Bluetooth turned on", Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(getApplicationContext(), "Bluetooth is already on", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports the answer to the enable prompt started by bluetoothOn; results with other request
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                mBluetoothStatus.setText("Status: Enabled");
            } else
                mBluetoothStatus.setText("Status: Disabled");
        }
    }

    /**
     * Asks the adapter to turn the radio off and updates the status and toast without waiting for
     * the result.
     */
    private void bluetoothOff(View view) {
        mBTAdapter.disable(); // turn off
        mBluetoothStatus.setText("Status: Bluetooth disabled");
        Toast.makeText(getApplicationContext(), "Bluetooth turned Off", Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggles discovery: a running scan is cancelled, otherwise the list is cleared, a scan starts
     * and blReceiver is registered to collect devices as they are found.
     */
    private void discover(View view) {
        if (mBTAdapter.isDiscovering()) {
            mBTAdapter.cancelDiscovery();
            Toast.makeText(getApplicationContext(), "Discovery stopped", Toast.LENGTH_SHORT).show();
        } else {
            if (mBTAdapter.isEnabled()) {
                mBTArrayAdapter.clear(); // clear items
                mBTAdapter.startDiscovery();
                Toast.makeText(getApplicationContext(), "Discovery started", Toast.LENGTH_SHORT).show();
                registerReceiver(blReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            } else {
                Toast.makeText(getApplicationContext(), "Bluetooth not on", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds each found device as "name\naddress", the same form listPairedDevices uses, which
     * mDeviceClickListener depends on; a device without a name shows as "null" by string
     * concatenation.
     */
    final BroadcastReceiver blReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mBTArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                mBTArrayAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Replaces the list with the bonded devices, but only while Bluetooth is on; otherwise the
     * list is left empty and a toast explains why.
     */
    private void listPairedDevices(View view) {
        mBTArrayAdapter.clear();
        mPairedDevices = mBTAdapter.getBondedDevices();
        if (mBTAdapter.isEnabled()) {
            for (BluetoothDevice device : mPairedDevices) {
                String deviceDetail = device.getName() + "\n" + device.getAddress();
                mBTArrayAdapter.add(deviceDetail);
            }
        } else
            Toast.makeText(getApplicationContext(), "Bluetooth not on", Toast.LENGTH_SHORT).show();
    }

    /**
     * Connects to the tapped device: the address is taken from the entry text, any existing
     * connection is closed, and the blocking socket work runs on a new thread so the UI thread is
     * not held up.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            if (!mBTAdapter.isEnabled()) {
                Toast.makeText(getBaseContext(), "Bluetooth not on", Toast.LENGTH_SHORT).show();
                return;
            }

            mBluetoothStatus.setText("Status: Connecting...");

            // list entries end with the 17-character MAC address
            String info = ((TextView) v).getText().toString();
            // A MAC address is 17 characters, six two-digit hex pairs joined by five colons; name
            // keeps everything before it, including the trailing newline.
            address = info.substring(info.length() - 17);
            name = info.substring(0, info.length() - 17);

            // Closing the previous socket ends its reader thread before the new connection starts.
            if (mConnectedThread != null)
                mConnectedThread.cancel();

            // Runs socket creation and connect() off the UI thread; every outcome reaches the UI
            // through mHandler or runOnUiThread.
            new Thread() {
                public void run() {
                    boolean fail = false;

                    BluetoothDevice device = mBTAdapter.getRemoteDevice(address);

                    try {
                        mBTSocket = createBluetoothSocket(device);
                    } catch (IOException e) {
                        // Toasts need the UI thread; with no socket there is nothing to connect.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getBaseContext(), "Socket creation failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    // Establish the Bluetooth socket connection.
                    try {
                        // Blocks until the device accepts or the attempt fails with IOException.
                        mBTSocket.connect();
                    } catch (IOException e) {
                        try {
                            fail = true;
                            mBTSocket.close();
                            // arg1 -1 makes the handler show "Connection Failed".
                            mHandler.obtainMessage(CONNECTING_STATUS, -1, -1)
                                    .sendToTarget();
                        } catch (IOException e2) {
                            Toast.makeText(getBaseContext(), "Socket creation failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Only a connected socket gets a reader thread; it is stored in
                    // mConnectedThread so the LED box, the next connection and onDestroy can reach
                    // it.
                    if (fail == false) {
                        mConnectedThread = new ConnectedThread(mBTSocket);
                        mConnectedThread.start();

                        mHandler.obtainMessage(CONNECTING_STATUS, 1, -1, name)
                                .sendToTarget();
                    }
                }
            }.start();
        }
    };

    private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        // Creates secure outgoing connection with BT device using UUID
        return device.createRfcommSocketToServiceRecord(BTMODULEUUID);
    }

    /**
     * Owns one connected socket: run() polls its input and posts each chunk to mHandler, write()
     * sends bytes out, and cancel() closes the socket.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * If getting the streams fails the error is only logged and the fields stay null, so reads
         * and writes on this thread then fail.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {

                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("Value", "error" + e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Polls available() in a loop; once bytes arrive it waits 100 ms so more of the same
         * message can arrive, then reads what is ready. begin stays 0, so each read starts at the
         * front of the buffer. The loop ends only on IOException, which closing the socket in
         * cancel() triggers.
         */
        public void run() {
            // Each read fills a fresh array from index 0 and sends it, so the handler never sees
            // older bytes or a later read's.
            byte[] buffer = new byte[1024];
            int begin = 0;
            int bytes = 0;

            while (true) {
                try {
                    if (mmInStream.available() != 0) {
                        SystemClock.sleep(100);
                        bytes = mmInStream.available(); // how many bytes are ready to be read?
                        bytes = mmInStream.read(buffer, begin, bytes); // record how many bytes we actually read
                        mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer)
                                .sendToTarget();
                        buffer = new byte[1024];
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    break;
                }
            }
        }

        /**
         * Sends the string's bytes in the platform default charset; a failed write is dropped with
         * no report.
         */
        public void write(String input) {
            byte[] bytes = input.getBytes();           //converts entered String into bytes
            try {


                mmOutStream.write(bytes);
            } catch (IOException e) {
            }
        }

        /**
         * Closing the socket makes the stream calls in run() throw, which ends that loop; a close
         * failure is ignored.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Each call posts another copy of idleReset, so the handler pairs it with checkLastUpdate to
     * keep at most one pending.
     */
    public void startIdleTimer() {
        idleHandler.postDelayed(idleReset, TIME_TO_WAIT);
    }

    /**
     * Removes every pending idleReset from idleHandler.
     */
    public void stopIdleTimer() {
        idleHandler.removeCallbacks(idleReset);
    }

    /**
     * Same effect as stopIdleTimer() followed by startIdleTimer().
     */
    public void restartIdleTimer() {
        // drops the pending reset and schedules it again
        idleHandler.removeCallbacks(idleReset);
        idleHandler.postDelayed(idleReset, TIME_TO_WAIT);
    }

    /**
     * Closes any open connection, which also ends its reader thread, and unregisters the discovery
     * receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mConnectedThread != null)
            mConnectedThread.cancel();
        try {
            unregisterReceiver(blReceiver);
        } catch (IllegalArgumentException e) {
            // discovery never registered it
        }
    }

    /**
     * Back sends the whole task to the background instead of finishing the activity, so the
     * connection and counters stay alive; every other key returns false and is not handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return false;
    }


    /**
     * Static, so it keeps no hidden reference to the activity; it inserts one Temperature row on a
     * worker thread and its Boolean result is not used.
     */
    private static class InsertTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<BluethoothConnectionActivity> activityReference;
        private Temperature temperature;

        // only retain a weak reference to the activity
        public InsertTask(BluethoothConnectionActivity context, Temperature object) {
            activityReference = new WeakReference<>(context);
            temperature = object;
        }

        // doInBackground methods runs on a worker thread
        @Override
        protected Boolean doInBackground(Void... objs) {
            // Reads the activity back through the weak reference only to reach its database
            // instance.
            activityReference.get().temperatureDatabase.getTempDao().insert(temperature);
            return true;
        }

    }

    /**
     * Inner class that writes the activity's temperatureList and tempData. onPostExecute runs on
     * the UI thread, so rebuilding tempData happens there; of two queries in flight the later
     * result replaces the earlier one.
     */
    class GetTempData extends AsyncTask<Void, Void, List<Temperature>> {
        /**
         * The weak reference is stored, but the methods below reach the activity's fields and
         * context directly through the inner class.
         */
        private WeakReference<BluethoothConnectionActivity> activityReference;

        // only retain a weak reference to the activity
        public GetTempData(BluethoothConnectionActivity context) {
            activityReference = new WeakReference<>(context);
        }


        @Override
        protected List<Temperature> doInBackground(Void... voids) {
            temperatureList = TemperatureDatabase.getInstance(getApplicationContext()).getTempDao().getAll();
            return temperatureList;
        }

        @Override
        protected void onPostExecute(List<Temperature> tempDataList) {
            super.onPostExecute(tempDataList);
            tempData = "";
            for (int x = 0; x < temperatureList.size(); x++) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    // fromSelectDate is parsed again for every row; if it cannot be parsed each
                    // row ends in the catch and tempData stays empty.
                    long fromTime = format.parse(fromSelectDate).getTime();
                    // Compares milliseconds since the epoch, so a row stamped exactly at midnight
                    // of the start day is included; a row whose timestamp fails to parse is
                    // skipped with only a log line.
                    if (format.parse(temperatureList.get(x).getTimestamp()).getTime() >= fromTime) {
                        String line = temperatureList.get(x).getTimestamp();
                        if (!temperatureList.get(x).getHigh().equalsIgnoreCase("")) {
                            line = line + " , " + temperatureList.get(x).getHigh();
                        }
                        if (!temperatureList.get(x).getLow().equalsIgnoreCase("")) {
                            line = line + " , " + temperatureList.get(x).getLow();
                        }
                        if (!temperatureList.get(x).getModreate().equalsIgnoreCase("")) {
                            line = line + " , " + temperatureList.get(x).getModreate();
                        }
                        // Each kept row adds a newline and then its line, so the text starts with
                        // a newline; a row stamped "T" holding "97.7°F / 36.5°C" adds "\nT ,
                        // 97.7°F / 36.5°C".
                        tempData = tempData + "\n" + line;
                    }

                } catch (Exception e) {
                    Log.d("Value", "error" + e);
                }

            }


        }
    }
}
