package com.tellerix.android.commons.view;

public final class R {

	public static final class id {
        public static final int image_pool_resizer_tag_id=0x7f090000;
        public static final int jump=0x7f090001;
        public static final int pulse=0x7f090002;
        public static final int LinearLayout1=0x7f09003f;
        public static final int title_layout=0x7f090040;
        public static final int title_image=0x7f090041;
        public static final int title_text=0x7f090042;
        public static final int left_spacer=0x7f090043;
        public static final int toggle_menu_button=0x7f090044;
        public static final int button_panel=0x7f090045;
        public static final int footer=0x7f090113;
        public static final int pull_to_refresh_progress=0x7f090114;
        public static final int pull_to_refresh_header=0x7f090115;
        public static final int pull_to_refresh_image=0x7f090116;
        public static final int pull_to_refresh_text=0x7f090117;
        public static final int pull_to_refresh_updated_at=0x7f090118;
        public static final int pull_to_refresh_new_data_available=0x7f09011f;
    }

    public static final class attr {
        public static final int typeFacePath = 0x7f010000;
        public static final int continuationView = 0x7f010001;
        public static final int wrapAround = 0x7f010002;
        public static final int wrapLinesCount = 0x7f010003;
        public static final int page_margin = 0x7f010004;
        public static final int commit_anim_duration = 0x7f010005;
        public static final int transition_anim_duration = 0x7f010006;
        public static final int commit_anim_jump_height = 0x7f010007;
        public static final int transition_anim_jump_height = 0x7f010008;
        public static final int commit_anim_pulse_scale_from = 0x7f010009;
        public static final int commit_anim_pulse_scale_to = 0x7f01000a;
        public static final int transition_anim_pulse_scale_from = 0x7f01000b;
        public static final int transition_anim_pulse_scale_to = 0x7f01000c;
        public static final int animation_type = 0x7f01000d;
        public static final int minTextSize = 0x7f01000e;
    }

    public static final class drawable {
        public static final int bg_actionbar = 0x7f020009;
        public static final int bg_comment = 0x7f020010;
        public static final int bg_dropshadow = 0x7f020015;
        public static final int bg_friends_read_all_normal = 0x7f02001a;
        public static final int bg_friends_read_all_pressed = 0x7f02001b;
        public static final int bg_link_separator = 0x7f02001d;
        public static final int bg_main = 0x7f020021;
        public static final int bg_softcover_pattern = 0x7f02002f;
        public static final int bg_strokeline = 0x7f020030;
        public static final int bg_underline = 0x7f020032;
        public static final int bt_actionbar_back_normal = 0x7f020035;
        public static final int bt_actionbar_back_pressed = 0x7f020036;
        public static final int bt_actionbar_comment_normal = 0x7f020037;
        public static final int bt_actionbar_comment_pressed = 0x7f020038;
        public static final int bt_actionbar_direction_normal = 0x7f020039;
        public static final int bt_actionbar_direction_pressed = 0x7f02003a;
        public static final int bt_actionbar_favourite_normal = 0x7f02003b;
        public static final int bt_actionbar_favourite_normal_pressed = 0x7f02003c;
        public static final int bt_actionbar_favourite_selected = 0x7f02003d;
        public static final int bt_actionbar_favourite_selected_pressed = 0x7f02003e;
        public static final int bt_actionbar_gotofacebook_normal = 0x7f02003f;
        public static final int bt_actionbar_gotofacebook_pressed = 0x7f020040;
        public static final int bt_actionbar_like_normal = 0x7f020041;
        public static final int bt_actionbar_like_normal_pressed = 0x7f020042;
        public static final int bt_actionbar_like_selected = 0x7f020043;
        public static final int bt_actionbar_like_selected_pressed = 0x7f020044;
        public static final int bt_actionbar_reply_normal = 0x7f020045;
        public static final int bt_actionbar_reply_pressed = 0x7f020046;
        public static final int bt_actionbar_retweet_normal = 0x7f020047;
        public static final int bt_actionbar_retweet_pressed = 0x7f020048;
        public static final int bt_actionbar_share_normal = 0x7f02004b;
        public static final int bt_actionbar_share_pressed = 0x7f02004c;
        public static final int bt_friends_info_like_normal = 0x7f02004d;
        public static final int bt_friends_info_like_pressed = 0x7f02004e;
        public static final int bt_friends_info_like_selected = 0x7f02004f;
        public static final int ic_album = 0x7f0200ce;
        public static final int ic_avatar_20 = 0x7f0200d2;
        public static final int ic_avatar_30 = 0x7f0200d3;
        public static final int ic_avatar_50 = 0x7f0200d4;
        public static final int ic_favourite = 0x7f0200e0;
        public static final int ic_friends_info_like = 0x7f0200ef;
        public static final int ic_image_error = 0x7f0200fa;
        public static final int ic_info_facebook_comment = 0x7f0200fb;
        public static final int ic_info_facebook_like = 0x7f0200fc;
        public static final int ic_link_browser = 0x7f02010a;
        public static final int ic_location = 0x7f02010e;
        public static final int ic_play = 0x7f02012c;
        public static final int ic_pulltorefresh_arrow = 0x7f020130;
        public static final int ic_quotation_30 = 0x7f020131;
        public static final int ic_quotation_60 = 0x7f020132;
        public static final int ic_retweet = 0x7f020135;
        public static final int progress_indeterminate_horizontal_no_padding = 0x7f0201a9;
        public static final int progressbar_indeterminate_nopadding1 = 0x7f0201aa;
        public static final int progressbar_indeterminate_nopadding2 = 0x7f0201ab;
        public static final int progressbar_indeterminate_nopadding3 = 0x7f0201ac;
        public static final int progressbar_indeterminate_nopadding4 = 0x7f0201ad;
        public static final int progressbar_indeterminate_nopadding5 = 0x7f0201ae;
        public static final int progressbar_indeterminate_nopadding6 = 0x7f0201af;
        public static final int progressbar_indeterminate_nopadding7 = 0x7f0201b0;
        public static final int progressbar_indeterminate_nopadding8 = 0x7f0201b1;
        public static final int pull_down_bg = 0x7f0201b2;
        public static final int pull_down_bg2 = 0x7f0201b3;
        public static final int pull_down_bg3 = 0x7f0201b4;
        public static final int pull_to_refresh_footer_background = 0x7f0201b5;
        public static final int pull_to_refresh_header_background = 0x7f0201b6;
        public static final int shs_refresh_icon = 0x7f0201c4;
        public static final int toggle_menu = 0x7f0201d4;
        public static final int toggle_menu_left = 0x7f0201d5;
        public static final int toggle_menu_left_normal = 0x7f0201d6;
        public static final int toggle_menu_left_pressed = 0x7f0201d7;
        public static final int toggle_menu_right = 0x7f0201d8;
        public static final int toggle_menu_right_normal = 0x7f0201d9;
        public static final int toggle_menu_right_pressed = 0x7f0201da;
    }

