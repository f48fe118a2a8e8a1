package com.minetix.wiotlite;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMapActivity extends FragmentActivity implements OnCameraChangeListener
{
	private GoogleMap googleMap;						// Здесь мы будем отрисовывать карту
	private Bitmap angBitmap;							// Рисунок стрелочки направления
	private Bitmap canvasBitmap;  						// Экран в виде растра
	private Canvas rotateCanvas;  						// Холст для рисования
	private Matrix rotateMatrix;						// Матрица для смены углов
	private Bitmap angCurBitmap;						// Рисунок стрелочки в текущем положении
	private int angPre = 0;								// Предыдущий ранее нарисованный угол
	private TextView textSpd;							// Скорость бегунка
	private TextView textDist;							// Пройденное расстояние 
	private double last_lon = 63.595782;				// долгота 
	private double last_lat = 53.203563;				// широта
	private float last_zoom = 15;						// масштаб
	private Marker currentPosition = null;				// текущее положение
    private final static int MSG_REGISTER_CLIENT = 1;			// MSG подключиться к сервису
    private final static int MSG_UNREGISTER_CLIENT = 2;			// MSG отключиться от сервиса
    private final static int MSG_SET_COORDINATES = 3;			// MSG получена очередная координата
 
	/**
	 * The handler is built on the main thread, so handleMessage runs there and may update the
	 * TextViews.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Messenger mService = null;								// Здесь храним канал к серверу
    private ServiceConnection mConnection = new ServiceConnection() // Подключение к серверу
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            mService = new Messenger(service);
    		Toast.makeText(GoogleMapActivity.this, 
    				getString(R.string.wiotservice_attaced), 
    				Toast.LENGTH_SHORT
    				).show();
            try 
            {
                // replyTo tells the service where to send MSG_SET_COORDINATES messages back to
                // this activity.
                Message msg = Message.obtain(null,MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } 
            catch (RemoteException e) 
            {
                // In this case the service has crashed before we could even do anything with it
            }
        }
        public void onServiceDisconnected(ComponentName className) 
        {
            mService = null;
        }
    };
                
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if(resultCode != ConnectionResult.SUCCESS)
			GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1122).show();
		
		setContentView(R.layout.google_map_activity);			// Будем показывать вот это
																// Найдем поля вывода
		textSpd = (TextView)findViewById(R.id.textViewSpeed_G);
		textDist = (TextView)findViewById(R.id.textViewDist_G);
		
		SharedPreferences last_data = getPreferences(MODE_PRIVATE); // Работаем со своим файлом настроек (в папке программы)
		last_lon = last_data.getFloat("pr_last_lon", 63.595783F); 	// последняя показанная долгота
		last_lat = last_data.getFloat("pr_last_lat", 53.203564F); 	// последняя показанная широта
		last_zoom = last_data.getFloat("pr_last_zoom", 15F); 		// последний показанный зум

// Выведем стрелку направления, куда движемся
		angBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bearing);
		angCurBitmap = angBitmap;
		// A mutable ARGB_8888 copy has the same size as the arrow. Erasing it leaves a
		// transparent field to draw the turned arrow into.
		canvasBitmap = angBitmap.copy(Bitmap.Config.ARGB_8888, true);
		canvasBitmap.eraseColor(Color.TRANSPARENT);
		rotateCanvas = new Canvas(canvasBitmap);
		rotateMatrix = new Matrix();
		
// показать карту
		SupportMapFragment supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.google_map_activity);
		// getMap can return null when Play services are unusable. Every later map call checks for
		// null.
		googleMap = supportMapFragment.getMap();
		if(googleMap != null)
		{
			googleMap.setMyLocationEnabled(false);
			// The zoom chosen by the user is stored in last_zoom, and each new fix reuses it.
			googleMap.setOnCameraChangeListener(this);			// запоминаем зум, выбранный пользователем
		}
	}
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		if (googleMap != null) 
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(last_lat, last_lon), 
					last_zoom));
		
        Intent srvIntent = new Intent();
		srvIntent.setClass(this, WiotService.class);
	    // Flags 0 binds without BIND_AUTO_CREATE. onServiceConnected fires only while WiotService
	    // is running.
	    bindService(srvIntent, mConnection, 0);
	}
	@Override
	protected void onPause()
	{
		try
		{
	    	if(mService != null)
	    	{
				try 
				{
		            // This unregisters before unbinding, so the service stops sending to
		            // mMessenger. The outer catch also swallows the exception unbindService throws
		            // when nothing is bound.
		            Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
		            mService.send(msg);
				} 
				catch (RemoteException e) 
				{
				}
	    	}
			unbindService(mConnection);
		}
		catch(Throwable t)
		{
		}

		SharedPreferences last_data = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = last_data.edit();
		// Coordinates are stored as float, which keeps about 7 significant digits (63.595782
		// becomes roughly 63.59578).
		editor.putFloat("pr_last_lon", (float)last_lon); 		// последняя показанная долгота
		editor.putFloat("pr_last_lat", (float)last_lat); 		// последняя показанная широта
		editor.putFloat("pr_last_zoom", last_zoom);	    		// последний показанный зум
		editor.commit();
		super.onPause();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	// Поворачивает рисунок на заданный угол (в градусах) вокруг центра холста
	private Bitmap rotateImage(Bitmap bMap, int ang)
	{
		// The pivot is the centre of the canvas. canvasBitmap was copied from angBitmap, so the
		// arrow turns about its own centre.
		canvasBitmap.eraseColor(Color.TRANSPARENT);						// the previous arrow goes
		rotateMatrix.reset();
		rotateMatrix.setRotate(ang, 
				rotateCanvas.getWidth()/2, 
				rotateCanvas.getHeight()/2);
		rotateCanvas.drawBitmap(bMap, rotateMatrix, null);
		return canvasBitmap;
	}
	/**
	 * This keeps at most one position marker. If the map is null, none is kept.
	 */
	private void showMyLocations(LatLng gp, Bitmap bMap)
	{
		if(currentPosition != null)
		{
			currentPosition.remove();
			currentPosition = null;
		}
		if(googleMap != null)
			currentPosition = googleMap.addMarker(new MarkerOptions()
						.position(gp)
						.icon(BitmapDescriptorFactory.fromBitmap(bMap)));
	}
	/** Обработчик сообщений от сервиса
 */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
        	Bundle data = msg.getData();
            switch (msg.what) 
            {
				case MSG_SET_COORDINATES:								// Получены очередные данные (там много чего)
					double t_lon, t_lat;
					t_lon = data.getDouble("Lon", 555.0);				// Долгота
					t_lat = data.getDouble("Lat", 555.0);				// Широта
					// 555.0 is outside the valid longitude range, so it marks a message without
					// "Lon"; such messages change nothing on screen. Latitude is not checked on
					// its own.
					if(t_lon != 555.0)
					{
						LatLng gp = new LatLng(t_lat, t_lon);
						int angCur = data.getInt("Ang", 0);
						// The arrow is redrawn only when the angle changes. rotateImage always
						// returns the same shared canvasBitmap, so angCurBitmap points at that
						// buffer after the first turn.
						if(angPre != angCur)       			// Нарисуем знак "Я здесь" и повернем его как надо
						{
							angCurBitmap = rotateImage(angBitmap, angCur);
							showMyLocations(gp, angCurBitmap);
							angPre = angCur;
						}
						else
							showMyLocations(gp, angCurBitmap);
						
						if (googleMap != null) 
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
									new LatLng(t_lat, t_lon), 
									last_zoom));
						
						
						last_lon = t_lon;
						last_lat = t_lat;
						
						int t_speed = data.getInt("Spd", 0);				// Извлечем скорость, если она есть
						textSpd.setText(Integer.toString(t_speed) + 
								" " +
								getString(R.string.unit_kmh));
						
						double dist = data.getDouble("Dist", 0.0);			// Извлечем пройденное
						// For example, 850.4 gives "850 m", 12345 gives "12.345 km", 45678 gives
						// "45.68 km" and 123456 gives "123.5 km". Zero or below shows the blank
						// value. String.format uses the default locale, so the decimal mark may be
						// a comma.
						if(dist > 0.0 && dist < 1000.0)
							textDist.setText(Long.toString(Math.round(dist)) + 
									" " +
									getString(R.string.unit_m));
						else if(dist >= 1000.0 && dist < 20* 1000.0)
							textDist.setText(
									String.format("%.3f ", dist/ 1000.0) + 
									getString(R.string.unit_km));
						else if(dist >= 20* 1000.0 && dist < 100* 1000.0)
							textDist.setText(
									String.format("%.2f ", dist/ 1000.0) + 
									getString(R.string.unit_km));
						else if(dist >= 100* 1000.0)
							textDist.setText(
									String.format("%.1f ", dist/ 1000.0) + 
									getString(R.string.unit_km));
						else
							textDist.setText(getString(R.string.value_blank));
					}
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

	@Override
	public void onCameraChange(CameraPosition cameraPosition)
	{
		last_zoom =  cameraPosition.zoom;
	}

	
}
