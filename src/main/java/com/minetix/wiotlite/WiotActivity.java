/*
 * Main screen that shows live GPS state, speed, time, coordinates, distance and heading sent by
 * WiotService, and lets the user send a rated text message through it. onStart reads preferences
 * and, if the service is not running, starts it with them as intent extras. onResume binds to the
 * service, and on connection the activity registers its own Messenger so the service can push
 * updates to IncomingHandler, which writes them into the views. onPause unregisters and unbinds,
 * and onStop stops the service when the stop-on-exit preference is set. Reload repeats stop, start
 * and bind with freshly read settings.
 */
package com.minetix.wiotlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

public class WiotActivity extends Activity implements View.OnClickListener {
    /**
     * Map choice codes that readSettings sets from the map preference and onClick switches on to
     * pick the map activity.
     */
    public final static int WIOT_GOOGLE_MAP = 0;
    public final static int WIOT_YANDEX_MAP = 1;
    // Изображения
    private Drawable gpsStateOn, gpsStateOff, gpsStateTna;
    private Drawable speedStop, speedWalk, speedRun;
    private Drawable compassImage;
    /**
     * angBitmap is the unrotated arrow, decoded once; canvasBitmap is a mutable ARGB_8888 copy of
     * the same size that rotateImage clears and redraws through rotateCanvas, so every heading
     * reuses one bitmap.
     */
    private Bitmap    angBitmap, canvasBitmap;
    private Canvas    rotateCanvas;
    private Matrix    rotateMatrix;
    // Интерфейс
    private ImageButton btnSettings;
    private ImageButton btnReload;
    private ImageButton btnLocation;
    private RatingBar priForPos;
    private EditText txtForPos;
    private TextView gpsState;
    private TextView textSpd;
    private TextView textDtm;
    private TextView textLon;
    private TextView textLat;
    private TextView textDist;
    private TextView textStatus;
    private TextView textHelp;
    private LinearLayout wiot_info;
    private ImageView angImage;
    /**
     * Heading last drawn on the arrow; it starts at 0 to match the unrotated arrow set in
     * onCreate, so a GPS update redraws only when the angle differs.
     */
    private int       angPre = 0;
    // Данные о позиции
    private String textAlt = "";
    private String textAcc = "";
    // Настройки по умолчанию
    public final static String WIOT_STR_NOT_DEFINED = "Not defined";
    private String user_name        = WIOT_STR_NOT_DEFINED;
    private String user_password    = WIOT_STR_NOT_DEFINED;
    private String device_name      = WIOT_STR_NOT_DEFINED;
    private String recipients       = "";
    /**
     * These values are passed to WiotService as intent extras; readSettings overwrites them from
     * preferences before each use, so these initial values only hold until then.
     */
    private int transport          = WiotService.WIOT_TRANSPORT_TCP;
    private int get_position       = 0;
	private int buf_size           = 10;
	private int waiting_confirm    = 5;
    /**
     * When true, onStop stops the service instead of leaving it running after the activity is no
     * longer visible.
     */
    private boolean stop_on_exit   = false;
    private int current_map        = WIOT_YANDEX_MAP;

