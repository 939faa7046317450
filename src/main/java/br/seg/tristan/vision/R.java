package br.seg.tristan.vision;

/** Identificadores dos recursos do app. */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Tema = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int rede = 0x7f0c0000;
    }
}
