package org.galdavan.floatlabel;

public final class R {
    public static final class attr {
        public static final int floatLabelSidePadding = 0x7f01013f;
        public static final int floatLabelTextAppearance = 0x7f01013d;
        public static final int floatLabelTrigger = 0x7f01013e;
    }
    public static final class drawable {
        public static final int colors_float_label = 0x7f0200fa;
    }
    public static final class id {
        public static final int focus = 0x7f100031;
        public static final int text = 0x7f100032;
    }
    public static final class styleable {
        /** Attributes that can be used with a FloatingLabelLayout.
           @see #FloatingLabelLayout_floatLabelSidePadding
           @see #FloatingLabelLayout_floatLabelTextAppearance
           @see #FloatingLabelLayout_floatLabelTrigger
         */
        public static final int[] FloatingLabelLayout = {
            0x7f01013d, 0x7f01013e, 0x7f01013f
        };
        /**
          <p>This symbol is the offset where the {@link org.galdavan.floatlabel.R.attr#floatLabelSidePadding}
          attribute's value can be found in the {@link #FloatingLabelLayout} array.
          @attr ref org.galdavan.floatlabel.R.styleable#FloatingLabelLayout_floatLabelSidePadding
        */
        public static final int FloatingLabelLayout_floatLabelSidePadding = 2;
        /**
          <p>This symbol is the offset where the {@link org.galdavan.floatlabel.R.attr#floatLabelTextAppearance}
          attribute's value can be found in the {@link #FloatingLabelLayout} array.
          @attr ref org.galdavan.floatlabel.R.styleable#FloatingLabelLayout_floatLabelTextAppearance
        */
        public static final int FloatingLabelLayout_floatLabelTextAppearance = 0;
        /**
          <p>This symbol is the offset where the {@link org.galdavan.floatlabel.R.attr#floatLabelTrigger}
          attribute's value can be found in the {@link #FloatingLabelLayout} array.
          @attr ref org.galdavan.floatlabel.R.styleable#FloatingLabelLayout_floatLabelTrigger
        */
        public static final int FloatingLabelLayout_floatLabelTrigger = 1;
    }
    public static final class style {
        public static final int TextAppearance_FLL_FloatLabel = 0x7f0c016d;
    }
}
