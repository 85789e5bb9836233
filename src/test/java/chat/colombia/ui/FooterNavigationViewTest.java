/*
 * Checks that FooterNavigationView can be built in code, with only an AppTheme-wrapped context and
 * no layout attributes, and that its nav_view child can then be found.
 */
package chat.colombia.ui;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;

import chat.colombia.R;
import chat.colombia.views.FooterNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FooterNavigationViewTest {

    @Test
    public void builtFromCodeWithoutLayoutAttributes() {
        FooterNavigationView menu = new FooterNavigationView(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        assertNotNull(menu.findViewByIdOrNull(R.id.nav_view));
    }
}
