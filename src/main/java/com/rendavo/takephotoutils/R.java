package com.rendavo.takephotoutils;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
    }
    public static final class animator {
        private animator() {}
    }
    public static final class attr {
        private attr() {}
    }
    public static final class bool {
        private bool() {}
    }
    public static final class color {
        private color() {}
    }
    public static final class dimen {
        private dimen() {}
    }
    public static final class drawable {
        private drawable() {}
    }
    public static final class id {
        private id() {}
    }
    public static final class integer {
        private integer() {}
    }
    public static final class interpolator {
        private interpolator() {}
    }
    public static final class layout {
        private layout() {}
    }
    public static final class string {
        private string() {}

        public static final int cancelLabel = 0x7f10002d;
        public static final int chooseFromGalleryLabel = 0x7f100068;
        public static final int takePhotoLabel = 0x7f10002c;
    }
    public static final class style {
        private style() {}
    }
    public static final class styleable {
        private styleable() {}

        public static final int[] styleableAttrs01 = { 2130968642, 2130968643, 2130968644, 2130968726, 2130968727, 2130968728,
                2130968729, 2130968730, 2130968731, 2130968744, 2130968758, 2130968759, 2130968783, 2130968829,
                2130968830, 2130968831, 2130968832, 2130968833, 2130968847, 2130968851, 2130968943, 2130968990,
                2130969028, 2130969031, 2130969032, 2130969091, 2130969094, 2130969140, 2130969149 };
        public static final int[] styleableAttrs02 = { 16842931 };
        public static final int[] styleableAttrs03 = { 16843071 };
        public static final int[] styleableAttrs04 = { };
        public static final int[] styleableAttrs05 = { 2130968642, 2130968643, 2130968701, 2130968829, 2130969094, 2130969149 };
        public static final int[] styleableAttrs06 = { 2130968787, 2130968848 };
        public static final int[] styleableAttrs07 = { 16842994, 2130968664, 2130968665, 2130968932, 2130968933, 2130968987, 2130969071,
                2130969072 };
        public static final int[] styleableAttrs08 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
        public static final int[] styleableAttrs09 = { 16842960, 16843161 };
        public static final int[] styleableAttrs10 = { 16843161, 16843849, 16843850, 16843851 };
        public static final int[] styleableAttrs11 = { };
        public static final int[] styleableAttrs12 = { 16843033, 2130969084, 2130969138, 2130969139 };
        public static final int[] styleableAttrs13 = { 16843074, 2130969135, 2130969136, 2130969137 };
        public static final int[] styleableAttrs14 = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
        public static final int[] styleableAttrs15 = { 16842804, 2130968636, 2130968637, 2130968638, 2130968639, 2130968640, 2130968767,
                2130968768, 2130968769, 2130968770, 2130968772, 2130968773, 2130968774, 2130968775, 2130968784,
                2130968793, 2130968814, 2130968823, 2130968855, 2130968927, 2130969104, 2130969121 };
        public static final int[] styleableAttrs16 = { 16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
                2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590,
                2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599,
                2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607,
                2130968608, 2130968609, 2130968610, 2130968613, 2130968617, 2130968618, 2130968619, 2130968620,
                2130968635, 2130968655, 2130968657, 2130968658, 2130968659, 2130968660, 2130968661, 2130968667,
                2130968668, 2130968685, 2130968686, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709,
                2130968710, 2130968711, 2130968712, 2130968713, 2130968715, 2130968733, 2130968755, 2130968756,
                2130968757, 2130968760, 2130968762, 2130968777, 2130968778, 2130968780, 2130968781, 2130968782,
                2130968831, 2130968841, 2130968928, 2130968929, 2130968930, 2130968931, 2130968934, 2130968935,
                2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130969008,
                2130969009, 2130969010, 2130969027, 2130969029, 2130969039, 2130969040, 2130969041, 2130969042,
                2130969061, 2130969062, 2130969063, 2130969064, 2130969076, 2130969077, 2130969098, 2130969105,
                2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969118,
                2130969119, 2130969150, 2130969151, 2130969152, 2130969153, 2130969187, 2130969202, 2130969203,
                2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211 };
        public static final int[] styleableAttrs17 = { 2130968621 };
        public static final int[] styleableAttrs18 = { 2130969038, 2130969066 };
        public static final int[] styleableAttrs19 = { 16843016, 2130968682, 2130968683, 2130968684 };
        public static final int[] styleableAttrs20 = { 16843173, 16843551, 16844359, 2130968622, 2130968854 };
        public static final int[] styleableAttrs21 = { 16843015, 2130968662, 2130968669, 2130968670 };
        public static final int[] styleableAttrs22 = { 2130968631, 2130968632, 2130968647, 2130968704, 2130968771, 2130968826,
                2130969075, 2130969131 };
        public static final int[] styleableAttrs23 = { 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130968820,
                2130968821 };
        public static final int[] styleableAttrs24 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968813, 2130968822,
                2130968823, 2130968824, 2130969169 };
        public static final int[] styleableAttrs25 = { 16842755, 16842960, 16842961 };
        public static final int[] styleableAttrs26 = { 16842755, 16842961 };
        public static final int[] styleableAttrs27 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051 };
        public static final int[] styleableAttrs28 = { 16843173, 16844052 };
        public static final int[] styleableAttrs29 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968759, 2130968761,
                2130968950, 2130969068 };
        public static final int[] styleableAttrs30 = { 16842931, 16842996, 16842997, 16843137 };
        public static final int[] styleableAttrs31 = { 16843436, 16843437 };
        public static final int[] styleableAttrs32 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
        public static final int[] styleableAttrs33 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
                16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968612, 2130968625,
                2130968725, 2130968834, 2130968835, 2130968993, 2130969067, 2130969154 };
        public static final int[] styleableAttrs34 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969030,
                2130969089 };
        public static final int[] styleableAttrs35 = { 16843126, 16843465, 2130969002 };
        public static final int[] styleableAttrs36 = { 2130969087 };
        public static final int[] styleableAttrs37 = { 2130969004, 2130969007 };
        public static final int[] styleableAttrs38 = { 16842970, 16843039, 16843296, 16843364, 2130968700, 2130968716, 2130968749,
                2130968827, 2130968836, 2130968856, 2130969036, 2130969037, 2130969059, 2130969060, 2130969090,
                2130969095, 2130969193 };
        public static final int[] styleableAttrs39 = { 16842930, 16843126, 16843131, 16843362, 2130969028 };
        public static final int[] styleableAttrs40 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
        public static final int[] styleableAttrs41 = { 16843161 };
        public static final int[] styleableAttrs42 = { 16843044, 16843045, 16843074, 2130969070, 2130969078, 2130969096, 2130969097,
                2130969099, 2130969132, 2130969133, 2130969134, 2130969158, 2130969159, 2130969160 };
        public static final int[] styleableAttrs43 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
                16843107, 16843108, 16843692, 16844165, 2130968814, 2130968823, 2130969104, 2130969121 };
        public static final int[] styleableAttrs44 = { 16842927, 16843072, 2130968663, 2130968702, 2130968703, 2130968726, 2130968727,
                2130968728, 2130968729, 2130968730, 2130968731, 2130968943, 2130968944, 2130968946, 2130968951,
                2130968988, 2130968989, 2130969028, 2130969091, 2130969092, 2130969093, 2130969140, 2130969141,
                2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148 };
        public static final int[] styleableAttrs45 = { 16842752, 16842970, 2130969005, 2130969006, 2130969130 };
        public static final int[] styleableAttrs46 = { 16842964, 2130968645, 2130968646 };
        public static final int[] styleableAttrs47 = { 16842960, 16842994, 16842995 };
    }
}
