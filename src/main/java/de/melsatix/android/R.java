package de.melsatix.android;

public final class R {
    private R() {}

    public static final class attr {
        public static final int shape_arc_cropDirection = 0x7f0401e0;
        public static final int shape_arc_height = 0x7f0401e1;
        public static final int shape_arc_position = 0x7f0401e2;
        public static final int shape_bubble_arrowHeight = 0x7f0401e3;
        public static final int shape_bubble_arrowPosition = 0x7f0401e4;
        public static final int shape_bubble_arrowWidth = 0x7f0401e5;
        public static final int shape_bubble_borderRadius = 0x7f0401e6;
        public static final int shape_circle_borderColor = 0x7f0401e7;
        public static final int shape_circle_borderWidth = 0x7f0401e8;
        public static final int shape_clip_drawable = 0x7f0401e9;
        public static final int shape_cutCorner_bottomLeftSize = 0x7f0401ea;
        public static final int shape_cutCorner_bottomRightSize = 0x7f0401eb;
        public static final int shape_cutCorner_topLeftSize = 0x7f0401ec;
        public static final int shape_cutCorner_topRightSize = 0x7f0401ed;
        public static final int shape_diagonal_angle = 0x7f0401ee;
        public static final int shape_diagonal_direction = 0x7f0401ef;
        public static final int shape_diagonal_position = 0x7f0401f0;
        public static final int shape_dot_radius = 0x7f0401f1;
        public static final int shape_dot_spacing = 0x7f0401f2;
        public static final int shape_dottedEdgesCutCorner_bottomLeftSize = 0x7f0401f3;
        public static final int shape_dottedEdgesCutCorner_bottomRightSize = 0x7f0401f4;
        public static final int shape_dottedEdgesCutCorner_topLeftSize = 0x7f0401f5;
        public static final int shape_dottedEdgesCutCorner_topRightSize = 0x7f0401f6;
        public static final int shape_edge_position = 0x7f0401f7;
        public static final int shape_polygon_noOfSides = 0x7f0401f8;
        public static final int shape_roundRect_borderColor = 0x7f0401f9;
        public static final int shape_roundRect_borderWidth = 0x7f0401fa;
        public static final int shape_roundRect_bottomLeftRadius = 0x7f0401fb;
        public static final int shape_roundRect_bottomRightRadius = 0x7f0401fc;
        public static final int shape_roundRect_topLeftRadius = 0x7f0401fd;
        public static final int shape_roundRect_topRightRadius = 0x7f0401fe;
        public static final int shape_star_noOfPoints = 0x7f0401ff;
        public static final int shape_triangle_percentBottom = 0x7f040200;
        public static final int shape_triangle_percentLeft = 0x7f040201;
        public static final int shape_triangle_percentRight = 0x7f040202;
        public static final int ttf_font = 0x7f040298;

        private attr() {}
    }
    public static final class color {
        public static final int black = 0x7f060020;
        public static final int blue = 0x7f060027;
        public static final int gray = 0x7f060052;
        public static final int gray_dark = 0x7f060053;
        public static final int gray_darkest = 0x7f060054;
        public static final int gray_light = 0x7f060055;
        public static final int green = 0x7f060056;
        public static final int orange = 0x7f060084;
        public static final int orange_dark = 0x7f060085;
        public static final int pink = 0x7f060086;
        public static final int red = 0x7f060098;
        public static final int white = 0x7f0600b8;
        public static final int white_transparent_strong = 0x7f0600be;

        private color() {}
    }
    public static final class dimen {
        public static final int font_size_large = 0x7f07009b;
        public static final int font_size_normal = 0x7f07009c;
        public static final int font_size_small = 0x7f07009d;
        public static final int guitar_string_line_height = 0x7f07009e;
        public static final int spacing_large = 0x7f0700ee;
        public static final int spacing_normal = 0x7f0700ef;
        public static final int spacing_small = 0x7f0700f0;
        public static final int spacing_tiny = 0x7f0700f1;
        public static final int timeline_event_height = 0x7f0700fc;
        public static final int timeline_hourText_offset = 0x7f0700fb;
        public static final int timeline_hour_marker_width = 0x7f0700fd;
        public static final int timeline_vertical_line_height = 0x7f0700fe;
        public static final int touchable_ui_height = 0x7f070107;
        public static final int touchable_ui_height_small = 0x7f070108;

        private dimen() {}
    }
    public static final class drawable {
        public static final int badges_picture = 0x7f080063;
        public static final int dotted_line = 0x7f08009e;
        public static final int event_placeholder = 0x7f0800a1;
        public static final int futurice_horiz_bw = 0x7f0800a6;
        public static final int gradient_horiz = 0x7f0800a7;
        public static final int ic_clock = 0x7f0800be;
        public static final int ic_icon_agenda = 0x7f0800e3;
        public static final int ic_icon_info = 0x7f0800e4;
        public static final int ic_icon_key_talks = 0x7f0800e5;
        public static final int ic_icon_venue = 0x7f0800e6;
        public static final int ic_icon_wifi = 0x7f0800e7;
        public static final int ic_launcher = 0x7f0800ef;
        public static final int ic_linkedin_icon = 0x7f0800f4;
        public static final int ic_stage = 0x7f080139;
        public static final int ic_star = 0x7f08013a;
        public static final int ic_star_black = 0x7f08013b;
        public static final int ic_star_white_small = 0x7f08013c;
        public static final int ic_twitter_icon = 0x7f080149;
        public static final int line = 0x7f080154;
        public static final int map = 0x7f080155;
        public static final int person_placeholder = 0x7f080166;
        public static final int pressable_black = 0x7f080167;
        public static final int scroll_thumb = 0x7f08016d;
        public static final int sec_logo = 0x7f08016e;
        public static final int text_button_bg = 0x7f080172;
        public static final int text_button_text = 0x7f080173;
        public static final int timeline_now_arrow = 0x7f080174;

        private drawable() {}
    }
    public static final class id {
        public static final int RelativeLayout1 = 0x7f090006;
        public static final int RelativeLayout2 = 0x7f090007;
        public static final int action_settings = 0x7f09001c;
        public static final int agenda = 0x7f090023;
        public static final int artistName = 0x7f090035;
        public static final int body = 0x7f090040;
        public static final int bottom = 0x7f090041;
        public static final int container = 0x7f09006a;
        public static final int content = 0x7f09006b;
        public static final int day = 0x7f090071;
        public static final int description = 0x7f090074;
        public static final int favorite_button = 0x7f09008f;
        public static final int footer = 0x7f0900a9;
        public static final int gigLayout = 0x7f0900ad;
        public static final int ic_clock = 0x7f0900cd;
        public static final int image = 0x7f0900d1;
        public static final int info = 0x7f090108;
        public static final int inside = 0x7f090109;
        public static final int keytalks = 0x7f090110;
        public static final int left = 0x7f09011c;
        public static final int linkedin = 0x7f09011f;
        public static final int list = 0x7f090120;
        public static final int loading = 0x7f0901bb;
        public static final int location = 0x7f0901bd;
        public static final int map = 0x7f0901c5;
        public static final int outside = 0x7f0901f3;
        public static final int primary = 0x7f0901ff;
        public static final int right = 0x7f090221;
        public static final int saturday_button = 0x7f09022f;
        public static final int saturday_list = 0x7f090230;
        public static final int secondary = 0x7f09025d;
        public static final int speaker = 0x7f090281;
        public static final int speaker_role = 0x7f090282;
        public static final int stageLayout = 0x7f09028a;
        public static final int star = 0x7f09028c;
        public static final int sunday_button = 0x7f090295;
        public static final int sunday_list = 0x7f090296;
        public static final int time = 0x7f0902ae;
        public static final int timeGridContainer = 0x7f0902af;
        public static final int timelineNow = 0x7f0902b0;
        public static final int timelineNowLine = 0x7f0902b1;
        public static final int timelineNowMargin = 0x7f0902b2;
        public static final int timelineNumbers = 0x7f0902b3;
        public static final int timelineScrollView = 0x7f0902b4;
        public static final int timelineVerticalLines = 0x7f0902b5;
        public static final int title = 0x7f0902b6;
        public static final int top = 0x7f0902be;
        public static final int twitter = 0x7f090317;
        public static final int venue = 0x7f090332;

