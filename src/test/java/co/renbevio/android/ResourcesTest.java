package co.renbevio.android;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;
import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    @Test
    public void appLayoutsInflateWithTheViewsTheCodeLooksUp() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.Theme_Renbevio);
        View view = LayoutInflater.from(context).inflate(R.layout.wm_fragment_format, null);
        assertNotNull((SwitchCompat) view.findViewById(R.id.switch_indent));
    }
}
