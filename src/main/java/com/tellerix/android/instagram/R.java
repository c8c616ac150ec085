package com.tellerix.android.instagram;

public final class R {
    public static final class anim {
        /**  Bounce animation used for button click etc.. 
         */
        public static final int like_button=0x7f040005;
        /**  Bounce animation used for button click etc.. 
         */
        public static final int like_button_last_bounce=0x7f040006;
    }
    public static final class attr {
        /**  Animation - type of fade/bounce 
         */
        public static final int animation_type=0x7f01000d;
        /**  Animation - speed 
         */
        public static final int commit_anim_duration=0x7f010005;
        /**  Animation - jump distance 
         */
        public static final int commit_anim_jump_height=0x7f010007;
        /**  Animation - scale from 
         */
        public static final int commit_anim_pulse_scale_from=0x7f010009;
        /**  Animation - scale to 
         */
        public static final int commit_anim_pulse_scale_to=0x7f01000a;
        /**  Meant to provide visual clue, that view is to be continued on the next or previous page. 
         */
        public static final int continuationView=0x7f010001;
        /**  Specify mininum text size for scaling 
         */
        public static final int minTextSize=0x7f01000e;
        /**  Specify margin between pages 
         */
        public static final int page_margin=0x7f010004;
        /**  Animation - speed 
         */
        public static final int transition_anim_duration=0x7f010006;
        /**  Animation - jump distance 
         */
        public static final int transition_anim_jump_height=0x7f010008;
        /**  Animation - scale from 
         */
        public static final int transition_anim_pulse_scale_from=0x7f01000b;
        /**  Animation - scale to 
         */
        public static final int transition_anim_pulse_scale_to=0x7f01000c;
        public static final int typeFacePath=0x7f010000;
        /**  Attribute, which determines whether or not to wrap text around. 1 - wrap (default), 0 - do not wrap. 
         */
        public static final int wrapAround=0x7f010002;
        /**  Attribute, which determines number of lines to which text will be wrapped. If number is bigger than what's available, text will be forced to wrap anyway. 
         */
        public static final int wrapLinesCount=0x7f010003;
    }
    public static final class bool {
        /** Whether we are to enable analytics from the app. 
         */
        public static final int analytics_enabled=0x7f060000;
        /** Automagically track activities 
         */
        public static final int ga_autoActivityTracking=0x7f060001;
        /** Uncaught exception reporting 
         */
        public static final int ga_reportUncaughtExceptions=0x7f060002;
    }
    public static final class color {
        public static final int divider_color=0x7f0a0001;
        public static final int instagram_background=0x7f0a0003;
        public static final int instagram_color=0x7f0a0002;
        public static final int instagram_pending_comment_cover=0x7f0a0004;
        public static final int menu_buttons_panel=0x7f0a0000;
        public static final int post_comment_btn=0x7f0a004d;
    }
    public static final class dimen {
        public static final int instagram_avatar_gap=0x7f0c0008;
        public static final int instagram_avatar_size=0x7f0c0007;
        public static final int instagram_comments_gap=0x7f0c0009;
        public static final int login_button_bottom_margin=0x7f0c0004;
        public static final int login_button_margins=0x7f0c0005;
        public static final int login_button_size=0x7f0c0003;
        public static final int login_logo_size=0x7f0c0002;
        public static final int login_logo_top_margin=0x7f0c0001;
        public static final int login_panel_top_margin=0x7f0c0006;
        public static final int tooltip_marging_top=0x7f0c0000;
    }
    public static final class drawable {
        public static final int bg_actionbar=0x7f020009;
        public static final int bg_comment=0x7f020010;
        public static final int bg_dropshadow=0x7f020015;
        public static final int bg_friends_read_all_normal=0x7f02001a;
        public static final int bg_friends_read_all_pressed=0x7f02001b;
        public static final int bg_instagram_more_comments_bar=0x7f02001c;
        public static final int bg_link_separator=0x7f02001d;
        public static final int bg_login=0x7f020020;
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
        public static final int bt_rightarrow_normal=0x7f020058;
        public static final int bt_rightarrow_pressed=0x7f020059;
        public static final int g_hashtagfeed_tooltip=0x7f0200b1;
        public static final int g_logo_first_use=0x7f0200b2;
        public static final int ic_album=0x7f0200ce;
        public static final int ic_avatar_20=0x7f0200d2;
        public static final int ic_avatar_30=0x7f0200d3;
        public static final int ic_avatar_50=0x7f0200d4;
        public static final int ic_comment_black_normal=0x7f0200d7;
        public static final int ic_comment_white_normal=0x7f0200d8;
        public static final int ic_comment_white_pressed=0x7f0200d9;
        public static final int ic_ev_backarrow_normal=0x7f0200da;
        public static final int ic_favourite=0x7f0200e0;
        public static final int ic_feed_location=0x7f0200e6;
        public static final int ic_feed_tag=0x7f0200e7;
        public static final int ic_first_use_fb_login=0x7f0200e9;
        public static final int ic_first_use_ig_login=0x7f0200ea;
        public static final int ic_first_use_tw_login=0x7f0200ed;
        public static final int ic_firstuse_signin_pressed=0x7f0200ee;
        public static final int ic_friends_info_like=0x7f0200ef;
        public static final int ic_heart_black_normal=0x7f0200f4;
        public static final int ic_heart_white_normal=0x7f0200f5;
        public static final int ic_heart_white_pressed=0x7f0200f6;
        public static final int ic_image_error=0x7f0200fa;
        public static final int ic_info_facebook_comment=0x7f0200fb;
        public static final int ic_info_facebook_like=0x7f0200fc;
        public static final int ic_instagram_video=0x7f0200fd;
        public static final int ic_link_browser=0x7f02010a;
        public static final int ic_location=0x7f02010e;
        public static final int ic_made_by_inq=0x7f020110;
        public static final int ic_play=0x7f02012c;
        public static final int ic_pulltorefresh_arrow=0x7f020130;
        public static final int ic_quotation_30=0x7f020131;
        public static final int ic_quotation_60=0x7f020132;
        public static final int ic_resend_comment=0x7f020134;
        public static final int ic_retweet=0x7f020135;
        public static final int ic_soho_main=0x7f02013e;
        public static final int inq_icon=0x7f02016e;
        public static final int instagram_bt_like_bg=0x7f02016f;
        public static final int instagram_bt_like_comment_pressed=0x7f020170;
        public static final int instagram_bt_like_comment_selected=0x7f020171;
        public static final int instagram_like_animation=0x7f020172;
        public static final int instagram_login_button_background=0x7f020173;
        public static final int like_animation_01=0x7f020175;
        public static final int like_animation_02=0x7f020176;
        public static final int like_animation_03=0x7f020177;
        public static final int like_animation_04=0x7f020178;
        public static final int like_animation_05=0x7f020179;
        public static final int like_animation_06=0x7f02017a;
        public static final int like_animation_07=0x7f02017b;
        public static final int like_animation_08=0x7f02017c;
        public static final int like_animation_09=0x7f02017d;
        public static final int like_animation_10=0x7f02017e;
        public static final int like_animation_11=0x7f02017f;
        public static final int like_animation_12=0x7f020180;
        public static final int like_animation_13=0x7f020181;
        public static final int like_animation_14=0x7f020182;
        public static final int like_animation_15=0x7f020183;
        public static final int like_animation_16=0x7f020184;
        public static final int like_animation_17=0x7f020185;
        public static final int like_animation_18=0x7f020186;
        public static final int like_animation_19=0x7f020187;
        public static final int like_animation_20=0x7f020188;
        public static final int like_animation_21=0x7f020189;
        public static final int like_animation_22=0x7f02018a;
        public static final int like_animation_23=0x7f02018b;
        public static final int like_animation_24=0x7f02018c;
        public static final int login_button_background=0x7f020193;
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
    }
    public static final class id {
        public static final int button_panel=0x7f090045;
        public static final int left_spacer=0x7f090043;
        public static final int title_image=0x7f090041;
        public static final int title_layout=0x7f090040;
        public static final int title_text=0x7f090042;
        public static final int toggle_menu_button=0x7f090044;

