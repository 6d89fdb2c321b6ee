package com.raldatro.notes;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static final int fonts_t = 0x7f030000;
        public static final int fonts_v = 0x7f030001;
    }
    public static final class color {
        private color() {}
        public static final int acBar = 0x7f060019;
        public static final int bg = 0x7f060022;
        public static final int black = 0x7f060023;
        public static final int gray = 0x7f060062;
        public static final int grayAndroid = 0x7f060063;
        public static final int holo_blue = 0x7f060066;
        public static final int holo_blue_div = 0x7f060067;
        public static final int holo_red = 0x7f060068;
        public static final int raldatro = 0x7f060069;
        public static final int raldatro_dark = 0x7f06006a;
        public static final int lightGray = 0x7f06006b;
        public static final int picker_bg = 0x7f0602de;
        public static final int purple_200 = 0x7f0602e8;
        public static final int purple_500 = 0x7f0602e9;
        public static final int purple_700 = 0x7f0602ea;
        public static final int teal_200 = 0x7f0602f7;
        public static final int teal_700 = 0x7f0602f8;
        public static final int text = 0x7f0602f9;
        public static final int text_blue = 0x7f0602fa;
        public static final int text_red = 0x7f0602fb;
        public static final int transparent = 0x7f0602fe;
        public static final int veryLightGray = 0x7f0602ff;
        public static final int white = 0x7f060300;
        public static final int yellow = 0x7f060301;
    }
    public static final class dimen {
        private dimen() {}
        public static final int action_button_padding = 0x7f070051;
        public static final int tags_row_padding = 0x7f07031e;
    }
    public static final class drawable {
        private drawable() {}
        public static final int avatar = 0x7f080077;
        public static final int bar_backup = 0x7f080103;
        public static final int bar_new = 0x7f08007a;
        public static final int bar_search = 0x7f08007b;
        public static final int bar_secure = 0x7f08007c;
        public static final int bottom_nav_color = 0x7f08007d;
        public static final int bottom_nav_gradient = 0x7f08007e;
        public static final int button_blue = 0x7f080087;
        public static final int button_red = 0x7f080088;
        public static final int circle = 0x7f080089;
        public static final int circle_layer = 0x7f08008a;
        public static final int ic_close = 0x7f080094;
        public static final int ic_plus = 0x7f08009d;
        public static final int ic_tab_market = 0x7f08009f;
        public static final int ic_tab_notelist = 0x7f0800a0;
        public static final int ic_tab_settings = 0x7f0800a1;
        public static final int ic_tag_briefcase = 0x7f0800a2;
        public static final int ic_tag_camera = 0x7f0800a3;
        public static final int ic_tag_content_marketing = 0x7f0800a4;
        public static final int ic_tag_creativity = 0x7f0800a5;
        public static final int ic_tag_edition = 0x7f0800a6;
        public static final int ic_tag_goal = 0x7f0800a7;
        public static final int ic_tag_line_chart = 0x7f0800a8;
        public static final int ic_tag_options = 0x7f0800a9;
        public static final int ic_tag_video_marketing = 0x7f0800aa;
        public static final int ic_top_back = 0x7f0800ab;
        public static final int ic_top_category = 0x7f0800ac;
        public static final int ic_top_layers = 0x7f0800ad;
        public static final int ic_top_search = 0x7f0800ae;
        public static final int ic_top_tree_structure = 0x7f0800af;
        public static final int list_selector = 0x7f0800b0;
        public static final int list_selector_focused = 0x7f0800b1;
        public static final int list_selector_pressed = 0x7f0800b2;
        public static final int logo = 0x7f0800b3;
        public static final int placeholder = 0x7f0800fc;
        public static final int plus = 0x7f0800fd;
        public static final int widget = 0x7f080102;
    }
    public static final class id {
        private id() {}
        public static final int avatar = 0x7f090058;
        public static final int backtonotes = 0x7f090059;
        public static final int backup_name = 0x7f09005a;
        public static final int backup_point = 0x7f09005b;
        public static final int backup_set = 0x7f09005c;
        public static final int bar_button = 0x7f09005d;
        public static final int btn_continue = 0x7f09006e;
        public static final int buttonContainer = 0x7f09006f;
        public static final int card_view = 0x7f090074;
        public static final int cart_cont = 0x7f090076;
        public static final int categoryimage = 0x7f090077;
        public static final int categoryimagebg = 0x7f090078;
        public static final int categoryimagelimit = 0x7f090079;
        public static final int centerText = 0x7f09007d;
        public static final int centerTextList1 = 0x7f09007e;
        public static final int centerTextList2 = 0x7f09007f;
        public static final int centerTextList3 = 0x7f090080;
        public static final int closeStore = 0x7f09008e;
        public static final int colorPicker = 0x7f090091;
        public static final int contactImageView = 0x7f090095;
        public static final int container = 0x7f090096;
        public static final int contentContainer = 0x7f090098;
        public static final int deleteNote = 0x7f0900a9;
        public static final int desc = 0x7f090263;
        public static final int demo_row = 0x7f0900ab;
        public static final int edit_button_right = 0x7f0900c8;
        public static final int empty = 0x7f0900cc;
        public static final int empty_note = 0x7f0900cd;
        public static final int fontNote = 0x7f0900e2;
        public static final int gridview = 0x7f0900ed;
        public static final int help = 0x7f090264;
        public static final int icon = 0x7f0900f7;
        public static final int icon_back = 0x7f0900f8;
        public static final int imageView = 0x7f0900ff;
        public static final int img = 0x7f090100;
        public static final int item = 0x7f090108;
        public static final int layout_root = 0x7f09010e;
        public static final int listView = 0x7f090116;
        public static final int list_tags = 0x7f090118;
        public static final int listview = 0x7f090119;
        public static final int loader = 0x7f09011a;
        public static final int logo_image = 0x7f09011c;
        public static final int main_cont = 0x7f09011f;
        public static final int mobile_navigation = 0x7f09013c;
        public static final int name = 0x7f09015c;
        public static final int nav_host_fragment = 0x7f09015e;
        public static final int nav_view = 0x7f090160;
        public static final int navigation_market = 0x7f090265;
        public static final int navigation_notelist = 0x7f090168;
        public static final int navigation_settings = 0x7f090169;
        public static final int newNoteView = 0x7f09016d;
        public static final int newnote = 0x7f090266;
        public static final int note = 0x7f090173;
        public static final int noteCont = 0x7f090174;
        public static final int noteHeader = 0x7f090175;
        public static final int noteHint = 0x7f090176;
        public static final int noteHintBottom = 0x7f090177;
        public static final int noteLayout = 0x7f090178;
        public static final int noteLine = 0x7f090179;
        public static final int noteScroll = 0x7f09017a;
        public static final int noteSubText = 0x7f09017b;
        public static final int noteText = 0x7f09017c;
        public static final int note_cont = 0x7f09017d;
        public static final int note_qubic = 0x7f09017e;
        public static final int notifyDelete = 0x7f090182;
        public static final int notifyIcon = 0x7f090183;
        public static final int notifyNext = 0x7f090184;
        public static final int parent = 0x7f09019b;
        public static final int parent_frame = 0x7f09019e;
        public static final int pass1 = 0x7f0901a0;
        public static final int pass2 = 0x7f0901a1;
        public static final int price = 0x7f0901ae;
        public static final int progressBar = 0x7f0901af;
        public static final int radiobutton = 0x7f0901b3;
        public static final int rate_this_app = 0x7f0901b4;
        public static final int ratingBar = 0x7f0901b5;
        public static final int renameNote = 0x7f0901b9;
        public static final int restore = 0x7f090267;
        public static final int restore_picker = 0x7f0901bb;
        public static final int restore_point = 0x7f0901bc;
        public static final int restore_set = 0x7f0901bd;
        public static final int restore_trash = 0x7f0901be;
        public static final int resync = 0x7f0901bf;
        public static final int revertNote = 0x7f0901c1;
        public static final int screen_main = 0x7f0901ce;
        public static final int screen_wait = 0x7f0901cf;
        public static final int search = 0x7f0901d5;
        public static final int searchable = 0x7f0901e0;
        public static final int secondLine = 0x7f0901e1;
        public static final int settings = 0x7f0901e7;
        public static final int shareNote = 0x7f0901e8;
        public static final int signout = 0x7f0901ef;
        public static final int slug = 0x7f0901f6;
        public static final int sort = 0x7f0901fb;
        public static final int store_textb3 = 0x7f090211;
        public static final int sub_btn = 0x7f090213;
        public static final int swipeLayout = 0x7f090217;
        public static final int sync_button_center = 0x7f090219;
        public static final int sync_button_left = 0x7f09021a;
        public static final int sync_button_right = 0x7f09021b;
        public static final int tag_cont = 0x7f090221;
        public static final int tag_id = -881241120;
        public static final int tag_row = 0x7f090225;
        public static final int tag_title = 2091297139;
        public static final int text_bottom = 0x7f090233;
        public static final int text_title = 0x7f090237;
        public static final int text_top = 0x7f090238;
        public static final int time_picker = 0x7f090240;
        public static final int title = 0x7f090241;
        public static final int toolbar = 0x7f090245;
        public static final int toolbarHeader = 0x7f090246;
        public static final int when_picker = 0x7f090261;
        public static final int widgetContainer = 0x7f090262;
    }
    public static final class layout {
        private layout() {}
        public static final int action_bar_note = 0x7f0c001c;
        public static final int activity_loading = 0x7f0c001d;
        public static final int activity_main = 0x7f0c001e;
        public static final int activity_main_h = 0x7f0c001f;
        public static final int activity_main_swipe = 0x7f0c0020;
        public static final int activity_note = 0x7f0c0021;
        public static final int activity_profile = 0x7f0c0022;
        public static final int activity_store = 0x7f0c0023;
        public static final int activity_tabbed = 0x7f0c0024;
        public static final int fragment_market = 0x7f0c0038;
        public static final int fragment_notelist = 0x7f0c0039;
        public static final int fragment_settings = 0x7f0c003a;
        public static final int picker_backup = 0x7f0c0075;
        public static final int picker_color = 0x7f0c0076;
        public static final int picker_font = 0x7f0c0077;
        public static final int picker_notify = 0x7f0c0078;
        public static final int picker_protect = 0x7f0c0079;
        public static final int picker_rate_us = 0x7f0c007a;
        public static final int picker_restore = 0x7f0c007b;
        public static final int row_color = 0x7f0c008c;
        public static final int row_font = 0x7f0c008d;
        public static final int row_listings = 0x7f0c008e;
        public static final int row_main = 0x7f0c008f;
        public static final int row_tags = 0x7f0c0090;
        public static final int top_layers = 0x7f0c0095;
        public static final int top_search = 0x7f0c0096;
        public static final int widget_item = 0x7f0c0097;
        public static final int widget_layout = 0x7f0c0098;
    }
    public static final class menu {
        private menu() {}
        public static final int listings = 0x7f0e0000;
        public static final int main = 0x7f0e0001;
        public static final int note = 0x7f0e0002;
        public static final int notelist = 0x7f0e0005;
        public static final int tabs = 0x7f0e0003;
        public static final int tags = 0x7f0e0004;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_dialog_alert = 0x7f0f0000;
        public static final int ic_launcher = 0x7f0f0001;
        public static final int ic_notification = 0x7f0f0002;
        public static final int ic_notification_bar = 0x7f0f0003;
        public static final int ic_secure_dark = 0x7f0f0004;
        public static final int ic_secure_white = 0x7f0f0005;
        public static final int ic_trash_btn = 0x7f0f0006;
    }
    public static final class navigation {
        private navigation() {}
        public static final int mobile_navigation = 0x7f100000;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f12001c;
        public static final int appbar_scrolling_view_behavior = 0x7f12001d;
        public static final int applied = 0x7f12001e;
        public static final int backup = 0x7f12001f;
        public static final int backupName = 0x7f120020;
        public static final int backupNo = 0x7f120021;
        public static final int backupSaved = 0x7f120022;
        public static final int btn_left = 0x7f120029;
        public static final int btn_pen = 0x7f12002a;
        public static final int btn_plus = 0x7f12002b;
        public static final int btn_right = 0x7f12002c;
        public static final int color_locked = 0x7f120031;
        public static final int edAction = 0x7f120035;
        public static final int edBack = 0x7f120036;
        public static final int edColorFilter = 0x7f120037;
        public static final int edContinue = 0x7f120038;
        public static final int edCopy = 0x7f120039;
        public static final int edCopyMode = 0x7f12003a;
        public static final int edDelete = 0x7f12003b;
        public static final int edImportFail = 0x7f12003c;
        public static final int edImported = 0x7f12003d;
        public static final int edNothRevertMsg = 0x7f12003e;
        public static final int edNotify = 0x7f12003f;
        public static final int edProtect = 0x7f120040;
        public static final int edProtected = 0x7f120041;
        public static final int edRename = 0x7f120042;
        public static final int edRevert = 0x7f120043;
        public static final int edRevertMsg = 0x7f120044;
        public static final int edSaved = 0x7f120045;
        public static final int edStarted = 0x7f120046;
        public static final int edTap = 0x7f120047;
        public static final int edTitle = 0x7f120048;
        public static final int edTop = 0x7f120049;
        public static final int edTopMsg = 0x7f12004a;
        public static final int edType = 0x7f12004b;
        public static final int edUnProtect = 0x7f12004c;
        public static final int facebook_app_id = 0x7f120053;
        public static final int font = 0x7f120057;
        public static final int font_load_problem = 0x7f120058;
        public static final int font_locked = 0x7f120059;
        public static final int help = 0x7f12005a;
        public static final int helpp = 0x7f12005b;
        public static final int i1 = 0x7f12005d;
        public static final int i1_1 = 0x7f12005e;
        public static final int i2 = 0x7f12005f;
        public static final int i3 = 0x7f120060;
        public static final int i4 = 0x7f120061;
        public static final int i5 = 0x7f120062;
        public static final int i7 = 0x7f120063;
        public static final int i8 = 0x7f120064;
        public static final int loading = 0x7f120067;
        public static final int more = 0x7f12008e;
        public static final int nodata = 0x7f1200cf;
        public static final int pass1 = 0x7f1200d1;
        public static final int pass2 = 0x7f1200d2;
        public static final int pass3 = 0x7f1200d3;
        public static final int password = 0x7f1200d4;
        public static final int passwordr = 0x7f1200d6;
        public static final int reNo = 0x7f1200dc;
        public static final int reRem = 0x7f1200dd;
        public static final int reSet = 0x7f1200de;
        public static final int remove = 0x7f1200df;
        public static final int removeRec = 0x7f1200e0;
        public static final int reset = 0x7f1200e1;
        public static final int restore = 0x7f1200e2;
        public static final int restoreCont = 0x7f1200e3;
        public static final int restoreContTrash = 0x7f1200e4;
        public static final int restoreNo = 0x7f1200e5;
        public static final int restoreNoSuc = 0x7f1200e6;
        public static final int restorePoint = 0x7f1200e7;
        public static final int restoreRemoved = 0x7f1200e8;
        public static final int restoreSuc = 0x7f1200e9;
        public static final int resync = 0x7f1200ea;
        public static final int resyncing = 0x7f1200eb;
        public static final int sdNo = 0x7f1200ec;
        public static final int search = 0x7f1200ed;
        public static final int set1 = 0x7f1200f2;
        public static final int set10 = 0x7f1200f3;
        public static final int set11 = 0x7f1200f4;
        public static final int set12 = 0x7f1200f5;
        public static final int set13 = 0x7f1200f6;
        public static final int set14 = 0x7f1200f7;
        public static final int set15 = 0x7f1200f8;
        public static final int set16 = 0x7f1200f9;
        public static final int set17 = 0x7f1200fa;
        public static final int set18 = 0x7f1200fb;
        public static final int set19 = 0x7f1200fc;
        public static final int set2 = 0x7f1200fd;
        public static final int set20 = 0x7f1200fe;
        public static final int set21 = 0x7f1200ff;
        public static final int set22 = 0x7f120100;
        public static final int set23 = 0x7f120101;
        public static final int set24 = 0x7f120102;
        public static final int set25 = 0x7f120103;
        public static final int set26 = 0x7f120104;
        public static final int set5 = 0x7f120105;
        public static final int set6 = 0x7f120106;
        public static final int set9 = 0x7f120107;
        public static final int seth1 = 0x7f120108;
        public static final int seth2 = 0x7f120109;
        public static final int seth3 = 0x7f12010a;
        public static final int settings = 0x7f12010b;
        public static final int share = 0x7f12010c;
        public static final int signin = 0x7f12010f;
        public static final int sort1 = 0x7f120110;
        public static final int sort2 = 0x7f120111;
        public static final int sort3 = 0x7f120112;
        public static final int sort4 = 0x7f120113;
        public static final int sort5 = 0x7f120114;
        public static final int sorting = 0x7f120115;
        public static final int store1 = 0x7f120117;
        public static final int store2 = 0x7f120118;
        public static final int store3 = 0x7f120119;
        public static final int store4 = 0x7f12011a;
        public static final int store5 = 0x7f12011b;
        public static final int store6 = 0x7f12011c;
        public static final int store7 = 0x7f12011d;
        public static final int store8 = 0x7f12011e;
        public static final int sure = 0x7f120120;
        public static final int sync_upgrade_warning = 0x7f120121;
        public static final int thankYou = 0x7f120122;
        public static final int title_market = 0x7f120123;
        public static final int title_notes = 0x7f120124;
        public static final int today = 0x7f120125;
        public static final int tomorrow = 0x7f120126;
        public static final int transferDesc = 0x7f120127;
        public static final int unlock = 0x7f120128;
        public static final int upgrade_success = 0x7f120129;
        public static final int warning = 0x7f12012c;
    }
    public static final class style {
        private style() {}
        public static final int ActionBarNote = 0x7f130000;
        public static final int ActionButton = 0x7f130001;
        public static final int AppBaseNote = 0x7f13000d;
        public static final int AppBaseTheme = 0x7f13000e;
        public static final int AppBaseTheme2_ActionBar_Text = 0x7f13000f;
        public static final int RatingBar = 0x7f130169;
        public static final int Theme_Tabbed = 0x7f130297;
    }
    public static final class xml {
        private xml() {}
        public static final int notes_widget_provider = 0x7f150001;
        public static final int preferences = 0x7f150002;
        public static final int provider_path = 0x7f150003;
        public static final int searchable = 0x7f150004;
    }
}
