package com.solledor.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int northstar_launcher_background = 2130771968;

        private color() {
        }
    }

    public static final class drawable {
        public static int flag_ad = 2130837578;
        public static int flag_ae = 2130837579;
        public static int flag_af = 2130837580;
        public static int flag_ag = 2130837581;
        public static int flag_ai = 2130837582;
        public static int flag_al = 2130837583;
        public static int flag_am = 2130837584;
        public static int flag_ao = 2130837585;
        public static int flag_aq = 2130837586;
        public static int flag_ar = 2130837587;
        public static int flag_as = 2130837588;
        public static int flag_at = 2130837589;
        public static int flag_au = 2130837590;
        public static int flag_aw = 2130837591;
        public static int flag_ax = 2130837592;
        public static int flag_az = 2130837593;
        public static int flag_ba = 2130837594;
        public static int flag_bb = 2130837595;
        public static int flag_bd = 2130837596;
        public static int flag_be = 2130837597;
        public static int flag_bf = 2130837598;
        public static int flag_bg = 2130837599;
        public static int flag_bh = 2130837600;
        public static int flag_bi = 2130837601;
        public static int flag_bj = 2130837602;
        public static int flag_bl = 2130837603;
        public static int flag_bm = 2130837604;
        public static int flag_bn = 2130837605;
        public static int flag_bo = 2130837606;
        public static int flag_bq = 2130837607;
        public static int flag_br = 2130837608;
        public static int flag_bs = 2130837609;
        public static int flag_bt = 2130837610;
        public static int flag_bv = 2130837611;
        public static int flag_bw = 2130837612;
        public static int flag_by = 2130837613;
        public static int flag_bz = 2130837614;
        public static int flag_ca = 2130837615;
        public static int flag_cc = 2130837616;
        public static int flag_cd = 2130837617;
        public static int flag_cf = 2130837618;
        public static int flag_cg = 2130837619;
        public static int flag_ch = 2130837620;
        public static int flag_ci = 2130837621;
        public static int flag_ck = 2130837622;
        public static int flag_cl = 2130837623;
        public static int flag_cm = 2130837624;
        public static int flag_cn = 2130837625;
        public static int flag_co = 2130837626;
        public static int flag_cr = 2130837627;
        public static int flag_cu = 2130837628;
        public static int flag_cv = 2130837629;
        public static int flag_cw = 2130837630;
        public static int flag_cx = 2130837631;
        public static int flag_cy = 2130837632;
        public static int flag_cz = 2130837633;
        public static int flag_de = 2130837634;
        public static int flag_dj = 2130837635;
        public static int flag_dk = 2130837636;
        public static int flag_dm = 2130837637;
        public static int flag_do = 2130837638;
        public static int flag_dz = 2130837639;
        public static int flag_ec = 2130837640;
        public static int flag_ee = 2130837641;
        public static int flag_eg = 2130837642;
        public static int flag_eh = 2130837643;
        public static int flag_er = 2130837644;
        public static int flag_es = 2130837645;
        public static int flag_et = 2130837646;
        public static int flag_fi = 2130837647;
        public static int flag_fj = 2130837648;
        public static int flag_fk = 2130837649;
        public static int flag_fm = 2130837650;
        public static int flag_fo = 2130837651;
        public static int flag_fr = 2130837652;
        public static int flag_ga = 2130837653;
        public static int flag_gb = 2130837654;
        public static int flag_gd = 2130837655;
        public static int flag_ge = 2130837656;
        public static int flag_gf = 2130837657;
        public static int flag_gg = 2130837658;
        public static int flag_gh = 2130837659;
        public static int flag_gi = 2130837660;
        public static int flag_gl = 2130837661;
        public static int flag_gm = 2130837662;
        public static int flag_gn = 2130837663;
        public static int flag_gp = 2130837664;
        public static int flag_gq = 2130837665;
        public static int flag_gr = 2130837666;
        public static int flag_gs = 2130837667;
        public static int flag_gt = 2130837668;
        public static int flag_gu = 2130837669;
        public static int flag_gw = 2130837670;
        public static int flag_gy = 2130837671;
        public static int flag_hk = 2130837672;
        public static int flag_hm = 2130837673;
        public static int flag_hn = 2130837674;
        public static int flag_hr = 2130837675;
        public static int flag_ht = 2130837676;
        public static int flag_hu = 2130837677;
        public static int flag_id = 2130837678;
        public static int flag_ie = 2130837679;
        public static int flag_il = 2130837680;
        public static int flag_im = 2130837681;
        public static int flag_in = 2130837682;
        public static int flag_io = 2130837683;
        public static int flag_iq = 2130837684;
        public static int flag_ir = 2130837685;
        public static int flag_is = 2130837686;
        public static int flag_it = 2130837687;
        public static int flag_je = 2130837688;
        public static int flag_jm = 2130837689;
        public static int flag_jo = 2130837690;
        public static int flag_jp = 2130837691;
        public static int flag_ke = 2130837692;
        public static int flag_kg = 2130837693;
        public static int flag_kh = 2130837694;
        public static int flag_ki = 2130837695;
        public static int flag_km = 2130837696;
        public static int flag_kn = 2130837697;
        public static int flag_kp = 2130837698;
        public static int flag_kr = 2130837699;
        public static int flag_kw = 2130837700;
        public static int flag_ky = 2130837701;
        public static int flag_kz = 2130837702;
        public static int flag_la = 2130837703;
        public static int flag_lb = 2130837704;
        public static int flag_lc = 2130837705;
        public static int flag_li = 2130837706;
        public static int flag_lk = 2130837707;
        public static int flag_lr = 2130837708;
        public static int flag_ls = 2130837709;
        public static int flag_lt = 2130837710;
        public static int flag_lu = 2130837711;
        public static int flag_lv = 2130837712;
        public static int flag_ly = 2130837713;
        public static int flag_ma = 2130837714;
        public static int flag_mc = 2130837715;
        public static int flag_md = 2130837716;
        public static int flag_me = 2130837717;
        public static int flag_mf = 2130837718;
        public static int flag_mg = 2130837719;
        public static int flag_mh = 2130837720;
        public static int flag_mk = 2130837721;
        public static int flag_ml = 2130837722;
        public static int flag_mm = 2130837723;
        public static int flag_mn = 2130837724;
        public static int flag_mo = 2130837725;
        public static int flag_mp = 2130837726;
        public static int flag_mq = 2130837727;
        public static int flag_mr = 2130837728;
        public static int flag_ms = 2130837729;
        public static int flag_mt = 2130837730;
        public static int flag_mu = 2130837731;
        public static int flag_mv = 2130837732;
        public static int flag_mw = 2130837733;
        public static int flag_mx = 2130837734;
        public static int flag_my = 2130837735;
        public static int flag_mz = 2130837736;
        public static int flag_na = 2130837737;
        public static int flag_nc = 2130837738;
        public static int flag_ne = 2130837739;
        public static int flag_nf = 2130837740;
        public static int flag_ng = 2130837741;
        public static int flag_ni = 2130837742;
        public static int flag_nl = 2130837743;
        public static int flag_no = 2130837744;
        public static int flag_np = 2130837745;
        public static int flag_nr = 2130837746;
        public static int flag_nu = 2130837747;
        public static int flag_nz = 2130837748;
        public static int flag_om = 2130837749;
        public static int flag_pa = 2130837750;
        public static int flag_pe = 2130837751;
        public static int flag_pf = 2130837752;
        public static int flag_pg = 2130837753;
        public static int flag_ph = 2130837754;
        public static int flag_pk = 2130837755;
        public static int flag_pl = 2130837756;
        public static int flag_pm = 2130837757;
        public static int flag_pn = 2130837758;
        public static int flag_pr = 2130837759;
        public static int flag_ps = 2130837760;
        public static int flag_pt = 2130837761;
        public static int flag_pw = 2130837762;
        public static int flag_py = 2130837763;
        public static int flag_qa = 2130837764;
        public static int flag_re = 2130837765;
        public static int flag_ro = 2130837766;
        public static int flag_rs = 2130837767;
        public static int flag_ru = 2130837768;
        public static int flag_rw = 2130837769;
        public static int flag_sa = 2130837770;
        public static int flag_sb = 2130837771;
        public static int flag_sc = 2130837772;
        public static int flag_sd = 2130837773;
        public static int flag_se = 2130837774;
        public static int flag_sg = 2130837775;
        public static int flag_sh = 2130837776;
        public static int flag_si = 2130837777;
        public static int flag_sj = 2130837778;
        public static int flag_sk = 2130837779;
        public static int flag_sl = 2130837780;
        public static int flag_sm = 2130837781;
        public static int flag_sn = 2130837782;
        public static int flag_so = 2130837783;
        public static int flag_sr = 2130837784;
        public static int flag_ss = 2130837785;
        public static int flag_st = 2130837786;
        public static int flag_sv = 2130837787;
        public static int flag_sx = 2130837788;
        public static int flag_sy = 2130837789;
        public static int flag_sz = 2130837790;
        public static int flag_tc = 2130837791;
        public static int flag_td = 2130837792;
        public static int flag_tf = 2130837793;
        public static int flag_tg = 2130837794;
        public static int flag_th = 2130837795;
        public static int flag_tj = 2130837796;
        public static int flag_tk = 2130837797;
        public static int flag_tl = 2130837798;
        public static int flag_tm = 2130837799;
        public static int flag_tn = 2130837800;
        public static int flag_to = 2130837801;
        public static int flag_tr = 2130837802;
        public static int flag_tt = 2130837803;
        public static int flag_tv = 2130837804;
        public static int flag_tw = 2130837805;
        public static int flag_tz = 2130837806;
        public static int flag_ua = 2130837807;
        public static int flag_ug = 2130837808;
        public static int flag_um = 2130837809;
        public static int flag_us = 2130837810;
        public static int flag_uy = 2130837811;
        public static int flag_uz = 2130837812;
        public static int flag_va = 2130837813;
        public static int flag_vc = 2130837814;
        public static int flag_ve = 2130837815;
        public static int flag_vg = 2130837816;
        public static int flag_vi = 2130837817;
        public static int flag_vn = 2130837818;
        public static int flag_vu = 2130837819;
        public static int flag_wf = 2130837820;
        public static int flag_ws = 2130837821;
        public static int flag_xk = 2130837822;
        public static int flag_ye = 2130837823;
        public static int flag_yt = 2130837824;
        public static int flag_za = 2130837825;
        public static int flag_zm = 2130837826;
        public static int flag_zw = 2130837827;
        public static int northstar_app_icon = 2130837828;
        public static int northstar_launcher_monochrome = 2130837829;
        public static int northstar_power = 2130837830;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int northstar_launcher = 2130903040;

        private mipmap() {
        }
    }

    public static final class style {
        public static int NorthstarTheme = 2130968576;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131034112;

        private xml() {
        }
    }
}