        private id() {}
    }
    public static final class layout {
        public static final int activity_main = 0x7f0c001e;
        public static final int event_timeline_box = 0x7f0c0067;
        public static final int fragment_event = 0x7f0c0076;
        public static final int fragment_event_list = 0x7f0c0077;
        public static final int fragment_info = 0x7f0c0079;
        public static final int fragment_info_list = 0x7f0c007a;
        public static final int fragment_menu = 0x7f0c0081;
        public static final int fragment_schedule = 0x7f0c0085;
        public static final int fragment_venue = 0x7f0c009f;
        public static final int timeline_hour_marker = 0x7f0c010f;
        public static final int timeline_now_marker = 0x7f0c0110;
        public static final int view_dotted_line = 0x7f0c0119;
        public static final int view_event_list_item = 0x7f0c011a;
        public static final int view_horizontal_line = 0x7f0c011d;
        public static final int view_horizontal_line_margin = 0x7f0c011e;
        public static final int view_info_list_item = 0x7f0c011f;
        public static final int view_stage_label = 0x7f0c0121;
        public static final int view_subtle_line = 0x7f0c0122;

        private layout() {}
    }
    public static final class menu {
        public static final int main = 0x7f0d0001;

        private menu() {}
    }
    public static final class plurals {
        public static final int abbrev_in_num_days = 0x7f0f0000;
        public static final int abbrev_in_num_hours = 0x7f0f0001;
        public static final int abbrev_in_num_minutes = 0x7f0f0002;
        public static final int abbrev_in_num_seconds = 0x7f0f0003;
        public static final int abbrev_num_days_ago = 0x7f0f0004;
        public static final int abbrev_num_hours_ago = 0x7f0f0005;
        public static final int abbrev_num_minutes_ago = 0x7f0f0006;
        public static final int abbrev_num_seconds_ago = 0x7f0f0007;
        public static final int duration_hours = 0x7f0f0008;
        public static final int duration_minutes = 0x7f0f0009;
        public static final int duration_seconds = 0x7f0f000a;
        public static final int in_num_days = 0x7f0f000b;
        public static final int in_num_hours = 0x7f0f000c;
        public static final int in_num_minutes = 0x7f0f000d;
        public static final int in_num_seconds = 0x7f0f000e;
        public static final int num_days_ago = 0x7f0f000f;
        public static final int num_hours_ago = 0x7f0f0010;
        public static final int num_minutes_ago = 0x7f0f0011;
        public static final int num_seconds_ago = 0x7f0f0012;