    public static final class layout {
        public static final int animated_action = 0x7f030004;
        public static final int com_tellerix_android_commons_view_menuview = 0x7f030019;
        public static final int externalimageview_loading_spinner = 0x7f03001d;
        public static final int pull_to_refresh_footer_view = 0x7f03006c;
        public static final int pull_to_refresh_header = 0x7f03006d;
        public static final int rubber_footer_layout = 0x7f030070;
        public static final int rubber_header_layout = 0x7f030071;
    }

    public static final class string {
        public static final int build_num = 0x7f080002;
        public static final int version = 0x7f080003;
        public static final int build_type = 0x7f080004;
        public static final int software_type = 0x7f080005;
        public static final int expiry = 0x7f080006;
        public static final int inq_default_media_player_package = 0x7f080007;
        public static final int inq_default_media_player_activity = 0x7f080008;
        public static final int image_downloader_authority = 0x7f080009;
        public static final int pull_to_refresh_refreshing_label = 0x7f08000a;
        public static final int pull_to_refresh_tap_label = 0x7f08000b;
        public static final int pull_to_refresh_pull_label = 0x7f08000c;
        public static final int pull_to_refresh_release_label = 0x7f08000d;
        public static final int pull_to_refresh_load_more_pull_label = 0x7f08000e;
        public static final int pull_to_refresh_load_more_release_label = 0x7f08000f;
    }

    public static final class color {
        public static final int menu_buttons_panel = 0x7f0a0000;
    }

    public static final class style {
        public static final int menu_buttons_panel = 0x7f0b0000;
    }

    public static final class styleable {
        public static final int[] InqTextView = { R.attr.continuationView };
        public static final int InqTextView_continuationView = 0;
        
        public static final int[] WrapTextView = { R.attr.wrapAround, R.attr.wrapLinesCount };
        public static final int WrapTextView_wrapAround = 0;
        public static final int WrapTextView_wrapLinesCount = 1;

        public static final int[] AnimatedToggleButton = { R.attr.commit_anim_duration, R.attr.transition_anim_duration, R.attr.commit_anim_jump_height, R.attr.transition_anim_jump_height, R.attr.commit_anim_pulse_scale_from, R.attr.commit_anim_pulse_scale_to, R.attr.transition_anim_pulse_scale_from, R.attr.transition_anim_pulse_scale_to, R.attr.animation_type };
        public static final int AnimatedToggleButton_commit_anim_duration = 0;
        public static final int AnimatedToggleButton_transition_anim_duration = 1;
        public static final int AnimatedToggleButton_commit_anim_jump_height = 2;
        public static final int AnimatedToggleButton_transition_anim_jump_height = 3;
        public static final int AnimatedToggleButton_commit_anim_pulse_scale_from = 4;
        public static final int AnimatedToggleButton_commit_anim_pulse_scale_to = 5;
        public static final int AnimatedToggleButton_transition_anim_pulse_scale_from = 6;
        public static final int AnimatedToggleButton_transition_anim_pulse_scale_to = 7;
        public static final int AnimatedToggleButton_animation_type = 8;
        
        public static final int[] CustomTypeFaceTextView = { R.attr.typeFacePath };
        public static final int CustomTypeFaceTextView_typeFacePath = 0;

        public static final int[] CustomTypeFaceEditText = { R.attr.typeFacePath };
        public static final int CustomTypeFaceEditText_typeFacePath = 0;

        public static final int[] AutoResizeTextView = { R.attr.minTextSize };
        public static final int AutoResizeTextView_minTextSize = 0;
        
        public static final int[] SpacerView_Layout = {
                0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
        };
        public static final int SpacerView_Layout_android_layout_gravity = 0;
        public static final int SpacerView_Layout_android_layout_width = 1;
        public static final int SpacerView_Layout_android_layout_height = 2;
        public static final int SpacerView_Layout_android_layout_weight = 3;

        public static final int[] SpacerView = {
                0x010100af, 0x01010126, 0x01010128
        };
        public static final int SpacerView_android_gravity = 0;
        public static final int SpacerView_android_baselineAligned = 1;
        public static final int SpacerView_android_weightSum = 2;

        public static final int[] ViewPagerWithPageMargin = {
        	R.attr.page_margin
        };
        public static final int ViewPagerWithPageMargin_page_margin = 0;
	}

}
