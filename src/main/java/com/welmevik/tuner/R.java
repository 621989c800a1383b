package com.welmevik.tuner;

public final class R {
    private R(){}
    public static final class color{
        public static int ic_launcher_background=0x7f020004;
        private color(){}
    }
    public static final class drawable{
        public static int bg_btn_gold=0x7f040002;
        public static int bg_btn_gold_16=0x7f040003;
        public static int bg_btn_line=0x7f040004;
        public static int bg_btn_official=0x7f040005;
        public static int bg_card=0x7f040006;
        public static int bg_card_gold=0x7f040007;
        public static int bg_card_main=0x7f040008;
        public static int bg_dialog=0x7f040009;
        public static int bg_input=0x7f04000a;
        public static int bg_pill=0x7f04000b;
        public static int bg_tile=0x7f04000c;
        public static int dot_off=0x7f04000f;
        public static int dot_on=0x7f040010;
        public static int ic_hrw_logo=0x7f040017;
        public static int ic_hrw_mark=0x7f040018;
        public static int ic_splash_blank=0x7f040019;
        public static int ic_splash_eq=0x7f04001a;
        public static int ic_tab_device=0x7f04001b;
        public static int ic_tab_me=0x7f04001c;
        public static int ic_tab_preset=0x7f04001d;
        public static int ic_tab_tune=0x7f04001e;
        public static int scrollbar_gold=0x7f04002d;
        private drawable(){}
    }
    public static final class id{
        public static int appHeader=0x7f050026;
        public static int btnBack=0x7f050029;
        public static int btnConnect=0x7f05002a;
        public static int btnDevConnect=0x7f05002b;
        public static int btnDevTune=0x7f05002c;
        public static int btnDlgNegative=0x7f05002d;
        public static int btnDlgPositive=0x7f05002e;
        public static int btnGateConnect=0x7f05002f;
        public static int btnHelpOk=0x7f050030;
        public static int btnLater=0x7f050031;
        public static int btnLogClose=0x7f050032;
        public static int btnLogCopy=0x7f050033;
        public static int btnLogExport=0x7f050034;
        public static int btnOnboardStart=0x7f050035;
        public static int btnTuner=0x7f050036;
        public static int btnUpdate=0x7f050037;
        public static int btnWebRetry=0x7f050038;
        public static int content=0x7f05003a;
        public static int devBrandList=0x7f05003b;
        public static int devSpecBox=0x7f05003c;
        public static int devSpecDsdRow=0x7f05003d;
        public static int devSpecDspRow=0x7f05003e;
        public static int devSpecFsRow=0x7f05003f;
        public static int deviceView=0x7f050040;
        public static int dlgTitleHr=0x7f050042;
        public static int dot=0x7f050043;
        public static int dotDev=0x7f050044;
        public static int etDlgInput=0x7f050046;
        public static int headDot=0x7f050048;
        public static int homeCaps=0x7f05004a;
        public static int homeCapsRule=0x7f05004b;
        public static int homeMeta=0x7f05004c;
        public static int homeSpecDsdRow=0x7f05004d;
        public static int homeSpecDspRow=0x7f05004e;
        public static int homeSpecFsRow=0x7f05004f;
        public static int homeView=0x7f050050;
        public static int llChangelog=0x7f050057;
        public static int meBrandList=0x7f050058;
        public static int meView=0x7f050059;
        public static int pbProgress=0x7f05005e;
        public static int root=0x7f050061;
        public static int rowCheckUpdate=0x7f050062;
        public static int rowHelpApply=0x7f050063;
        public static int rowHelpConnect=0x7f050064;
        public static int rowHelpIntro=0x7f050065;
        public static int rowHelpPeq=0x7f050066;
        public static int rowHelpPreset=0x7f050067;
        public static int rowHelpSave=0x7f050068;
        public static int rowHelpTune=0x7f050069;
        public static int rowHomeSound=0x7f05006a;
        public static int rowOfficialSite=0x7f05006b;
        public static int rowRunLogs=0x7f05006c;
        public static int splashBrand=0x7f05006d;
        public static int splashLogo=0x7f05006e;
        public static int tabBar=0x7f050070;
        public static int tabDevice=0x7f050071;
        public static int tabMe=0x7f050072;
        public static int tabPreset=0x7f050073;
        public static int tabTune=0x7f050074;
        public static int tuneGateView=0x7f050086;
        public static int tvCurrent=0x7f050087;
        public static int tvDevBrand=0x7f050088;
        public static int tvDevConn=0x7f050089;
        public static int tvDevDot=0x7f05008a;
        public static int tvDevInfoName=0x7f05008b;
        public static int tvDevLinkState=0x7f05008c;
        public static int tvDevName=0x7f05008d;
        public static int tvDevSpecDsd=0x7f05008e;
        public static int tvDevSpecDsp=0x7f05008f;
        public static int tvDevSpecFs=0x7f050090;
        public static int tvDevStatus=0x7f050091;
        public static int tvDlgMessage=0x7f050092;
        public static int tvDlgTitle=0x7f050093;
        public static int tvError=0x7f050094;
        public static int tvHeadConn=0x7f050095;
        public static int tvHeadTitle=0x7f050096;
        public static int tvHelpBody=0x7f050097;
        public static int tvHelpTitle=0x7f050098;
        public static int tvHomeBrand=0x7f050099;
        public static int tvHomeDot=0x7f05009a;
        public static int tvHomeDsd=0x7f05009b;
        public static int tvHomeDsp=0x7f05009c;
        public static int tvHomeHint=0x7f05009d;
        public static int tvHomeModel=0x7f05009e;
        public static int tvHomeName=0x7f05009f;
        public static int tvHomeSampling=0x7f0500a0;
        public static int tvLatest=0x7f0500a1;
        public static int tvLogBody=0x7f0500a2;
        public static int tvLogClear=0x7f0500a3;
        public static int tvPct=0x7f0500a4;
        public static int tvSize=0x7f0500a5;
        public static int tvStatus=0x7f0500a6;
        public static int tvVersion=0x7f0500a7;
        public static int tvWebError=0x7f0500a8;
        public static int webErrView=0x7f0500aa;
        private id(){}
    }
    public static final class layout{
        public static int activity_main=0x7f070000;
        public static int dialog_help=0x7f070002;
        public static int dialog_logs=0x7f070003;
        public static int dialog_onboard=0x7f070004;
        public static int dialog_text=0x7f070005;
        public static int dialog_update=0x7f070006;
        public static int view_device=0x7f070010;
        public static int view_me=0x7f070011;
        public static int view_splash_brand=0x7f070012;
        public static int view_tune_gate=0x7f070013;
        public static int view_web_error=0x7f070014;
        private layout(){}
    }
    public static final class mipmap{
        public static int ic_launcher=0x7f080000;
        private mipmap(){}
    }
    public static final class string{
        public static int app_name=0x7f090001;
        public static int brand_platform=0x7f090002;
        public static int device_type_usb=0x7f09000a;
        public static int footer_copyright=0x7f09000b;
        public static int home_section_sound=0x7f09000c;
        public static int home_sound_desc=0x7f09000d;
        public static int home_sound_title=0x7f09000e;
        public static int home_tagline=0x7f09000f;
        public static int official_site_url=0x7f090010;
        public static int spec_label_dsd=0x7f090011;
        public static int spec_label_dsp=0x7f090012;
        public static int spec_label_fs=0x7f090013;
        public static int page_url=0x7f090014;
        private string(){}
    }
    public static final class style{
        public static int AppTheme=0x7f0a0000;
        public static int HelpRow=0x7f0a0008;
        public static int HelpRowArrow=0x7f0a0009;
        public static int HelpRowText=0x7f0a000a;
        public static int HrwDialog=0x7f0a000b;
        public static int SectionLabel=0x7f0a000c;
        public static int SectionLabelGold=0x7f0a000d;
        public static int TabIcon=0x7f0a000e;
        public static int TabItem=0x7f0a000f;
        public static int TabLabel=0x7f0a0010;
        public static int Theme_HRW_Splash=0x7f0a0016;
        private style(){}
    }
    public static final class xml{
        public static int device_filter=0x7f0c0000;
        public static int file_paths=0x7f0c0001;
        private xml(){}
    }
}
