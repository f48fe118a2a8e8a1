package com.minetix.wiotlite;

public final class R
{
    public static final class array
    {
        public static final int wiot_maps=0x7f070001;
        public static final int wiot_transport=0x7f070000;
    }
    public static final class attr
    {
        public static final int cameraBearing=0x7f010001;
        public static final int cameraTargetLat=0x7f010002;
        public static final int cameraTargetLng=0x7f010003;
        public static final int cameraTilt=0x7f010004;
        public static final int cameraZoom=0x7f010005;
        public static final int mapType=0x7f010000;
        public static final int uiCompass=0x7f010006;
        public static final int uiRotateGestures=0x7f010007;
        public static final int uiScrollGestures=0x7f010008;
        public static final int uiTiltGestures=0x7f010009;
        public static final int uiZoomControls=0x7f01000a;
        public static final int uiZoomGestures=0x7f01000b;
        public static final int useViewLifecycle=0x7f01000c;
        public static final int zOrderOnTop=0x7f01000d;
    }
    public static final class color
    {
        public static final int background=0x7f080003;
        public static final int black=0x7f080002;
        public static final int green=0x7f080001;
        public static final int text_edit=0x7f080005;
        public static final int text_hint=0x7f080006;
        public static final int text_title=0x7f080007;
        public static final int text_value=0x7f080008;
        public static final int text_view=0x7f080009;
        public static final int white=0x7f080000;
        public static final int wiotAnchor=0x7f080004;
    }
    public static final class dimen
    {
        public static final int activity_horizontal_margin=0x7f090000;
        public static final int activity_vertical_margin=0x7f090003;
        public static final int default_margin=0x7f090001;
        public static final int default_padding=0x7f090002;
        public static final int title_margin=0x7f090004;
    }
    public static final class drawable
    {
        public static final int corners=0x7f020000;
        public static final int ic_background=0x7f020001;
        public static final int ic_bearing=0x7f020002;
        public static final int ic_compass=0x7f020003;
        public static final int ic_direction=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int ic_map=0x7f020006;
        public static final int ic_reload=0x7f020007;
        public static final int ic_satellite_off=0x7f020008;
        public static final int ic_satellite_on=0x7f020009;
        public static final int ic_satellite_tna=0x7f02000a;
        public static final int ic_settings=0x7f02000b;
        public static final int ic_speed_run=0x7f02000c;
        public static final int ic_speed_stop=0x7f02000d;
        public static final int ic_speed_walk=0x7f02000e;
        public static final int ic_tracker=0x7f02000f;
        public static final int log=0x7f020010;
        public static final int wiot_background=0x7f020011;
        public static final int wiot_button=0x7f020012;
        public static final int wiot_button_disabled=0x7f020013;
        public static final int wiot_button_enabled=0x7f020014;
        public static final int wiot_button_focused=0x7f020015;
        public static final int wiot_button_pressed=0x7f020016;
        public static final int ymk_balloon_black=0x7f020017;
        public static final int ymk_balloon_tail_black=0x7f020018;
        public static final int ymk_balloon_text_color=0x7f020019;
        public static final int ymk_empty_image=0x7f02001a;
        public static final int ymk_find_me_drawable=0x7f02001b;
        public static final int ymk_no_map_image=0x7f02001c;
        public static final int ymk_scale=0x7f02001d;
        public static final int ymk_sgrayvga=0x7f02001e;
        public static final int ymk_sgreenvga=0x7f02001f;
        public static final int ymk_sredvga=0x7f020020;
        public static final int ymk_stricolorvga=0x7f020021;
        public static final int ymk_syellowvga=0x7f020022;
        public static final int ymk_tlight_loading=0x7f020023;
        public static final int ymk_tlight_no_level_active=0x7f020024;
        public static final int ymk_tlight_no_level_active_pressed=0x7f020025;
        public static final int ymk_tlight_no_level_inactive=0x7f020026;
        public static final int ymk_tlight_no_level_inactive_pressed=0x7f020027;
        public static final int ymk_tlight_no_level_loading_1=0x7f020028;
        public static final int ymk_tlight_no_level_loading_2=0x7f020029;
        public static final int ymk_tlight_no_level_loading_3=0x7f02002a;
        public static final int ymk_user_location_gps=0x7f02002b;
        public static final int ymk_user_location_lbs=0x7f02002c;
        public static final int ymk_where_am_i=0x7f02002d;
        public static final int ymk_where_am_i_pressed=0x7f02002e;
        public static final int ymk_ya_logo=0x7f02002f;
        public static final int ymk_zoom_minus=0x7f020030;
        public static final int ymk_zoom_minus_drawable=0x7f020031;
        public static final int ymk_zoom_minus_pressed=0x7f020032;
        public static final int ymk_zoom_plus=0x7f020033;
        public static final int ymk_zoom_plus_drawable=0x7f020034;
        public static final int ymk_zoom_plus_pressed=0x7f020035;
    }
    public static final class id
    {
        public static final int action_settings=0x7f050026;
        public static final int editTextMessage=0x7f05000b;
        public static final int editTextStatus=0x7f050017;
        public static final int google_map_activity=0x7f050005;
        public static final int hybrid=0x7f050004;
        public static final int imageButtonReload=0x7f05000a;
        public static final int imageButtonSendLocation=0x7f05000d;
        public static final int imageButtonSettings=0x7f050008;
        public static final int imageViewAng=0x7f050009;
        public static final int none=0x7f050000;
        public static final int normal=0x7f050001;
        public static final int ratingBarPriority=0x7f05000c;
        public static final int satellite=0x7f050002;
        public static final int scrollView1=0x7f050019;
        public static final int terrain=0x7f050003;
        public static final int textView2=0x7f05001a;
        public static final int textViewDist=0x7f05000f;
        public static final int textViewDist_G=0x7f050007;
        public static final int textViewDist_Y=0x7f05001d;
        public static final int textViewDtm=0x7f050012;
        public static final int textViewLat=0x7f050016;
        public static final int textViewLatTitle=0x7f050015;
        public static final int textViewLon=0x7f050014;
        public static final int textViewLonTitle=0x7f050013;
        public static final int textViewSatellites=0x7f05000e;
        public static final int textViewSpeed=0x7f050010;
        public static final int textViewSpeed_G=0x7f050006;
        public static final int textViewSpeed_Y=0x7f05001c;
        public static final int textViewWiotKz=0x7f050018;
        public static final int wiot_info_block=0x7f050011;
        public static final int yandex_map=0x7f05001b;
        public static final int ymk_balloon_text_view=0x7f05001e;
        public static final int ymk_find_me=0x7f050025;
        public static final int ymk_scale=0x7f050021;
        public static final int ymk_screen_buttons_bottom=0x7f050020;
        public static final int ymk_screen_buttons_top=0x7f05001f;
        public static final int ymk_semaphore=0x7f050022;
        public static final int ymk_zoom_in=0x7f050023;
        public static final int ymk_zoom_out=0x7f050024;
    }
    public static final class layout
    {
        public static final int google_map_activity=0x7f030000;
        public static final int wiot_activity=0x7f030001;
        public static final int wiot_activity_l=0x7f030002;
        public static final int wiot_help_activity=0x7f030003;
        public static final int wiot_settings_activity=0x7f030004;
        public static final int yandex_map_activity=0x7f030005;
        public static final int ymk_balloon_default_layout=0x7f030006;
        public static final int ymk_screen_buttons_layout=0x7f030007;
    }
    public static final class menu
    {
        public static final int settings=0x7f0b0000;
        public static final int wiot=0x7f0b0001;
    }
    public static final class string
    {
        public static final int action_settings=0x7f060018;
        public static final int app_name=0x7f060017;
        public static final int app_settings_name=0x7f060026;
        public static final int auth_client_availability_notification_title=0x7f06000e;
        public static final int auth_client_play_services_err_notification_msg=0x7f06000f;
        public static final int auth_client_requested_by_msg=0x7f060010;
        public static final int buffer_size=0x7f06002f;
        public static final int bytes_sent=0x7f06004d;
        public static final int cannot_add_gps_listeners=0x7f060053;
        public static final int cannot_bind_inet=0x7f060049;
        public static final int cannot_send_position=0x7f060048;
        public static final int common_google_play_services_enable_button=0x7f060006;
        public static final int common_google_play_services_enable_text=0x7f060005;
        public static final int common_google_play_services_enable_title=0x7f060004;
        public static final int common_google_play_services_install_button=0x7f060003;
        public static final int common_google_play_services_install_text_phone=0x7f060001;
        public static final int common_google_play_services_install_text_tablet=0x7f060002;
        public static final int common_google_play_services_install_title=0x7f060000;
        public static final int common_google_play_services_unknown_issue=0x7f060009;
        public static final int common_google_play_services_unsupported_text=0x7f06000b;
        public static final int common_google_play_services_unsupported_title=0x7f06000a;
        public static final int common_google_play_services_update_button=0x7f06000c;
        public static final int common_google_play_services_update_text=0x7f060008;
        public static final int common_google_play_services_update_title=0x7f060007;
        public static final int common_signin_button_text_long=0x7f06000d;
        public static final int device_name=0x7f060029;
        public static final int get_position_every=0x7f06002b;
        public static final int gps_state_img=0x7f060055;
        public static final int help_text=0x7f060016;
        public static final int host_not_found=0x7f06004a;
        public static final int i_am_here=0x7f06001e;
        public static final int illegal_argument=0x7f06004b;
        public static final int io_error=0x7f060054;
        public static final int map_viewer=0x7f06001a;
        public static final int maps_not_implemented=0x7f060064;
        public static final int no_data=0x7f060021;
        public static final int no_location_available=0x7f06004f;
        public static final int no_new_location=0x7f060050;
        public static final int no_permissions=0x7f06004c;
        public static final int no_reply=0x7f060051;
        public static final int please_wait_to_send=0x7f060041;
        public static final int pr_buffer_size=0x7f06002e;
        public static final int pr_device_name=0x7f060028;
        public static final int pr_get_position_every=0x7f06002a;
        public static final int pr_map_selector=0x7f06006a;
        public static final int pr_recipients=0x7f06003c;
        public static final int pr_stop_service_on_exit=0x7f06003f;
        public static final int pr_transport=0x7f060065;
        public static final int pr_user_name=0x7f060023;
        public static final int pr_user_password=0x7f060024;
        public static final int pr_waiting_confirmation=0x7f06002c;
        public static final int push_to_buffer=0x7f06004e;
        public static final int recipients=0x7f06003d;
        public static final int reload_and_restart=0x7f06003b;
        public static final int run_tracker=0x7f060019;
        public static final int satellite_num=0x7f060056;
        public static final int sel_transport=0x7f060067;
        public static final int select_priority=0x7f06001d;
        public static final int send_my_location=0x7f06001b;
        public static final int short_message=0x7f06001f;
        public static final int show_status=0x7f060020;
        public static final int stop_service_on_exit=0x7f060040;
        public static final int str_buffer_size=0x7f060030;
        public static final int str_enter_device_name=0x7f060035;
        public static final int str_enter_password=0x7f060036;
        public static final int str_enter_username=0x7f060037;
        public static final int str_get_position_every=0x7f060034;
        public static final int str_map_selector=0x7f06006c;
        public static final int str_number_1_60=0x7f060033;
        public static final int str_recepients=0x7f06003e;
        public static final int str_service_running=0x7f06003a;
        public static final int str_service_stopped=0x7f060039;
        public static final int str_time_period_sec=0x7f060032;
        public static final int str_transport=0x7f060066;
        public static final int str_waiting_confirmation=0x7f060031;
        public static final int str_you_must_make_settings=0x7f060038;
        public static final int title_accuracy=0x7f06005b;
        public static final int title_altitude=0x7f06005a;
        public static final int title_angle=0x7f060063;
        public static final int title_dtm=0x7f060057;
        public static final int title_latitude=0x7f060059;
        public static final int title_longitude=0x7f060058;
        public static final int title_map_selector=0x7f06006b;
        public static final int title_speed=0x7f06005c;
        public static final int title_wiot_help_activity=0x7f060068;
        public static final int title_wiot_map_activity=0x7f060069;
        public static final int unit_km=0x7f06006e;
        public static final int unit_kmh=0x7f06005f;
        public static final int unit_m=0x7f060060;
        public static final int unit_meters=0x7f060061;
        public static final int unit_sat=0x7f060062;
        public static final int user_name=0x7f060025;
        public static final int user_password=0x7f060027;
        public static final int user_settings=0x7f06001c;
        public static final int value_blank=0x7f06006d;
        public static final int value_float0=0x7f06005e;
        public static final int value_int0=0x7f06005d;
        public static final int waiting_confirmation=0x7f06002d;
        public static final int wiotservice_and_task=0x7f060042;
        public static final int wiotservice_attaced=0x7f060044;
        public static final int wiotservice_bounded=0x7f060046;
        public static final int wiotservice_disconnected=0x7f060045;
        public static final int wiotservice_failed_unbind=0x7f060047;
        public static final int wiotservice_without_task=0x7f060043;
        public static final int wrong_username_or_password=0x7f060052;
        public static final int www_wiot_kz=0x7f060022;
        public static final int ymk_findme_not_found=0x7f060012;
        public static final int ymk_kilometers_short=0x7f060015;
        public static final int ymk_lang=0x7f060011;
        public static final int ymk_meters_short=0x7f060014;
        public static final int ymk_my_place=0x7f060013;
    }
    public static final class style
    {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
        public static final int TransparentExpandableListView=0x7f0a0003;
        public static final int TransparentListView=0x7f0a0002;
        public static final int wiot_button=0x7f0a0004;
    }
    public static final class styleable
    {
        public static final int[] MapAttrs={0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d};
        public static final int MapAttrs_cameraBearing=1;
        public static final int MapAttrs_cameraTargetLat=2;
        public static final int MapAttrs_cameraTargetLng=3;
        public static final int MapAttrs_cameraTilt=4;
        public static final int MapAttrs_cameraZoom=5;
        public static final int MapAttrs_mapType=0;
        public static final int MapAttrs_uiCompass=6;
        public static final int MapAttrs_uiRotateGestures=7;
        public static final int MapAttrs_uiScrollGestures=8;
        public static final int MapAttrs_uiTiltGestures=9;
        public static final int MapAttrs_uiZoomControls=10;
        public static final int MapAttrs_uiZoomGestures=11;
        public static final int MapAttrs_useViewLifecycle=12;
        public static final int MapAttrs_zOrderOnTop=13;
    }
    public static final class xml
    {
        public static final int ymk_map_layers=0x7f040000;
    }
}
