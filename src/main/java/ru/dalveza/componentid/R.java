package ru.dalveza.componentid;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int primary = 2131034867;
        public static int primary_light = 2131034871;
        public static int primary_dark = 2131034868;
        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int surface = 2131034885;
        public static int surface_dark = 2131034886;
        public static int text_primary = 2131034894;
        public static int text_secondary = 2131034895;
        public static int text_on_primary = 2131034893;
        public static int success = 2131034884;
        public static int warning = 2131034898;
        public static int danger = 2131034161;
        public static int divider = 2131034204;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165328;
    }

    public static final class id {
        private id() {}

        public static int appVersionText = 2131230800;
        public static int btnAnalogs = 2131230819;
        public static int btnAskCommunity = 2131230820;
        public static int btnCancelSearch = 2131230821;
        public static int btnCrop = 2131230822;
        public static int btnPickGallery = 2131230823;
        public static int btnRecognize = 2131230824;
        public static int btnSubmit = 2131230825;
        public static int btnTakePhoto = 2131230826;
        public static int connStatus = 2131230852;
        public static int cropApply = 2131230863;
        public static int cropCancel = 2131230864;
        public static int cropView = 2131230865;
        public static int detailClose = 2131230882;
        public static int detailImage = 2131230883;
        public static int detailImageHint = 2131230884;
        public static int detailLegend = 2131230885;
        public static int detailName = 2131230886;
        public static int detailProps = 2131230887;
        public static int deviceIdText = 2131230888;
        public static int etBlockType = 2131230920;
        public static int etMarking = 2131230921;
        public static int etNotes = 2131230922;
        public static int etPinCount = 2131230923;
        public static int etSizeL = 2131230924;
        public static int etSizeW = 2131230925;
        public static int historyList = 2131230957;
        public static int historyLoad = 2131230958;
        public static int historyText = 2131230959;
        public static int imagePreview = 2131230970;
        public static int logClear = 2131230992;
        public static int logText = 2131230993;
        public static int logToggle = 2131230994;
        public static int nameRow = 2131231055;
        public static int nlMode = 2131231066;
        public static int nlRow = 2131231067;
        public static int nlSearch = 2131231068;
        public static int nlSearchBtn = 2131231069;
        public static int packageEmpty = 2131231098;
        public static int packageList = 2131231099;
        public static int packageSearch = 2131231100;
        public static int packageStatus = 2131231101;
        public static int pkgMeta = 2131231114;
        public static int pkgName = 2131231115;
        public static int pkgProgress = 2131231116;
        public static int progress = 2131231121;
        public static int qImageHint = 2131231124;
        public static int qImagePreview = 2131231125;
        public static int qResultsList = 2131231126;
        public static int rbHasLeadsNo = 2131231129;
        public static int rbHasLeadsYes = 2131231130;
        public static int rbSides2 = 2131231131;
        public static int rbSides4 = 2131231132;
        public static int resLink = 2131231135;
        public static int resMeta = 2131231136;
        public static int resName = 2131231137;
        public static int resPkg = 2131231138;
        public static int resShare = 2131231139;
        public static int resWeb = 2131231140;
        public static int resultsList = 2131231141;
        public static int rgHasLeads = 2131231143;
        public static int rgLeadSides = 2131231144;
        public static int rootLayout = 2131231149;
        public static int searchBtn = 2131231162;
        public static int serverCheck = 2131231176;
        public static int serverSave = 2131231177;
        public static int serverUrl = 2131231178;
        public static int spinnerPackageType = 2131231196;
        public static int spinnerPhotoView = 2131231197;
        public static int tabLayout = 2131231219;
        public static int toolbar = 2131231255;
        public static int tvPhotoState = 2131231270;
        public static int tvRecognizeResult = 2131231271;
        public static int tvResult = 2131231272;
        public static int tvResultTitle = 2131231273;
        public static int viewPager = 2131231280;
    }

    public static final class layout {
        private layout() {}

        public static int activity_crop = 2131427356;
        public static int activity_main = 2131427357;
        public static int dialog_package_detail = 2131427374;
        public static int fragment_package_catalog = 2131427375;
        public static int fragment_questionnaire = 2131427376;
        public static int fragment_scan = 2131427377;
        public static int fragment_settings = 2131427378;
        public static int item_package = 2131427381;
        public static int item_result = 2131427382;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_build_stamp = 2131689500;
        public static int app_name = 2131689501;
        public static int app_version_code = 2131689502;
        public static int app_version_format = 2131689503;
        public static int app_version_name = 2131689504;
        public static int btn_analogs = 2131689512;
        public static int btn_analyze = 2131689513;
        public static int btn_ask_community = 2131689514;
        public static int btn_cancel_search = 2131689515;
        public static int btn_crop = 2131689516;
        public static int btn_pick_gallery = 2131689517;
        public static int btn_recognize = 2131689518;
        public static int btn_share = 2131689519;
        public static int btn_submit_questionnaire = 2131689520;
        public static int btn_take_photo = 2131689521;
        public static int btn_web = 2131689522;
        public static int crop_apply = 2131689534;
        public static int crop_cancel = 2131689535;
        public static int crop_title = 2131689536;
        public static int detail_close = 2131689537;
        public static int drawing_label = 2131689538;
        public static int drawing_load_failed = 2131689539;
        public static int drawing_loading = 2131689540;
        public static int drawing_unavailable = 2131689541;
        public static int error_label = 2131689544;
        public static int error_prefix = 2131689545;
        public static int error_unknown = 2131689546;
        public static int history_empty = 2131689551;
        public static int history_load = 2131689552;
        public static int history_loading = 2131689553;
        public static int legend_title = 2131689556;
        public static int log_clear = 2131689557;
        public static int log_cleared = 2131689558;
        public static int log_empty = 2131689559;
        public static int log_toggle = 2131689560;
        public static int no_photo = 2131689661;
        public static int notif_cancel = 2131689662;
        public static int notif_failed = 2131689663;
        public static int notif_found = 2131689664;
        public static int notif_nothing = 2131689665;
        public static int notif_working = 2131689666;
        public static int packages_count = 2131689667;
        public static int packages_empty = 2131689668;
        public static int packages_find = 2131689669;
        public static int packages_nl_hint = 2131689670;
        public static int packages_nl_mode = 2131689671;
        public static int packages_search_hint = 2131689672;
        public static int packages_searching = 2131689673;
        public static int photo_selected = 2131689679;
        public static int photo_view_bottom = 2131689680;
        public static int photo_view_label = 2131689681;
        public static int photo_view_side = 2131689682;
        public static int photo_view_top = 2131689683;
        public static int q_block_type = 2131689684;
        public static int q_has_leads = 2131689685;
        public static int q_has_leads_no = 2131689686;
        public static int q_has_leads_yes = 2131689687;
        public static int q_image_hint = 2131689688;
        public static int q_lead_sides = 2131689689;
        public static int q_lead_sides_2 = 2131689690;
        public static int q_lead_sides_4 = 2131689691;
        public static int q_marking = 2131689692;
        public static int q_marking_hint = 2131689693;
        public static int q_marking_note = 2131689694;
        public static int q_notes = 2131689695;
        public static int q_notes_hint = 2131689696;
        public static int q_package_header = 2131689697;
        public static int q_package_type = 2131689698;
        public static int q_pin_count = 2131689699;
        public static int q_pin_count_hint = 2131689700;
        public static int q_size_l = 2131689701;
        public static int q_size_w = 2131689702;
        public static int q_subtitle = 2131689703;
        public static int q_title = 2131689704;
        public static int result_confidence = 2131689705;
        public static int result_count_detail = 2131689706;
        public static int result_followups = 2131689707;
        public static int result_found_count = 2131689708;
        public static int result_meta = 2131689709;
        public static int result_no_data = 2131689710;
        public static int result_title = 2131689711;
        public static int scan_found_toast = 2131689712;
        public static int scan_hint = 2131689713;
        public static int scan_nothing_found = 2131689714;
        public static int scan_title = 2131689715;
        public static int search_cancelled = 2131689716;
        public static int settings_check = 2131689721;
        public static int settings_checking = 2131689722;
        public static int settings_device_id = 2131689723;
        public static int settings_device_id_hint = 2131689724;
        public static int settings_save = 2131689725;
        public static int settings_saved = 2131689726;
        public static int settings_server_url = 2131689727;
        public static int settings_status = 2131689728;
        public static int settings_title = 2131689729;
        public static int sub_free_limit = 2131689733;
        public static int sub_upgrade = 2131689734;
        public static int tab_packages = 2131689735;
        public static int tab_questionnaire = 2131689736;
        public static int tab_scan = 2131689737;
        public static int tab_settings = 2131689738;
        public static int word_component = 2131689739;
        public static int word_package = 2131689740;
    }

    public static final class style {
        private style() {}

        public static int FieldLabel = 2131755298;
        public static int InputField = 2131755299;
        public static int SectionTitle = 2131755351;
        public static int Theme_ComponentId = 2131755556;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int file_paths = 2131886081;
    }
}