        private plurals() {}
    }
    public static final class raw {
        public static final int __tzdata_africa_abidjan = 0x7f100000;
        public static final int __tzdata_africa_accra = 0x7f100001;
        public static final int __tzdata_africa_addis_ababa = 0x7f100002;
        public static final int __tzdata_africa_algiers = 0x7f100003;
        public static final int __tzdata_africa_asmara = 0x7f100004;
        public static final int __tzdata_africa_bamako = 0x7f100005;
        public static final int __tzdata_africa_bangui = 0x7f100006;
        public static final int __tzdata_africa_banjul = 0x7f100007;
        public static final int __tzdata_africa_bissau = 0x7f100008;
        public static final int __tzdata_africa_blantyre = 0x7f100009;
        public static final int __tzdata_africa_brazzaville = 0x7f10000a;
        public static final int __tzdata_africa_bujumbura = 0x7f10000b;
        public static final int __tzdata_africa_cairo = 0x7f10000c;
        public static final int __tzdata_africa_casablanca = 0x7f10000d;
        public static final int __tzdata_africa_ceuta = 0x7f10000e;
        public static final int __tzdata_africa_conakry = 0x7f10000f;
        public static final int __tzdata_africa_dakar = 0x7f100010;
        public static final int __tzdata_africa_dar_es_salaam = 0x7f100011;
        public static final int __tzdata_africa_djibouti = 0x7f100012;
        public static final int __tzdata_africa_douala = 0x7f100013;
        public static final int __tzdata_africa_el_aaiun = 0x7f100014;
        public static final int __tzdata_africa_freetown = 0x7f100015;
        public static final int __tzdata_africa_gaborone = 0x7f100016;
        public static final int __tzdata_africa_harare = 0x7f100017;
        public static final int __tzdata_africa_johannesburg = 0x7f100018;
        public static final int __tzdata_africa_juba = 0x7f100019;
        public static final int __tzdata_africa_kampala = 0x7f10001a;
        public static final int __tzdata_africa_khartoum = 0x7f10001b;
        public static final int __tzdata_africa_kigali = 0x7f10001c;
        public static final int __tzdata_africa_kinshasa = 0x7f10001d;
        public static final int __tzdata_africa_lagos = 0x7f10001e;
        public static final int __tzdata_africa_libreville = 0x7f10001f;
        public static final int __tzdata_africa_lome = 0x7f100020;
        public static final int __tzdata_africa_luanda = 0x7f100021;
        public static final int __tzdata_africa_lubumbashi = 0x7f100022;
        public static final int __tzdata_africa_lusaka = 0x7f100023;
        public static final int __tzdata_africa_malabo = 0x7f100024;
        public static final int __tzdata_africa_maputo = 0x7f100025;
        public static final int __tzdata_africa_maseru = 0x7f100026;
        public static final int __tzdata_africa_mbabane = 0x7f100027;
        public static final int __tzdata_africa_mogadishu = 0x7f100028;
        public static final int __tzdata_africa_monrovia = 0x7f100029;
        public static final int __tzdata_africa_nairobi = 0x7f10002a;
        public static final int __tzdata_africa_ndjamena = 0x7f10002b;
        public static final int __tzdata_africa_niamey = 0x7f10002c;
        public static final int __tzdata_africa_nouakchott = 0x7f10002d;
        public static final int __tzdata_africa_ouagadougou = 0x7f10002e;
        public static final int __tzdata_africa_porto_novo = 0x7f10002f;
        public static final int __tzdata_africa_sao_tome = 0x7f100030;
        public static final int __tzdata_africa_tripoli = 0x7f100031;
        public static final int __tzdata_africa_tunis = 0x7f100032;
        public static final int __tzdata_africa_windhoek = 0x7f100033;
        public static final int __tzdata_america_adak = 0x7f100034;
        public static final int __tzdata_america_anchorage = 0x7f100035;
        public static final int __tzdata_america_anguilla = 0x7f100036;
        public static final int __tzdata_america_antigua = 0x7f100037;
        public static final int __tzdata_america_araguaina = 0x7f100038;
        public static final int __tzdata_america_argentina_buenos_aires = 0x7f100039;
        public static final int __tzdata_america_argentina_catamarca = 0x7f10003a;
        public static final int __tzdata_america_argentina_cordoba = 0x7f10003b;
        public static final int __tzdata_america_argentina_jujuy = 0x7f10003c;
        public static final int __tzdata_america_argentina_la_rioja = 0x7f10003d;
        public static final int __tzdata_america_argentina_mendoza = 0x7f10003e;
        public static final int __tzdata_america_argentina_rio_gallegos = 0x7f10003f;
        public static final int __tzdata_america_argentina_salta = 0x7f100040;
        public static final int __tzdata_america_argentina_san_juan = 0x7f100041;
        public static final int __tzdata_america_argentina_san_luis = 0x7f100042;
        public static final int __tzdata_america_argentina_tucuman = 0x7f100043;
        public static final int __tzdata_america_argentina_ushuaia = 0x7f100044;
        public static final int __tzdata_america_aruba = 0x7f100045;
        public static final int __tzdata_america_asuncion = 0x7f100046;
        public static final int __tzdata_america_atikokan = 0x7f100047;
        public static final int __tzdata_america_bahia = 0x7f100048;
        public static final int __tzdata_america_bahia_banderas = 0x7f100049;
        public static final int __tzdata_america_barbados = 0x7f10004a;
        public static final int __tzdata_america_belem = 0x7f10004b;
        public static final int __tzdata_america_belize = 0x7f10004c;
        public static final int __tzdata_america_blanc_sablon = 0x7f10004d;
        public static final int __tzdata_america_boa_vista = 0x7f10004e;
        public static final int __tzdata_america_bogota = 0x7f10004f;
        public static final int __tzdata_america_boise = 0x7f100050;
        public static final int __tzdata_america_cambridge_bay = 0x7f100051;
        public static final int __tzdata_america_campo_grande = 0x7f100052;
        public static final int __tzdata_america_cancun = 0x7f100053;
        public static final int __tzdata_america_caracas = 0x7f100054;
        public static final int __tzdata_america_cayenne = 0x7f100055;
        public static final int __tzdata_america_cayman = 0x7f100056;
        public static final int __tzdata_america_chicago = 0x7f100057;
        public static final int __tzdata_america_chihuahua = 0x7f100058;
        public static final int __tzdata_america_costa_rica = 0x7f100059;
        public static final int __tzdata_america_creston = 0x7f10005a;
        public static final int __tzdata_america_cuiaba = 0x7f10005b;
        public static final int __tzdata_america_curacao = 0x7f10005c;
        public static final int __tzdata_america_danmarkshavn = 0x7f10005d;
        public static final int __tzdata_america_dawson = 0x7f10005e;
        public static final int __tzdata_america_dawson_creek = 0x7f10005f;
        public static final int __tzdata_america_denver = 0x7f100060;
        public static final int __tzdata_america_detroit = 0x7f100061;
        public static final int __tzdata_america_dominica = 0x7f100062;
        public static final int __tzdata_america_edmonton = 0x7f100063;
        public static final int __tzdata_america_eirunepe = 0x7f100064;
        public static final int __tzdata_america_el_salvador = 0x7f100065;
        public static final int __tzdata_america_fortaleza = 0x7f100066;
        public static final int __tzdata_america_glace_bay = 0x7f100067;
        public static final int __tzdata_america_godthab = 0x7f100068;
        public static final int __tzdata_america_goose_bay = 0x7f100069;
        public static final int __tzdata_america_grand_turk = 0x7f10006a;
        public static final int __tzdata_america_grenada = 0x7f10006b;
        public static final int __tzdata_america_guadeloupe = 0x7f10006c;
        public static final int __tzdata_america_guatemala = 0x7f10006d;
        public static final int __tzdata_america_guayaquil = 0x7f10006e;
        public static final int __tzdata_america_guyana = 0x7f10006f;
        public static final int __tzdata_america_halifax = 0x7f100070;
        public static final int __tzdata_america_havana = 0x7f100071;
        public static final int __tzdata_america_hermosillo = 0x7f100072;
        public static final int __tzdata_america_indiana_indianapolis = 0x7f100073;
        public static final int __tzdata_america_indiana_knox = 0x7f100074;
        public static final int __tzdata_america_indiana_marengo = 0x7f100075;
        public static final int __tzdata_america_indiana_petersburg = 0x7f100076;
        public static final int __tzdata_america_indiana_tell_city = 0x7f100077;
        public static final int __tzdata_america_indiana_vevay = 0x7f100078;
        public static final int __tzdata_america_indiana_vincennes = 0x7f100079;
        public static final int __tzdata_america_indiana_winamac = 0x7f10007a;
        public static final int __tzdata_america_inuvik = 0x7f10007b;
        public static final int __tzdata_america_iqaluit = 0x7f10007c;
        public static final int __tzdata_america_jamaica = 0x7f10007d;
        public static final int __tzdata_america_juneau = 0x7f10007e;
        public static final int __tzdata_america_kentucky_louisville = 0x7f10007f;
        public static final int __tzdata_america_kentucky_monticello = 0x7f100080;
        public static final int __tzdata_america_la_paz = 0x7f100081;
        public static final int __tzdata_america_lima = 0x7f100082;
        public static final int __tzdata_america_los_angeles = 0x7f100083;
        public static final int __tzdata_america_maceio = 0x7f100084;
        public static final int __tzdata_america_managua = 0x7f100085;
        public static final int __tzdata_america_manaus = 0x7f100086;
        public static final int __tzdata_america_martinique = 0x7f100087;
        public static final int __tzdata_america_matamoros = 0x7f100088;
        public static final int __tzdata_america_mazatlan = 0x7f100089;
        public static final int __tzdata_america_menominee = 0x7f10008a;
        public static final int __tzdata_america_merida = 0x7f10008b;
        public static final int __tzdata_america_metlakatla = 0x7f10008c;
        public static final int __tzdata_america_mexico_city = 0x7f10008d;
        public static final int __tzdata_america_miquelon = 0x7f10008e;
        public static final int __tzdata_america_moncton = 0x7f10008f;
        public static final int __tzdata_america_monterrey = 0x7f100090;
        public static final int __tzdata_america_montevideo = 0x7f100091;
        public static final int __tzdata_america_montreal = 0x7f100092;
        public static final int __tzdata_america_montserrat = 0x7f100093;
        public static final int __tzdata_america_nassau = 0x7f100094;
        public static final int __tzdata_america_new_york = 0x7f100095;
        public static final int __tzdata_america_nipigon = 0x7f100096;
        public static final int __tzdata_america_nome = 0x7f100097;
        public static final int __tzdata_america_noronha = 0x7f100098;
        public static final int __tzdata_america_north_dakota_beulah = 0x7f100099;
        public static final int __tzdata_america_north_dakota_center = 0x7f10009a;
        public static final int __tzdata_america_north_dakota_new_salem = 0x7f10009b;
        public static final int __tzdata_america_ojinaga = 0x7f10009c;
        public static final int __tzdata_america_panama = 0x7f10009d;
        public static final int __tzdata_america_pangnirtung = 0x7f10009e;
        public static final int __tzdata_america_paramaribo = 0x7f10009f;
        public static final int __tzdata_america_phoenix = 0x7f1000a0;
        public static final int __tzdata_america_port_au_prince = 0x7f1000a1;
        public static final int __tzdata_america_port_of_spain = 0x7f1000a2;
        public static final int __tzdata_america_porto_velho = 0x7f1000a3;
        public static final int __tzdata_america_puerto_rico = 0x7f1000a4;
        public static final int __tzdata_america_rainy_river = 0x7f1000a5;
        public static final int __tzdata_america_rankin_inlet = 0x7f1000a6;
        public static final int __tzdata_america_recife = 0x7f1000a7;
        public static final int __tzdata_america_regina = 0x7f1000a8;
        public static final int __tzdata_america_resolute = 0x7f1000a9;
        public static final int __tzdata_america_rio_branco = 0x7f1000aa;
        public static final int __tzdata_america_santa_isabel = 0x7f1000ab;
        public static final int __tzdata_america_santarem = 0x7f1000ac;
        public static final int __tzdata_america_santiago = 0x7f1000ad;
        public static final int __tzdata_america_santo_domingo = 0x7f1000ae;
        public static final int __tzdata_america_sao_paulo = 0x7f1000af;
        public static final int __tzdata_america_scoresbysund = 0x7f1000b0;
        public static final int __tzdata_america_sitka = 0x7f1000b1;
        public static final int __tzdata_america_st_johns = 0x7f1000b2;
        public static final int __tzdata_america_st_kitts = 0x7f1000b3;
        public static final int __tzdata_america_st_lucia = 0x7f1000b4;
        public static final int __tzdata_america_st_thomas = 0x7f1000b5;
        public static final int __tzdata_america_st_vincent = 0x7f1000b6;
        public static final int __tzdata_america_swift_current = 0x7f1000b7;
        public static final int __tzdata_america_tegucigalpa = 0x7f1000b8;
        public static final int __tzdata_america_thule = 0x7f1000b9;
        public static final int __tzdata_america_thunder_bay = 0x7f1000ba;
        public static final int __tzdata_america_tijuana = 0x7f1000bb;
        public static final int __tzdata_america_toronto = 0x7f1000bc;
        public static final int __tzdata_america_tortola = 0x7f1000bd;
        public static final int __tzdata_america_vancouver = 0x7f1000be;
        public static final int __tzdata_america_whitehorse = 0x7f1000bf;
        public static final int __tzdata_america_winnipeg = 0x7f1000c0;
        public static final int __tzdata_america_yakutat = 0x7f1000c1;
        public static final int __tzdata_america_yellowknife = 0x7f1000c2;
        public static final int __tzdata_antarctica_casey = 0x7f1000c3;
        public static final int __tzdata_antarctica_davis = 0x7f1000c4;
        public static final int __tzdata_antarctica_dumontdurville = 0x7f1000c5;
        public static final int __tzdata_antarctica_macquarie = 0x7f1000c6;
        public static final int __tzdata_antarctica_mawson = 0x7f1000c7;
        public static final int __tzdata_antarctica_mcmurdo = 0x7f1000c8;
        public static final int __tzdata_antarctica_palmer = 0x7f1000c9;
        public static final int __tzdata_antarctica_rothera = 0x7f1000ca;
        public static final int __tzdata_antarctica_syowa = 0x7f1000cb;
        public static final int __tzdata_antarctica_troll = 0x7f1000cc;
        public static final int __tzdata_antarctica_vostok = 0x7f1000cd;
        public static final int __tzdata_asia_aden = 0x7f1000ce;
        public static final int __tzdata_asia_almaty = 0x7f1000cf;
        public static final int __tzdata_asia_amman = 0x7f1000d0;
        public static final int __tzdata_asia_anadyr = 0x7f1000d1;
        public static final int __tzdata_asia_aqtau = 0x7f1000d2;
        public static final int __tzdata_asia_aqtobe = 0x7f1000d3;
        public static final int __tzdata_asia_ashgabat = 0x7f1000d4;
        public static final int __tzdata_asia_baghdad = 0x7f1000d5;
        public static final int __tzdata_asia_bahrain = 0x7f1000d6;
        public static final int __tzdata_asia_baku = 0x7f1000d7;
        public static final int __tzdata_asia_bangkok = 0x7f1000d8;
        public static final int __tzdata_asia_beirut = 0x7f1000d9;
        public static final int __tzdata_asia_bishkek = 0x7f1000da;
        public static final int __tzdata_asia_brunei = 0x7f1000db;
        public static final int __tzdata_asia_choibalsan = 0x7f1000dc;
        public static final int __tzdata_asia_chongqing = 0x7f1000dd;
        public static final int __tzdata_asia_colombo = 0x7f1000de;
        public static final int __tzdata_asia_damascus = 0x7f1000df;
        public static final int __tzdata_asia_dhaka = 0x7f1000e0;
        public static final int __tzdata_asia_dili = 0x7f1000e1;
        public static final int __tzdata_asia_dubai = 0x7f1000e2;
        public static final int __tzdata_asia_dushanbe = 0x7f1000e3;
        public static final int __tzdata_asia_gaza = 0x7f1000e4;
        public static final int __tzdata_asia_harbin = 0x7f1000e5;
        public static final int __tzdata_asia_hebron = 0x7f1000e6;
        public static final int __tzdata_asia_ho_chi_minh = 0x7f1000e7;
        public static final int __tzdata_asia_hong_kong = 0x7f1000e8;
        public static final int __tzdata_asia_hovd = 0x7f1000e9;
        public static final int __tzdata_asia_irkutsk = 0x7f1000ea;
        public static final int __tzdata_asia_jakarta = 0x7f1000eb;
        public static final int __tzdata_asia_jayapura = 0x7f1000ec;
        public static final int __tzdata_asia_jerusalem = 0x7f1000ed;
        public static final int __tzdata_asia_kabul = 0x7f1000ee;
        public static final int __tzdata_asia_kamchatka = 0x7f1000ef;
        public static final int __tzdata_asia_karachi = 0x7f1000f0;
        public static final int __tzdata_asia_kashgar = 0x7f1000f1;
        public static final int __tzdata_asia_kathmandu = 0x7f1000f2;
        public static final int __tzdata_asia_khandyga = 0x7f1000f3;
        public static final int __tzdata_asia_kolkata = 0x7f1000f4;
        public static final int __tzdata_asia_krasnoyarsk = 0x7f1000f5;
        public static final int __tzdata_asia_kuala_lumpur = 0x7f1000f6;
        public static final int __tzdata_asia_kuching = 0x7f1000f7;
        public static final int __tzdata_asia_kuwait = 0x7f1000f8;
        public static final int __tzdata_asia_macau = 0x7f1000f9;
        public static final int __tzdata_asia_magadan = 0x7f1000fa;
        public static final int __tzdata_asia_makassar = 0x7f1000fb;
        public static final int __tzdata_asia_manila = 0x7f1000fc;
        public static final int __tzdata_asia_muscat = 0x7f1000fd;
        public static final int __tzdata_asia_nicosia = 0x7f1000fe;
        public static final int __tzdata_asia_novokuznetsk = 0x7f1000ff;
        public static final int __tzdata_asia_novosibirsk = 0x7f100100;
        public static final int __tzdata_asia_omsk = 0x7f100101;
        public static final int __tzdata_asia_oral = 0x7f100102;
        public static final int __tzdata_asia_phnom_penh = 0x7f100103;
        public static final int __tzdata_asia_pontianak = 0x7f100104;
        public static final int __tzdata_asia_pyongyang = 0x7f100105;
        public static final int __tzdata_asia_qatar = 0x7f100106;
        public static final int __tzdata_asia_qyzylorda = 0x7f100107;
        public static final int __tzdata_asia_rangoon = 0x7f100108;
        public static final int __tzdata_asia_riyadh = 0x7f100109;
        public static final int __tzdata_asia_sakhalin = 0x7f10010a;
        public static final int __tzdata_asia_samarkand = 0x7f10010b;
        public static final int __tzdata_asia_seoul = 0x7f10010c;
        public static final int __tzdata_asia_shanghai = 0x7f10010d;
        public static final int __tzdata_asia_singapore = 0x7f10010e;
        public static final int __tzdata_asia_taipei = 0x7f10010f;
        public static final int __tzdata_asia_tashkent = 0x7f100110;
        public static final int __tzdata_asia_tbilisi = 0x7f100111;
        public static final int __tzdata_asia_tehran = 0x7f100112;
        public static final int __tzdata_asia_thimphu = 0x7f100113;
        public static final int __tzdata_asia_tokyo = 0x7f100114;
        public static final int __tzdata_asia_ulaanbaatar = 0x7f100115;
        public static final int __tzdata_asia_urumqi = 0x7f100116;
        public static final int __tzdata_asia_ust_nera = 0x7f100117;
        public static final int __tzdata_asia_vientiane = 0x7f100118;
        public static final int __tzdata_asia_vladivostok = 0x7f100119;
        public static final int __tzdata_asia_yakutsk = 0x7f10011a;
        public static final int __tzdata_asia_yekaterinburg = 0x7f10011b;
        public static final int __tzdata_asia_yerevan = 0x7f10011c;
        public static final int __tzdata_atlantic_azores = 0x7f10011d;
        public static final int __tzdata_atlantic_bermuda = 0x7f10011e;
        public static final int __tzdata_atlantic_canary = 0x7f10011f;
        public static final int __tzdata_atlantic_cape_verde = 0x7f100120;
        public static final int __tzdata_atlantic_faroe = 0x7f100121;
        public static final int __tzdata_atlantic_madeira = 0x7f100122;
        public static final int __tzdata_atlantic_reykjavik = 0x7f100123;
        public static final int __tzdata_atlantic_south_georgia = 0x7f100124;
        public static final int __tzdata_atlantic_st_helena = 0x7f100125;
        public static final int __tzdata_atlantic_stanley = 0x7f100126;
        public static final int __tzdata_australia_adelaide = 0x7f100127;
        public static final int __tzdata_australia_brisbane = 0x7f100128;
        public static final int __tzdata_australia_broken_hill = 0x7f100129;
        public static final int __tzdata_australia_currie = 0x7f10012a;
        public static final int __tzdata_australia_darwin = 0x7f10012b;
        public static final int __tzdata_australia_eucla = 0x7f10012c;
        public static final int __tzdata_australia_hobart = 0x7f10012d;
        public static final int __tzdata_australia_lindeman = 0x7f10012e;
        public static final int __tzdata_australia_lord_howe = 0x7f10012f;
        public static final int __tzdata_australia_melbourne = 0x7f100130;
        public static final int __tzdata_australia_perth = 0x7f100131;
        public static final int __tzdata_australia_sydney = 0x7f100132;
        public static final int __tzdata_cet = 0x7f100133;
        public static final int __tzdata_cst6cdt = 0x7f100134;
        public static final int __tzdata_eet = 0x7f100135;
        public static final int __tzdata_est = 0x7f100136;
        public static final int __tzdata_est5edt = 0x7f100137;
        public static final int __tzdata_etc_gmt = 0x7f100138;
        public static final int __tzdata_etc_gmt_1 = 0x7f100139;
        public static final int __tzdata_etc_gmt_10 = 0x7f10013a;
        public static final int __tzdata_etc_gmt_11 = 0x7f10013b;
        public static final int __tzdata_etc_gmt_12 = 0x7f10013c;
        public static final int __tzdata_etc_gmt_13 = 0x7f10013d;
        public static final int __tzdata_etc_gmt_14 = 0x7f10013e;
        public static final int __tzdata_etc_gmt_2 = 0x7f10013f;
        public static final int __tzdata_etc_gmt_3 = 0x7f100140;
        public static final int __tzdata_etc_gmt_4 = 0x7f100141;
        public static final int __tzdata_etc_gmt_5 = 0x7f100142;
        public static final int __tzdata_etc_gmt_6 = 0x7f100143;
        public static final int __tzdata_etc_gmt_7 = 0x7f100144;
        public static final int __tzdata_etc_gmt_8 = 0x7f100145;
        public static final int __tzdata_etc_gmt_9 = 0x7f100146;
        public static final int __tzdata_etc_gmtplus1 = 0x7f100147;
        public static final int __tzdata_etc_gmtplus10 = 0x7f100148;
        public static final int __tzdata_etc_gmtplus11 = 0x7f100149;
        public static final int __tzdata_etc_gmtplus12 = 0x7f10014a;
        public static final int __tzdata_etc_gmtplus2 = 0x7f10014b;
        public static final int __tzdata_etc_gmtplus3 = 0x7f10014c;
        public static final int __tzdata_etc_gmtplus4 = 0x7f10014d;
        public static final int __tzdata_etc_gmtplus5 = 0x7f10014e;
        public static final int __tzdata_etc_gmtplus6 = 0x7f10014f;
        public static final int __tzdata_etc_gmtplus7 = 0x7f100150;
        public static final int __tzdata_etc_gmtplus8 = 0x7f100151;
        public static final int __tzdata_etc_gmtplus9 = 0x7f100152;
        public static final int __tzdata_etc_uct = 0x7f100153;
        public static final int __tzdata_etc_utc = 0x7f100154;
        public static final int __tzdata_europe_amsterdam = 0x7f100155;
        public static final int __tzdata_europe_andorra = 0x7f100156;
        public static final int __tzdata_europe_athens = 0x7f100157;
        public static final int __tzdata_europe_belgrade = 0x7f100158;
        public static final int __tzdata_europe_berlin = 0x7f100159;
        public static final int __tzdata_europe_brussels = 0x7f10015a;
        public static final int __tzdata_europe_bucharest = 0x7f10015b;
        public static final int __tzdata_europe_budapest = 0x7f10015c;
        public static final int __tzdata_europe_chisinau = 0x7f10015d;
        public static final int __tzdata_europe_copenhagen = 0x7f10015e;
        public static final int __tzdata_europe_dublin = 0x7f10015f;
        public static final int __tzdata_europe_gibraltar = 0x7f100160;
        public static final int __tzdata_europe_helsinki = 0x7f100161;
        public static final int __tzdata_europe_istanbul = 0x7f100162;
        public static final int __tzdata_europe_kaliningrad = 0x7f100163;
        public static final int __tzdata_europe_kiev = 0x7f100164;
        public static final int __tzdata_europe_lisbon = 0x7f100165;
        public static final int __tzdata_europe_london = 0x7f100166;
        public static final int __tzdata_europe_luxembourg = 0x7f100167;
        public static final int __tzdata_europe_madrid = 0x7f100168;
        public static final int __tzdata_europe_malta = 0x7f100169;
        public static final int __tzdata_europe_minsk = 0x7f10016a;
        public static final int __tzdata_europe_monaco = 0x7f10016b;
        public static final int __tzdata_europe_moscow = 0x7f10016c;
        public static final int __tzdata_europe_oslo = 0x7f10016d;
        public static final int __tzdata_europe_paris = 0x7f10016e;
        public static final int __tzdata_europe_prague = 0x7f10016f;
        public static final int __tzdata_europe_riga = 0x7f100170;
        public static final int __tzdata_europe_rome = 0x7f100171;
        public static final int __tzdata_europe_samara = 0x7f100172;
        public static final int __tzdata_europe_simferopol = 0x7f100173;
        public static final int __tzdata_europe_sofia = 0x7f100174;
        public static final int __tzdata_europe_stockholm = 0x7f100175;
        public static final int __tzdata_europe_tallinn = 0x7f100176;
        public static final int __tzdata_europe_tirane = 0x7f100177;
        public static final int __tzdata_europe_uzhgorod = 0x7f100178;
        public static final int __tzdata_europe_vaduz = 0x7f100179;
        public static final int __tzdata_europe_vienna = 0x7f10017a;
        public static final int __tzdata_europe_vilnius = 0x7f10017b;
        public static final int __tzdata_europe_volgograd = 0x7f10017c;
        public static final int __tzdata_europe_warsaw = 0x7f10017d;
        public static final int __tzdata_europe_zaporozhye = 0x7f10017e;
        public static final int __tzdata_europe_zurich = 0x7f10017f;
        public static final int __tzdata_hst = 0x7f100180;
        public static final int __tzdata_indian_antananarivo = 0x7f100181;
        public static final int __tzdata_indian_chagos = 0x7f100182;
        public static final int __tzdata_indian_christmas = 0x7f100183;
        public static final int __tzdata_indian_cocos = 0x7f100184;
        public static final int __tzdata_indian_comoro = 0x7f100185;
        public static final int __tzdata_indian_kerguelen = 0x7f100186;
        public static final int __tzdata_indian_mahe = 0x7f100187;
        public static final int __tzdata_indian_maldives = 0x7f100188;
        public static final int __tzdata_indian_mauritius = 0x7f100189;
        public static final int __tzdata_indian_mayotte = 0x7f10018a;
        public static final int __tzdata_indian_reunion = 0x7f10018b;
        public static final int __tzdata_met = 0x7f10018c;
        public static final int __tzdata_mst = 0x7f10018d;
        public static final int __tzdata_mst7mdt = 0x7f10018e;
        public static final int __tzdata_pacific_apia = 0x7f10018f;
        public static final int __tzdata_pacific_auckland = 0x7f100190;
        public static final int __tzdata_pacific_chatham = 0x7f100191;
        public static final int __tzdata_pacific_chuuk = 0x7f100192;
        public static final int __tzdata_pacific_easter = 0x7f100193;
        public static final int __tzdata_pacific_efate = 0x7f100194;
        public static final int __tzdata_pacific_enderbury = 0x7f100195;
        public static final int __tzdata_pacific_fakaofo = 0x7f100196;
        public static final int __tzdata_pacific_fiji = 0x7f100197;
        public static final int __tzdata_pacific_funafuti = 0x7f100198;
        public static final int __tzdata_pacific_galapagos = 0x7f100199;
        public static final int __tzdata_pacific_gambier = 0x7f10019a;
        public static final int __tzdata_pacific_guadalcanal = 0x7f10019b;
        public static final int __tzdata_pacific_guam = 0x7f10019c;
        public static final int __tzdata_pacific_honolulu = 0x7f10019d;
        public static final int __tzdata_pacific_johnston = 0x7f10019e;
        public static final int __tzdata_pacific_kiritimati = 0x7f10019f;
        public static final int __tzdata_pacific_kosrae = 0x7f1001a0;
        public static final int __tzdata_pacific_kwajalein = 0x7f1001a1;
        public static final int __tzdata_pacific_majuro = 0x7f1001a2;
        public static final int __tzdata_pacific_marquesas = 0x7f1001a3;
        public static final int __tzdata_pacific_midway = 0x7f1001a4;
        public static final int __tzdata_pacific_nauru = 0x7f1001a5;
        public static final int __tzdata_pacific_niue = 0x7f1001a6;
        public static final int __tzdata_pacific_norfolk = 0x7f1001a7;
        public static final int __tzdata_pacific_noumea = 0x7f1001a8;
        public static final int __tzdata_pacific_pago_pago = 0x7f1001a9;
        public static final int __tzdata_pacific_palau = 0x7f1001aa;
        public static final int __tzdata_pacific_pitcairn = 0x7f1001ab;
        public static final int __tzdata_pacific_pohnpei = 0x7f1001ac;
        public static final int __tzdata_pacific_port_moresby = 0x7f1001ad;
        public static final int __tzdata_pacific_rarotonga = 0x7f1001ae;
        public static final int __tzdata_pacific_saipan = 0x7f1001af;
        public static final int __tzdata_pacific_tahiti = 0x7f1001b0;
        public static final int __tzdata_pacific_tarawa = 0x7f1001b1;
        public static final int __tzdata_pacific_tongatapu = 0x7f1001b2;
        public static final int __tzdata_pacific_wake = 0x7f1001b3;
        public static final int __tzdata_pacific_wallis = 0x7f1001b4;
        public static final int __tzdata_pst8pdt = 0x7f1001b5;
        public static final int __tzdata_wet = 0x7f1001b6;
        public static final int __tzdata_zoneinfomap = 0x7f1001b7;

