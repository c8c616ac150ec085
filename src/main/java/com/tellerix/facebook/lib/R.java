package com.tellerix.facebook.lib;

public final class R {
    public static final class attr {
        public static final int animation_type=0x7f01000d;
        public static final int commit_anim_duration=0x7f010005;
        public static final int commit_anim_jump_height=0x7f010007;
        public static final int commit_anim_pulse_scale_from=0x7f010009;
        public static final int commit_anim_pulse_scale_to=0x7f01000a;
        public static final int confirm_logout=0x7f01001b;
        public static final int continuationView=0x7f010001;
        public static final int done_button_background=0x7f010015;
        public static final int done_button_text=0x7f010013;
        public static final int extra_fields=0x7f010010;
        public static final int fetch_user_info=0x7f01001c;
        public static final int is_cropped=0x7f010020;
        public static final int login_text=0x7f01001d;
        public static final int logout_text=0x7f01001e;
        public static final int minTextSize=0x7f01000e;
        public static final int multi_select=0x7f010016;
        public static final int overlayAlpha=0x7f010021;
        public static final int overlayColor=0x7f010022;
        public static final int page_margin=0x7f010004;
        public static final int preset_size=0x7f01001f;
        public static final int radius_in_meters=0x7f010017;
        public static final int results_limit=0x7f010018;
        public static final int search_text=0x7f010019;
        public static final int show_pictures=0x7f01000f;
        public static final int show_search_box=0x7f01001a;
        public static final int show_title_bar=0x7f010011;
        public static final int title_bar_background=0x7f010014;
        public static final int title_text=0x7f010012;
        public static final int transition_anim_duration=0x7f010006;
        public static final int transition_anim_jump_height=0x7f010008;
        public static final int transition_anim_pulse_scale_from=0x7f01000b;
        public static final int transition_anim_pulse_scale_to=0x7f01000c;
        public static final int typeFacePath=0x7f010000;
        public static final int wrapAround=0x7f010002;
        public static final int wrapLinesCount=0x7f010003;
    }
    public static final class bool {
        public static final int analytics_enabled=0x7f060000;
        /**  Whether to enable automatic activity tracking for Google Analytics 
         */
        public static final int ga_autoActivityTracking=0x7f060001;
        /**  Whether to report uncaught exceptions to Google Analytics 
         */
        public static final int ga_reportUncaughtExceptions=0x7f060002;
    }
    public static final class color {
        public static final int com_facebook_blue=0x7f0a0005;
        public static final int com_facebook_loginview_text_color=0x7f0a0009;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f0a0007;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f0a0006;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f0a0008;
        /**  Color of the panel behind the buttons 
         */
        public static final int menu_buttons_panel=0x7f0a0000;
        public static final int span_color=0x7f0a000a;
    }
    public static final class dimen {
        public static final int com_facebook_loginview_height=0x7f0c0011;
        public static final int com_facebook_loginview_padding_bottom=0x7f0c000f;
        public static final int com_facebook_loginview_padding_left=0x7f0c000c;
        public static final int com_facebook_loginview_padding_right=0x7f0c000d;
        public static final int com_facebook_loginview_padding_top=0x7f0c000e;
        public static final int com_facebook_loginview_text_size=0x7f0c0012;
        public static final int com_facebook_loginview_width=0x7f0c0010;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f0c0015;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f0c0014;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f0c0013;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f0c000b;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f0c000a;
    }
    public static final class drawable {
        public static final int background_fb_home_people=0x7f020007;
        public static final int bg_actionbar=0x7f020009;
        public static final int bg_comment=0x7f020010;
        public static final int bg_dropshadow=0x7f020015;
        public static final int bg_friends_read_all_normal=0x7f02001a;
        public static final int bg_friends_read_all_pressed=0x7f02001b;
        public static final int bg_link_separator=0x7f02001d;
        public static final int bg_main=0x7f020021;
        public static final int bg_softcover_pattern=0x7f02002f;
        public static final int bg_strokeline=0x7f020030;
        public static final int bg_underline=0x7f020032;
        public static final int bt_actionbar_back_normal=0x7f020035;
        public static final int bt_actionbar_back_pressed=0x7f020036;
        public static final int bt_actionbar_comment_normal=0x7f020037;
        public static final int bt_actionbar_comment_pressed=0x7f020038;
        public static final int bt_actionbar_direction_normal=0x7f020039;
        public static final int bt_actionbar_direction_pressed=0x7f02003a;
        public static final int bt_actionbar_favourite_normal=0x7f02003b;
        public static final int bt_actionbar_favourite_normal_pressed=0x7f02003c;
        public static final int bt_actionbar_favourite_selected=0x7f02003d;
        public static final int bt_actionbar_favourite_selected_pressed=0x7f02003e;
        public static final int bt_actionbar_gotofacebook_normal=0x7f02003f;
        public static final int bt_actionbar_gotofacebook_pressed=0x7f020040;
        public static final int bt_actionbar_like_normal=0x7f020041;
        public static final int bt_actionbar_like_normal_pressed=0x7f020042;
        public static final int bt_actionbar_like_selected=0x7f020043;
        public static final int bt_actionbar_like_selected_pressed=0x7f020044;
        public static final int bt_actionbar_reply_normal=0x7f020045;
        public static final int bt_actionbar_reply_pressed=0x7f020046;
        public static final int bt_actionbar_retweet_normal=0x7f020047;
        public static final int bt_actionbar_retweet_pressed=0x7f020048;
        public static final int bt_actionbar_share_normal=0x7f02004b;
        public static final int bt_actionbar_share_pressed=0x7f02004c;
        public static final int bt_friends_info_like_normal=0x7f02004d;
        public static final int bt_friends_info_like_pressed=0x7f02004e;
        public static final int bt_friends_info_like_selected=0x7f02004f;
        public static final int close=0x7f020074;
        public static final int com_facebook_button_check=0x7f020075;
        public static final int com_facebook_button_check_off=0x7f020076;
        public static final int com_facebook_button_check_on=0x7f020077;
        public static final int com_facebook_button_grey_focused=0x7f020078;
        public static final int com_facebook_button_grey_normal=0x7f020079;
        public static final int com_facebook_button_grey_pressed=0x7f02007a;
        public static final int com_facebook_close=0x7f02007b;
        public static final int com_facebook_icon=0x7f02007c;
        public static final int com_facebook_list_divider=0x7f02007d;
        public static final int com_facebook_list_section_header_background=0x7f02007e;
        public static final int com_facebook_loginbutton_blue=0x7f02007f;
        public static final int com_facebook_loginbutton_blue_focused=0x7f020080;
        public static final int com_facebook_loginbutton_blue_normal=0x7f020081;
        public static final int com_facebook_loginbutton_blue_pressed=0x7f020082;
        public static final int com_facebook_loginbutton_silver=0x7f020083;
        public static final int com_facebook_logo=0x7f020084;
        public static final int com_facebook_picker_item_background=0x7f020085;
        public static final int com_facebook_picker_list_focused=0x7f020086;
        public static final int com_facebook_picker_list_longpressed=0x7f020087;
        public static final int com_facebook_picker_list_pressed=0x7f020088;
        public static final int com_facebook_picker_list_selector=0x7f020089;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f02008a;
        public static final int com_facebook_picker_list_selector_disabled=0x7f02008b;
        public static final int com_facebook_picker_top_button=0x7f02008c;
        public static final int com_facebook_place_default_icon=0x7f02008d;
        public static final int com_facebook_profile_default_icon=0x7f02008e;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f02008f;
        public static final int com_facebook_profile_picture_blank_square=0x7f020090;
        public static final int com_facebook_top_background=0x7f020091;
        public static final int com_facebook_top_button=0x7f020092;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f020093;
        public static final int facebook_icon=0x7f02009c;
        public static final int fb_home_people_bg_post=0x7f0200a2;
        public static final int fb_home_people_bg_post_normal=0x7f0200a3;
        public static final int fb_home_people_bg_post_pressed=0x7f0200a4;
        public static final int fb_people_comment_like_speechbubble=0x7f0200a8;
        public static final int ic_album=0x7f0200ce;
        public static final int ic_avatar_20=0x7f0200d2;
        public static final int ic_avatar_30=0x7f0200d3;
        public static final int ic_avatar_50=0x7f0200d4;
        public static final int ic_favourite=0x7f0200e0;
        public static final int ic_fb_like=0x7f0200e1;
        public static final int ic_fb_placeholder_photo=0x7f0200e2;
        public static final int ic_fb_placeholder_profile_fm_small=0x7f0200e3;
        public static final int ic_fb_placeholder_profile_small=0x7f0200e4;
        public static final int ic_fb_status_comments=0x7f0200e5;
        public static final int ic_friends_info_like=0x7f0200ef;
        public static final int ic_image_error=0x7f0200fa;
        public static final int ic_info_facebook_comment=0x7f0200fb;
        public static final int ic_info_facebook_like=0x7f0200fc;
        public static final int ic_launcher=0x7f0200fe;
        public static final int ic_link_browser=0x7f02010a;
        public static final int ic_location=0x7f02010e;
        public static final int ic_play=0x7f02012c;
        public static final int ic_pulltorefresh_arrow=0x7f020130;
        public static final int ic_quotation_30=0x7f020131;
        public static final int ic_quotation_60=0x7f020132;
        public static final int ic_retweet=0x7f020135;
        public static final int ic_twitter=0x7f020168;
        public static final int icon=0x7f02016b;
        public static final int people_view_friend_header_outline=0x7f02019d;
        public static final int people_view_friend_header_outline_highlighted=0x7f02019e;
        public static final int progress_indeterminate_horizontal_no_padding=0x7f0201a9;
        public static final int progressbar_indeterminate_nopadding1=0x7f0201aa;
        public static final int progressbar_indeterminate_nopadding2=0x7f0201ab;
        public static final int progressbar_indeterminate_nopadding3=0x7f0201ac;
        public static final int progressbar_indeterminate_nopadding4=0x7f0201ad;
        public static final int progressbar_indeterminate_nopadding5=0x7f0201ae;
        public static final int progressbar_indeterminate_nopadding6=0x7f0201af;
        public static final int progressbar_indeterminate_nopadding7=0x7f0201b0;
        public static final int progressbar_indeterminate_nopadding8=0x7f0201b1;
        public static final int pull_down_bg=0x7f0201b2;
        public static final int pull_down_bg2=0x7f0201b3;
        public static final int pull_down_bg3=0x7f0201b4;
        public static final int pull_to_refresh_footer_background=0x7f0201b5;
        public static final int pull_to_refresh_header_background=0x7f0201b6;
        public static final int shs_refresh_icon=0x7f0201c4;
        public static final int toggle_menu=0x7f0201d4;
        public static final int toggle_menu_left=0x7f0201d5;
        public static final int toggle_menu_left_normal=0x7f0201d6;
        public static final int toggle_menu_left_pressed=0x7f0201d7;
        public static final int toggle_menu_right=0x7f0201d8;
        public static final int toggle_menu_right_normal=0x7f0201d9;
        public static final int toggle_menu_right_pressed=0x7f0201da;
        public static final int tw_default_avatar=0x7f0201dc;
        public static final int twitter_icon=0x7f0201de;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f09003f;
        public static final int button_panel=0x7f090045;
        public static final int com_facebook_login_activity_progress_bar=0x7f09002c;
        public static final int com_facebook_picker_activity_circle=0x7f09002b;
        public static final int com_facebook_picker_checkbox=0x7f09002e;
        public static final int com_facebook_picker_checkbox_stub=0x7f090032;
        public static final int com_facebook_picker_divider=0x7f090036;
        public static final int com_facebook_picker_done_button=0x7f090035;
        public static final int com_facebook_picker_image=0x7f09002f;
        public static final int com_facebook_picker_list_section_header=0x7f090033;
        public static final int com_facebook_picker_list_view=0x7f09002a;
        public static final int com_facebook_picker_profile_pic_stub=0x7f090030;
        public static final int com_facebook_picker_row_activity_circle=0x7f09002d;
        public static final int com_facebook_picker_title=0x7f090031;
        public static final int com_facebook_picker_title_bar=0x7f090038;
        public static final int com_facebook_picker_title_bar_stub=0x7f090037;
        public static final int com_facebook_picker_top_bar=0x7f090034;
        public static final int com_facebook_placepickerfragment_search_box_stub=0x7f090039;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f09003e;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f09003c;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f09003d;
        public static final int footer=0x7f090113;
        public static final int image_pool_resizer_tag_id=0x7f090000;
        public static final int jump=0x7f090001;
        public static final int large=0x7f090009;
        public static final int left_spacer=0x7f090043;
        public static final int many_images_layout=0x7f09010c;
        public static final int normal=0x7f090008;
        public static final int picker_subtitle=0x7f09003b;
        public static final int post_checkin_name=0x7f090105;
        public static final int post_checkin_txt=0x7f090106;
        public static final int post_image=0x7f09010d;
        public static final int post_image2=0x7f09010e;
        public static final int post_image3=0x7f09010f;
        public static final int post_image_caption=0x7f090111;
        public static final int post_image_layout=0x7f090104;
        public static final int post_image_name=0x7f090110;
        public static final int post_image_txt=0x7f090112;
        public static final int post_likes_count_txt=0x7f09010b;
        public static final int post_numbers_row=0x7f090109;
        public static final int post_overall_layout=0x7f090101;
        public static final int post_row_comments_count_txt=0x7f09010a;
        public static final int post_tagged_txt=0x7f090107;
        public static final int post_what_txt=0x7f090103;
        public static final int post_when_txt=0x7f090108;
        public static final int pull_to_refresh_header=0x7f090115;
        public static final int pull_to_refresh_image=0x7f090116;
        public static final int pull_to_refresh_new_data_available=0x7f09011f;
        public static final int pull_to_refresh_progress=0x7f090114;
        public static final int pull_to_refresh_text=0x7f090117;
        public static final int pull_to_refresh_updated_at=0x7f090118;
        public static final int pulse=0x7f090002;
        public static final int search_box=0x7f09003a;
        public static final int small=0x7f090007;
        public static final int title_image=0x7f090041;
        public static final int title_layout=0x7f090040;
        public static final int title_text=0x7f090042;
        public static final int toggle_menu_button=0x7f090044;
        public static final int user_avatar=0x7f090102;
    }
    public static final class integer {
        /**  The interval in which to resend the data back to Google Analytics 
         */
        public static final int ga_dispatchPeriod=0x7f070000;
        public static final int calendar_sync_period=0x7f070001;
        public static final int delete_unused_data_period=0x7f070003;
        public static final int location_sync_distance=0x7f070005;
        public static final int location_sync_period=0x7f070004;
        public static final int newsfeed_sync_period=0x7f070002;
        public static final int venues_refresh_period=0x7f070006;
    }
    public static final class layout {
        public static final int animated_action=0x7f030004;
        public static final int com_facebook_friendpickerfragment=0x7f03000c;
        public static final int com_facebook_login_activity_layout=0x7f03000d;
        public static final int com_facebook_picker_activity_circle_row=0x7f03000e;
        public static final int com_facebook_picker_checkbox=0x7f03000f;
        public static final int com_facebook_picker_image=0x7f030010;
        public static final int com_facebook_picker_list_row=0x7f030011;
        public static final int com_facebook_picker_list_section_header=0x7f030012;
        public static final int com_facebook_picker_search_box=0x7f030013;
        public static final int com_facebook_picker_title_bar=0x7f030014;
        public static final int com_facebook_picker_title_bar_stub=0x7f030015;
        public static final int com_facebook_placepickerfragment=0x7f030016;
        public static final int com_facebook_placepickerfragment_list_row=0x7f030017;
        public static final int com_facebook_usersettingsfragment=0x7f030018;
        public static final int com_tellerix_android_commons_view_menuview=0x7f030019;
        public static final int externalimageview_loading_spinner=0x7f03001d;
        public static final int main=0x7f030047;
        public static final int people_view_friend_empty=0x7f030063;
        public static final int people_view_friend_no_connection=0x7f030064;
        public static final int people_view_friend_thumbnail_outline=0x7f030065;
        public static final int post_row_checkin=0x7f030068;
        public static final int post_row_many_images=0x7f030069;
        public static final int post_row_with_image=0x7f03006a;
        public static final int post_row_without_image=0x7f03006b;
        public static final int pull_to_refresh_footer_view=0x7f03006c;
        public static final int pull_to_refresh_header=0x7f03006d;
        public static final int rubber_footer_layout=0x7f030070;
        public static final int rubber_header_layout=0x7f030071;
    }
    public static final class plurals {
        public static final int fb_hours_ago=0x7f0d0007;
        public static final int fb_minutes_ago=0x7f0d0006;
    }
    public static final class string {
        public static final int account_name_for_facebook=0x7f080069;
        public static final int account_name_for_foursquare=0x7f080068;
        public static final int account_name_for_twitter=0x7f080067;
        public static final int app_name=0x7f080001;
        public static final int build_num=0x7f080002;
        public static final int build_type=0x7f080004;
        public static final int com_facebook_choose_friends=0x7f08003e;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f08002f;
        public static final int com_facebook_internet_permission_error_message=0x7f080042;
        public static final int com_facebook_internet_permission_error_title=0x7f080041;
        public static final int com_facebook_loading=0x7f080040;
        public static final int com_facebook_loginview_cancel_action=0x7f080035;
        public static final int com_facebook_loginview_log_in_button=0x7f080031;
        public static final int com_facebook_loginview_log_out_action=0x7f080034;
        public static final int com_facebook_loginview_log_out_button=0x7f080030;
        public static final int com_facebook_loginview_logged_in_as=0x7f080032;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f080033;
        public static final int com_facebook_logo_content_description=0x7f080036;
        public static final int com_facebook_nearby=0x7f08003f;
        public static final int com_facebook_picker_done_button_text=0x7f08003d;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f08003b;
        public static final int com_facebook_placepicker_subtitle_format=0x7f08003a;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f08003c;
        public static final int com_facebook_requesterror_password_changed=0x7f080045;
        public static final int com_facebook_requesterror_permissions=0x7f080047;
        public static final int com_facebook_requesterror_reconnect=0x7f080046;
        public static final int com_facebook_requesterror_relogin=0x7f080044;
        public static final int com_facebook_requesterror_web_login=0x7f080043;
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f080037;
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f080038;
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f080039;
        public static final int error_facebook_katana=0x7f080062;
        public static final int error_unable_download_images=0x7f080061;
        public static final int expiry=0x7f080006;
        public static final int fb_about_month=0x7f080073;
        public static final int fb_about_week=0x7f080072;
        public static final int fb_months_ago=0x7f080070;
        public static final int fb_prefix_last=0x7f080071;
        public static final int fb_response_locale=0x7f080074;
        public static final int fb_seconds_ago=0x7f08006e;
        public static final int fb_weeks_ago=0x7f08006f;
        public static final int google_analytics_uid=0x7f080000;
        public static final int group_favorite_friends=0x7f08006a;
        public static final int hello=0x7f080048;
        public static final int hours=0x7f080056;
        public static final int image_downloader_authority=0x7f080009;
        public static final int inq_default_media_player_activity=0x7f080008;
        public static final int inq_default_media_player_package=0x7f080007;
        public static final int install_inqfacebook_update_required=0x7f080065;
        public static final int install_inqfacebook_upgrade=0x7f080066;
        public static final int loading=0x7f080024;
        public static final int minutes=0x7f080057;
        public static final int name_for_facebook=0x7f08006d;
        public static final int name_for_foursquare=0x7f08006c;
        public static final int name_for_twitter=0x7f08006b;
        public static final int no_connection_dialog_message=0x7f080064;
        public static final int no_connection_dialog_title=0x7f080063;
        public static final int post_row_comments_label=0x7f08004f;
        public static final int post_row_comments_singular_label=0x7f08004e;
        public static final int post_row_likes_label=0x7f080051;
        public static final int post_row_likes_singular_label=0x7f080050;
        public static final int posts_empty=0x7f08004c;
        public static final int posts_empty_no_connection=0x7f08004d;
        public static final int pull_to_refresh_load_more_pull_label=0x7f08000e;
        public static final int pull_to_refresh_load_more_release_label=0x7f08000f;
        public static final int pull_to_refresh_pull_label=0x7f08000c;
        public static final int pull_to_refresh_refreshing_label=0x7f08000a;
        public static final int pull_to_refresh_release_label=0x7f08000d;
        public static final int pull_to_refresh_tap_label=0x7f08000b;
        public static final int seconds=0x7f080058;
        public static final int software_type=0x7f080005;
        public static final int tagged=0x7f080052;
        public static final int tagged_me=0x7f080055;
        public static final int tagged_one_and_more_plural=0x7f080054;
        public static final int tagged_one_and_more_singular=0x7f080053;
        public static final int test_comment=0x7f08004b;
        public static final int test_what=0x7f080049;
        public static final int test_when=0x7f08004a;
        public static final int time_about_a_minute_ago=0x7f080059;
        public static final int time_about_an_hour_ago=0x7f08005a;
        public static final int time_date=0x7f080060;
        public static final int time_hours_ago=0x7f08005c;
        public static final int time_minutes_ago=0x7f08005b;
        public static final int time_today_at=0x7f08005e;
        public static final int time_week_day_at_time=0x7f08005f;
        public static final int time_yesterday_at=0x7f08005d;
        public static final int twitter_authorization_failed=0x7f08002e;
        public static final int version=0x7f080003;
    }
    public static final class style {
        public static final int com_facebook_loginview_default_style=0x7f0b0010;
        public static final int com_facebook_loginview_silver_style=0x7f0b0011;
        /**  Theme for the panel behind the buttons 
         */
        public static final int menu_buttons_panel=0x7f0b0000;
    }
    public static final class styleable {
        /**  The following attributes are available for the animated toggle button. 
         */
        public static final int[] AnimatedToggleButton={
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 
            0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 
            0x7f01000d
        };
        /**
          The duration for the animation when committing the change.
	      @attr name animated_toggle_button:commit_anim_duration
	     */
        public static final int AnimatedToggleButton_commit_anim_duration=0;
        /**
          The duration for the animation when transiting to a new item.
	      @attr name animated_toggle_button:transition_anim_duration
	     */
        public static final int AnimatedToggleButton_transition_anim_duration=1;
        /**
          The jump height when committing the change. Expressed in pixels. 
	      @attr name animated_toggle_button:commit_anim_jump_height
	     */
        public static final int AnimatedToggleButton_commit_anim_jump_height=2;
        /**
          The jump height when transiting from one item to another. Expressed in pixels. 
	      @attr name animated_toggle_button:transition_anim_jump_height
	     */
        public static final int AnimatedToggleButton_transition_anim_jump_height=3;
        /**
          When committing the change,  pulse effect is used. This  specifies the initial scale of the pulse effect. 
	      @attr name animated_toggle_button:commit_anim_pulse_scale_from
	     */
        public static final int AnimatedToggleButton_commit_anim_pulse_scale_from=4;
        /**
          When committing the change,  pulse effect is used. This  specifies the end scale of the pulse effect. 
	      @attr name animated_toggle_button:commit_anim_pulse_scale_to
	     */
        public static final int AnimatedToggleButton_commit_anim_pulse_scale_to=5;
        /**
          When transiting from one item to another,  pulse effect is used. This  specifies the initial scale of the pulse effect. 
	      @attr name animated_toggle_button:transition_anim_pulse_scale_from
	     */
        public static final int AnimatedToggleButton_transition_anim_pulse_scale_from=6;
        /**
          When transiting from one item to another,  pulse effect is used. This  specifies the end scale of the pulse effect. 
	      @attr name animated_toggle_button:transition_anim_pulse_scale_to
	     */
        public static final int AnimatedToggleButton_transition_anim_pulse_scale_to=7;
        /**
          When animating on commit this attribute specifies whether jump or/and pulse effect should be used.  Acceptable values are "jump" and "pulse".
	      @attr name animated_toggle_button:animation_type
	     */
        public static final int AnimatedToggleButton_animation_type=8;
        /**  Attribute to specify the min text size for auto resizing.
	 */
        public static final int[] AutoResizeTextView={
            0x7f01000e
        };
        /**
          Attribute that specifies the minimum text size for auto resizing.
	      @attr name com.tellerix.android.commons:minTextSize
	     */
        public static final int AutoResizeTextView_minTextSize=0;
        /**  The following attributes are available to control the appearance of the ClickableImageView. 
 */
        public static final int[] ClickableImageView={
            0x7f010021, 0x7f010022
        };
        /**
          The alpha that should be used for the overlay in the pressed state.
	      @attr name com.tellerix.android.commons:overlayAlpha
	     */
        public static final int ClickableImageView_overlayAlpha=0;
        /**
          The color that should be used for the overlay in the pressed state. This may be specified as  a hex value in the form "#rgb", "#argb", "#rrggbb", or "#aarrggbb" or as a reference to another resource.
	      @attr name com.tellerix.android.commons:overlayColor
	     */
        public static final int ClickableImageView_overlayColor=1;
        /**  The following attribute allows the use of a custom TypeFace within an EditText 
 */
        public static final int[] CustomTypeFaceEditText={
            0x7f010000
        };
        /**
          The following attribute allows the use of a custom TypeFace within a CustomTypeFaceEditText. It requires the typeFacePath attribute which is the path to the TTF font file within the assets.

	      @attr name com.tellerix.android.commons:typeFacePath
	     */
        public static final int CustomTypeFaceEditText_typeFacePath=0;
        /**  The following attribute allows the use of a custom TypeFace within a TextView 
 */
        public static final int[] CustomTypeFaceTextView={
            0x7f010000
        };
        /**
          The following attribute allows the use of a custom TypeFace within a TextView. It requires the typeFacePath attribute which is the path to the TTF font file within the assets.

	      @attr name com.tellerix.android.commons:typeFacePath
	     */
        public static final int CustomTypeFaceTextView_typeFacePath=0;
        public static final int[] Gallery={
            0x0101004c
        };
        /**
         * Drawable used as a background for selected items.
         *
         * 	   <pre>
         * 	   &lt;declare-styleable name=&quot;Gallery&quot;&gt;
         * 	       &lt;attr name=&quot;android:galleryItemBackground&quot; /&gt;
         * 	   &lt;/declare-styleable&gt;
         * 	   </pre>
         * 	   @attr name android:galleryItemBackground
	     */
        public static final int Gallery_android_galleryItemBackground=0;
        public static final int[] InqTextView={
            0x7f010001
        };
        /**
          The id of the text view to use as the continuation for the last line of this one.
	      @attr name com.tellerix.android.commons:continuationView
	     */
        public static final int InqTextView_continuationView=0;
        /**  This attribute allows the use of weight on the spacer in a LinearLayout 
 */
        public static final int[] SpacerView={
            0x010100af, 0x01010126, 0x01010128
        };
        /**  This attribute allows the use of weight on the spacer in a LinearLayout 
 */
        public static final int[] SpacerView_Layout={
            0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
        };
        /**
          Attribute that specifies the weight of this view. See the linear layout documentation for more information on weights.

	      @attr name android:layout_weight
	     */
        public static final int SpacerView_Layout_android_layout_weight=3;
        /**
          Attribute that specifies the width of this view. See the linear layout documentation for more information on sizes. Default value is wrap_content.

	      @attr name android:layout_width
	     */
        public static final int SpacerView_Layout_android_layout_width=1;
        /**
          Attribute that specifies the height of this view. See the linear layout documentation for more information on sizes. Default value is wrap_content.

	      @attr name android:layout_height
	     */
        public static final int SpacerView_Layout_android_layout_height=2;
        /**
          Attribute that specifies the gravity of this view. Acceptable values are top, bottom, left, right, center, center_vertical, center_horizontal. When the weight of the view is also specified, it automatically becomes center_vertical for horizontal scroll containers and center_horizontal for vertical containers as only one direction is handled by the scroll view.

	      @attr name android:layout_gravity
	     */
        public static final int SpacerView_Layout_android_layout_gravity=0;
        /**
          Indicates whether a row baseline alignment is essential or should be ensured.
	      @attr name android:baselineAligned
	     */
        public static final int SpacerView_android_baselineAligned=1;
        /**
          Defines the maximum weight sum. That is the weights given to the views inside the layout will be scaled to that maximum value. For instance, if children of a horizontal layout have weights 1, 1 and 2, and the weight sum is 4, then the first two views will take each 1/4 of the width of the layout and the last one half of the width of the layout. If no weight sum is specified, then it is calculated as the sum of all the weights.

	      @attr name android:weightSum
	     */
        public static final int SpacerView_android_weightSum=2;
        /**
          Defines how the view should be layouted within the layout container. Acceptable values are top, bottom, left, right, center, center_vertical, center_horizontal.

	      @attr name android:gravity
	     */
        public static final int SpacerView_android_gravity=0;
        /**  Attributes that specifies the wrapping behavior of the view.
	 */
        public static final int[] WrapTextView={
            0x7f010002, 0x7f010003
        };
        /**
          Specifies how the text must be wrapped. Acceptable values are "@id/scroll_view" to expand the text around the siding views till the end of the scroll view - even toward the right. Or "@string/parent" to simply wrap the text within the parent.
	      @attr name com.tellerix.android.commons:wrapAround
	     */
        public static final int WrapTextView_wrapAround=0;
        /**
          Specifies the max number of lines of the view to wrap around. Expect an integer value, no more no less. (Do not use 'fill_parent' or 'wrap_content')
	      @attr name com.tellerix.android.commons:wrapLinesCount
	     */
        public static final int WrapTextView_wrapLinesCount=1;
        /**  Used to set a margin value between pages in a ViewPager.
 */
        public static final int[] ViewPagerWithPageMargin={
            0x7f010004
        };
        /**
          The amount of margin to set between pages on the ViewPager.

	      @attr name com:page_margin
	     */
        public static final int ViewPagerWithPageMargin_page_margin=0;
        public static final int[] com_facebook_friend_picker_fragment={
            0x7f010016
        };
        /**
          @attr name com.facebook.android:multi_select
	     */
        public static final int com_facebook_friend_picker_fragment_multi_select=0;
        public static final int[] com_facebook_login_view={
            0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e
        };
        /**
          @attr name com.facebook.android:confirm_logout
	     */
        public static final int com_facebook_login_view_confirm_logout=0;
        /**
          @attr name com.facebook.android:fetch_user_info
	     */
        public static final int com_facebook_login_view_fetch_user_info=1;
        /**
          @attr name com.facebook.android:login_text
	     */
        public static final int com_facebook_login_view_login_text=2;
        /**
          @attr name com.facebook.android:logout_text
	     */
        public static final int com_facebook_login_view_logout_text=3;
        public static final int[] com_facebook_picker_fragment={
            0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012,
            0x7f010013, 0x7f010014, 0x7f010015
        };
        /**
          @attr name com.facebook.android:done_button_background
	     */
        public static final int com_facebook_picker_fragment_done_button_background=6;
        /**
          @attr name com.facebook.android:done_button_text
	     */
        public static final int com_facebook_picker_fragment_done_button_text=4;
        /**
          @attr name com.facebook.android:extra_fields
	     */
        public static final int com_facebook_picker_fragment_extra_fields=1;
        /**
          @attr name com.facebook.android:show_pictures
	     */
        public static final int com_facebook_picker_fragment_show_pictures=0;
        /**
          @attr name com.facebook.android:show_title_bar
	     */
        public static final int com_facebook_picker_fragment_show_title_bar=2;
        /**
          @attr name com.facebook.android:title_bar_background
	     */
        public static final int com_facebook_picker_fragment_title_bar_background=5;
        /**
          @attr name com.facebook.android:title_text
	     */
        public static final int com_facebook_picker_fragment_title_text=3;
        public static final int[] com_facebook_place_picker_fragment={
            0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a
        };
        /**
          @attr name com.facebook.android:radius_in_meters
	     */
        public static final int com_facebook_place_picker_fragment_radius_in_meters=0;
        /**
          @attr name com.facebook.android:results_limit
	     */
        public static final int com_facebook_place_picker_fragment_results_limit=1;
        /**
          @attr name com.facebook.android:search_text
	     */
        public static final int com_facebook_place_picker_fragment_search_text=2;
        /**
          @attr name com.facebook.android:show_search_box
	     */
        public static final int com_facebook_place_picker_fragment_show_search_box=3;
        public static final int[] com_facebook_profile_picture_view={
            0x7f01001f, 0x7f010020
        };
        /**
          @attr name com.facebook.android:is_cropped
	     */
        public static final int com_facebook_profile_picture_view_is_cropped=1;
        /**
          @attr name com.facebook.android:preset_size
	     */
        public static final int com_facebook_profile_picture_view_preset_size=0;
    }
}
