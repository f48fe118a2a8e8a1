/*
 * Shows the live position reported by WiotService on a Yandex map, along with the current speed
 * and distance. In onResume the activity binds to the service and registers its own Messenger, so
 * the service can push GPS messages to IncomingHandler. The handler rotates a bearing icon,
 * replaces the single location overlay, scrolls the map and updates the text fields. onPause
 * unregisters, unbinds and saves the last fix and zoom to the activity's preferences, and onCreate
 * reads them back.
 */
package com.minetix.wiotlite;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.TextView;
import android.widget.Toast;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

//Activity для карты Yandex
public class YandexMapActivity extends Activity {
	//переменные для обновления отображения
	private TextView textSpd;      // вид скорости
	private TextView textDist;     // вид дистанции
	/**
	 * Starts at 0, so a first fix with angle 0 keeps angCurBitmap as the unrotated icon and no
	 * rotation is done.
	 */
	private int angPre=0;          // предыдущее значение направления
	//операции с направлением делаем через Canvas в памяти
	private Bitmap angBitmap;
	/**
	 * Once a rotation has run, this points at canvasBitmap, so each later rotation overwrites the
	 * image it refers to.
	 */
	private Bitmap angCurBitmap;
	private Bitmap canvasBitmap;
	private Canvas rotateCanvas;
	private Matrix rotateMatrix;
	//переменные для карты 
	private MapController mMapController;
	private OverlayManager mOverlayManager;
	// исторические данные последнего положения карты при закрытии приложения.
	private double last_lon=63.595782;
	private double last_lat=53.203563;
	private float  last_zoom=15;     
	
	private Overlay pOverlay;    // Overlay для Yandex maps
	private OverlayItem prevMyLocItem;      //предыдущий Item для показа местоположения

	// коммуникация с сервисом wiot
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	private Messenger mService = null;
	/**
	 * Wraps the binder in a Messenger and sends REGISTER_CLIENT with replyTo set to mMessenger,
	 * which is how the service's replies reach IncomingHandler.
	 */
	private ServiceConnection mConnection = new ServiceConnection(){
	    public void onServiceConnected(ComponentName className,IBinder service){
	    	mService = new Messenger(service);
			Toast.makeText(YandexMapActivity.this, getString(R.string.wiotservice_attaced), Toast.LENGTH_SHORT).show();
	    	try {
	    		// 1 - регистрация клиента в сервисе
	    		Message msg = Message.obtain(null,WiotService.WIOT_MSG_REGISTER_CLIENT);
	            msg.replyTo = mMessenger;
	            mService.send(msg);
	        } catch(RemoteException e){
	            // сервис упал
	        }
	     }
	    // Clearing mService makes onPause skip the unregister message.
	    public void onServiceDisconnected(ComponentName className){
	    	mService = null;
	    }
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //      забираем старые данные из настроек
        SharedPreferences last_data=getPreferences(MODE_PRIVATE);
        // Coordinates are stored as floats, so the saved position loses some double precision.
        last_lon=last_data.getFloat("pr_last_lon",63.595783f);
        last_lat=last_data.getFloat("pr_last_lat",53.203564f);
        last_zoom=last_data.getFloat("pr_last_zoom",15.0f);

        angBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.ic_bearing);
        angCurBitmap=angBitmap;
        // A mutable ARGB_8888 copy the same size as the icon, cleared to transparent, serves as
        // the drawing target for every rotation.
        canvasBitmap=angBitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvasBitmap.eraseColor(Color.TRANSPARENT);
        rotateCanvas=new Canvas(canvasBitmap);
        rotateMatrix=new Matrix();
        setContentView(R.layout.yandex_map_activity);
        //найдем нужные поля на экране
        textSpd=(TextView) findViewById(R.id.textViewSpeed_Y);
        textDist=(TextView) findViewById(R.id.textViewDist_Y);
        