        private raw() {}
    }
    public static final class string {
        public static final int Friday = 0x7f110003;
        public static final int Monday = 0x7f110004;
        public static final int Saturday = 0x7f110005;
        public static final int Sunday = 0x7f110007;
        public static final int Thursday = 0x7f110008;
        public static final int Tuesday = 0x7f110009;
        public static final int Wednesday = 0x7f11000a;
        public static final int action_settings = 0x7f110032;
        public static final int app_full_name = 0x7f11003e;
        public static final int app_name = 0x7f11003f;
        public static final int date_time = 0x7f110054;
        public static final int preposition_for_date = 0x7f110113;
        public static final int preposition_for_time = 0x7f110114;
        public static final int relative_time = 0x7f11011b;
        public static final int save_as_favorite = 0x7f110129;
        public static final int unfavorite = 0x7f110140;

        private string() {}
    }
    public static final class style {
        public static final int AgendaDayButton = 0x7f120000;
        public static final int AgendaFragment = 0x7f120001;
        public static final int AgendaLocation = 0x7f120002;
        public static final int AppTheme = 0x7f12000a;
        public static final int ContentContainer = 0x7f1200dc;
        public static final int ContentText = 0x7f1200dd;
        public static final int EventFavoriteButton = 0x7f1200e2;
        public static final int EventListHeader = 0x7f1200e3;
        public static final int H1Text = 0x7f1200e5;
        public static final int H2Text = 0x7f1200e6;
        public static final int HorizontalLine = 0x7f1200e7;
        public static final int HorizontalLineSideMargins = 0x7f1200e8;
        public static final int MainMenuItem = 0x7f1200ea;
        public static final int MainMenuItemIcon = 0x7f1200eb;
        public static final int MainMenuItemText = 0x7f1200ec;
        public static final int MinorContentText = 0x7f1200ed;

