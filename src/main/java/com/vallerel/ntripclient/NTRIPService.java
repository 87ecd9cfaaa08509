/*
 * Runs as a foreground service that links a GNSS receiver (Bluetooth RFCOMM or TCP) to an NTRIP
 * caster (TCP), each handled by its own thread started from onStartCommand. The receiver thread
 * reads NMEA lines, checks their checksums, can save them to a file, and turns GGA and RMC
 * sentences into status fields guarded by the lock on this object. The caster thread sends an
 * HTTP/1.0 request and copies the correction bytes to the receiver through the volatile
 * receiverOut, while ForwardGGA sends the receiver's lastGGA back through casterOut. Clients
 * register through mMessenger and receive status, log lines and byte counts, and they get message
 * 0 once the last thread has ended. onDestroy closes every kept socket, which ends the blocking
 * reads.
 */
package com.vallerel.ntripclient;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Foreground service that opens the GNSS receiver (Bluetooth or TCP) and the NTRIP caster, each in
 * its own thread, passes the caster's corrections to the receiver, and reports to MainActivity
 * through Messengers (the codes are those of MainActivity's IncomingHandler).
 */
public class NTRIPService extends Service {

    /**
     * Static, so it reflects the most recent instance in the process. It is set in onStartCommand
     * and cleared in onDestroy, even while threads may still be finishing.
     */
    private static boolean isRunning = false;
    /**
     * The well-known Serial Port Profile UUID, which RFCOMM serial devices advertise.
     */
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final String USER_AGENT = "NTRIP NTRIPClient/1.0";
    // Names of the GGA quality values 0 to 9.
    static final String[] FIX_NAMES = {"Invalid", "GPS", "DGPS", "PPS", "RTK", "FloatRTK", "Estimated", "Manual", "Simulation", "WAAS"};

    /**
     * Its lock also guards threadsRunning, so a registering client and the final message 0 never
     * miss each other.
     */
    final ArrayList<Messenger> mClients = new ArrayList<>();
    /**
     * The handler is created on the thread that constructs the service, so client messages are
     * handled on that thread's looper.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    private final StringBuilder log = new StringBuilder();
    /**
     * Volatile because the handler toggles it and the receiver thread reads it for every sentence.
     */
    private volatile boolean logNMEA = false;
    /**
     * started makes onStartCommand's work happen once per instance. destroyed is read and written
     * only under the connections lock, which lets Keep close sockets that arrive late.
     */
    private boolean started = false, destroyed = false;
    private int threadsRunning = 0;
    private final List<Closeable> connections = new ArrayList<>();

    // Status, as the last GGA and RMC sentences gave it.
    private String fix = "", info1 = "", info2 = "";
    private double lat = 0, lon = 0, heading = 0, speed = 0;
    private float elev = 0;
    private long bytesIn = 0, bytesOut = 0;
    private String lastGGA = null;
    /**
     * Holds the time in milliseconds of the last GGA sent to the caster. Its starting value of 0
     * lets the first GGA go out at once.
     */
    private long lastGGASent = 0;
    /**
     * Each stream is written by one thread and read by the other. A null value means there is
     * nothing to write to.
     */
    private volatile OutputStream receiverOut = null, casterOut = null, nmeaFile = null;

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients receive the Messenger they use to send the codes handled by
        // IncomingHandler.
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, before the started check, so each request is answered with
        // the foreground notification.
        StartForeground();
        // A second start of the same instance only refreshes the notification and starts no new
        // threads.
        if (started) return START_NOT_STICKY;
        started = true;
        isRunning = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String receiver = prefs.getString("receiverconnection", "");
        // Any value other than these two means there is no receiver.
        boolean hasReceiver = receiver.equals("bluetooth") || receiver.equals("tcp");
        // Only "ntripv1" starts a caster thread. The default "none" starts nothing.
        boolean hasCaster = prefs.getString("networkprotocol", "none").equals("ntripv1");
        fix = hasReceiver ? getString(R.string.connecting) : "No receiver";
        SendStatus();
        if (hasReceiver) StartThread(() -> RunReceiver(prefs, receiver));
        if (hasCaster) StartThread(() -> RunCaster(prefs));
        // With no thread running, StartThread will never send message 0, so it is sent here. A
        // client that registers later gets it from case 1 of IncomingHandler, because started is
        // true and threadsRunning is 0.
        if (!hasReceiver && !hasCaster) {
            Log("Nothing to connect to: choose a receiver or an NTRIP caster in the settings.");
            SendToClients(0, 0, null);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    void StartForeground() {
        Notification.Builder builder;
        // Notification channels exist from Android 8 on. Creating a channel again with the same ID
        // only updates it, so repeating this call on every start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("ntrip", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "ntrip");
        } else {
            builder = new Notification.Builder(this);
        }
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name_long))
                .setContentText("Connected")
                .setContentIntent(pi)
                .setOngoing(true);
        // The fixed ID 1 makes each call replace the same notification.
        startForeground(1, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        stopForeground(true);
        // Closing the connections ends the blocking reads, and so the threads.
        synchronized (connections) {
            // The flag is set under the same lock that Keep takes, so a socket kept after this
            // point is closed at once instead of being left open.
            destroyed = true;
            for (Closeable c : connections) Close(c);
            connections.clear();
        }
    }

    /** Threads and connections. **/

    void StartThread(Runnable job) {
        // The count is raised before the thread exists, so the decrement in the finally block
        // below always has a matching increment.
        synchronized (mClients) {
            threadsRunning++;
        }
        new Thread(() -> {
            try {
                job.run();
            } finally {
                // The last thread to end tells the clients, so MainActivity stops the service.
                synchronized (mClients) {
                    // Because this runs in finally, message 0 goes out whether the job returned or
                    // threw. It runs under the mClients lock, as case 1 does, so a registering
                    // client either is already in the list or sees a count of 0.
                    if (--threadsRunning == 0) SendToClients(0, 0, null);
                }
            }
        }).start();
    }

    // Keeps a connection for onDestroy to close; one opened after that is closed at once.
    <T extends Closeable> T Keep(T c) {
        synchronized (connections) {
            // Closing here makes the caller's following connect fail, and the caller's catch logs
            // that failure and ends the thread.
            if (destroyed) Close(c);
            else connections.add(c);
        }
        return c;
    }

    static void Close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // Nothing more to do with a connection that fails to close.
        }
    }

    boolean HasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** GNSS receiver. **/

    void RunReceiver(SharedPreferences prefs, String type) {
        InputStream in;
        try {
            if (type.equals("bluetooth")) {
                if (!HasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Clients are told with code 901, and the thread ends without opening
                    // anything.
                    SendToClients(901, 0, null);
                    Log("The location permission is needed to open a Bluetooth receiver.");
                    return;
                }
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    Log("This device has no Bluetooth.");
                    return;
                }
                String mac = prefs.getString("bluetoothmac", "");
                Log("Connecting to the Bluetooth receiver " + mac + "...");
                // The socket is kept before connect, so onDestroy can close it while it is still
                // connecting. A malformed MAC address makes getRemoteDevice throw, and the catch
                // below logs it.
                BluetoothSocket socket = Keep(adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID));
                socket.connect();
                in = socket.getInputStream();
                receiverOut = socket.getOutputStream();
            } else {
                String host = prefs.getString("receivertcpip", "");
                String port = prefs.getString("receivertcpport", "");
                Log("Connecting to the receiver at " + host + ":" + port + "...");
                Socket socket = Keep(new Socket());
                // The connect waits at most 10000 ms. An empty or non-numeric port makes parseInt
                // throw, which the catch below logs.
                socket.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), 10000);
                in = socket.getInputStream();
                receiverOut = socket.getOutputStream();
            }
            Log("Receiver connected.");
            // The file is opened only after the connection succeeds, so a failed connection never
            // creates an empty file.
            nmeaFile = OpenNMEAFile(prefs);
            // Blocks until the receiver closes the stream or onDestroy closes the socket.
            ReadNMEA(new BufferedInputStream(in));
            Log("The receiver closed the connection.");
        } catch (Exception e) {
            Log("Receiver connection error: " + e.getMessage());
        } finally {
            // Clearing receiverOut makes WriteToReceiver drop later corrections from the caster
            // thread instead of writing to a closed socket.
            receiverOut = null;
            Close(nmeaFile);
            nmeaFile = null;
            synchronized (this) {
                fix = getString(R.string.disconnected);
            }
            SendStatus();
        }
    }

    OutputStream OpenNMEAFile(SharedPreferences prefs) {
        // Returning null means nothing is saved, since ParseNMEA writes only when nmeaFile is not
        // null.
        if (!prefs.getBoolean("savenmea", false)) return null;
        if (!HasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Clients are told with code 902. The receiver still runs, but nothing is saved.
            SendToClients(902, 0, null);
            Log("NMEA is not saved: the storage write permission is needed.");
            return null;
        }
        // The name comes from the local time down to the second, so each connection gets its own
        // file. Opening in append mode keeps any existing file with the same name.
        File file = new File(Environment.getExternalStorageDirectory(),
                "NTRIP_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".nmea");
        try {
            OutputStream out = new FileOutputStream(file, true);
            Log("Saving NMEA to " + file.getPath());
            return out;
        } catch (IOException e) {
            Log("NMEA is not saved: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads one byte at a time, which the BufferedInputStream passed in by RunReceiver keeps
     * cheap. Every byte, line ends included, counts toward bytesIn.
     */
    void ReadNMEA(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            synchronized (this) {
                bytesIn++;
            }
            if (c == '\n') {
                // The trim removes the '\r' of a CRLF line end and any stray spaces.
                ParseNMEA(line.toString().trim());
                line.setLength(0);
            } else if (line.length() < 1000) {
                line.append((char) c);
            }
        }
    }

    void ParseNMEA(String sentence) {
        // Empty lines and lines with a bad checksum are dropped before they are logged or saved,
        // so the file holds only sentences that passed the check.
        if (!ChecksumIsValid(sentence)) return;
        if (logNMEA) Log(sentence);
        OutputStream file = nmeaFile;
        if (file != null) {
            try {
                file.write((sentence + "\r\n").getBytes());
            } catch (IOException e) {
                Log("Saving NMEA failed: " + e.getMessage());
                Close(file);
                // After a write fails, saving stops for the rest of this connection.
                nmeaFile = null;
            }
        }
        // The checksum check guarantees a '*', so indexOf never returns -1 here. The limit of -1
        // keeps trailing empty fields, so each field keeps its position.
        String[] f = sentence.substring(0, sentence.indexOf('*')).split(",", -1);
        // Any two-letter talker is accepted, so for example "$GPGGA" and "$GNGGA" both give "GGA".
        String type = f[0].length() == 6 ? f[0].substring(3) : "";
        try {
            // A length of at least 10 guarantees that f[9], the altitude, exists. An empty quality
            // field makes parseInt throw, and the whole sentence is then ignored.
            if (type.equals("GGA") && f.length >= 10) {
                int quality = Integer.parseInt(f[6]);
                synchronized (this) {
                    // Quality values outside 0 to 9 show as "Unknown".
                    fix = quality >= 0 && quality < FIX_NAMES.length ? FIX_NAMES[quality] : "Unknown";
                    lat = Degrees(f[2], f[3]);
                    lon = Degrees(f[4], f[5]);
                    elev = f[9].isEmpty() ? 0 : Float.parseFloat(f[9]);
                    info1 = String.format(Locale.US, "%.8f, %.8f, %.3f m", lat, lon, elev);
                    info2 = "Satellites: " + f[7] + "  HDOP: " + f[8];
                    lastGGA = sentence;
                }
                // Called before the status is sent; ForwardGGA itself limits the rate of sending
                // to the caster.
                ForwardGGA();
                SendStatus();
            } else if (type.equals("RMC") && f.length >= 9) {
                synchronized (this) {
                    // Speed over ground in knots, sent in km/h.
                    if (!f[7].isEmpty()) speed = Double.parseDouble(f[7]) * 1.852;
                    if (!f[8].isEmpty()) heading = Double.parseDouble(f[8]);
                }
            }
        } catch (NumberFormatException e) {
            // A sentence with a malformed field changes nothing.
        }
    }

    // ddmm.mmmm (or dddmm.mmmm) and its hemisphere, to signed decimal degrees.
    static double Degrees(String value, String hemisphere) {
        if (value.isEmpty()) return 0;
        int dot = value.indexOf('.');
        // The last two integer digits are the minutes and everything before them is the degrees.
        // "4807.038": the dot is at 4, so 2 digits give 48 + 7.038/60 = 48.1173. "01131.000": the
        // dot is at 5, so 3 digits give 11 + 31/60 = 11.5167.
        int degreeDigits = (dot < 0 ? value.length() : dot) - 2;
        double degrees = Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
        // South and west give negative values.
        return hemisphere.equals("S") || hemisphere.equals("W") ? -degrees : degrees;
    }

    // XOR of the characters between '$' and '*' (or the end).
    static int Checksum(String sentence) {
        int sum = 0;
        // Starting at index 1 skips the '$'. Stopping at the end of the string lets ManualGGA
        // compute the sum over a body that has no '*' yet.
        for (int i = 1; i < sentence.length() && sentence.charAt(i) != '*'; i++) sum ^= sentence.charAt(i);
        return sum;
    }

    static boolean ChecksumIsValid(String sentence) {
        int star = sentence.indexOf('*');
        // At least two characters must follow the '*'. These are read as hex, in upper or lower
        // case, and compared with the XOR sum.
        if (!sentence.startsWith("$") || star < 0 || star + 3 > sentence.length()) return false;
        try {
            return Integer.parseInt(sentence.substring(star + 1, star + 3), 16) == Checksum(sentence);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    void WriteToReceiver(byte[] data, int length) {
        // A single read of the volatile field, so the null check and the write use the same stream
        // even if RunReceiver clears the field meanwhile.
        OutputStream out = receiverOut;
        // Corrections that arrive while no receiver is connected are dropped without notice.
        if (out == null) return;
        try {
            out.write(data, 0, length);
            out.flush();
            synchronized (this) {
                // Counted only after the write succeeds.
                bytesOut += length;
            }
        } catch (IOException e) {
            Log("Writing to the receiver failed: " + e.getMessage());
        }
    }

    /** NTRIP caster. **/

    void RunCaster(SharedPreferences prefs) {
        // These defaults apply only when no value is stored.
        String host = prefs.getString("ntripcasterip", "165.206.203.10");
        String port = prefs.getString("ntripcasterport", "10000");
        String stream = prefs.getString("ntripstream", "");
        boolean streaming = false;
        try {
            Log("Connecting to the caster " + host + ":" + port + "...");
            Socket socket = Keep(new Socket());
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), 10000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // An NTRIP v1 request. An empty stream becomes "GET / ", which asks for the source
            // table, and credentials are sent only when a stream is named.
            String request = "GET /" + stream + " HTTP/1.0\r\nUser-Agent: " + USER_AGENT + "\r\n";
            if (!stream.isEmpty()) {
                String credentials = prefs.getString("ntripusername", "") + ":" + prefs.getString("ntrippassword", "");
                request += "Authorization: Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP) + "\r\n";
            }
            // The blank line that ends the headers.
            out.write((request + "\r\n").getBytes());
            out.flush();

            if (stream.isEmpty()) {
                // A source table request ends the thread once the table has been read.
                ReadSourceTable(in, prefs);
                return;
            }
            String answer = ReadLine(in);
            // NTRIP v1 casters answer "ICY 200 OK" when they accept a mount point. Any other line,
            // or null when the caster closed the connection, counts as a refusal.
            if (answer == null || !answer.startsWith("ICY 200 OK")) {
                Log("The caster refused the stream " + stream + ": " + answer);
                return;
            }
            Log("Receiving corrections from " + stream + ".");
            // Marks that message 5 with arg 1 was sent, so the finally block sends the matching 5
            // with arg 0 only in that case.
            streaming = true;
            SendToClients(5, 1, null);
            if (prefs.getString("ntriplocation", "auto").equals("manual")) {
                try {
                    // The manual position is sent once, as a single GGA built from the settings.
                    out.write(ManualGGA(Double.parseDouble(prefs.getString("ntriplatitude", "")), Double.parseDouble(prefs.getString("ntriplongitude", ""))).getBytes());
                    out.flush();
                } catch (NumberFormatException e) {
                    Log("The manual latitude and longitude are not numbers: no position sent.");
                }
            } else {
                // casterOut is set only after the caster has accepted the request, so the receiver
                // thread never writes a GGA before it.
                casterOut = out;
                // Sends the stored GGA now, if one has arrived, instead of waiting for the next
                // sentence.
                ForwardGGA();
            }

            byte[] buffer = new byte[4096];
            int n;
            long total = 0;
            // read returns as soon as any bytes arrive, so each chunk goes to the receiver without
            // waiting for a full buffer.
            while ((n = in.read(buffer)) != -1) {
                total += n;
                WriteToReceiver(buffer, n);
                // arg1 carries the running total of correction bytes.
                SendToClients(4, (int) total, null);
            }
            Log("The caster closed the stream.");
        } catch (Exception e) {
            Log("Caster connection error: " + e.getMessage());
        } finally {
            // Clearing casterOut makes ForwardGGA stop writing. The socket stays in connections
            // until onDestroy.
            casterOut = null;
            if (streaming) SendToClients(5, 0, null);
        }
    }

    void ReadSourceTable(InputStream in, SharedPreferences prefs) throws IOException {
        StringBuilder table = new StringBuilder();
        String line;
        while ((line = ReadLine(in)) != null) {
            table.append(line).append("\n");
            // The table ends at "ENDSOURCETABLE". Only a complete table is stored in
            // "ntripsourcetable" and announced with code 11.
            if (line.equals("ENDSOURCETABLE")) {
                prefs.edit().putString("ntripsourcetable", table.toString()).apply();
                Log(table.toString());
                SendToClients(11, 0, null);
                return;
            }
        }
        // A stream that ends before the marker leaves the stored table unchanged.
        Log("The caster sent no source table: " + table);
    }

    // One line without its line end, or null at the end of the stream.
    static String ReadLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // '\r' is skipped, so CRLF and LF line ends give the same line.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        // Returns null only when the stream ended before any byte of the line was read. A last
        // line without '\n' is still returned.
        return c == -1 && line.size() == 0 ? null : line.toString();
    }

    // The receiver's latest GGA goes to the caster (ntriplocation "auto"), at most every 10 s.
    void ForwardGGA() {
        OutputStream out = casterOut;
        String gga;
        synchronized (this) {
            // This runs on both threads, so the check and the new timestamp share one lock and two
            // calls within 10 s send only one GGA. With a GGA every second, the first is sent and
            // the next nine are skipped. The write happens after the lock is released, so blocking
            // I/O never holds it.
            if (out == null || lastGGA == null || System.currentTimeMillis() - lastGGASent < 10000) return;
            lastGGASent = System.currentTimeMillis();
            gga = lastGGA;
        }
        try {
            out.write((gga + "\r\n").getBytes());
            out.flush();
        } catch (IOException e) {
            Log("Sending the position to the caster failed: " + e.getMessage());
        }
    }

    static String ManualGGA(double latitude, double longitude) {
        SimpleDateFormat time = new SimpleDateFormat("HHmmss.00", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The absolute values are formatted, and the hemisphere letters carry the sign.
        double la = Math.abs(latitude), lo = Math.abs(longitude);
        // Each coordinate is written as degrees followed by minutes in "%09.6f", with quality 1,
        // 10 satellites and HDOP 1.0 as fixed values. 45.5 becomes "4530.000000,N" and -93.25
        // becomes "09315.000000,W".
        String body = String.format(Locale.US, "$GPGGA,%s,%02d%09.6f,%s,%03d%09.6f,%s,1,10,1.0,0.0,M,0.0,M,,",
                time.format(new Date()), (int) la, (la % 1) * 60, latitude < 0 ? "S" : "N",
                (int) lo, (lo % 1) * 60, longitude < 0 ? "W" : "E");
        // The checksum covers the body, which has no '*' yet, and is written as two uppercase hex
        // digits.
        return body + "*" + String.format("%02X", Checksum(body)) + "\r\n";
    }

    /** Messages to the clients. **/

    void SendToClients(int what, int arg1, Bundle data) {
        synchronized (mClients) {
            // Walking backwards lets remove(i) drop a dead client without skipping the next one. A
            // new Message is obtained for each client because one Message cannot be sent twice.
            for (int i = mClients.size() - 1; i >= 0; i--) {
                Message msg = Message.obtain(null, what, arg1, 0);
                msg.setData(data);
                try {
                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // The client is dead: forget it.
                    mClients.remove(i);
                }
            }
        }
    }

    /**
     * Synchronized, so all fields in one bundle come from the same GGA.
     */
    synchronized Bundle StatusBundle() {
        Bundle b = new Bundle();
        b.putString("fix", fix);
        b.putString("info1", info1);
        b.putString("info2", info2);
        b.putString("info3", "From receiver: " + bytesIn + " bytes");
        b.putString("info4", "To receiver: " + bytesOut + " bytes");
        b.putDouble("lat", lat);
        b.putDouble("lon", lon);
        b.putFloat("elev", elev);
        b.putDouble("heading", heading);
        b.putDouble("speed", speed);
        return b;
    }

    void SendStatus() {
        SendToClients(3, 0, StatusBundle());
    }

    // Each line is kept, so that 7 can send the whole log, and sent to the clients as it comes.
    void Log(String line) {
        synchronized (log) {
            if (log.length() > 0) log.append('\n');
            log.append(line);
            // Only the recent part is kept, cut at a line start.
            if (log.length() > 8000) log.delete(0, log.indexOf("\n", log.length() - 4000) + 1);
        }
        Bundle b = new Bundle();
        b.putString("logappend", line);
        // Code 6 carries only the new line, which clients append to what they already show.
        SendToClients(6, 0, b);
    }

    void SendLog() {
        Bundle b = new Bundle();
        synchronized (log) {
            b.putString("logfull", log.toString());
        }
        // Code 7 carries the whole kept log, which replaces what clients show.
        SendToClients(7, 0, b);
    }

    // Handler for the messages MainActivity sends.
    private static class IncomingHandler extends Handler {
        /**
         * A weak reference, so the handler does not keep a destroyed service alive.
         */
        private final WeakReference<NTRIPService> mTarget;

        IncomingHandler(NTRIPService target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final NTRIPService target = mTarget.get();
            if (target == null) return;
            switch (msg.what) {
                case 1: // register a client; one that comes after all threads have ended is told at once
                    synchronized (target.mClients) {
                        target.mClients.add(msg.replyTo);
                        // message 0 carries no arguments, the same as the one StartThread sends.
                        if (target.started && target.threadsRunning == 0) {
                            try {
                                msg.replyTo.send(Message.obtain(null, 0));
                            } catch (RemoteException e) {
                                target.mClients.remove(msg.replyTo);
                            }
                        }
                    }
                    break;
                case 2: // unregister a client
                    synchronized (target.mClients) {
                        target.mClients.remove(msg.replyTo);
                    }
                    break;
                case 3: // status
                    target.SendStatus();
                    break;
                case 7: // whole log
                    target.SendLog();
                    break;
                case 8: // the log shows the receiver's NMEA sentences too, or no longer
                    // Runs on the handler's thread. The field is volatile, so the receiver thread
                    // sees the change with the next sentence.
                    target.logNMEA = !target.logNMEA;
                    target.Log(target.logNMEA ? "The log shows the receiver's NMEA sentences." : "The log shows status messages only.");
                    break;
                case 10: // refresh after a resume
                    target.SendStatus();
                    target.SendLog();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
