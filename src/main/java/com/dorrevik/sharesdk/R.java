package com.dorrevik.sharesdk;

public final class R {
    public static final class array {
        public static final int FriendsCircles=0x7f050006;
        public static final int MicroChat=0x7f050005;
        public static final int RenRenNet=0x7f050004;
        public static final int SinaWeibo=0x7f050002;
        public static final int TencentWeibo=0x7f050003;
        public static final int dorrevik_sharesdk_all_platforms=0x7f050001;
        public static final int dorrevik_sharesdk_container_items=0x7f050000;
    }
    public static final class color {
        public static final int dorrevik_sharesdk_item_label=0x7f060001;
        public static final int dorrevik_sharesdk_share_title=0x7f060000;
    }
    public static final class dimen {
        public static final int dorrevik_sharesdk_item_label_size=0x7f070001;
        public static final int dorrevik_sharesdk_title_size=0x7f070000;
    }
    public static final class drawable {
        public static final int dorrevik_sharesdk_share_common_qq_zone_n=0x7f0200f6;
        public static final int dorrevik_sharesdk_share_common_qq_zone_s=0x7f0200f7;
        public static final int dorrevik_sharesdk_share_common_renren_n=0x7f0200f8;
        public static final int dorrevik_sharesdk_share_common_renren_s=0x7f0200f9;
        public static final int dorrevik_sharesdk_share_common_sina_weibo_n=0x7f0200fa;
        public static final int dorrevik_sharesdk_share_common_sina_weibo_s=0x7f0200fb;
        public static final int dorrevik_sharesdk_share_common_tencent_weibo_n=0x7f0200fc;
        public static final int dorrevik_sharesdk_share_common_tencent_weibo_s=0x7f0200fd;
        public static final int dorrevik_sharesdk_share_popup_bg_n=0x7f0200fe;
        public static final int dorrevik_sharesdk_share_popup_content_bg_n=0x7f0200ff;
        public static final int dorrevik_sharesdk_share_popup_list_kongjian_n=0x7f020100;
        public static final int dorrevik_sharesdk_share_popup_list_more_n=0x7f020101;
        public static final int dorrevik_sharesdk_share_popup_list_quanzi_n=0x7f020102;
        public static final int dorrevik_sharesdk_share_popup_list_renren_n=0x7f020103;
        public static final int dorrevik_sharesdk_share_popup_list_sina_n=0x7f020104;
        public static final int dorrevik_sharesdk_share_popup_list_tengxun_n=0x7f020105;
        public static final int dorrevik_sharesdk_share_popup_list_weixin_n=0x7f020106;
        public static final int dorrevik_sharesdk_share_popup_listselected_p=0x7f020107;
        public static final int dorrevik_sharesdk_share_popup_segmentation_line_n=0x7f020108;
        public static final int ic_launcher=0x7f020172;
        public static final int listview_selector=0x7f0201bd;
    }
    public static final class id {
        public static final int authority_progress=0x7f0a00e7;
        public static final int dorrevik_sharesdk_authority_page=0x7f0a00e6;
        public static final int dorrevik_sharesdk_cancel_share=0x7f0a00eb;
        public static final int dorrevik_sharesdk_commit_share=0x7f0a00ec;
        public static final int dorrevik_sharesdk_container=0x7f0a00ea;
        public static final int dorrevik_sharesdk_contanier=0x7f0a00ed;
        public static final int dorrevik_sharesdk_item=0x7f0a00ee;
        public static final int dorrevik_sharesdk_sharecontent=0x7f0a00e9;
        public static final int dorrevik_sharesdk_sharetitle=0x7f0a00e8;
    }
    public static final class layout {
        public static final int dorrevik_sharesdk_authoritypage_layout=0x7f03003c;
        public static final int dorrevik_sharesdk_share_common_layout=0x7f03003d;
        public static final int dorrevik_sharesdk_share_mainui_page_layout=0x7f03003e;
        public static final int dorrevik_sharesdk_viewitem_layout=0x7f03003f;
    }
    public static final class string {
        public static final int dorrevik_sharesdk_access_token_out_date=0x7f080015;
        public static final int dorrevik_sharesdk_authority_failure=0x7f08000d;
        public static final int dorrevik_sharesdk_authority_successed=0x7f08000c;
        public static final int dorrevik_sharesdk_cancel_share=0x7f080008;
        public static final int dorrevik_sharesdk_commit_share=0x7f080009;
        public static final int dorrevik_sharesdk_errcode_cancel=0x7f080011;
        public static final int dorrevik_sharesdk_errcode_deny=0x7f080012;
        public static final int dorrevik_sharesdk_errcode_success=0x7f080010;
        public static final int dorrevik_sharesdk_errcode_unknown=0x7f080013;
        public static final int dorrevik_sharesdk_friends_circle_title=0x7f080006;
        public static final int dorrevik_sharesdk_friends_net_title=0x7f080003;
        public static final int dorrevik_sharesdk_hint_title=0x7f080016;
        public static final int dorrevik_sharesdk_microchat_title=0x7f080005;
        public static final int dorrevik_sharesdk_more_title=0x7f080007;
        public static final int dorrevik_sharesdk_no_wx_client=0x7f080014;
        public static final int dorrevik_sharesdk_qq_zone_title=0x7f080004;
        public static final int dorrevik_sharesdk_share_failed=0x7f08000f;
        public static final int dorrevik_sharesdk_share_successful=0x7f08000e;
        public static final int dorrevik_sharesdk_sina_weibo_title=0x7f080001;
        public static final int dorrevik_sharesdk_tencet_weibo_title=0x7f080002;
        public static final int dorrevik_sharesdk_title=0x7f080000;
        public static final int dorrevik_sharesdk_touch_cancel_share=0x7f08000a;
        public static final int dorrevik_sharesdk_touch_commit_share_without_platforms=0x7f08000b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int Dorrevik_ShareSDKDialogTheme=0x7f090002;
        public static final int Dorrevik_ShareSDK_Button=0x7f090004;
        public static final int Dorrevik_ShareSDK_LitView=0x7f090003;
    }
}
