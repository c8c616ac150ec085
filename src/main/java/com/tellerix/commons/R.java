package com.tellerix.commons;

public final class R {
    public static final class id {
        public static final int image_pool_resizer_tag_id = 2131296256;
    }
    public static final class string {
        public static final int build_num = 2131230722;
        public static final int build_type = 2131230724;
        public static final int expiry = 2131230726;

        public static final int image_downloader_authority = 2131230729;
        public static final int inq_default_media_player_activity = 2131230728;
        public static final int inq_default_media_player_package = 2131230727;
        public static final int software_type = 2131230725;
        public static final int version = 2131230723;
    }

}
