/*
 * Runs a background service that gathers GPS fixes and sends them as masked JSON frames over UDP
 * or TCP to a fixed host, reporting progress to bound UI clients. onStartCommand reads the
 * settings, builds shared JSON header and trailer strings and starts a Timer that runs
 * getGps6DataAndSendToWiot periodically. A client request runs getGps5DataAndSendToWiot once on
 * the same Timer. Location callbacks store the latest fix, a new-fix flag and the running distance
 * under the service lock. Periodic points are batched in avls, and each status change goes into
 * the shared Bundle rB, which is copied to every registered Messenger.
 */
package com.minetix.wiotlite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The service is its own location and GPS-status listener, so onStartCommand registers this and
 * onDestroy unregisters it; callbacks, the client handler and the Timer thread all share the
 * fields below.
 */
public class WiotService extends Service implements LocationListener, GpsStatus.Listener
    {
    /**
     * Message codes shared with clients: 1, 2, 5 and 6 arrive at IncomingHandler, while 3, 4, 6
     * and 7 are sent back through sendMessageToUI as the Message what field.
     */
    public static final int WIOT_MSG_REGISTER_CLIENT = 1;     
    public static final int WIOT_MSG_UNREGISTER_CLIENT = 2;    
    public static final int WIOT_MSG_SET_GPS_DATA = 3;
    public static final int WIOT_MSG_SET_GPS_STATE = 4;
    public static final int WIOT_MSG_GET_GPS_DATA = 5;
    public static final int WIOT_MSG_SET_STRING_VALUE = 6;
    public static final int WIOT_MSG_ADD_STRING_VALUE = 7;
    public static final int WIOT_GPS_STATE_OFF = -1;                 //no satellites
    public static final int WIOT_GPS_STATE_TNA = 0;              // fewer than 4 satellites
    public static final int WIOT_GPS_STATE_ON = +1;              // 4 or more satellites
    /**
     * Values expected in the transport extra; anything else makes every send path log "Unknown
     * transport" and send nothing.
     */
    public static final int WIOT_TRANSPORT_UDP = 0;
    public static final int WIOT_TRANSPORT_TCP = 1;
    /**
     * Mean sphere radius in metres used by setLocation; one degree of arc is about 6371210 *
     * 0.01745 ≈ 111,198 m.
     */
    public static final double radiusOfEarth = 6371210.; // m
    /**
     * Zone selectors for getWiotDate: only UTC_Z is tested, so any other value, LOC_Z included,
     * picks the default-zone formatter.
     */
    private static final int UTC_Z = 0; 
    private static final int LOC_Z = 6; 
    /**
     * Static so the isRunning() query can be answered without a service instance; it makes
     * onStartCommand apply the settings only on the first start.
     */
    private static boolean isRunning = false;
    /**
     * Random source and reusable 4-byte buffer for the per-frame mask in mkMaskedFrame; both are
     * created in onCreate.
     */
    private SecureRandom srng;
    private byte[] srnb;


    private LocationManager locationManager = null;
    private String locationProvider = "none";
    /**
     * Latest fix, replaced by setLocation; readers take a copy through getLocation.
     */
    private Location location = null;
    /**
     * Cumulative metres between successive fixes, summed in setLocation and never reset while the
     * service lives.
     */
    private double distance = 0;
    /**
     * Set on every fix; getGps6DataAndSendToWiot clears it while getGps5DataAndSendToWiot only
     * peeks, so a one-shot send never uses up a fix the periodic task is waiting for.
     */
    private boolean isLocationChanged = false;
    private int satellites = 0;
    private int gpsState = WIOT_GPS_STATE_OFF;
    private long statTotalLoc5 = 0;
    /**
     * Counts periodic points processed; the value 1 forces the first periodic point to be sent at
     * once instead of buffered.
     */
    private long statTotalLoc6 = 0;

    private DateFormat formatter;
    private DateFormat formatterUTC;

    /**
     * Registered reply Messengers; every access locks WiotService.this because the handler, the
     * Timer thread and GPS callbacks all reach it.
     */
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>(); 
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Single Timer shared by the periodic task and one-shot sends, so they run one after another
     * on one thread and never overlap.
     */
    private Timer  scheduler = null;

    /**
     * User text for the one-shot "inf" field, paired with couPriInf: 0 means no one-shot is
     * pending, anything else counts requests made while one is in flight.
     */
    private String priInf = "Not defined";
    /**
     * Holds the JSON point objects waiting for a batch send; created in onStartCommand, so it is
     * null until the service has been started.
     */
    private Vector<String> avls;
    private int couPriInf = 0;
    /**
     * Batch size, clamped in onStartCommand to 1..60 with 10 as the fallback.
     */
    private int buf_size = 10;
    private String outStrH5;
    /**
     * JSON prefixes for act 5 (one-shot) and act 6 (periodic or buffered) messages, and the shared
     * trailer; a full message is header + comma-separated points + outStrT.
     */
    private String outStrH6;
    private String outStrT;
    /**
     * Seconds to wait for a server reply; 0 or less means UDP sends expect no reply.
     */
    private int waiting_confirm = 5;
    private int transport = WIOT_TRANSPORT_TCP;

    /**
     * Synchronized together so the text and counter change as a pair between the main thread and
     * the Timer thread.
     */
    private synchronized void setPriInf(String pI, int i){couPriInf = i; priInf = pI;}
    /**
     * Wraps to 1, not 0, so a pending one-shot never reads as idle; e.g. 65535 + 1 gives 1.
     */
    private synchronized int incLocPriInf(){if(++couPriInf > 65535) couPriInf = 1; return couPriInf;}

    /**
     * Clients bind to get the Messenger whose IncomingHandler processes their requests.
     */
    @Override public IBinder onBind(Intent intent)
        {
        return mMessenger.getBinder();
        }


    /**
     * Handles client requests on the thread whose Looper the Handler was created on.
     */
    class IncomingHandler extends android.os.Handler
        {
        @Override
        public void handleMessage(Message msg)
            {
            switch (msg.what)
                {
                // A new client immediately gets the last bundle when a fix exists, so its screen
                // fills without waiting for the next update.
                case WIOT_MSG_REGISTER_CLIENT:
                    synchronized(WiotService.this) {mClients.add(msg.replyTo);}
                    if(location != null)
                        {
                        sendMessageToUI(rB, WIOT_MSG_SET_GPS_DATA);
                        }
                    break;
                case WIOT_MSG_UNREGISTER_CLIENT:
                    synchronized(WiotService.this) {mClients.remove(msg.replyTo);}
                    break;
                case WIOT_MSG_GET_GPS_DATA:
                   sendMessageToUI(rB, WIOT_MSG_SET_GPS_DATA);
                    break;
                case WIOT_MSG_SET_STRING_VALUE:
                    // Starts a one-shot send only when none is pending; setPriInf sets the counter
                    // to 1 and getGps5DataAndSendToWiot resets it to 0 when it finishes.
                    if(couPriInf == 0)
                        {
                        setPriInf(msg.getData().getString("PriInf"), 1);
                        // Creates a Timer if the periodic task was never started, so one-shot
                        // sends work even without periodic tracking.
                        if(scheduler == null) scheduler = new Timer();
                        scheduler.schedule(new TimerTask() {
                            @Override
                            public void run()
                                {
                                getGps5DataAndSendToWiot();
                                }
                        }, 0L);
                        }
                    else
                        {
                        // Repeat requests while a send is pending only bump the counter; a toast
                        // appears on every third, e.g. counts 2 and 4 are silent and 3 and 6 show
                        // it.
                        if((incLocPriInf() % 3) == 0) Toast.makeText(WiotService.this, getString(R.string.please_wait_to_send), Toast.LENGTH_SHORT).show();
                        }
                    break;
                default:
                    super.handleMessage(msg);
                }
            }
        }

    
    /**
     * Sets up the fields the senders and handler depend on; rB is filled with defaults so a client
     * registering before any fix still gets a complete bundle.
     */
    @Override public void onCreate()
        {
        super.onCreate();
        srng = new SecureRandom();
        srnb = new byte[4];
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Local-time formatter uses the default zone and whole seconds; the UTC one adds
        // milliseconds and is used for the "dtm" value sent to the server.
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); //UTC+0
        formatterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        rB = new Bundle();
        rB.putInt("GpsState", gpsState);
        rB.putString("GpsProvider", locationProvider);
        rB.putString("Dtm", getWiotDate(System.currentTimeMillis(), LOC_Z));
        rB.putString("LogStr", "");
        }

    /**
     * Applies settings only on the first start; later start calls while isRunning is true are
     * ignored and just return START_NOT_STICKY, so the system will not recreate the service after
     * killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startid)
        {
        if(!isRunning)
            {
            super.onStartCommand(intent, flags, startid);
            // Reads each setting using a key taken from string resources, so the caller must use
            // the same resource strings as keys.
            Bundle bundle=intent.getExtras();
            String user_name = bundle.getString(getString(R.string.pr_user_name));
            String user_password = bundle.getString(getString(R.string.pr_user_password));
            String device_name = bundle.getString(getString(R.string.pr_device_name));
            String t_recipients = bundle.getString(getString(R.string.pr_recipients));
            int get_position = bundle.getInt(getString(R.string.pr_get_position_every));
            waiting_confirm = bundle.getInt(getString(R.string.pr_waiting_confirmation));
            transport = bundle.getInt(getString(R.string.pr_transport));
            buf_size = bundle.getInt(getString(R.string.pr_buffer_size));
            // Out-of-range sizes fall back to 10, e.g. 0 or 75 both become 10 while 30 is kept.
            buf_size = (buf_size > 0 && buf_size <= 60) ? buf_size : 10;
            // Initial capacity leaves headroom above the batch size and grows one slot at a time.
            avls = new Vector<String>((buf_size + 5), 1);
            // User strings are escaped before being placed inside quotes; "ut" is 1 exactly when a
            // reply is awaited.
            outStrH5 = "{\"act\":5,\"udi\":{\"un\":\"" + jsonEscape(user_name) + "\"," +
                                          "\"uc\":\"" + jsonEscape(user_password) + "\"," +
                                          "\"ut\":" + ((waiting_confirm > 0) ? 1 : 0) + "," +
                                          "\"dl\":[{\"dn\":\"" + jsonEscape(device_name) + "\",\"dt\":1}]}," +
                       "\"avl\":[";
            outStrH6 = "{\"act\":6,\"udi\":{\"un\":\"" + jsonEscape(user_name) + "\"," +
                                          "\"uc\":\"" + jsonEscape(user_password) + "\"," +
                                          "\"ut\":" + ((waiting_confirm > 0) ? 1 : 0) + "," +
                                          "\"dl\":[{\"dn\":\"" + jsonEscape(device_name) + "\",\"dt\":1}]}," +
                       "\"avl\":[";
            String t_recip = "";
            // The user name itself is always the first recipient; extra recipients are appended
            // and the whole list is split on commas or semicolons.
            if(t_recipients.length() != 0) user_name += "," + t_recipients;
            // E.g. user "bob" with recipients "ann; joe" gives "bob,ann; joe", split into bob, ann
            // and joe, making three "uls" entries with an empty "uc".
            String[] recipients = usr_split(user_name, ",;");
            for(int i = 0; i < recipients.length; i++)
                {
                t_recip += "{\"un\":\"" + jsonEscape(recipients[i]) + "\",\"uc\":\"\",\"ut\":1,\"dl\":[]}";
                if((i + 1) < recipients.length) t_recip += ",";
                }
            outStrT = "],\"mes\":\"\",\"uls\":[" + t_recip + "]}";
            // A non-positive period means no GPS listeners and no periodic task; the service then
            // only serves one-shot requests.
            if(get_position > 0)
                try
                    {
                    // The minimum update time comes from mkGetPositionMillis and the minimum
                    // distance is 15 metres, so fixes arrive more often than the periodic task
                    // reads them.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mkGetPositionMillis(get_position), 15, this);
                    locationManager.addGpsStatusListener(this);
                    // Cancels any Timer created earlier by a one-shot request before making the
                    // periodic one.
                    if(scheduler != null) scheduler.cancel();
                    scheduler = new Timer();
                    scheduler.scheduleAtFixedRate(new TimerTask() {
                                @Override public void run()
                                    {
                                    getGps6DataAndSendToWiot();
                                    }
                            }, 3000, get_position * 1000L);
                    Toast.makeText(WiotService.this, getString(R.string.wiotservice_and_task), Toast.LENGTH_SHORT).show();
                    }
                catch(Throwable t)
                    {
                    Toast.makeText(this, getString(R.string.cannot_add_gps_listeners), Toast.LENGTH_SHORT).show();
                    if(scheduler != null) scheduler.cancel();
                    scheduler = null;
                    }
            else
                {
                if(scheduler != null) scheduler.cancel();
                scheduler = null;
                Toast.makeText(this, getString(R.string.wiotservice_without_task), Toast.LENGTH_SHORT).show();
                }
            isRunning = true;
            }
        return Service.START_NOT_STICKY;
        }

    @Override public void onStart(Intent intent, int startid)
        {
        }

    public static boolean isRunning()
        {
        return isRunning;
        }

    /**
     * Stops the Timer first so no task starts while listeners are removed; isRunning is cleared
     * last so a new start can reconfigure.
     */
    @Override public void onDestroy()
        {
        if(scheduler != null)
            {
            scheduler.cancel();
            scheduler = null;
            }
        // Removal errors are ignored so shutdown always reaches clearing clients and the parent
        // onDestroy.
        if(locationManager != null) try
            {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
            }
        catch(Throwable ignore) {}
        clear_mClients();
        Toast.makeText(this, getString(R.string.str_service_stopped), Toast.LENGTH_SHORT).show();
        super.onDestroy();
        isRunning = false;
        }
    
    /**
     * Maps the report period in seconds to a GPS update interval in ms: up to 5 → 1000, 6–15 →
     * 2000, 16–30 → 3000, 31–120 → 9000, above 120 → 19000; e.g. 60 gives 9000.
     */
    private long mkGetPositionMillis(int sec)
        {
        return (sec <= 5) ? 1000L : ((sec > 5 && sec <= 15) ? 2000L : ((sec > 15 && sec <= 30) ? 3000L : ((sec > 30 && sec <= 120) ? 9000L : 19000L)));
        }
    
    private synchronized void clear_mClients(){mClients.clear();}
    
    // Escapes characters that would break a JSON string literal
    private static String jsonEscape(String s)
        {
        // Null passes through, and the string concatenation that uses the result then writes it as
        // the text null.
        if(s == null) return s;
        // Backslashes are doubled before quotes are escaped so the backslashes added for quotes
        // are not doubled again; e.g. a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
        }
    
    /**
     * One-shot send: reports the current fix to the UI, flushes buffered periodic points as an act
     * 6 message, then sends the current point with the user text as an act 5 message.
     */
    private void getGps5DataAndSendToWiot()
        {
        DatagramSocket socket = null;
        Socket socketTCP = null;
        try
            {
            Location loc = getLocation();
            // Without any fix nothing is sent, and the pending flag is reset so the next request
            // starts a new send.
            if(loc == null)
                {
                rB.putString("Dtm", getWiotDate(System.currentTimeMillis(), LOC_Z) + " (SYS)");
                rB.putString("LogStr", getString(R.string.no_location_available));
                sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                setPriInf("Not defined", 0);
                return;
                }
            // Uses the fix time only when the fix has not yet been used by the periodic task;
            // otherwise the older fix is stamped with the current system time.
            boolean gpsTime = peekLocationState();
            long locationCurTime = (gpsTime) ? loc.getTime() : System.currentTimeMillis();
            String wDateLOC = getWiotDate(locationCurTime, LOC_Z);
            String wDateUTC = getWiotDate(locationCurTime, UTC_Z);
            double lon = loc.getLongitude();
            double lat = loc.getLatitude();
            int alt = (int)loc.getAltitude();
            int spd = getWiotSpeed(loc.getSpeed() /* m/s */);
            int ang = (int)loc.getBearing();
            int sat = satellites;
            int acc = (int)loc.getAccuracy();
            String avl = "{\"dtm\":\""+ wDateUTC + "\"," +
                           "\"inf\":\"" + jsonEscape(priInf) + "\"," +
                           "\"gps\":{\"lat\":" + lat + "," +
                                    "\"lon\":" + lon + "," +
                                    "\"alt\":" + alt + "," +
                                    "\"ang\":" + ang + "," +
                                    "\"sat\":" + ((sat > 0) ? sat : 1) + "," +
                                    "\"spd\":" + spd + "}," + 
                                   "\"ioe\":{\"gid\":0,\"ios\":[]}" +
                                  "}";
            // Every field goes into the shared rB so later LogStr messages also carry the latest
            // position.
            rB.putInt("Type", WIOT_MSG_GET_GPS_DATA);
            rB.putInt("GpsState", gpsState);
            rB.putString("GpsProvider", locationProvider);
            rB.putInt("Sat", sat);
            rB.putString("Dtm", wDateLOC + " (LOC)");
            rB.putDouble("Lon", lon);
            rB.putDouble("Lat", lat);
            rB.putInt("Alt", alt);
            rB.putInt("Spd", spd);
            rB.putInt("Ang", ang);
            rB.putInt("Acc", acc);
            rB.putDouble("Dist", distance);

            sendMessageToUI(rB, WIOT_MSG_SET_GPS_DATA);
            statTotalLoc5++;

            InetAddress wiot_address = InetAddress.getByName("www.gps-tracker.example");
            // One datagram socket serves both the buffer flush and the current point; TCP opens a
            // new connection for each message.
            socket = new DatagramSocket();
                {
                // flush buffered points first
                String[] str_from_buf = getAvlsFromBuffer(true);
                String str_avls = "";
                for(int i = 0; i < str_from_buf.length; i++)
                    {
                    str_avls += str_from_buf[i];
                    if((i + 1) < str_from_buf.length) str_avls += ",";
                    }
                if(str_from_buf.length > 0)
                    {
                    String messageStr = outStrH6 + str_avls + outStrT;
                    byte[] message = mkMaskedFrame(messageStr.getBytes("UTF8"));
                    switch(transport)
                        {
                        case WIOT_TRANSPORT_UDP:
                            {
                            DatagramPacket p = new DatagramPacket(message, message.length, wiot_address, 16701);
                            rB.putString("LogStr", "L> " + message.length + " " + getString(R.string.bytes_sent) + " ");
                            sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                            socket.send(p);
                            // Returns only after the reply or the timeout, so the Timer thread is
                            // blocked for up to waiting_confirm seconds per message.
                            rB.putString("LogStr", confirmCodeToStr(waitForConfirm(socket, waiting_confirm)));
                            sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
                            }
                            break;
                        case WIOT_TRANSPORT_TCP:
                            socketTCP = new Socket(wiot_address, 16801);
                            OutputStream outs = socketTCP.getOutputStream();
                            rB.putString("LogStr", "L> " + message.length + " " + getString(R.string.bytes_sent) + " ");
                            sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                            outs.write(message);
                            rB.putString("LogStr", confirmCodeToStr(waitForConfirmTCP(socketTCP, waiting_confirm)));
                            sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
                            break;
                        default:
                            rB.putString("LogStr", "Unknown transport");
                            sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                        }
                    }
                }
            {
            String messageStr = outStrH5 + avl + outStrT;
            byte[] message = mkMaskedFrame(messageStr.getBytes("UTF8"));
            switch(transport)
                {
                case WIOT_TRANSPORT_UDP:
                    {
                    DatagramPacket p = new DatagramPacket(message, message.length, wiot_address, 16701);
                    rB.putString("LogStr", "L> " + message.length + " " + getString(R.string.bytes_sent) + " ");
                    sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                    socket.send(p);
                    rB.putString("LogStr", confirmCodeToStr(waitForConfirm(socket, waiting_confirm)));
                    sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
                    }
                    break;
                case WIOT_TRANSPORT_TCP:
                    // The connection used for the buffer flush is closed first, and the current
                    // point goes over a new connection.
                    if(socketTCP != null) try{socketTCP.close();} catch(IOException e) {}
                    socketTCP = new Socket(wiot_address, 16801);
                    OutputStream outs = socketTCP.getOutputStream();
                    rB.putString("LogStr", "L> " + message.length + " " + getString(R.string.bytes_sent) + " ");
                    sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                    outs.write(message);
                    rB.putString("LogStr", confirmCodeToStr(waitForConfirmTCP(socketTCP, waiting_confirm)));
                    sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
                    break;
                default:
                    rB.putString("LogStr", "Unknown transport");
                    sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                }
            }
            }
        catch(SecurityException e)
            {
            rB.putString("LogStr", locationProvider + " " + getString(R.string.no_permissions));
            sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
            }
        catch(IllegalArgumentException e)
            {
            rB.putString("LogStr", locationProvider + " " + getString(R.string.illegal_argument));
            sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
            }
        catch(UnknownHostException e)
            {
            rB.putString("LogStr", "L> " + getString(R.string.host_not_found));
            sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
            }
        catch(SocketException e)
            {
            rB.putString("LogStr", getString(R.string.cannot_bind_inet));
            sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
            }
        catch(IOException e)
            {
            rB.putString("LogStr", getString(R.string.io_error) + " " + e.toString());
            sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
            }
        finally
            {
            if(socket != null) socket.close();
            if(socketTCP != null) try{socketTCP.close();} catch(IOException e) {}
            }
        // Runs after every outcome except the early return, which resets the flag itself, so a
        // failed send does not block later one-shot requests.
        setPriInf("Not defined", 0);
        }
    
    /**
     * Periodic task: when a fix arrived since the last run, the first-ever point and any point
     * that fills the buffer are sent with the buffered ones, others are buffered; with no new fix
     * only a non-empty buffer is flushed.
     */
    private void getGps6DataAndSendToWiot()
        {
        DatagramSocket socket = null;
        Socket socketTCP = null;
        try
            {
            Location loc = getLocation();
            if(loc != null)
                {
                long locationCurTime = loc.getTime(); 
                // Consumes the new-fix flag, so the same fix is never buffered twice by later
                // runs.
                if(checkLocationState())
                    {
                    String wDateLOC = getWiotDate(locationCurTime, LOC_Z);
                    String wDateUTC = getWiotDate(locationCurTime, UTC_Z);
                    double lon = loc.getLongitude();
                    double lat = loc.getLatitude();
                    int alt = (int)loc.getAltitude();
                    int spd = getWiotSpeed(loc.getSpeed() /* m/s */);
                    int ang = (int)loc.getBearing();
                    int sat = satellites;
                    int acc = (int)loc.getAccuracy();
                    String avl = "{\"dtm\":\"" + wDateUTC + "\"," +
                                  "\"inf\":\"" + "0" + "\"," +
                                  "\"gps\":{\"lat\":" + lat + "," +
                                           "\"lon\":" + lon + "," +
                                           "\"alt\":" + alt + "," +
                                           "\"ang\":" + ang + "," +
                                           "\"sat\":" + ((sat > 0) ? sat : 1) + "," +
                                           "\"spd\":" + spd + "}," + 
                                          "\"ioe\":{\"gid\":0,\"ios\":[]}" +
                               "}";
                    rB.putInt("Type", 6);
                    rB.putInt("GpsState", gpsState);
                    rB.putString("GpsProvider", locationProvider);
                    rB.putInt("Sat", sat);
                    rB.putString("Dtm", wDateLOC + " (LOC)");
                    rB.putDouble("Lon", lon);
                    rB.putDouble("Lat", lat);
                    rB.putInt("Alt", alt);
                    rB.putInt("Spd", spd);
                    rB.putInt("Ang", ang);
                    rB.putInt("Acc", acc);
                    rB.putDouble("Dist", distance);
                    
                    sendMessageToUI(rB, WIOT_MSG_SET_GPS_DATA);
                    // the first point is always sent, later ones are buffered until the buffer is full
                    statTotalLoc6++;
                    // With buf_size 10, runs 2–10 buffer nine points, and run 11 sees size 9 ≥ 9
                    // and sends those nine plus the current one, i.e. 10 points.
                    if(statTotalLoc6 == 1 || (avls.size() >= (buf_size - 1)))
                        {
                        InetAddress wiot_address = InetAddress.getByName("www.gps-tracker.example");
                        socket = new DatagramSocket();
                        {
                        String[] str_from_buf = getAvlsFromBuffer(true);
                        String str_avls = "";
                        for(int i = 0; i < str_from_buf.length; i++)
                            {
                            str_avls += str_from_buf[i];
                            if((i + 1) < str_from_buf.length) str_avls += ",";
                            }
                        // A comma is added only when buffered points exist, so the point list
                        // stays valid JSON when the buffer is empty.
                        String messageStr = outStrH6 + ((str_from_buf.length != 0) ? str_avls + "," : "") + avl + outStrT;
                        byte[] message = mkMaskedFrame(messageStr.getBytes("UTF8"));
                        switch(transport)
                            {
                            case WIOT_TRANSPORT_UDP:
                                {
                                DatagramPacket p = new DatagramPacket(message, message.length, wiot_address, 16701);
                                socket.send(p);
                                // "T>" marks periodic sends and "B>" below marks buffer-only
                                // flushes, while "L>" marks one-shot sends.
                                rB.putString("LogStr", "T> " + message.length + " " + getString(R.string.bytes_sent) + " ");
                                sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                                rB.putString("LogStr", confirmCodeToStr(waitForConfirm(socket, waiting_confirm)));
                                sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
                                }
                                break;
                            case WIOT_TRANSPORT_TCP:
                                socketTCP = new Socket(wiot_address, 16801);
                                OutputStream outs = socketTCP.getOutputStream();
                                rB.putString("LogStr", "T> " + message.length + " " + getString(R.string.bytes_sent) + " ");
                                sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                                outs.write(message);
                                rB.putString("LogStr", confirmCodeToStr(waitForConfirmTCP(socketTCP, waiting_confirm)));
                                sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
                                break;
                            default:
                                rB.putString("LogStr", "Unknown transport");
                                sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                            }
                        }
                        }
                    else
                        {
                        avls.add(avl);
                        rB.putString("LogStr", getString(R.string.push_to_buffer) + "(" + avls.size() + ") ");
                        sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                        }
                    }
                else
                    {
                    // No new fix: buffered points are still sent so they are not held back while
                    // the device is not getting new fixes.
                    if(avls.size() > 0)
                        {
                        InetAddress wiot_address = InetAddress.getByName("www.gps-tracker.example");
                        socket = new DatagramSocket();
                            {
                            String[] str_from_buf = getAvlsFromBuffer(true);
                            String str_avls = "";
                            for(int i = 0; i < str_from_buf.length; i++)
                                {
                                str_avls += str_from_buf[i];
                                if((i + 1) < str_from_buf.length) str_avls += ",";
                                }
                            String messageStr = outStrH6 + str_avls + outStrT;
                            byte[] message = mkMaskedFrame(messageStr.getBytes("UTF8"));
                            switch(transport)
                                {
                                case WIOT_TRANSPORT_UDP:
                                    {
                                    DatagramPacket p = new DatagramPacket(message, message.length, wiot_address, 16701);
                                    socket.send(p);
                                    rB.putString("LogStr", "B> " + message.length + " " + getString(R.string.bytes_sent) + " ");
                                    sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                                    rB.putString("LogStr", confirmCodeToStr(waitForConfirm(socket, waiting_confirm)));
                                    sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
                                    }
                                    break;
                                case WIOT_TRANSPORT_TCP:
                                    socketTCP = new Socket(wiot_address, 16801);
                                    OutputStream outs = socketTCP.getOutputStream();
                                    rB.putString("LogStr", "B> " + message.length + " " + getString(R.string.bytes_sent) + " ");
                                    sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                                    outs.write(message);
                                    rB.putString("LogStr", confirmCodeToStr(waitForConfirmTCP(socketTCP, waiting_confirm)));
                                    sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
                                    break;
                                default:
                                    rB.putString("LogStr", "Unknown transport");
                                    sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                                }
                            rB.putString("LogStr", "\n" + getString(R.string.no_new_location));
                            sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
                            }
                        }
                    else
                        {
                        rB.putString("LogStr", getString(R.string.no_new_location));
                        sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                        }
                    }
                }
            else
                {
                rB.putString("Dtm", getWiotDate(System.currentTimeMillis(), LOC_Z) + " (SYS)");
                rB.putString("LogStr", getString(R.string.no_location_available));
                sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
                }
            }
        catch(SecurityException e)
            {
            rB.putString("LogStr", locationProvider + " " + getString(R.string.no_permissions));
            sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
            }
        catch(IllegalArgumentException e)
            {
            rB.putString("LogStr", locationProvider + " " + getString(R.string.illegal_argument));
            sendMessageToUI(rB, WIOT_MSG_SET_STRING_VALUE);
            }
        catch(UnknownHostException e)
            {
            rB.putString("LogStr", "T> " + getString(R.string.host_not_found));
            sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
            }
        catch(SocketException e)
            {
            rB.putString("LogStr", getString(R.string.cannot_bind_inet));
            sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
            }
        catch(IOException e)
            {
            rB.putString("LogStr", getString(R.string.io_error) + " " + e.toString());
            sendMessageToUI(rB, WIOT_MSG_ADD_STRING_VALUE);
            }
        finally
            {
            if(socket != null) socket.close();
            if(socketTCP != null) try{socketTCP.close();} catch(IOException e) {}
            }
        }

    
    /**
     * Builds the frame: 2 header bytes holding length rblen (mask plus payload) big-endian with
     * the top bit forced on, then 4 random mask bytes, then the payload XORed with the mask; the
     * payload array is changed in place.
     */
    private byte[] mkMaskedFrame(byte[] payload)
        {
        int rblen = payload.length + 4;
        // E.g. a 300-byte payload gives rblen 304, so bDiv 1 and bMod 48, header bytes 0x81 and
        // 0x30, and a 306-byte frame.
        byte bDiv = (byte)(rblen / 256);
        byte bMod = (byte)(rblen % 256);
        byte[] rb = new byte[rblen + 2];
        rb[0] = (byte)(bDiv | 0x0000080);
        rb[1] = bMod;
        //next 4 bytes!
        srng.nextBytes(srnb);
        rb[2] = srnb[0];
        rb[3] = srnb[1];
        rb[4] = srnb[2];
        rb[5] = srnb[3];
        for(int i = 0; i < payload.length; i++)
            {
            switch(i % 4) // XOR each byte with the random 4-byte mask
                {
                case 0:
                    payload[i] ^= srnb[0];
                    break;
                case 1:
                    payload[i] ^= srnb[1];
                    break;
                case 2:
                    payload[i] ^= srnb[2];
                    break;
                case 3:
                    payload[i] ^= srnb[3];
                    break;
                }
            }
        System.arraycopy(payload, 0, rb, 6, payload.length);
        return rb;
        }
    
    /**
     * Returns -2 when no reply is expected, -1 on timeout, otherwise the first byte of the reply
     * as a signed value; only that byte is used even though two are read.
     */
    private int waitForConfirm(DatagramSocket s, int seconds) throws SocketException, IOException
        {
        if(seconds <= 0) return -2; //Expect no reply!
        byte[] cbuf = new byte[2];
        DatagramPacket dp = new DatagramPacket(cbuf, cbuf.length);
        // Timeout in milliseconds, e.g. 5 seconds gives 5000.
        s.setSoTimeout(seconds * 1000);
        try
            {
            s.receive(dp);
            } 
        catch(SocketTimeoutException e)
            {
            return -1;
            }
        return(dp.getData()[0]);
        }
    
    /**
     * Always waits over TCP, at least 5 seconds when none is configured; a byte read gives 0–255
     * and end of stream gives -1, which reads the same as a timeout.
     */
    private int waitForConfirmTCP(Socket s, int seconds) throws SocketException, IOException
        {
        if(seconds <= 0) seconds = 5; // do not expect -2 by TCP!
        int bytesRead = -1;
        InputStream inps = s.getInputStream();
        s.setSoTimeout(seconds * 1000);
        try
            {
            bytesRead = inps.read();
            }
        catch(SocketTimeoutException e)
            {
            return -1;
            }
        return(bytesRead);
        }

    /**
     * Maps reply codes to log text: -2 gives empty text, 0 gives "OK!", 1–4 give error names and
     * any other value gives "UnkRes".
     */
    private String confirmCodeToStr(int cc)
        {
        String s;
        switch(cc)
            {
            case -2 : s = ""; break;
            case -1 : s = "<" + getString(R.string.no_reply); break;
            case 0 : s = "OK!"; break;
            case 1 : s = "BadJSON"; break;
            case 2 : s = "<" + getString(R.string.wrong_username_or_password); break;
            case 3 : s = "BadActN"; break;
            case 4 : s = "RcvErr"; break;
            default : s = "UnkRes"; break;
            }
        return s;
        }

    /**
     * Synchronized on the service, the same lock used for registering and unregistering clients,
     * so the list cannot change mid-loop.
     */
    private synchronized void sendMessageToUI(Bundle bData, int logAction)
        {
        for(int i = mClients.size() - 1; i >= 0; i--)
            try
                {
                Message msg = Message.obtain(null, logAction);
                msg.setData(new Bundle(bData)); // a copy: rB changes before the client reads it
                mClients.get(i).send(msg);
                }
            catch(RemoteException e)
                {
                // The client is dead. Remove it; the reverse order keeps the indices valid.
                mClients.remove(i);
                }
        }

    /**
     * Formats an epoch time in milliseconds; e.g. 0 with UTC_Z gives 1970-01-01 00:00:00.000.
     */
    public String getWiotDate(long milliSeconds, int tzone)
        {
        return(tzone == UTC_Z) ? formatterUTC.format(milliSeconds) : formatter.format(milliSeconds);
        }
    /**
     * Converts m/s to whole km/h: above 0.03 and below 0.3 reports 1 so slow motion is not shown
     * as stopped, 0.3 and above truncates, e.g. 0.1 → 1, 2.5 → 9, 0.02 → 0.
     */
    private int getWiotSpeed(float tspd)
        {
        return (tspd > 0.03 && tspd < 0.3) ? 1 : ((tspd >= 0.3) ? (int)(tspd * 3.6) : 0);
        }
    
    /**
     * Splits on any char in delimiter, dropping spaces everywhere and skipping empty tokens; e.g.
     * "a, b;;c" gives a, b, c and "a b" gives ab.
     */
    private String[] usr_split(String splitStr, String delimiter)
        {
        StringBuffer token = new StringBuffer();
        ArrayList<String> tokens = new ArrayList<String>();
        // split on delimiter chars, skipping spaces
        char[] chars = splitStr.toCharArray();
        int i;
        for(i = 0; i < chars.length; i++)
            {
            if(delimiter.indexOf(chars[i]) != -1)
                {
                // we bumped into a delimiter.
                if(token.length() > 0)
                    {
                    tokens.add(token.toString());
                    token.setLength(0);
                    }
                }
            else if(chars[i] != ' ')
                token.append(chars[i]);
            }
        // Adds the last token, which has no delimiter after it.
        if(token.length() > 0) tokens.add(token.toString());
        String[] splitArray = new String[tokens.size()];
        for(i = 0; i < splitArray.length; i++) splitArray[i] = tokens.get(i);
        return splitArray;
        }
    
    /**
     * Synchronized so a copy-and-clear cannot interleave with the other synchronized methods of
     * the service; returns an empty array when nothing is buffered.
     */
    private synchronized String[] getAvlsFromBuffer(boolean clear_flag)
        {
        String[] s_avls = new String[avls.size()];
        s_avls = avls.toArray(s_avls);
        if(clear_flag) avls.removeAllElements();
        return s_avls;
        }
    
    /**
     * Returns a copy so the sender works on a stable fix while callbacks replace the stored one.
     */
    private synchronized Location getLocation(){return(location != null) ? new Location(location) : null;}
    private synchronized boolean checkLocationState()
        {
        boolean is_changed_state = isLocationChanged;
        isLocationChanged = false;
        return is_changed_state;
        }
    private synchronized boolean peekLocationState() {return isLocationChanged;}
    /**
     * Adds the great-circle step from the previous fix to the total; a null fix adds nothing and
     * is stored as is, so later readers see no location.
     */
    private synchronized void setLocation(Location loc)
        {
        if(location != null && loc != null)
            {
            // fi = latitude, lambda = longitude (radians); great-circle distance by the spherical law of cosines
            double fiA = Math.toRadians(location.getLatitude());
            double fiB = Math.toRadians(loc.getLatitude());
            double lambdaA = Math.toRadians(location.getLongitude());
            double lambdaB = Math.toRadians(loc.getLongitude());
            // Identical points are set to 0 directly, since rounding can push the acos argument
            // just above 1, where Math.acos returns NaN and the running total would be spoiled;
            // moving one degree along a meridian adds about 111,198 m.
            double dist = (fiA == fiB && lambdaA == lambdaB) ? 0 : radiusOfEarth * Math.acos(Math.sin(fiA) * Math.sin(fiB) + Math.cos(fiA) * Math.cos(fiB) * Math.cos(lambdaA - lambdaB));
            distance += dist;
            }
        // The flag is set even when loc is null, so the periodic task still treats the update as
        // new and reaches its null check.
        location = loc;
        isLocationChanged = true;
        }
    
    
    @Override public void onLocationChanged(Location loc) {setLocation(loc);}
    @Override public void onProviderDisabled(String disabled_provider) { }

    @Override public void onProviderEnabled(String enabled_provider) { }

    /**
     * Tracks only the GPS provider; out-of-service and unknown statuses show "none", available and
     * temporarily unavailable show the provider name.
     */
    @Override public void onStatusChanged(String provider, int status, Bundle extras)
        {
        if(provider.equals(LocationManager.GPS_PROVIDER)) switch(status)
            {
            case LocationProvider.OUT_OF_SERVICE:
                locationProvider = "none";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                locationProvider = provider;
                break;
            case LocationProvider.AVAILABLE:
                locationProvider = provider;
                break;
            default:
                locationProvider = "none";
                break;
            }
        }
    
    /**
     * Counts every satellite the status reports by walking the iterable, which offers no size
     * method.
     */
    private int getNumSatellites(GpsStatus gs)
        {
        Iterator<GpsSatellite> sat_iterator = gs.getSatellites().iterator();
        int tot_satellites = 0;
        while (sat_iterator.hasNext())
            {
            sat_iterator.next();
            tot_satellites++;
            }
        return tot_satellites;
        }
    /**
     * GPS start sets the provider name; first fix refreshes the count silently; each satellite
     * status update refreshes the count and state and pushes both to clients.
     */
    @Override public void onGpsStatusChanged(int event)
        {
        switch(event)
            {
            case GpsStatus.GPS_EVENT_STARTED:
                locationProvider = LocationManager.GPS_PROVIDER;
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                GpsStatus gs = locationManager.getGpsStatus(null);
                satellites = getNumSatellites(gs);
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                gs = locationManager.getGpsStatus(null);
                satellites = getNumSatellites(gs);
                // E.g. 0 satellites gives OFF, 3 gives TNA and 5 gives ON.
                if(satellites <= 0) gpsState = WIOT_GPS_STATE_OFF;
                else
                    if(satellites > 0 && satellites < 4) gpsState = WIOT_GPS_STATE_TNA;
                    else gpsState = WIOT_GPS_STATE_ON;
                rB.putInt("GpsState", gpsState);
                rB.putInt("Sat", satellites);
                sendMessageToUI(rB, WIOT_MSG_SET_GPS_STATE);
                break;
            }
        }

    /**
     * Shared status bundle created in onCreate and written by the Timer thread, handler and GPS
     * callbacks; each send copies it, so clients get a snapshot.
     */
    private Bundle rB;

    }
