package com.norvevik.mobile;

public final class R {
  private R() {}

  public static final class raw {
    public static int app_containers_locationpermissionsetupstep1screen_remoteunlock = 2131820544;
    public static int app_containers_locationpermissionsetupstep2screen_wavetounlock = 2131820545;
    public static int ring = 2131820549;
    private raw() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_background = 2131689473;
    public static int ic_launcher_foreground = 2131689474;
    public static int ic_launcher_round = 2131689475;
    public static int ic_notification = 2131689476;
    private mipmap() {}
  }

  public static final class drawable {
    public static int app_containers_locationpermissionsetupstep1screen_remoteunlock = 2131230840;
    public static int app_containers_locationpermissionsetupstep2screen_wavetounlock = 2131230841;
    public static int app_containers_modalannouncement_images_announcementavigilontakeover = 2131230842;
    public static int app_containers_modalannouncement_images_modalannouncement = 2131230843;
    public static int app_images_animatedcheckmark = 2131230844;
    public static int app_images_animatedcheckmarkwhite = 2131230845;
    public static int app_images_animatedx = 2131230846;
    public static int app_images_animatedxwhite = 2131230847;
    public static int app_images_loading = 2131230848;
    public static int app_images_locking = 2131230849;
    public static int app_images_notready = 2131230850;
    public static int app_images_screenshotlocation = 2131230851;
    public static int app_images_screenshotprivacy = 2131230852;
    public static int app_images_screenshotsettings = 2131230853;
    public static int app_images_screenshotslider = 2131230854;
    public static int app_images_tapandholdoverrideunlock = 2131230855;
    public static int app_images_thumb1 = 2131230856;
    public static int app_images_thumb2 = 2131230857;
    public static int app_images_thumb3 = 2131230858;
    public static int app_imageslocalized_de_carousel_carouselscreen1 = 2131230859;
    public static int app_imageslocalized_de_carousel_carouselscreen2 = 2131230860;
    public static int app_imageslocalized_de_carousel_carouselscreen3 = 2131230861;
    public static int app_imageslocalized_de_carousel_carouselscreensmaller1 = 2131230862;
    public static int app_imageslocalized_de_carousel_carouselscreensmaller2 = 2131230863;
    public static int app_imageslocalized_de_carousel_carouselscreensmaller3 = 2131230864;
    public static int app_imageslocalized_en_carousel_carouselscreen1 = 2131230865;
    public static int app_imageslocalized_en_carousel_carouselscreen2 = 2131230866;
    public static int app_imageslocalized_en_carousel_carouselscreen3 = 2131230867;
    public static int app_imageslocalized_en_carousel_carouselscreensmaller1 = 2131230868;
    public static int app_imageslocalized_en_carousel_carouselscreensmaller2 = 2131230869;
    public static int app_imageslocalized_en_carousel_carouselscreensmaller3 = 2131230870;
    public static int app_imageslocalized_es_carousel_carouselscreen1 = 2131230871;
    public static int app_imageslocalized_es_carousel_carouselscreen2 = 2131230872;
    public static int app_imageslocalized_es_carousel_carouselscreen3 = 2131230873;
    public static int app_imageslocalized_es_carousel_carouselscreensmaller1 = 2131230874;
    public static int app_imageslocalized_es_carousel_carouselscreensmaller2 = 2131230875;
    public static int app_imageslocalized_es_carousel_carouselscreensmaller3 = 2131230876;
    public static int app_imageslocalized_fr_carousel_carouselscreen1 = 2131230877;
    public static int app_imageslocalized_fr_carousel_carouselscreen2 = 2131230878;
    public static int app_imageslocalized_fr_carousel_carouselscreen3 = 2131230879;
    public static int app_imageslocalized_fr_carousel_carouselscreensmaller1 = 2131230880;
    public static int app_imageslocalized_fr_carousel_carouselscreensmaller2 = 2131230881;
    public static int app_imageslocalized_fr_carousel_carouselscreensmaller3 = 2131230882;
    public static int app_imageslocalized_it_carousel_carouselscreen1 = 2131230883;
    public static int app_imageslocalized_it_carousel_carouselscreen2 = 2131230884;
    public static int app_imageslocalized_it_carousel_carouselscreen3 = 2131230885;
    public static int app_imageslocalized_it_carousel_carouselscreensmaller1 = 2131230886;
    public static int app_imageslocalized_it_carousel_carouselscreensmaller2 = 2131230887;
    public static int app_imageslocalized_it_carousel_carouselscreensmaller3 = 2131230888;
    public static int ic_notification = 2131231028;
    public static int ic_notification_icon_trans = 2131231029;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_src_assets_backicon = 2131231101;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231102;
    public static int node_modules_reactnavigation_drawer_node_modules_reactnavigation_elements_src_assets_backicon = 2131231103;
    public static int node_modules_reactnavigation_drawer_node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231104;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 2131231105;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231106;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231107;
    public static int node_modules_reactnavigation_stack_node_modules_reactnavigation_elements_src_assets_backicon = 2131231108;
    public static int node_modules_reactnavigation_stack_node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231109;
    public static int rn_edit_text_material = 2131231130;
    public static int shortcut_lock_icon = 2131231132;
    private drawable() {}
  }

  public static final class string {
    public static int aiddescription = 2131886115;
    public static int app_name = 2131886122;
    public static int app_short_name = 2131886123;
    public static int asset_statements = 2131886146;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886207;
    public static int default_web_client_id = 2131886239;
    public static int gcm_defaultSenderId = 2131886317;
    public static int google_api_key = 2131886324;
    public static int google_app_id = 2131886325;
    public static int google_crash_reporting_api_key = 2131886326;
    public static int google_storage_bucket = 2131886327;
    public static int incoming_calls_notification_channel = 2131886336;
    public static int incoming_calls_notification_channel_description = 2131886337;
    public static int ongoing_calls_notification_channel = 2131886524;
    public static int ongoing_calls_notification_channel_description = 2131886525;
    public static int op_call_notification_content_text = 2131886530;
    public static int op_call_notification_title = 2131886531;
    public static int op_missed_call_notification_title = 2131886583;
    public static int op_voicemail_notification_title = 2131886616;
    public static int project_id = 2131886626;
    public static int servicedesc = 2131886681;
    private string() {}
  }

  public static final class xml {
    public static int apduservice = 2132082688;
    public static int opapduservice = 2132082690;
    private xml() {}
  }

  public static final class style {
    public static int AppTheme = 2131951629;
    private style() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427397;
    private integer() {}
  }
}
