package chat.colombia;

/**
 * Attribute lists for the custom views, read with obtainStyledAttributes. Each list is in
 * ascending id order, as obtainStyledAttributes requires; res/values/attrs.xml declares the
 * attributes in this order.
 */
public final class ViewAttrs {
    private ViewAttrs() {
    }

    public static final class StyleableAttrs {
        /**
         * 0 footer layout, 1 menu, 2 item background, 3 item icon tint, 4 item text appearance,
         * 5 item text colour, 6 header layout.
         */
        public static final int[] FooterNavigationView = {
                R.attr.footerLayout,
                R.attr.navMenu,
                R.attr.navItemBackground,
                R.attr.navItemIconTint,
                R.attr.navItemTextAppearance,
                R.attr.navItemTextColor,
                R.attr.navHeaderLayout
        };

        /**
         * 0 background colour, 1 text colour, 2 title size, 3 title text.
         */
        public static final int[] RoundedLetterView = {
                R.attr.letterBackgroundColor,
                R.attr.letterTextColor,
                R.attr.letterTitleSize,
                R.attr.letterTitleText
        };

        private StyleableAttrs() {
        }
    }
}