    /**
     * Messenger для входящего канала связи служб
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Messenger to the service's binder, set in onServiceConnected and cleared on disconnect; the
     * non-null test decides whether a message can be sent.
     */
    private Messenger mService = null;
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Wraps the binder in a Messenger and sends WIOT_MSG_REGISTER_CLIENT with replyTo set to
        // mMessenger, which is how the service gets a channel to send status and GPS messages back
        // to IncomingHandler.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // Регистрируемся у сервиса как клиент
                Message msg = Message.obtain(null, WiotService.WIOT_MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // В этом случае служба уже что-то поломала при своем аварийном завершении
            }
        }

        // Android calls this when the service connection is lost unexpectedly, not on unbind, so
        // the status line tells the user the link is gone.
        public void onServiceDisconnected(ComponentName className) {
            mService = null; textStatus.setText(getString(R.string.wiotservice_disconnected));
        }
    };



	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the portrait or landscape layout; both must contain every view id looked up below,
        // or the casts and listener calls fail.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.wiot_activity);
        } else {
            setContentView(R.layout.wiot_activity_l);
        }
        btnSettings = (ImageButton)findViewById(R.id.imageButtonSettings);
        btnSettings.setOnClickListener(this);
        btnReload = (ImageButton)findViewById(R.id.imageButtonReload);
        btnReload.setOnClickListener(this);
        btnLocation = (ImageButton)findViewById(R.id.imageButtonSendLocation);
        btnLocation.setOnClickListener(this);

        priForPos = (RatingBar) findViewById(R.id.ratingBarPriority); // Приоритет сообщения
        txtForPos = (EditText)  findViewById(R.id.editTextMessage);   // Текст сообщения

        // Инициализируем данные о состоянии GPS
        gpsStateOn  = getResources().getDrawable(R.drawable.ic_satellite_on);
        gpsStateOff = getResources().getDrawable(R.drawable.ic_satellite_off);
        gpsStateTna = getResources().getDrawable(R.drawable.ic_satellite_tna);
        gpsState    = (TextView)findViewById(R.id.textViewSatellites);

        // Инициализируем данные о скорости
        speedStop = getResources().getDrawable(R.drawable.ic_speed_stop);
        speedWalk = getResources().getDrawable(R.drawable.ic_speed_walk);
        speedRun  = getResources().getDrawable(R.drawable.ic_speed_run);
        textSpd   = (TextView)findViewById(R.id.textViewSpeed);

        // Дата-время
        textDtm  = (TextView)findViewById(R.id.textViewDtm);
        textDtm.setOnClickListener(this);
        // Долгота
        textLon  = (TextView)findViewById(R.id.textViewLon);
        textLon.setOnClickListener(this);
        // Широта
        textLat  = (TextView)findViewById(R.id.textViewLat);
        textLat.setOnClickListener(this);
        // Пройденное расстояние
        textDist = (TextView)findViewById(R.id.textViewDist);

        // Ссылка на справку
        textHelp = (TextView)findViewById(R.id.textViewWiotKz);
        textHelp.setOnClickListener(this); 
        // Данные о точности и высоте
        textAlt = getString(R.string.no_data);
        textAcc = "";
        wiot_info = (LinearLayout)findViewById(R.id.wiot_info_block);
        wiot_info.setOnClickListener(this);

        // Стрелка
        angImage = (ImageView)findViewById(R.id.imageViewAng); angImage.setOnClickListener(this);
        // Инициализируем данные об угле
        compassImage = getResources().getDrawable(R.drawable.ic_compass);
        
        angBitmap    = BitmapFactory.decodeResource(getResources(), R.drawable.ic_direction);
        angImage.setImageBitmap(angBitmap);
        // The copy is erased to transparent so rotateImage starts from an empty canvas of the
        // arrow's size.
        canvasBitmap = angBitmap.copy(Bitmap.Config.ARGB_8888, true); canvasBitmap.eraseColor(Color.TRANSPARENT);
        rotateCanvas = new Canvas(canvasBitmap);
        rotateMatrix = new Matrix();
        // The initial picture is the compass with the unrotated arrow on top, matching angPre
        // being 0.
        angImage.setImageDrawable(combine2Drawables(compassImage, new BitmapDrawable(getResources(), 
        		                     angBitmap)));
        
        // Данные о статусе
        textStatus = (TextView)findViewById(R.id.editTextStatus);
        
        // Если GPS выключен, открываем настройки местоположения
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // If the GPS provider is disabled, the system location settings screen opens over this
        // activity; the result is not checked, and the check runs only in onCreate.
        boolean gpsEnabled              = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Passes true so a toast warns about missing settings; onResume passes false, so the
        // warning is not shown twice when the activity starts.
        readSettings(true);
        // Стартуем фоновый сервис, если он еще не запущен
        if (!WiotService.isRunning()) {
            Intent srvIntent = new Intent();
            srvIntent.putExtra(getString(R.string.pr_user_name),       		    user_name);
            srvIntent.putExtra(getString(R.string.pr_user_password),   		    user_password);
            srvIntent.putExtra(getString(R.string.pr_device_name),            device_name);
            srvIntent.putExtra(getString(R.string.pr_recipients),            recipients);
            srvIntent.putExtra(getString(R.string.pr_transport),		                transport);
            srvIntent.putExtra(getString(R.string.pr_get_position_every),    	get_position);
            srvIntent.putExtra(getString(R.string.pr_buffer_size),    	        buf_size);
            srvIntent.putExtra(getString(R.string.pr_waiting_confirmation),    	waiting_confirm);
            srvIntent.setClass(this, WiotService.class);
            startService(srvIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        readSettings(false);
        // Инициализируем связь с сервисом
        Intent srvIntent = new Intent(); srvIntent.setClass(this, WiotService.class);
        // Flags of 0 mean the bind does not create the service itself; onServiceConnected fires
        // once the service started in onStart or by reload is up.
        bindService(srvIntent, mConnection, 0);
    }

    @Override
    protected void onPause() {
        // Unregistering and unbinding here pairs with the bind in onResume.
        doUnbindWiotService();

        super.onPause();
    }

    @Override
    protected void onStop() {
        // The service is stopped only when the preference asks for it; otherwise the started
        // service outlives the activity.
        if (stop_on_exit && WiotService.isRunning()) {
            Intent srvIntent = new Intent();
            srvIntent.setClass(this, WiotService.class);
	        stopService(srvIntent);
        }

        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
      * Нажатие кнопок
      * 
      */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; the info block, date and coordinate views share one
        // case that shows the toast.
        switch (v.getId()){
            case R.id.imageButtonSettings:
                // Запустить активити с настройками
                Intent intent = new Intent();
                intent.setClass(this, WiotSettingsActivity.class);
                startActivity(intent);
              break;
            case R.id.imageViewAng:
                // Запустить активити с картой
                Intent intentMap = new Intent();
                // Any unexpected map code falls back to the Yandex activity, as the default
                // preference does.
                switch (current_map) {
                    case WIOT_GOOGLE_MAP:
                        intentMap.setClass(this, GoogleMapActivity.class);
                      break;
                    case WIOT_YANDEX_MAP:
                        intentMap.setClass(this, YandexMapActivity.class);
                      break;
                    default:
                        intentMap.setClass(this, YandexMapActivity.class);
                }
                startActivity(intentMap);
              break;
            // Settings are re-read here only when a binding exists; otherwise the fields from the
            // last readSettings are sent as extras.
            case R.id.imageButtonReload:
                // Перезагрузить сервис
                // Если сервис уже работает, то дожидаемся его выхода
                if (mService != null) {
                    // Отсоединяем сервис
                    doUnbindWiotService();
                    // Останавливаем сервис
                    Intent srvIntent = new Intent();
                    srvIntent.setClass(this, WiotService.class);
    		        stopService(srvIntent); 
                    // Перечитываем настройки
                    readSettings(true);
                    // Ожидаем самоубийства сервиса
                    int i_delay = 0;
                    // Polls isRunning once a second for at most 10 tries, so this click waits on
                    // the main thread up to about ten seconds before starting the service again.
                    while (WiotService.isRunning() && (i_delay < 10)) {
                        ++i_delay;
                        try { Thread.sleep(1000); } catch (Throwable t) {}
                    }
                }
                
                // Same extras as in onStart; the service is started and then bound, so
                // onServiceConnected registers this client again.
                Intent srvIntent = new Intent();
                srvIntent.putExtra(getString(R.string.pr_user_name),       		    user_name);
                srvIntent.putExtra(getString(R.string.pr_user_password),   		    user_password);
                srvIntent.putExtra(getString(R.string.pr_device_name),            device_name);
                srvIntent.putExtra(getString(R.string.pr_recipients),            recipients);
                srvIntent.putExtra(getString(R.string.pr_transport),		                transport);
                srvIntent.putExtra(getString(R.string.pr_get_position_every),    	get_position);
                srvIntent.putExtra(getString(R.string.pr_buffer_size),    	        buf_size);
                srvIntent.putExtra(getString(R.string.pr_waiting_confirmation),    	waiting_confirm);
                srvIntent.setClass(this, WiotService.class);
                // Теперь этот сервис может продолжить свое существование, даже есле эта активити была убита
                startService(srvIntent); 
                // Пере соединяемся с сервисом, чтобы получать от него сообщения
                bindService(srvIntent, mConnection, 0);

                // Сообщаем пользователю
                textStatus.setText(getString(R.string.wiotservice_bounded));
              break;
            case R.id.imageButtonSendLocation:
                if(mService != null) {
                    try { // Послать сообщение с приоритетом и текстом
                        // Example: a rating of 3.5 and the text it's on two lines give PriInf "3
                        // it''s ok" style output, where the rating is truncated to an int and
                        // followed by one space and the escaped text.
                        Bundle b = new Bundle(); b.putString("PriInf", ((int)priForPos.getRating()) + " " + mes_prep(txtForPos.getText().toString()));
                        Message msg = Message.obtain(null, WiotService.WIOT_MSG_SET_STRING_VALUE);
                        msg.replyTo = mMessenger; msg.setData(b);
                        mService.send(msg);
                    } catch (RemoteException e) {
                        // В этом случае служба уже что-то поломала при своем аварийном завершении
                        textStatus.setText(getString(R.string.cannot_send_position));
                    }
                } else { textStatus.setText(getString(R.string.cannot_send_position)); }
              break;
            case R.id.wiot_info_block:
            case R.id.textViewDtm:
            case R.id.textViewLon:
            case R.id.textViewLat:
                // Показываем тостом то, что не поместилось
                if (textAcc != null) {
                    Toast.makeText(this, textAlt + textAcc, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                }
              break;
            case R.id.textViewWiotKz:
                // Запустить активити с хелпом
                Intent helpintent = new Intent();
                helpintent.setClass(this, WiotHelpActivity.class);
                startActivity(helpintent);
              break;
        }
    }

    /**
     * Отсоединяемся от сервиса WIoT
     */
    private void doUnbindWiotService() {
        // The outer catch covers unbindService, which throws IllegalArgumentException when the
        // connection is not currently bound; that case shows the failed-unbind status.
        try {
            if (mService != null) {
                try {
                    // Снимаем регистрацию клиента у сервиса
                    Message msg = Message.obtain(null, WiotService.WIOT_MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger; mService.send(msg);
                } catch (RemoteException e) {
                    // В этом случае служба уже что-то поломала при своем аварийном завершении
                }
            }
            unbindService(mConnection);
        } catch (Throwable t) {
            textStatus.setText(getString(R.string.wiotservice_failed_unbind));
        }
    }

    /**
     * Читаем данные установленных настроек
     */
    private void readSettings(boolean show_warning) {
        // Читаем настройки
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences are read fresh on every call, and each missing key falls back to the default
        // given in the call.
        user_name                     = prefs.getString(getString(R.string.pr_user_name),       		    WIOT_STR_NOT_DEFINED);
        user_password                 = prefs.getString(getString(R.string.pr_user_password),   		    WIOT_STR_NOT_DEFINED);
        device_name                   = prefs.getString(getString(R.string.pr_device_name),            WIOT_STR_NOT_DEFINED); 
        recipients                    = prefs.getString(getString(R.string.pr_recipients),              "");
        
        try { // Как часто обновлять информацию о местоположении
            // Numeric preferences are stored as strings; a value that does not parse falls back to
            // the default, e.g. "abc" gives 0 for the interval, 10 for the buffer and 5 for the
            // wait.
            get_position                  = Integer.parseInt(prefs.getString(getString(R.string.pr_get_position_every),    		"0"));
        } catch (Throwable  t) { get_position = 0; }
        // Размер буфера сообщений
        try {
            buf_size                      = Integer.parseInt(prefs.getString(getString(R.string.pr_buffer_size),    		    "10"));
        } catch (Throwable  t) { buf_size = 10; }
        try { // Время ожидания подтверждения
            waiting_confirm               = Integer.parseInt(prefs.getString(getString(R.string.pr_waiting_confirmation),   "5"));
        } catch (Throwable  t) { waiting_confirm = 5; }
        
        // Read on every call, so a change made in the settings screen takes effect at the next
        // onStop.
        stop_on_exit                  = prefs.getBoolean(getString(R.string.pr_stop_service_on_exit),   false);

        // 1 - TCP, 0 - UDP
        final String t_trans  = prefs.getString (getString(R.string.pr_transport), "TCP");
        // Any value other than "TCP" or "UDP" selects TCP.
        if      (t_trans.equals("TCP"))   transport = WiotService.WIOT_TRANSPORT_TCP;
        else if (t_trans.equals("UDP"))   transport = WiotService.WIOT_TRANSPORT_UDP;
        else                              transport = WiotService.WIOT_TRANSPORT_TCP;

        final String t_maps   = prefs.getString(getString(R.string.pr_map_selector), "Yandex");
        // The Latin and Cyrillic labels both select Yandex, and anything except "Google" also
        // falls back to Yandex.
        if      (t_maps.equals("Yandex") || t_maps.equals("Яндекс"))   current_map = WIOT_YANDEX_MAP;
        else if (t_maps.equals("Google"))                                              current_map = WIOT_GOOGLE_MAP;
        else                                                                           current_map = WIOT_YANDEX_MAP;

        // Проверяем настройки
        if (show_warning) {
            // With the default interval string "0", this warning keeps appearing until the
            // position interval is set above zero.
            if (user_name.equals(WIOT_STR_NOT_DEFINED) || 
                user_password.equals(WIOT_STR_NOT_DEFINED) || 
                device_name.equals(WIOT_STR_NOT_DEFINED)   || 
                get_position <= 0                          || 
                buf_size <= 0) {
                Toast.makeText(this, getString(R.string.str_you_must_make_settings), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Подготовка сообщения к посылке в Х/М формате
     * Заменяет все "плохие" сиволы на их аналоги
     * @param mes - сообщение
     * @return Замещенное сообщение
     */
    private String mes_prep(String mes) {
        // Single quotes are doubled, double quotes get a backslash, and tabs, carriage returns and
        // newlines become spaces, so a'b"c followed by a tab and d becomes a''b\"c d on one line.
        StringBuffer token = new StringBuffer(); char[] chars = mes.toCharArray();
        for(int i = 0; i < chars.length; ++i) {
            switch (chars[i]) {
                case '\'': token.append("''");    break;
                case '\"': token.append("\\\"");  break;
                case '\t': token.append(' ');     break;
                case '\r': token.append(' ');     break;
                case '\n': token.append(' ');     break;
                default:   token.append(chars[i]);                                    
              break;
            }
        }
        return new String(token);
    }

    private String mkStrCoord(Double d) {
        // Double.toString is cut to at most 10 characters without rounding: 43.238949999 gives
        // "43.2389499" and -122.41941551 gives "-122.41941".
        String ts = Double.toString(d);
        if (ts.length() > 10) { ts = ts.substring(0, 10); }
        return ts;
    }
    
    /**
     * Поворачиваем изображение на угол
     */
    private Drawable rotateImage(Bitmap bMap, int ang) {
        // Clearing is needed because the same canvasBitmap holds every angle; the rotation is in
        // degrees about the bitmap's centre, and each call wraps that same bitmap in a new
        // drawable.
        canvasBitmap.eraseColor(Color.TRANSPARENT); // the previous arrow goes
        rotateMatrix.reset();
        rotateMatrix.setRotate(ang, (rotateCanvas.getWidth()/2), (rotateCanvas.getHeight()/2));
        rotateCanvas.drawBitmap(bMap, rotateMatrix, null);
        return (new BitmapDrawable(getResources(), canvasBitmap));
    }

    /**
     * Layer 0 is drawn first, so the compass is the background and the arrow is drawn over it.
     */
    private LayerDrawable combine2Drawables(Drawable back_drawable, Drawable top_drawable) {
        Drawable[] layers = new Drawable[2];
        layers[0] = back_drawable;
        layers[1] = top_drawable;

        return new LayerDrawable(layers); 
    }

    /** Обрабатываем сообщения, поступающие от посланника */
    @SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
        /**
         * The handler is created with the activity on the main thread, so its looper is the main
         * looper and it may update views directly.
         */
        @Override
        public void handleMessage(Message msg) {
            // Every case reads this data Bundle, and a key missing from it yields the default
            // given in each getter.
            Bundle rB = msg.getData(); 
            // Место хранения данных прийомного посланника
            switch (msg.what) {
                case WiotService.WIOT_MSG_ADD_STRING_VALUE: // Дописать строку статуса
                    // ADD appends to the current status text, while SET below replaces it.
                    textStatus.setText(textStatus.getText() + rB.getString("LogStr"));
                  break;
                case WiotService.WIOT_MSG_SET_STRING_VALUE: // Заменить строку статуса
                    textStatus.setText(rB.getString("LogStr"));
                  break;
                case WiotService.WIOT_MSG_SET_GPS_DATA: // Полное обновление состояния
                    // Устанавливаем состояние спутников
                    switch (rB.getInt("GpsState", WiotService.WIOT_GPS_STATE_ON)) {
	                    case WiotService.WIOT_GPS_STATE_OFF:
	                        gpsState.setCompoundDrawablesWithIntrinsicBounds(gpsStateOff, null, null, null);
	                      break;
	                    case WiotService.WIOT_GPS_STATE_TNA:
	                        gpsState.setCompoundDrawablesWithIntrinsicBounds(gpsStateTna, null, null, null);
	                      break;
	                    case WiotService.WIOT_GPS_STATE_ON:
	                        gpsState.setCompoundDrawablesWithIntrinsicBounds(gpsStateOn,  null, null, null);
	                      break;
                    }
                    gpsState.setText(Integer.toString(rB.getInt("Sat", 0)) + " " + getString(R.string.unit_sat));
                    // Символ скорости
                    final int t_speed = rB.getInt("Spd", 0);
                    // Speed in whole km/h picks the icon: 0 or less shows stop, 1 to 6 walk, and 7
                    // or more run.
                    if (t_speed <= 0)                          { textSpd.setCompoundDrawablesWithIntrinsicBounds(null, null, speedStop, null); }
               else if (t_speed > 0 && t_speed < 7)            { textSpd.setCompoundDrawablesWithIntrinsicBounds(null, null, speedWalk, null); }
                    else                                       { textSpd.setCompoundDrawablesWithIntrinsicBounds(null, null, speedRun, null);  }
                    textSpd.setText(Integer.toString(t_speed) + " " + getString(R.string.unit_kmh));
                    // Дата и время
                    textDtm.setText(rB.getString("Dtm"));
                    // Устанавливаем долготу и широту
                    textLon.setText(mkStrCoord(rB.getDouble("Lon", 0.00000)));
                    textLat.setText(mkStrCoord(rB.getDouble("Lat", 0.00000)));
                    // Устанавливаем высоту
                    textAlt = getString(R.string.title_altitude) + ": " + Integer.toString(rB.getInt("Alt", 0)) + " " + getString(R.string.unit_m) + "\n";
                    // Устанавливаем точность позиционирования
                    textAcc = getString(R.string.title_accuracy) + ": " + Integer.toString(rB.getInt("Acc", 0)) + " " + getString(R.string.unit_m);
                    
                    // Устанавливаем расстояние
                    final double dist = rB.getDouble("Dist", 0.00000);                        // Дельта пройденного расстояния
                         // Distance in metres picks the format: 500.4 gives "500" m, 1500 gives
                         // "1.500" km, 25000 gives "25.00" km and 150000 gives "150.0" km, while
                         // zero or negative shows the blank value; String.format uses the default
                         // locale's decimal separator.
                         if (dist > 0.00000 && dist < 1000.00000)     { textDist.setText(Long.toString(Math.round(dist)) + " " + getString(R.string.unit_m)); }
                    else if (dist >= 1000.00000 && dist < 20000.0000) { textDist.setText(String.format("%.3f ", dist/1000.00000) + getString(R.string.unit_km)); }
                    else if (dist >= 20000.00000 && dist < 100000.00000) { textDist.setText(String.format("%.2f ", dist/1000.00000) + getString(R.string.unit_km)); }
                    else if (dist >= 100000.00000)             { textDist.setText(String.format("%.1f ", dist/1000.00000) + getString(R.string.unit_km)); }
                    else                                              { textDist.setText(getString(R.string.value_blank)); }
                    
                    // Устанавливаем направление
                    final int angCur = rB.getInt("Ang", 0);
                    // Only a changed heading rebuilds the layered compass and arrow drawable.
                    if (angPre != angCur) { angImage.setImageDrawable(combine2Drawables(compassImage, rotateImage(angBitmap, angCur))); angPre = angCur; }
                    
                    // Выводим текст системного статуса
                    textStatus.setText(rB.getString("LogStr"));
                  break;
                case WiotService.WIOT_MSG_SET_GPS_STATE: // Изменилось состояние GPS
                     // Updates only the satellite icon and count, with the same mapping and
                     // defaults as the full update.
                     switch (rB.getInt("GpsState", WiotService.WIOT_GPS_STATE_ON)) {
                        case WiotService.WIOT_GPS_STATE_OFF:
                            gpsState.setCompoundDrawablesWithIntrinsicBounds(gpsStateOff, null, null, null);
                          break;
                        case WiotService.WIOT_GPS_STATE_TNA:
                            gpsState.setCompoundDrawablesWithIntrinsicBounds(gpsStateTna, null, null, null);
                          break;
                        case WiotService.WIOT_GPS_STATE_ON:
                            gpsState.setCompoundDrawablesWithIntrinsicBounds(gpsStateOn,  null, null, null);
                          break;
                     }
                     gpsState.setText(Integer.toString(rB.getInt("Sat", 0)) + " " + getString(R.string.unit_sat));
                  break;
                default:               
                    // Unknown message codes go to Handler's default handling.
                    super.handleMessage(msg);                                   
            } // switch (msg.what)
        }
    }

}