        MapView mMapView=(MapView) findViewById(R.id.yandex_map);
        mMapView.showZoomButtons(true);
        mMapView.showJamsButton(false);
        mMapView.showFindMeButton(false);  //отключим всю лишню автоматику
		mMapController=mMapView.getMapController();
		mOverlayManager=mMapController.getOverlayManager();
		// The built-in my-location marker is turned off, because the position is drawn by this
		// activity's own overlay.
		mOverlayManager.getMyLocation().setEnabled(false);
		pOverlay=null;
		prevMyLocItem=null;
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	}

    @Override
    protected void onResume(){
    	super.onResume();
        //установим исторические данные в текущие
		mMapController.setPositionAnimationTo(new GeoPoint(last_lat,last_lon));
		mMapController.setZoomCurrent(last_zoom);
        //Присоединяем сервис WIOT к Activity
    	Intent  srvIntent=new Intent();
    	srvIntent.setClass(this, WiotService.class);
    	// The flags are 0, without BIND_AUTO_CREATE, so the service is not created by this call
    	// and onServiceConnected fires only while the service exists.
    	bindService(srvIntent, mConnection, 0);    	
    }
    
    @Override
    protected void onPause(){
    	// Unregistering comes before unbinding so the service stops sending to this handler. Any
    	// Throwable from unbinding is swallowed so the preferences below are still written.
    	try {
    		if(mService!=null){
    			try{
    				// 2 - отмена регистрации клиента в сервисе
    				Message msg=Message.obtain(null,WiotService.WIOT_MSG_UNREGISTER_CLIENT);
    				msg.replyTo=mMessenger;
    				mService.send(msg);
    				} catch (RemoteException e){
    					}
    				}
    		unbindService(mConnection);
    		} catch(Throwable t){
    			}
    	//попали на паузу-запишем имеющиеся данные о последнем отображении карты
        SharedPreferences last_data=getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor=last_data.edit();
        editor.putFloat("pr_last_lon",(float)last_lon);
        editor.putFloat("pr_last_lat",(float)last_lat);
        // The zoom comes from the map itself, while latitude and longitude come from the last GPS
        // fix, not from where the user panned.
        last_zoom=mMapController.getZoomCurrent();
        editor.putFloat("pr_last_zoom",last_zoom);
        editor.commit();
        super.onPause();
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	}

    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	}    
    
    // повернуть битмап на указанное число градусов
	private Bitmap rotateImage(Bitmap bMap,int ang){
		// очищаем холст от предыдущего поворота
		canvasBitmap.eraseColor(Color.TRANSPARENT);
		rotateMatrix.reset();
		rotateMatrix.setRotate(ang,rotateCanvas.getWidth()/2,rotateCanvas.getHeight()/2);
		rotateCanvas.drawBitmap(bMap, rotateMatrix, null);
		return canvasBitmap;		
		}

    //нанесем на карту местоположение
    private void showMyLocations(GeoPoint gp,Bitmap bMap){
    	OverlayItem myLoc=new OverlayItem(gp,new BitmapDrawable(getResources(),bMap));
    	if(prevMyLocItem!=null && pOverlay!=null){
    		pOverlay.removeOverlayItem(prevMyLocItem);
    		}
    	if(pOverlay!=null){
    		mOverlayManager.removeOverlay(pOverlay);
    		}
    	pOverlay=new Overlay(mMapController);
    	pOverlay.addOverlayItem(myLoc);
    	prevMyLocItem=myLoc;
    	mOverlayManager.addOverlay(pOverlay);
		} 

	// обработчик сообщений от сервиса
    class IncomingHandler extends Handler{
    	@Override
    	public void handleMessage(Message msg){
    		Bundle rB;
    		double lat,lon;
    		rB=msg.getData();
            switch (msg.what){
              case WiotService.WIOT_MSG_SET_GPS_DATA: // данные GPS
            	// 555 - координат ещё нет
              	lon=rB.getDouble("Lon",555);
            	lat=rB.getDouble("Lat",555);
            	if(lon==555) break;   
            	GeoPoint gp=new GeoPoint(lat,lon);
            	// угол поворота картинки "направление"
            	int angCur=rB.getInt("Ang",0);
            	// The bitmap is re-rotated only when the angle changes. Otherwise the last rotated
            	// bitmap is wrapped again in a new drawable.
            	if(angPre!=angCur){
            	    angCurBitmap=rotateImage(angBitmap,angCur);
            	    showMyLocations(gp,angCurBitmap);
            	    angPre=angCur;
            	    }
            	else{
            		showMyLocations(gp,angCurBitmap);
            		}
            	//прокручиваем карту
              	mMapController.setPositionAnimationTo(gp);
              	last_lon=lon;   // обновили историю 
              	last_lat=lat;   
            	//обновляем отображение скорости
              	int t_speed=rB.getInt("Spd",0);
              	// For example, Spd 42 is shown as "42" followed by the km/h unit string.
              	textSpd.setText(Integer.toString(t_speed)+" "+getString(R.string.unit_kmh));
            	//показываем дистанцию
              	double dist=rB.getDouble("Dist",0.0);
              	// For example, 850.4 shows "850 m", 1234.0 shows "1.234 km", 25000 shows "25.00
              	// km" and 150000 shows "150.0 km". Zero or negative values show the blank string.
              	// String.format uses the default locale, so the decimal separator may be a comma.
              	if(dist>0.0 && dist<1000.0){
              		textDist.setText(Long.toString(Math.round(dist))+" "+getString(R.string.unit_m));
              		}
              	else if(dist>=1000 && dist<20000){
                	textDist.setText(String.format("%.3f ",dist/1000.0)+getString(R.string.unit_km));
              		}
              	else if(dist>=20000 && dist<100000){
                	textDist.setText(String.format("%.2f ",dist/1000.0)+getString(R.string.unit_km));
              		}
              	else if(dist>=100000){
                	textDist.setText(String.format("%.1f ",dist/1000.0)+getString(R.string.unit_km));
              		}
              	else{
              		textDist.setText(getString(R.string.value_blank));
              		}
            	break;
              default:
            	// Messages with any other code go to the base Handler.
            	super.handleMessage(msg);
    			} 
    		}
    	} 
}