        public static final int comment_edit_text=0x7f09005b;

        public static final int image_pool_resizer_tag_id=0x7f090000;
        /** ID of jump tag of view 
         */
        public static final int jump=0x7f090001;
        public static final int pulse=0x7f090002;
        public static final int title_bar=0x7f090003;
        public static final int instagram_auth_fragment=0x7f090098;
        public static final int post_panel=0x7f09009d;
        public static final int legal_notice=0x7f0900ae;
        public static final int login_stub=0x7f090064;
        public static final int bottom_ruler=0x7f0900aa;
        public static final int top_ruler=0x7f0900a7;
        public static final int soho_logo=0x7f090081;
        public static final int social_account_facebook=0x7f090004;
        public static final int social_account_instagram=0x7f090006;
        public static final int social_account_twitter=0x7f090005;
        public static final int pull_to_refresh_header=0x7f090115;
        public static final int avatars_container=0x7f090062;
        public static final int comment_submission_progress_bar=0x7f0900a2;
        public static final int comments=0x7f0900a0;
        public static final int like=0x7f0900ab;
        public static final int login=0x7f0900a3;
        public static final int feed_item=0x7f0900a4;
        public static final int login_button=0x7f0900ad;
        public static final int progress_bar=0x7f0900ac;
        public static final int footer=0x7f090113;
        public static final int pull_to_refresh_progress=0x7f090114;
        /**  Instagram ids 
         */
        public static final int avatar=0x7f090091;
        public static final int comment_text=0x7f090099;
        public static final int comments_label=0x7f09009c;
        public static final int pending_comment_cover=0x7f09009a;
        public static final int resend_comment_btn=0x7f09009b;
        public static final int image=0x7f09004e;
        public static final int likes_count=0x7f09004f;
        public static final int switcher=0x7f090063;
        public static final int text=0x7f090061;
        public static final int user_name=0x7f09004c;
        public static final int pull_to_refresh_image=0x7f090116;
        public static final int pull_to_refresh_text=0x7f090117;
        public static final int likers=0x7f09005f;
        public static final int LinearLayout1=0x7f09003f;
        public static final int comments_count=0x7f090054;
        public static final int comments_container=0x7f090057;
        public static final int more_comments_bar=0x7f0900a1;
        public static final int media=0x7f09009f;
        public static final int post_button=0x7f09009e;
        public static final int pull_to_refresh_updated_at=0x7f090118;
        public static final int pull_to_refresh_new_data_available=0x7f09011f;
        public static final int location=0x7f0900a9;
        public static final int tagged_users=0x7f0900a8;
        public static final int video_icon=0x7f0900a5;
        public static final int update_time=0x7f0900a6;
        public static final int menu_like=0x7f0901b5;
        public static final int menu_comment=0x7f0901b6;
    }
    public static final class integer {
        /**  The last thing was to configure how frequently your app will dispatch hits that it has queued to store locally on the device--
         in a test suite, you will want this to be one (1) second or less. 
         */
        public static final int ga_dispatchPeriod=0x7f070000;
    }
    public static final class layout {
        public static final int animated_action=0x7f030004;
        public static final int com_tellerix_android_commons_view_menuview=0x7f030019;
        public static final int externalimageview_loading_spinner=0x7f03001d;
        public static final int feed_fragment=0x7f030022;
        public static final int instagram_auth_layout=0x7f030039;
        public static final int instagram_comment_item=0x7f03003a;
        public static final int instagram_comments_layout=0x7f03003b;
        public static final int instagram_details_layout=0x7f03003c;
        public static final int instagram_feed_fragment=0x7f03003d;
        public static final int instagram_feed_item=0x7f03003e;
        public static final int instagram_likers_layout=0x7f03003f;
        public static final int instagram_login_layout=0x7f030040;
        public static final int pull_to_refresh_footer_view=0x7f03006c;
        public static final int pull_to_refresh_header=0x7f03006d;
        public static final int rubber_footer_layout=0x7f030070;
        public static final int rubber_header_layout=0x7f030071;
        public static final int tooltip_view=0x7f03007f;
    }
    public static final class menu {
        /**  Defines menu for Instagram details screen 
         */
        public static final int instagram_details_menu=0x7f0f0003;
    }
    public static final class plurals {
        public static final int days_ago=0x7f0d0003;
        public static final int hours_ago=0x7f0d0004;
        public static final int minutes_ago=0x7f0d0005;
        public static final int months_ago=0x7f0d0001;
        public static final int weeks_ago=0x7f0d0002;
        public static final int years_ago=0x7f0d0000;
    }
    public static final class string {
        public static final int app_name=0x7f080001;
        public static final int build_num=0x7f080002;
        public static final int version=0x7f080003;
        /**  Build type release, debug, staging or alpha. 
         */
        public static final int build_type=0x7f080004;
        public static final int software_type=0x7f080005;
        public static final int expiry=0x7f080006;
        public static final int inq_default_media_player_package=0x7f080007;
        public static final int inq_default_media_player_activity=0x7f080008;
        public static final int image_downloader_authority=0x7f080009;
        public static final int pull_to_refresh_tap_label=0x7f08000b;
        public static final int pull_to_refresh_pull_label=0x7f08000c;
        public static final int pull_to_refresh_release_label=0x7f08000d;
        public static final int pull_to_refresh_load_more_pull_label=0x7f08000e;
        public static final int pull_to_refresh_load_more_release_label=0x7f08000f;
        public static final int feed_first_use=0x7f080011;
        public static final int login_greeting=0x7f080012;
        public static final int seconds_ago=0x7f080016;
        public static final int instagram_account_name=0x7f080013;
        public static final int sign_in=0x7f080015;
        public static final int instagram=0x7f080014;
        public static final int facebook_no_network_connection=0x7f080010;
        /**  Defines string resource for like side nav item when button not pressed 
         */
        public static final int instagram_like_btn_text=0x7f080017;
        /**  Defines string resource for like side nav item when button pressed 
         */
        public static final int instagram_unlike_btn_text=0x7f08001f;
        public static final int post_tagged_and=0x7f08002b;
        public static final int google_analytics_uid=0x7f080000;
        public static final int pull_to_refresh_refreshing_label=0x7f08000a;
        public static final int instagram_action_comment=0x7f08001d;
        public static final int instagram_action_like=0x7f08001b;
        public static final int instagram_action_open_in_app=0x7f08001e;
        public static final int instagram_action_unlike=0x7f08001c;
        public static final int instagram_add_comment_btn_text=0x7f080021;
        public static final int instagram_comment_hint=0x7f080022;
        public static final int instagram_comments_label=0x7f08001a;
        public static final int instagram_legal_notice=0x7f08002a;
        public static final int instagram_likers_text_mutliple=0x7f080019;
        public static final int instagram_likers_text_single=0x7f080018;
        public static final int instagram_logging_out=0x7f080026;
        public static final int instagram_more_comments_label=0x7f080023;
        public static final int instagram_no_network_connection=0x7f080027;
        public static final int instagram_no_network_connection_dialog_message=0x7f080028;
        public static final int instagram_not_installed=0x7f080025;
        public static final int like_failed=0x7f080020;
        public static final int loading=0x7f080024;
        public static final int nf_with=0x7f08002d;
        public static final int post_tagged_identities=0x7f08002c;
        public static final int toast_try_later=0x7f080029;
    }
    public static final class style {
        public static final int ExpandedViewTheme=0x7f0b000e;
        public static final int InstagramFeedText=0x7f0b0005;
        public static final int InstagramFeedText_InstagramBlue=0x7f0b0008;
        public static final int InstagramFeedText_Small=0x7f0b000c;
        public static final int InstagramFeedText_Small_Light=0x7f0b000d;
        public static final int InstagramFeedText_Smaller=0x7f0b0009;
        public static final int InstagramFeedText_Smaller_InstagramBlue=0x7f0b000a;
        public static final int InstagramFeedText_Smaller_Lighter=0x7f0b000b;
        public static final int InstagramFeedText_White=0x7f0b0006;
        public static final int InstagramFeedText_White_Bold=0x7f0b0007;
        public static final int LoginGreeting=0x7f0b0002;
        public static final int LoginLogo=0x7f0b0003;
        public static final int LoginSingleButton=0x7f0b0004;
        public static final int SemiTransparentActionBar=0x7f0b000f;
        public static final int Tooltip=0x7f0b0001;
        public static final int menu_buttons_panel=0x7f0b0000;
    }
    public static final class styleable {
        /**  Styleable attributes for AnimatedToggleButton widget. 
         */
        public static final int[] AnimatedToggleButton = {
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 
            0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 
            0x7f01000d
        };
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.AnimatedToggleButton#animation_type}
          attribute's value can be found in the {@link #AnimatedToggleButton} array.
          <p>
          Meaning: 
        Animation - type of fade/bounce
          <p>
          May be one of the following constant values.
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          <tr><td><code>jump</code></td><td>0</td><td>
          </td></tr>
          <tr><td><code>pulse</code></td><td>1</td><td>
          </td></tr>
          </table>
         */
        public static final int AnimatedToggleButton_animation_type = 8;
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.AnimatedToggleButton#commit_anim_duration}
          attribute's value can be found in the {@link #AnimatedToggleButton} array.
          <p>
          Meaning: 
        Animation - speed
         */
        public static final int AnimatedToggleButton_commit_anim_duration = 0;
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.AnimatedToggleButton#commit_anim_jump_height}
          attribute's value can be found in the {@link #AnimatedToggleButton} array.
          <p>
          Meaning: 
        Animation - jump distance
         */
        public static final int AnimatedToggleButton_commit_anim_jump_height = 2;
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.AnimatedToggleButton#commit_anim_pulse_scale_from}
          attribute's value can be found in the {@link #AnimatedToggleButton} array.
          <p>
          Meaning: 
        Animation - scale from
         */
        public static final int AnimatedToggleButton_commit_anim_pulse_scale_from = 4;
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.AnimatedToggleButton#commit_anim_pulse_scale_to}
          attribute's value can be found in the {@link #AnimatedToggleButton} array.
          <p>
          Meaning: 
        Animation - scale to
         */
        public static final int AnimatedToggleButton_commit_anim_pulse_scale_to = 5;
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.AnimatedToggleButton#transition_anim_duration}
          attribute's value can be found in the {@link #AnimatedToggleButton} array.
          <p>
          Meaning: 
        Animation - speed
         */
        public static final int AnimatedToggleButton_transition_anim_duration = 1;
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.AnimatedToggleButton#transition_anim_jump_height}
          attribute's value can be found in the {@link #AnimatedToggleButton} array.
          <p>
          Meaning: 
        Animation - jump distance
         */
        public static final int AnimatedToggleButton_transition_anim_jump_height = 3;
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.AnimatedToggleButton#transition_anim_pulse_scale_from}
          attribute's value can be found in the {@link #AnimatedToggleButton} array.
          <p>
          Meaning: 
        Animation - scale from
         */
        public static final int AnimatedToggleButton_transition_anim_pulse_scale_from = 6;
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.AnimatedToggleButton#transition_anim_pulse_scale_to}
          attribute's value can be found in the {@link #AnimatedToggleButton} array.
          <p>
          Meaning: 
        Animation - scale to
         */
        public static final int AnimatedToggleButton_transition_anim_pulse_scale_to = 7;
        /**  Styleable attributes for AutoResizeAutoResizeTextView widget. 
         */
        public static final int[] AutoResizeTextView = {
            0x7f01000e
        };
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.AutoResizeTextView#minTextSize}
          attribute's value can be found in the {@link #AutoResizeTextView} array.
          <p>
          Meaning: 
        Specify mininum text size for scaling
         */
        public static final int AutoResizeTextView_minTextSize = 0;
        /**  Styleable attributes for CustomTypeFaceEditText, customized EditText 
         */
        public static final int[] CustomTypeFaceEditText = {
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.CustomTypeFaceEditText#typeFacePath}
          attribute's value can be found in the {@link #CustomTypeFaceEditText} array.
          <p>
          Meaning: 
        Custom EditText
         */
        public static final int CustomTypeFaceEditText_typeFacePath = 0;
        /**  Styleable attributes for CustomTypeFaceTextView, customized TextView 
         */
        public static final int[] CustomTypeFaceTextView = {
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.CustomTypeFaceTextView#typeFacePath}
          attribute's value can be found in the {@link #CustomTypeFaceTextView} array.
          <p>
          Meaning: 
        Custom TextView
         */
        public static final int CustomTypeFaceTextView_typeFacePath = 0;
        /**  Styleable attributes for InqTextView widget. 
         */
        public static final int[] InqTextView = {
            0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.InqTextView#continuationView}
          attribute's value can be found in the {@link #InqTextView} array.
          <p>
          Meaning: 
        Meant to provide visual clue, that view is to be continued on the next or previous page.
         */
        public static final int InqTextView_continuationView = 0;
        /**  Styleable attributes for SpacerView. 
         */
        public static final int[] SpacerView = {
            0x010100af, 0x01010126, 0x01010128
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#gravity}
          attribute's value can be found in the {@link #SpacerView} array.
          <p>Must be a combination of one or more of the following constant values.
          <table>

          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          <tr><td><code>top</code></td><td>0x30</td><td>Push object to the top of its container, not
                changing its size.</td></tr>
          <tr><td><code>bottom</code></td><td>0x50</td><td>Push object to the bottom of its container, not
                changing its size.</td></tr>
          <tr><td><code>left</code></td><td>0x03</td><td>Push object to the left of its container, not
                changing its size.</td></tr>
          <tr><td><code>right</code></td><td>0x05</td><td>Push object to the right of its container, not
                changing its size.</td></tr>
          <tr><td><code>center_vertical</code></td><td>0x10</td><td>Place object in the vertical center of its container,
                not changing its size.</td></tr>
          <tr><td><code>fill_vertical</code></td><td>0x70</td><td>Grow the vertical size of the object if needed so it
                completely fills its container.</td></tr>
          <tr><td><code>center_horizontal</code></td><td>0x01</td><td>Place object in the horizontal center of its container,
                not changing its size.</td></tr>
          <tr><td><code>fill_horizontal</code></td><td>0x07</td><td>Grow the horizontal size of the object if needed so it
                completely fills its container.</td></tr>
          <tr><td><code>center</code></td><td>0x11</td><td>Place object in the center of its container in both the
                vertical and horizontal axis, not changing its size.</td></tr>
          <tr><td><code>fill</code></td><td>0x77</td><td>Grow the horizontal and vertical size of the object if
                needed so it completely fills its container.</td></tr>
          <tr><td><code>clip_vertical</code></td><td>0x80</td><td>Additional option that can be set to have the top
                and/or bottom edges of the child clipped to its container's bounds.
                The clip will be based on the vertical gravity: a top gravity will clip the bottom
                edge, a bottom gravity will clip the top edge, and neither will clip both edges.</td></tr>
          <tr><td><code>clip_horizontal</code></td><td>0x08</td><td>Additional option that can be set to have the left
                and/or right edges of the child clipped to its container's bounds.
                The clip will be based on the horizontal gravity: a left gravity will clip the right
                edge, a right gravity will clip the left edge, and neither will clip both edges.</td></tr>
          <tr><td><code>start</code></td><td>0x00800003</td><td></td></tr>
          <tr><td><code>end</code></td><td>0x00800005</td><td></td></tr>
          </table>

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#gravity}.

          <p>
          Meaning: 
        controls how the internal content of the view is laid out.
        <br/>
        <br/>
        In good implementation top, bottom, right, left gravitites result in a position
        of the internal content, which is only limited by the size of the view itself.
        <br/>
        <br/>
        However, internal content will get positioned in the middle of current view
        when placed in a container, which arranges views horizontlly or vertically
        As a result it will mimic behaviour when <i>center_horizontal</i> or <i>center_vertical</i>
        gravity is used instead.
        <br/>
        <br/>
        Also, when embedded content is not at least as big, as current view, it will result
        in a layout behaving exatly the same way as if default <i>top left</i> position is used.
        <br/>
        <br/>
         */
        public static final int SpacerView_android_gravity = 0;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#baselineAligned}
          attribute's value can be found in the {@link #SpacerView} array.
          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#baselineAligned}.
         */
        public static final int SpacerView_android_baselineAligned = 1;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#weightSum}
          attribute's value can be found in the {@link #SpacerView} array.
          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#weightSum}.
         */
        public static final int SpacerView_android_weightSum = 2;
        /** Attributes that can be used with a SpacerView_Layout.
          <p>Includes the following attributes:</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #SpacerView_Layout_android_layout_gravity android:layout_gravity}</code></td><td>Standard gravity constant that a child supplies to its parent.</td></tr>
          <tr><td><code>{@link #SpacerView_Layout_android_layout_height android:layout_height}</code></td><td></td></tr>
          <tr><td><code>{@link #SpacerView_Layout_android_layout_weight android:layout_weight}</code></td><td>Specifies how much of the extra space in the layout should be
allocated to the view associated with these LayoutParams.</td></tr>
          <tr><td><code>{@link #SpacerView_Layout_android_layout_width android:layout_width}</code></td><td></td></tr>
          </table>
          @see #SpacerView_Layout_android_layout_gravity
          @see #SpacerView_Layout_android_layout_height
          @see #SpacerView_Layout_android_layout_weight
          @see #SpacerView_Layout_android_layout_width
         */
        public static final int[] SpacerView_Layout = {
            0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#layout_gravity}
          attribute's value can be found in the {@link #SpacerView_Layout} array.
          <p>Must be a combination of one or more of the following constant values.
          <table>

          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          <tr><td><code>top</code></td><td>0x30</td><td>Push object to the top of its container, not
                changing its size.</td></tr>
          <tr><td><code>bottom</code></td><td>0x50</td><td>Push object to the bottom of its container, not
                changing its size.</td></tr>
          <tr><td><code>left</code></td><td>0x03</td><td>Push object to the left of its container, not
                changing its size.</td></tr>
          <tr><td><code>right</code></td><td>0x05</td><td>Push object to the right of its container, not
                changing its size.</td></tr>
          <tr><td><code>center_vertical</code></td><td>0x10</td><td>Place object in the vertical center of its container,
                not changing its size.</td></tr>
          <tr><td><code>fill_vertical</code></td><td>0x70</td><td>Grow the vertical size of the object if needed so it
                completely fills its container.</td></tr>
          <tr><td><code>center_horizontal</code></td><td>0x01</td><td>Place object in the horizontal center of its container,
                not changing its size.</td></tr>
          <tr><td><code>fill_horizontal</code></td><td>0x07</td><td>Grow the horizontal size of the object if needed so it
                completely fills its container.</td></tr>
          <tr><td><code>center</code></td><td>0x11</td><td>Place object in the center of its container in both the
                vertical and horizontal axis, not changing its size.</td></tr>
          <tr><td><code>fill</code></td><td>0x77</td><td>Grow the horizontal and vertical size of the object if
                needed so it completely fills its container.</td></tr>
          <tr><td><code>clip_vertical</code></td><td>0x80</td><td>Additional option that can be set to have the top
                and/or bottom edges of the child clipped to its container's bounds.
                The clip will be based on the vertical gravity: a top gravity will clip the bottom
                edge, a bottom gravity will clip the top edge, and neither will clip both edges.</td></tr>
          <tr><td><code>clip_horizontal</code></td><td>0x08</td><td>Additional option that can be set to have the left
                and/or right edges of the child clipped to its container's bounds.
                The clip will be based on the horizontal gravity: a left gravity will clip the right
                edge, a right gravity will clip the left edge, and neither will clip both edges.</td></tr>
          <tr><td><code>start</code></td><td>0x00800003</td><td></td></tr>
          <tr><td><code>end</code></td><td>0x00800005</td><td></td></tr>
          </table>

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#layout_gravity}.

          <p>
          Meaning: 
        Standard gravity constant that a child supplies to its parent.
        Defines how spacer content will align against the parent replacing original space.
        Default layout is top left.
        <br/>
        <br/>
        In good implementation top, bottom, right, left gravitites result in a position
        of the spacer object, which is only limited by the bounds of the parent.
        <br/>
        <br/>
        However, spacer object will get positioned in the middle of it's parent
        when placed in a container, which arranges views horizontlly or vertically
        As a result it will mimic behaviour when <i>center_horizontal</i> or <i>center_vertical</i>
        gravity is used instead.
        <br/>
        <br/>
        Also, when embedded content is not at least as big, as parent, it will result
        in a layout behaving exatly the same way as if default <i>top left</i> position is used.
        <br/>
        <br/>
         */
        public static final int SpacerView_Layout_android_layout_gravity = 0;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#layout_height}
          attribute's value can be found in the {@link #SpacerView_Layout} array.


          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#layout_height}.

          <p>
          Meaning: 
        Defines required spacer height within the container.
        <br/>
        <br/>
        If specified size does not fit content size within given spacing measurement, it will be ignored.
        Convenient when layout weight is used instead.

         */
        public static final int SpacerView_Layout_android_layout_height = 2;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#layout_weight}
          attribute's value can be found in the {@link #SpacerView_Layout} array.


          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#layout_weight}.

          <p>
          Meaning: 
        Specifies how much of the extra space in the layout should be
        allocated to the spacer view.
        <br/>
        <br/>
        In case layout weight is specified, <code>width</code> and <code>height</code>
        will be ignored. For horizontal layouts given the weight is greater that zero,
        width is being ignored. For vertical layouts height is being ignored.
        For more information see documentation on {@link android.R.attr#layout_weight}.
        <br/>
        <br/>
         */
        public static final int SpacerView_Layout_android_layout_weight = 3;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#layout_width}
          attribute's value can be found in the {@link #SpacerView_Layout} array.


          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#layout_width}.

          <p>
          Meaning: 
        Defines required spacer width within the container.
        <br/>
        <br/>
        If specified size does not fit content size within given spacing measurement, it will be ignored.
        Convenient when layout weight is used instead.

         */
        public static final int SpacerView_Layout_android_layout_width = 1;
        /**  Styleable attributes for ViewPagerWithPageMargin widget. 
         */
        public static final int[] ViewPagerWithPageMargin = {
            0x7f010004
        };
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.ViewPagerWithPageMargin#page_margin}
          attribute's value can be found in the {@link #ViewPagerWithPageMargin} array.
          <p>
          Meaning: 
        Page margin - margin between individual pages of the pager
         */
        public static final int ViewPagerWithPageMargin_page_margin = 0;
        /**  Styleable attributes for WrapTextView widget. It wraps text around x and y of the fist image. 
         */
        public static final int[] WrapTextView = {
            0x7f010002, 0x7f010003
        };
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.WrapTextView#wrapAround}
          attribute's value can be found in the {@link #WrapTextView} array.
          <p>
          Meaning: 
        Attribute, which determines whether or not to wrap text around. 1 - wrap (default), 0 - do not wrap.
         */
        public static final int WrapTextView_wrapAround = 0;
        /**
          <p>This symbol is the offset where the {@link com.tellerix.android.commons.view.WrapTextView#wrapLinesCount}
          attribute's value can be found in the {@link #WrapTextView} array.
          <p>
          Meaning: 
        Attribute, which determines number of lines to which text will be wrapped. If number is bigger than what's available, text will be forced to wrap anyway.
         */
        public static final int WrapTextView_wrapLinesCount = 1;
    };
    public static final class xml {
        public static final int instagram_authenticator=0x7f050003;
        public static final int instagram_syncadapter=0x7f050004;
    }
}