        private style() {}
    }
    public static final class styleable {
        /** Attributes that can be used with a ArcView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ArcView_shape_arc_cropDirection de.melsatix.android:shape_arc_cropDirection}</code></td><td></td></tr>
           <tr><td><code>{@link #ArcView_shape_arc_height de.melsatix.android:shape_arc_height}</code></td><td></td></tr>
           <tr><td><code>{@link #ArcView_shape_arc_position de.melsatix.android:shape_arc_position}</code></td><td></td></tr>
           </table>
           @see #ArcView_shape_arc_cropDirection
           @see #ArcView_shape_arc_height
           @see #ArcView_shape_arc_position
         */
        public static final int[] ArcView = {
            0x7f0401e0, 0x7f0401e1, 0x7f0401e2
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_arc_cropDirection}
          attribute's value can be found in the {@link #ArcView} array.
        */
        public static final int ArcView_shape_arc_cropDirection = 0;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_arc_height}
          attribute's value can be found in the {@link #ArcView} array.
        */
        public static final int ArcView_shape_arc_height = 1;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_arc_position}
          attribute's value can be found in the {@link #ArcView} array.
        */
        public static final int ArcView_shape_arc_position = 2;
        /** Attributes that can be used with a BubbleView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #BubbleView_shape_bubble_arrowHeight de.melsatix.android:shape_bubble_arrowHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #BubbleView_shape_bubble_arrowPosition de.melsatix.android:shape_bubble_arrowPosition}</code></td><td></td></tr>
           <tr><td><code>{@link #BubbleView_shape_bubble_arrowWidth de.melsatix.android:shape_bubble_arrowWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #BubbleView_shape_bubble_borderRadius de.melsatix.android:shape_bubble_borderRadius}</code></td><td></td></tr>
           </table>
           @see #BubbleView_shape_bubble_arrowHeight
           @see #BubbleView_shape_bubble_arrowPosition
           @see #BubbleView_shape_bubble_arrowWidth
           @see #BubbleView_shape_bubble_borderRadius
         */
        public static final int[] BubbleView = {
            0x7f0401e3, 0x7f0401e4, 0x7f0401e5, 0x7f0401e6
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_bubble_arrowHeight}
          attribute's value can be found in the {@link #BubbleView} array.
        */
        public static final int BubbleView_shape_bubble_arrowHeight = 0;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_bubble_arrowPosition}
          attribute's value can be found in the {@link #BubbleView} array.
        */
        public static final int BubbleView_shape_bubble_arrowPosition = 1;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_bubble_arrowWidth}
          attribute's value can be found in the {@link #BubbleView} array.
        */
        public static final int BubbleView_shape_bubble_arrowWidth = 2;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_bubble_borderRadius}
          attribute's value can be found in the {@link #BubbleView} array.
        */
        public static final int BubbleView_shape_bubble_borderRadius = 3;
        /** Attributes that can be used with a CircleView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CircleView_shape_circle_borderColor de.melsatix.android:shape_circle_borderColor}</code></td><td></td></tr>
           <tr><td><code>{@link #CircleView_shape_circle_borderWidth de.melsatix.android:shape_circle_borderWidth}</code></td><td></td></tr>
           </table>
           @see #CircleView_shape_circle_borderColor
           @see #CircleView_shape_circle_borderWidth
         */
        public static final int[] CircleView = {
            0x7f0401e7, 0x7f0401e8
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_circle_borderColor}
          attribute's value can be found in the {@link #CircleView} array.
        */
        public static final int CircleView_shape_circle_borderColor = 0;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_circle_borderWidth}
          attribute's value can be found in the {@link #CircleView} array.
        */
        public static final int CircleView_shape_circle_borderWidth = 1;
        /** Attributes that can be used with a CustomFont.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CustomFont_ttf_font de.melsatix.android:ttf_font}</code></td><td></td></tr>
           </table>
           @see #CustomFont_ttf_font
         */
        public static final int[] CustomFont = {
            0x7f040298
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#ttf_font}
          attribute's value can be found in the {@link #CustomFont} array.
        */
        public static final int CustomFont_ttf_font = 0;
        /** Attributes that can be used with a CutCornerView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CutCornerView_shape_cutCorner_bottomLeftSize de.melsatix.android:shape_cutCorner_bottomLeftSize}</code></td><td></td></tr>
           <tr><td><code>{@link #CutCornerView_shape_cutCorner_bottomRightSize de.melsatix.android:shape_cutCorner_bottomRightSize}</code></td><td></td></tr>
           <tr><td><code>{@link #CutCornerView_shape_cutCorner_topLeftSize de.melsatix.android:shape_cutCorner_topLeftSize}</code></td><td></td></tr>
           <tr><td><code>{@link #CutCornerView_shape_cutCorner_topRightSize de.melsatix.android:shape_cutCorner_topRightSize}</code></td><td></td></tr>
           </table>
           @see #CutCornerView_shape_cutCorner_bottomLeftSize
           @see #CutCornerView_shape_cutCorner_bottomRightSize
           @see #CutCornerView_shape_cutCorner_topLeftSize
           @see #CutCornerView_shape_cutCorner_topRightSize
         */
        public static final int[] CutCornerView = {
            0x7f0401ea, 0x7f0401eb, 0x7f0401ec, 0x7f0401ed
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_cutCorner_bottomLeftSize}
          attribute's value can be found in the {@link #CutCornerView} array.
        */
        public static final int CutCornerView_shape_cutCorner_bottomLeftSize = 0;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_cutCorner_bottomRightSize}
          attribute's value can be found in the {@link #CutCornerView} array.
        */
        public static final int CutCornerView_shape_cutCorner_bottomRightSize = 1;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_cutCorner_topLeftSize}
          attribute's value can be found in the {@link #CutCornerView} array.
        */
        public static final int CutCornerView_shape_cutCorner_topLeftSize = 2;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_cutCorner_topRightSize}
          attribute's value can be found in the {@link #CutCornerView} array.
        */
        public static final int CutCornerView_shape_cutCorner_topRightSize = 3;
        /** Attributes that can be used with a DiagonalView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #DiagonalView_shape_diagonal_angle de.melsatix.android:shape_diagonal_angle}</code></td><td></td></tr>
           <tr><td><code>{@link #DiagonalView_shape_diagonal_direction de.melsatix.android:shape_diagonal_direction}</code></td><td></td></tr>
           <tr><td><code>{@link #DiagonalView_shape_diagonal_position de.melsatix.android:shape_diagonal_position}</code></td><td></td></tr>
           </table>
           @see #DiagonalView_shape_diagonal_angle
           @see #DiagonalView_shape_diagonal_direction
           @see #DiagonalView_shape_diagonal_position
         */
        public static final int[] DiagonalView = {
            0x7f0401ee, 0x7f0401ef, 0x7f0401f0
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_diagonal_angle}
          attribute's value can be found in the {@link #DiagonalView} array.
        */
        public static final int DiagonalView_shape_diagonal_angle = 0;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_diagonal_direction}
          attribute's value can be found in the {@link #DiagonalView} array.
        */
        public static final int DiagonalView_shape_diagonal_direction = 1;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_diagonal_position}
          attribute's value can be found in the {@link #DiagonalView} array.
        */
        public static final int DiagonalView_shape_diagonal_position = 2;
        /** Attributes that can be used with a DottedEdgesCutCornerView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #DottedEdgesCutCornerView_shape_dot_radius de.melsatix.android:shape_dot_radius}</code></td><td></td></tr>
           <tr><td><code>{@link #DottedEdgesCutCornerView_shape_dot_spacing de.melsatix.android:shape_dot_spacing}</code></td><td></td></tr>
           <tr><td><code>{@link #DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_bottomLeftSize de.melsatix.android:shape_dottedEdgesCutCorner_bottomLeftSize}</code></td><td></td></tr>
           <tr><td><code>{@link #DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_bottomRightSize de.melsatix.android:shape_dottedEdgesCutCorner_bottomRightSize}</code></td><td></td></tr>
           <tr><td><code>{@link #DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_topLeftSize de.melsatix.android:shape_dottedEdgesCutCorner_topLeftSize}</code></td><td></td></tr>
           <tr><td><code>{@link #DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_topRightSize de.melsatix.android:shape_dottedEdgesCutCorner_topRightSize}</code></td><td></td></tr>
           <tr><td><code>{@link #DottedEdgesCutCornerView_shape_edge_position de.melsatix.android:shape_edge_position}</code></td><td></td></tr>
           </table>
           @see #DottedEdgesCutCornerView_shape_dot_radius
           @see #DottedEdgesCutCornerView_shape_dot_spacing
           @see #DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_bottomLeftSize
           @see #DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_bottomRightSize
           @see #DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_topLeftSize
           @see #DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_topRightSize
           @see #DottedEdgesCutCornerView_shape_edge_position
         */
        public static final int[] DottedEdgesCutCornerView = {
            0x7f0401f1, 0x7f0401f2, 0x7f0401f3, 0x7f0401f4, 0x7f0401f5, 0x7f0401f6, 0x7f0401f7
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_dot_radius}
          attribute's value can be found in the {@link #DottedEdgesCutCornerView} array.
        */
        public static final int DottedEdgesCutCornerView_shape_dot_radius = 0;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_dot_spacing}
          attribute's value can be found in the {@link #DottedEdgesCutCornerView} array.
        */
        public static final int DottedEdgesCutCornerView_shape_dot_spacing = 1;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_dottedEdgesCutCorner_bottomLeftSize}
          attribute's value can be found in the {@link #DottedEdgesCutCornerView} array.
        */
        public static final int DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_bottomLeftSize = 2;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_dottedEdgesCutCorner_bottomRightSize}
          attribute's value can be found in the {@link #DottedEdgesCutCornerView} array.
        */
        public static final int DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_bottomRightSize = 3;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_dottedEdgesCutCorner_topLeftSize}
          attribute's value can be found in the {@link #DottedEdgesCutCornerView} array.
        */
        public static final int DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_topLeftSize = 4;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_dottedEdgesCutCorner_topRightSize}
          attribute's value can be found in the {@link #DottedEdgesCutCornerView} array.
        */
        public static final int DottedEdgesCutCornerView_shape_dottedEdgesCutCorner_topRightSize = 5;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_edge_position}
          attribute's value can be found in the {@link #DottedEdgesCutCornerView} array.
        */
        public static final int DottedEdgesCutCornerView_shape_edge_position = 6;
        /** Attributes that can be used with a PolygonView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #PolygonView_shape_polygon_noOfSides de.melsatix.android:shape_polygon_noOfSides}</code></td><td></td></tr>
           </table>
           @see #PolygonView_shape_polygon_noOfSides
         */
        public static final int[] PolygonView = {
            0x7f0401f8
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_polygon_noOfSides}
          attribute's value can be found in the {@link #PolygonView} array.
        */
        public static final int PolygonView_shape_polygon_noOfSides = 0;
        /** Attributes that can be used with a RoundRectView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #RoundRectView_shape_roundRect_borderColor de.melsatix.android:shape_roundRect_borderColor}</code></td><td></td></tr>
           <tr><td><code>{@link #RoundRectView_shape_roundRect_borderWidth de.melsatix.android:shape_roundRect_borderWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #RoundRectView_shape_roundRect_bottomLeftRadius de.melsatix.android:shape_roundRect_bottomLeftRadius}</code></td><td></td></tr>
           <tr><td><code>{@link #RoundRectView_shape_roundRect_bottomRightRadius de.melsatix.android:shape_roundRect_bottomRightRadius}</code></td><td></td></tr>
           <tr><td><code>{@link #RoundRectView_shape_roundRect_topLeftRadius de.melsatix.android:shape_roundRect_topLeftRadius}</code></td><td></td></tr>
           <tr><td><code>{@link #RoundRectView_shape_roundRect_topRightRadius de.melsatix.android:shape_roundRect_topRightRadius}</code></td><td></td></tr>
           </table>
           @see #RoundRectView_shape_roundRect_borderColor
           @see #RoundRectView_shape_roundRect_borderWidth
           @see #RoundRectView_shape_roundRect_bottomLeftRadius
           @see #RoundRectView_shape_roundRect_bottomRightRadius
           @see #RoundRectView_shape_roundRect_topLeftRadius
           @see #RoundRectView_shape_roundRect_topRightRadius
         */
        public static final int[] RoundRectView = {
            0x7f0401f9, 0x7f0401fa, 0x7f0401fb, 0x7f0401fc, 0x7f0401fd, 0x7f0401fe
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_roundRect_borderColor}
          attribute's value can be found in the {@link #RoundRectView} array.
        */
        public static final int RoundRectView_shape_roundRect_borderColor = 0;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_roundRect_borderWidth}
          attribute's value can be found in the {@link #RoundRectView} array.
        */
        public static final int RoundRectView_shape_roundRect_borderWidth = 1;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_roundRect_bottomLeftRadius}
          attribute's value can be found in the {@link #RoundRectView} array.
        */
        public static final int RoundRectView_shape_roundRect_bottomLeftRadius = 2;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_roundRect_bottomRightRadius}
          attribute's value can be found in the {@link #RoundRectView} array.
        */
        public static final int RoundRectView_shape_roundRect_bottomRightRadius = 3;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_roundRect_topLeftRadius}
          attribute's value can be found in the {@link #RoundRectView} array.
        */
        public static final int RoundRectView_shape_roundRect_topLeftRadius = 4;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_roundRect_topRightRadius}
          attribute's value can be found in the {@link #RoundRectView} array.
        */
        public static final int RoundRectView_shape_roundRect_topRightRadius = 5;
        /** Attributes that can be used with a ShapeOfView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ShapeOfView_shape_clip_drawable de.melsatix.android:shape_clip_drawable}</code></td><td></td></tr>
           </table>
           @see #ShapeOfView_shape_clip_drawable
         */
        public static final int[] ShapeOfView = {
            0x7f0401e9
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_clip_drawable}
          attribute's value can be found in the {@link #ShapeOfView} array.
        */
        public static final int ShapeOfView_shape_clip_drawable = 0;
        /** Attributes that can be used with a StarView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #StarView_shape_star_noOfPoints de.melsatix.android:shape_star_noOfPoints}</code></td><td></td></tr>
           </table>
           @see #StarView_shape_star_noOfPoints
         */
        public static final int[] StarView = {
            0x7f0401ff
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_star_noOfPoints}
          attribute's value can be found in the {@link #StarView} array.
        */
        public static final int StarView_shape_star_noOfPoints = 0;
        /** Attributes that can be used with a TriangleView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #TriangleView_shape_triangle_percentBottom de.melsatix.android:shape_triangle_percentBottom}</code></td><td></td></tr>
           <tr><td><code>{@link #TriangleView_shape_triangle_percentLeft de.melsatix.android:shape_triangle_percentLeft}</code></td><td></td></tr>
           <tr><td><code>{@link #TriangleView_shape_triangle_percentRight de.melsatix.android:shape_triangle_percentRight}</code></td><td></td></tr>
           </table>
           @see #TriangleView_shape_triangle_percentBottom
           @see #TriangleView_shape_triangle_percentLeft
           @see #TriangleView_shape_triangle_percentRight
         */
        public static final int[] TriangleView = {
            0x7f040200, 0x7f040201, 0x7f040202
        };
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_triangle_percentBottom}
          attribute's value can be found in the {@link #TriangleView} array.
        */
        public static final int TriangleView_shape_triangle_percentBottom = 0;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_triangle_percentLeft}
          attribute's value can be found in the {@link #TriangleView} array.
        */
        public static final int TriangleView_shape_triangle_percentLeft = 1;
        /**
          <p>This symbol is the offset where the {@link de.melsatix.android.R.attr#shape_triangle_percentRight}
          attribute's value can be found in the {@link #TriangleView} array.
        */
        public static final int TriangleView_shape_triangle_percentRight = 2;

        private styleable() {}
    };
}
