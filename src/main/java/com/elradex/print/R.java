package com.elradex.print;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f070091;

    public static int ic_launcher_foreground=0x7f070092;

    public static int ic_launcher_monochrome=0x7f070093;

    public static int ic_stat_print=0x7f07009c;
  }

  public static final class id {
    private id() {}

    public static int backend=0x7f080051;

    public static int battery=0x7f080054;

    public static int checkUpdate=0x7f080063;

    public static int code=0x7f08006c;

    public static int installUpdate=0x7f0800c9;

    public static int message=0x7f0800f3;

    public static int name=0x7f080115;

    public static int pair=0x7f080137;

    public static int pairCard=0x7f080138;

    public static int printers=0x7f080146;

    public static int scan=0x7f080158;

    public static int shop=0x7f08016c;

    public static int shopLabel=0x7f08016d;

    public static int state=0x7f080187;

    public static int statusCard=0x7f08018a;

    public static int testPrint=0x7f08019d;

    public static int unpair=0x7f0801c4;

    public static int updateProgress=0x7f0801c6;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;

    public static int ic_launcher_play=0x7f0d0001;

    public static int ic_launcher_round=0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f10001c;

    public static int backend_hint=0x7f10001f;

    public static int battery=0x7f100020;

    public static int channel_desc=0x7f10002e;

    public static int channel_name=0x7f10002f;

    public static int check_update=0x7f100033;

    public static int code_hint=0x7f100035;

    public static int name_hint=0x7f1000ac;

    public static int notif_reconnecting=0x7f1000ad;

    public static int notif_running=0x7f1000ae;

    public static int notif_starting=0x7f1000af;

    public static int notif_update_confirm=0x7f1000b0;

    public static int notif_update_text=0x7f1000b1;

    public static int notif_update_title=0x7f1000b2;

    public static int pair=0x7f1000b3;

    public static int pair_done=0x7f1000b4;

    public static int pair_failed=0x7f1000b5;

    public static int pair_help=0x7f1000b6;

    public static int pair_invalid=0x7f1000b7;

    public static int pair_invalid_code=0x7f1000b8;

    public static int pair_working=0x7f1000b9;

    public static int paired_with=0x7f1000ba;

    public static int printers_none=0x7f1000c0;

    public static int printers_title=0x7f1000c1;

    public static int scan_prompt=0x7f1000c2;

    public static int scan_qr=0x7f1000c3;

    public static int shop_hint=0x7f1000c8;

    public static int st_cover_open=0x7f1000cb;

    public static int st_error=0x7f1000cc;

    public static int st_no_paper=0x7f1000cd;

    public static int st_offline=0x7f1000ce;

    public static int st_ready=0x7f1000cf;

    public static int state_backend_error=0x7f1000d0;

    public static int state_not_paired=0x7f1000d1;

    public static int state_revoked=0x7f1000d2;

    public static int state_running=0x7f1000d3;

    public static int state_starting=0x7f1000d4;

    public static int test_failed=0x7f1000d6;

    public static int test_no_printer=0x7f1000d7;

    public static int test_ok=0x7f1000d8;

    public static int test_print=0x7f1000d9;

    public static int test_working=0x7f1000da;

    public static int unpair=0x7f1000db;

    public static int up_to_date=0x7f1000dc;

    public static int update_available=0x7f1000dd;

    public static int update_bad_hash=0x7f1000de;

    public static int update_check_failed=0x7f1000df;

    public static int update_downloading=0x7f1000e0;

    public static int update_failed=0x7f1000e1;

    public static int update_install=0x7f1000e2;

    public static int update_installing=0x7f1000e3;

    public static int update_permission=0x7f1000e4;

    public static int update_verifying=0x7f1000e5;

    public static int usb_attached=0x7f1000e6;
  }

  public static final class style {
    private style() {}

    public static int Theme_ZrsPrint=0x7f110274;
  }

  public static final class xml {
    private xml() {}

    public static int device_filter=0x7f130000;
  }
}
