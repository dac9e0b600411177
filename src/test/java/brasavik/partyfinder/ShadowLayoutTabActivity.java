package brasavik.partyfinder;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Host part: Robolectric's TabActivity shadow hands out a TabHost of its own, apart from the
 * layout; a device hands out the layout's, as this does.
 */
@Implements(TabActivity.class)
public class ShadowLayoutTabActivity extends ShadowActivityGroup {
	@RealObject
	private TabActivity realTabActivity;

	@Implementation
	protected TabHost getTabHost() {
		// Looked up on each call, so it is null until a layout with android.R.id.tabhost is set.
		return (TabHost) realTabActivity.findViewById(android.R.id.tabhost);
	}
}
